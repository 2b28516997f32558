package wang.wawajiasu.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import host.DeviceKeyStore;
import host.Service;
import host.ShadowVpnBuilder;

/**
 * Runs the app under Robolectric against the stub service, with the stand-ins from stubs/
 * registered, and finds and clicks views as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public abstract class Harness {
    static File site;
    private static HttpsServer server;

    @BeforeClass public static void serve() throws Exception {
        site = Files.createTempDirectory("site").resolve("site.json").toFile();
        new File(site.getParentFile(), "rules").mkdir();
        server = Service.start(site, new File(System.getProperty("stub.tls")), System.getProperty("stub.tls.password"));
    }

    @AfterClass public static void close() {
        server.stop(0);
    }

    /** The app's process state starts anew for each test, as after a restart. */
    @Before public void restart() throws Exception {
        DeviceKeyStore.install();
        Account.session = null;
        Tunnel.state = "off";
        Tunnel.message = "";
        Tunnel.delays.clear();
        ShadowVpnBuilder.settings.clear();
        write(site, alice(1, 2).toString());
    }

    static void write(File file, String content) throws Exception {
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject node(String name, int port) throws Exception {
        return new JSONObject().put("name", name).put("host", "localhost").put("port", port)
                .put("sni", "node.example").put("pin", "pin-" + port);
    }

    /** Site data with the account alice, password "secret", whose first two routes use these ports. */
    static JSONObject alice(int first, int second) throws Exception {
        JSONObject account = new JSONObject().put("password", "secret")
                .put("nodes", new JSONArray().put(node("香港 01", first)).put(node("香港→上海 02", second)))
                .put("manual_nodes", new JSONArray().put(node("新加坡中转 03", 3)))
                .put("hy2", "hy2-secret").put("obfs", "")
                .put("proxy", new JSONArray().put("*.cn-video.example"))
                .put("direct", new JSONArray().put("home.example"))
                .put("expire_at", 1924948800L)
                .put("notice", "春节期间线路维护");
        return new JSONObject().put("accounts", new JSONObject().put("alice", account)).put("rules", "rules");
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits until no thread of this name runs, then runs what it posted. */
    static void settle(String thread) throws InterruptedException {
        until(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(running -> running.getName().equals(thread)));
    }

    /** The shown view whose text (an EditText's hint) or content description matches, or null. */
    static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        CharSequence shown = view instanceof EditText ? ((EditText) view).getHint()
                : view instanceof TextView ? ((TextView) view).getText() : null;
        if (String.valueOf(view.getContentDescription()).matches(text) || shown != null && shown.toString().matches(text)) {
            return view;
        }
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
            View found = find(((ViewGroup) view).getChildAt(index), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the view with this text, or its nearest clickable ancestor. */
    static void click(Activity activity, String text) {
        View view = find(activity, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a dialog button; the dialog posts the click to the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityController<Home> launch() {
        return Robolectric.buildActivity(Home.class).setup();
    }

    /** Opens Home and logs in from the login page. */
    static Home login(String user, String password) throws InterruptedException {
        Home home = launch().get();
        ((EditText) find(home, "请输入账号")).setText(user);
        ((EditText) find(home, "请输入密码")).setText(password);
        click(home, "登录");
        return home;
    }

    static Home dashboard() throws InterruptedException {
        Home home = login("alice", "secret");
        until(() -> find(home, "账号有效期至  2030-12-31") != null);
        return home;
    }
}
