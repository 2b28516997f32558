/*
 * Drives Home through the login page, auto-login from a saved session, the dashboard dialogs and
 * the menu, with each test starting from the process state that Harness.restart resets. Failures
 * come from rewriting the site data that the service reads: a wrong password, a body that is not
 * JSON, or an account whose nodes list is empty. Tests that relaunch Home first wait for the
 * wawa-login thread to end, so whatever it saved and posted is in place before the next step.
 */
package wang.wawajiasu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1, 2, 3 and 7: log in, auto-login, the dashboard and the menu. */
public class LoginTest extends Harness {

    @Test public void loginReachesDashboard() throws Exception {
        Home home = dashboard();
        assertEquals("alice", Account.session.getString("username"));
        assertNotNull(find(home, "开始加速"));
    }

    @Test public void loginShowsErrors() throws Exception {
        // Empty fields fail without a round trip, so the message must already show once click has
        // idled the main looper.
        Home home = login("", "");
        assertNotNull(find(home, "请输入账号和密码"));

        Home wrong = login("alice", "wrong");
        until(() -> find(wrong, "账号或密码错误") != null);

        // Unparseable site data is expected to surface as the HTTP 500 message, not as a login
        // error.
        write(site, "not json");
        Home failing = login("alice", "secret");
        until(() -> find(failing, "后台暂时无法访问（HTTP 500）") != null);

        // Only nodes is emptied; manual_nodes still holds an entry, yet the login must fail and
        // leave no session behind.
        JSONObject data = alice(1, 2);
        data.getJSONObject("accounts").getJSONObject("alice").put("nodes", new JSONArray());
        write(site, data.toString());
        Home empty = login("alice", "secret");
        until(() -> find(empty, "账号没有可用线路") != null);
        assertNull(Account.session);
    }

    @Test public void savedLoginComesBack() throws Exception {
        dashboard();
        // Waiting for the login thread lets it finish saving the login; the session is then
        // cleared, so the new Home can only restore it from storage.
        settle("wawa-login");
        Account.session = null;
        Home again = launch().get();
        until(() -> find(again, "账号有效期至  2030-12-31") != null);
    }

    @Test public void dashboardShowsAccountAndMode() throws Exception {
        Home home = dashboard();
        click(home, "账号信息");
        assertEquals("账号  alice\n有效期至  2030-12-31\n\n公告\n春节期间线路维护",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(home, "回国加速模式");
        assertEquals("回国加速模式", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNotNull(find(home, "自动选线"));
    }

    @Test public void menuShowsAboutAndLogsOut() throws Exception {
        Home home = dashboard();
        settle("wawa-login");
        click(home, "更多选项");
        // Item 0 of the menu is the about entry; item 2, used below, logs out.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("哇哇加速器 1.2.0", shadowOf(about).getTitle().toString());
        press(about, AlertDialog.BUTTON_POSITIVE);
        // The about dialog's positive button opens the source archive for the shown version with
        // ACTION_VIEW.
        Intent source = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, source.getAction());
        assertTrue(source.getDataString().endsWith("/android-1.2.0-source.zip"));

        click(home, "更多选项");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertNotNull(find(home, "账号登录"));
        assertNull(Account.session);
        // After logout a fresh Home must find nothing saved: Account.load returns null and the
        // login page shows.
        Home next = launch().get();
        assertNull(Account.load(next));
        assertNotNull(find(next, "账号登录"));
    }
}
