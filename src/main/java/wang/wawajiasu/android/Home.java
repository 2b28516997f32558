/*
 * Builds the app's screens in code inside one activity: a login form, a dashboard with a connect
 * button and latency readout, and a grouped route list. Login calls Account on a worker thread
 * and, on success, stores the session in Account's static fields and switches to the dashboard.
 * Both the dashboard and the route list read Tunnel's static state, message, start time and delay
 * map. A main-looper runnable calls refresh every 650 ms while the activity is resumed, and
 * refresh updates only the views of the page recorded by base. The chosen route is kept in the
 * "ui" preferences under "route", where an empty string means automatic selection.
 */
package wang.wawajiasu.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Login, dashboard and route picker screens. */
public final class Home extends Activity {
    /** Packed ARGB colour ints, all fully opaque. */
    static final int DARK = 0xFF173446, BLUE = 0xFF3BC8EE, INK = 0xFFF4FBFF,
            MUTED = 0xFFB2C8D4, TEAL = 0xFF007D77, PAPER = 0xFFF2F6F8,
            SOFT = 0xFF516C7C, NIGHT = 0xFF102738;

    /**
     * Bound to the main looper, so every runnable posted here may touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself after each refresh, forming one polling chain that onResume starts and
     * onPause removes.
     */
    private final Runnable update = new Runnable() {
        @Override public void run() {
            refresh();
            handler.postDelayed(this, 650);
        }
    };
    /**
     * Maps Profile.label(index) keys, the same keys Tunnel.delays uses, to the delay TextView of
     * each route row; base clears it so refresh never writes to views of a page that is gone.
     */
    private final Map<String, TextView> routeReadings = new HashMap<>();
    /**
     * Names of route groups the user collapsed; it outlives each rebuild of the route page, so
     * reopening the list restores the folds.
     */
    private final Set<String> folded = new HashSet<>();
    private final AppUpdates updates = new AppUpdates(this);
    /**
     * page is "login", "home" or "routes" as set by base; lastStyle holds the last button style
     * refresh drew, so the icon is rebuilt only when the style changes.
     */
    private String page = "", lastStyle = "";
    /**
     * These fields point at views of the page currently shown and are replaced each time a page is
     * rebuilt.
     */
    private LinearLayout body, heroAction, actionIcon;
    private EditText user, pass;
    private CheckBox remember;
    private TextView loginButton, status, clock, route, latencyLabel, latency,
            latencyNode, actionTitle;
    /**
     * busy stops a second login thread from starting; waiting covers the VPN consent dialog and
     * the short connecting window after start.
     */
    private boolean busy, waiting;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Account.session is static, so a session from an earlier activity instance skips the
        // login form.
        if (Account.session == null) {
            // loginPage must run before the saved values are filled in, because it creates the
            // user, pass and remember views.
            loginPage();
            String[] saved = Account.load(this);
            if (saved != null) {
                user.setText(saved[0]);
                pass.setText(saved[1]);
                remember.setChecked(true);
                // Submits the saved credentials at once, so auto-login needs no tap.
                login();
            }
        } else {
            dashboard();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        updates.resume();
        // Removing first keeps repeated resumes from stacking a second polling chain.
        handler.removeCallbacks(update);
        handler.post(update);
    }

    @Override protected void onPause() {
        updates.pause();
        // Stops polling while the activity is not visible.
        handler.removeCallbacks(update);
        super.onPause();
    }

    @Override public void onBackPressed() {
        // On the route list, back returns to the dashboard instead of leaving the activity.
        if (page.equals("routes")) {
            dashboard();
        } else {
            super.onBackPressed();
        }
    }

    // --- View factories.

    int dp(float value) {
        // Converts dp to pixels with the display density; for example, at density 2.75, dp(16)
        // gives round(44.0) = 44.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    GradientDrawable box(int color, int radius) {
        // Solid rounded rectangle; the radius is given in dp.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    GradientDrawable gradient(int first, int second, int radius) {
        // Diagonal two-colour fill running from the top-left corner to the bottom-right corner.
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[] { first, second });
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    GradientDrawable ring(int fill, int stroke, int radius) {
        // A box with a 1 dp border in the stroke colour.
        GradientDrawable drawable = box(fill, radius);
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Font padding is turned off so the fixed row heights used by callers line up with the text;
     * emphasis switches to the medium sans-serif face.
     */
    TextView text(String content, float size, int color, boolean emphasis) {
        TextView label = new TextView(this);
        label.setText(content);
        label.setTextSize(size);
        label.setTextColor(color);
        label.setIncludeFontPadding(false);
        if (emphasis) label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return label;
    }

    void pad(View view, int horizontal, int vertical) {
        // Applies the same dp padding to the left and right sides and the same dp padding to the
        // top and bottom.
        view.setPadding(dp(horizontal), dp(vertical), dp(horizontal), dp(vertical));
    }

    void add(LinearLayout parent, View child, int height, int topDp) {
        // Width is always MATCH_PARENT. Negative heights are the LayoutParams constants
        // MATCH_PARENT and WRAP_CONTENT and pass through unconverted. Zero and positive heights
        // are dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, height >= 0 ? dp(height) : height);
        // The top margin is also in dp.
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    void fixed(LinearLayout parent, View child, int width, int height) {
        // Both width and height are converted from dp.
        parent.addView(child, new LinearLayout.LayoutParams(dp(width), dp(height)));
    }

    void stretch(LinearLayout parent, View child) {
        // Zero width with weight 1 makes the child take whatever space is left in the row.
        parent.addView(child, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // Rows keep the default horizontal orientation; centring keeps icons and text on one axis.
        return layout;
    }

    FrameLayout.LayoutParams center(int width, int height) {
        // Centred child of a fixed dp size, used to stack the rings of the connect button.
        return new FrameLayout.LayoutParams(dp(width), dp(height), Gravity.CENTER);
    }

    void base(String name, int sides) {
        // Each page builder calls this first; it sets page, which refresh uses to choose what to
        // update, and drops the old route readings.
        page = name;
        routeReadings.clear();
        boolean light = name.equals("routes");
        // Status and navigation bars take the page colour, and dark bar icons are asked for only
        // on the light route page.
        getWindow().setStatusBarColor(sides);
        getWindow().setNavigationBarColor(sides);
        getWindow().getDecorView().setSystemUiVisibility(
                light ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setBackgroundColor(sides);
        // A new body column replaces the previous page's content wholesale.
        body = column();
        scroll.addView(body);
        body.setFocusableInTouchMode(true);
        // On that API level and above, the scroll view is padded by the top and bottom system
        // insets, so content stays clear of the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            scroll.setOnApplyWindowInsetsListener((view, insets) -> {
                view.setPadding(0, insets.getSystemWindowInsetTop(),
                        0, insets.getSystemWindowInsetBottom());
                return insets;
            });
        }
        setContentView(scroll);
    }

    /**
     * routeAction switches between the route page header (back arrow, larger title) and the main
     * header (logo and overflow menu); light picks dark foreground colours.
     */
    void topbar(LinearLayout parent, boolean light, boolean routeAction) {
        int foreground = light ? DARK : INK;
        LinearLayout row = row();
        pad(row, 16, 0);
        add(parent, row, 54, 0);
        if (routeAction) {
            Symbol back = new Symbol(this, "back", foreground);
            pad(back, 12, 12);
            back.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            back.setContentDescription("返回首页");
            fixed(row, back, 48, 48);
            back.setOnClickListener(view -> dashboard());
        } else {
            ImageView bolt = new ImageView(this);
            bolt.setImageResource(R.drawable.bolt);
            fixed(row, bolt, 28, 28);
        }
        TextView title = text(routeAction ? "选择线路" : "哇哇加速器",
                routeAction ? 20 : 17, foreground, true);
        title.setPadding(dp(9), 0, 0, 0);
        stretch(row, title);
        if (!routeAction) {
            Symbol menu = new Symbol(this, "more", foreground);
            pad(menu, 12, 12);
            menu.setContentDescription("更多选项");
            menu.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            fixed(row, menu, 48, 48);
            menu.setOnClickListener(view -> menu());
        }
    }

    void menu() {
        // The logout entry exists only with a session, so choice 2 can only be logout.
        String[] options = Account.session == null ? new String[] { "关于与开源许可", "检查更新" }
                : new String[] { "关于与开源许可", "检查更新", "退出账号" };
        new AlertDialog.Builder(this).setItems(options, (dialog, choice) -> {
            if (choice == 0) {
                new AlertDialog.Builder(this).setTitle("哇哇加速器 1.2.0")
                        .setMessage("加速内核 sing-box 1.14.4 · GPL-3.0-or-later")
                        .setPositiveButton("内核源码", (ignored, which) -> startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "https://downloads.example/download/android-1.2.0-source.zip"))))
                        .setNegativeButton("关闭", null).show();
            } else if (choice == 1) {
                updates.manual();
            } else {
                // The tunnel is stopped before credentials are cleared whenever it is not off.
                if (!Tunnel.state.equals("off")) stopService(new Intent(this, Tunnel.class));
                Account.session = null;
                Account.user = "";
                Account.password = "";
                // Removing the saved credentials prevents onCreate from logging in again
                // automatically.
                Account.forget(this);
                Tunnel.message = "";
                loginPage();
            }
        }).show();
    }

    /**
     * Adds a caption, an icon-plus-input row and a 1 dp underline to parent, then returns the
     * input; the underline turns BLUE while the input has focus.
     */
    EditText field(LinearLayout parent, String label, String icon, int inputType) {
        add(parent, text(label, 13, MUTED, true), WRAP_CONTENT, 18);
        LinearLayout row = row();
        add(parent, row, 46, 0);
        fixed(row, new Symbol(this, icon, 0xFF83B3C7), 22, 22);
        EditText input = new EditText(this);
        input.setSingleLine();
        input.setInputType(inputType);
        input.setTextSize(16);
        input.setTextColor(INK);
        input.setHintTextColor(0xFF8EA8B7);
        input.setHint("请输入" + label);
        input.setContentDescription(label);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setPadding(dp(12), 0, 0, 0);
        row.addView(input, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        View line = new View(this);
        line.setBackgroundColor(0xFF406071);
        add(parent, line, 1, 0);
        input.setOnFocusChangeListener((view, focused) -> line.setBackgroundColor(focused ? BLUE : 0xFF406071));
        return input;
    }

    void loginPage() {
        base("login", NIGHT);
        topbar(body, false, false);
        FrameLayout header = new FrameLayout(this);
        header.setBackground(gradient(NIGHT, 0xFF13394D, 0));
        // Hero height is 32% of the screen height in dp, clamped to 170..290; an 800 dp screen
        // gives 256, while a 500 dp screen gives 160, which is raised to 170.
        int heroHeight = Math.max(170, Math.min(290,
                (int)(getResources().getConfiguration().screenHeightDp * 0.32f)));
        add(body, header, heroHeight, 0);
        header.addView(new Globe(this, true), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout copy = column();
        copy.setGravity(Gravity.CENTER_VERTICAL);
        pad(copy, 26, 0);
        header.addView(copy, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        add(copy, text("账号登录", 34, INK, true), WRAP_CONTENT, 0);
        add(copy, text("海外华人回国专用加速器", 14, 0xFFC2E6ED, false), WRAP_CONTENT, 8);

        LinearLayout form = column();
        pad(form, 26, 10);
        add(body, form, WRAP_CONTENT, 0);
        user = field(form, "账号", "user", InputType.TYPE_CLASS_TEXT);
        // Password variation hides the typed characters.
        pass = field(form, "密码", "lock", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        remember = new CheckBox(this);
        remember.setText("自动登录");
        remember.setTextSize(14);
        remember.setTextColor(MUTED);
        remember.setChecked(true);
        remember.setButtonTintList(ColorStateList.valueOf(BLUE));
        // Defaults to checked; onCreate also checks it when saved credentials exist.
        add(form, remember, 48, 5);
        loginButton = text("登录", 18, Color.WHITE, true);
        loginButton.setGravity(Gravity.CENTER);
        loginButton.setBackground(gradient(0xFF087F99, 0xFF1269B1, 12));
        add(form, loginButton, 52, 10);
        status = text("", 14, 0xFFFFB396, false);
        add(form, status, WRAP_CONTENT, 12);
        loginButton.setOnClickListener(view -> login());
        // Any editor action on the password field submits, and returning true consumes the action.
        pass.setOnEditorActionListener((view, action, event) -> {
            login();
            return true;
        });
    }

    void login() {
        // The account is trimmed but the password is used exactly as typed; empty values stop here
        // without starting a thread.
        if (busy) return;
        String account = user.getText().toString().trim();
        String secret = pass.getText().toString();
        if (account.isEmpty() || secret.isEmpty()) {
            status.setText("请输入账号和密码");
            return;
        }
        // The checkbox is read on the UI thread before the worker starts, because the worker must
        // not touch views.
        boolean keep = remember.isChecked();
        busy = true;
        status.setText("");
        loginButton.setText("正在登录…");
        // Account.login runs off the main thread; saving or forgetting credentials also happens
        // there, before the UI update is posted.
        new Thread(() -> {
            try {
                JSONObject result = Account.login(account, secret);
                if (keep) {
                    Account.save(this, account, secret);
                } else {
                    Account.forget(this);
                }
                runOnUiThread(() -> {
                    // busy is cleared before the isDestroyed check, so the flag is reset even when
                    // no views are updated.
                    busy = false;
                    if (isDestroyed()) return;
                    Account.user = account;
                    Account.password = secret;
                    Account.session = result;
                    Tunnel.message = "";
                    dashboard();
                });
                // Rule refresh runs on this worker thread with the application context, after the
                // switch to the dashboard has been posted.
                Profile.refreshRules(getApplicationContext());
            } catch (Exception problem) {
                runOnUiThread(() -> {
                    busy = false;
                    if (isDestroyed()) return;
                    loginButton.setText("登录");
                    // Falls back to a fixed message when the exception carries none.
                    status.setText(problem.getMessage() == null ? "登录失败，请重试" : problem.getMessage());
                });
            }
        }, "wawa-login").start();
    }

    private void space(LinearLayout parent, float weight) {
        View view = new View(this);
        // Zero-height weighted spacer; in the dashboard column the weights 0.72, 1.18 and 0.80
        // split the leftover height between the blocks.
        parent.addView(view, new LinearLayout.LayoutParams(1, 0, weight));
    }

    private LinearLayout homePill(String icon) {
        LinearLayout pill = row();
        // Each pill is 244 by 47 dp, centred, and appended directly to body, so it uses the body's
        // current end position.
        pill.setBackground(ring(0x6B092C72, 0x686DCEF2, 28));
        pad(pill, 14, 0);
        fixed(pill, new Symbol(this, icon, INK), 20, 20);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(244), dp(47));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(pill, params);
        return pill;
    }

    void dashboard() {
        // Requires a non-null Account.session, because the expiry and account dialog read it
        // directly.
        base("home", 0xFF078EAA);
        // Overrides the navigation bar colour that base just set, so it matches the bottom of the
        // gradient.
        getWindow().setNavigationBarColor(0xFF1942A5);
        body.setBackground(gradient(0xFF029FA9, 0xFF2142B5, 0));
        LinearLayout top = row();
        pad(top, 12, 0);
        add(body, top, 54, 0);
        Symbol menu = new Symbol(this, "menu", INK);
        pad(menu, 11, 11);
        fixed(top, menu, 46, 46);
        menu.setContentDescription("更多选项");
        menu.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        menu.setOnClickListener(view -> menu());
        LinearLayout brand = row();
        brand.setGravity(Gravity.CENTER);
        stretch(top, brand);
        ImageView bolt = new ImageView(this);
        bolt.setImageResource(R.drawable.bolt);
        fixed(brand, bolt, 25, 25);
        TextView title = text("哇哇加速器", 19, INK, true);
        title.setPadding(dp(7), 0, 0, 0);
        brand.addView(title);
        Symbol account = new Symbol(this, "user", INK);
        pad(account, 12, 12);
        fixed(top, account, 46, 46);
        account.setContentDescription("账号信息");
        account.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        JSONObject session = Account.session;
        // One fixed expire_at value shows a fixed label; any other value is treated as seconds,
        // multiplied by 1000 to milliseconds, and formatted as a date.
        String expires = session.optLong("expire_at") == 253402300799L ? "无限时长"
                : new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(
                        new Date(session.optLong("expire_at") * 1000L));
        // The account dialog adds the notice section only when the session's notice is non-empty.
        account.setOnClickListener(view -> new AlertDialog.Builder(this).setTitle("账号信息")
                .setMessage("账号  " + session.optString("username") + "\n"
                        + "有效期至  " + expires
                        + (session.optString("notice").isEmpty() ? "" : "\n\n公告\n" + session.optString("notice")))
                .setPositiveButton("关闭", null).show());
        TextView expiry = text("账号有效期至  " + expires, 13, INK, false);
        expiry.setGravity(Gravity.CENTER);
        expiry.setBackgroundColor(0x27104B77);
        add(body, expiry, 32, 0);

        space(body, 0.72f);
        latencyLabel = text("最低实测延迟", 14, 0xFFD8F7FA, false);
        latencyLabel.setGravity(Gravity.CENTER);
        add(body, latencyLabel, 25, 0);
        latency = text("—", 35, INK, true);
        latency.setGravity(Gravity.CENTER);
        add(body, latency, 47, 0);
        latencyNode = text("", 14, 0xFFD6FAF5, true);
        latencyNode.setGravity(Gravity.CENTER);
        add(body, latencyNode, 25, 0);

        space(body, 1.18f);
        // The connect control is layered: globe, 238 dp outer ring, 209 dp inner disc, 172 dp
        // white button, and a 144 dp icon holder.
        FrameLayout core = new FrameLayout(this);
        add(body, core, 244, 0);
        core.addView(new Globe(this, false), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        View ring = new View(this);
        ring.setBackground(ring(0x1AFFFFFF, 0x45FFFFFF, 140));
        core.addView(ring, center(238, 238));
        View innerRing = new View(this);
        innerRing.setBackground(box(0x38FFFFFF, 120));
        core.addView(innerRing, center(209, 209));
        heroAction = column();
        heroAction.setGravity(Gravity.CENTER);
        heroAction.setBackground(box(Color.WHITE, 100));
        core.addView(heroAction, center(172, 172));
        // Both the round button and the title under it toggle the tunnel.
        heroAction.setOnClickListener(view -> toggle());
        heroAction.setFocusable(true);
        actionIcon = column();
        actionIcon.setGravity(Gravity.CENTER);
        heroAction.addView(actionIcon, new LinearLayout.LayoutParams(dp(144), dp(144)));
        actionTitle = text("", 21, INK, true);
        actionTitle.setGravity(Gravity.CENTER);
        add(body, actionTitle, 34, 8);
        actionTitle.setOnClickListener(view -> toggle());
        clock = text("", 14, 0xFFD1EDF9, false);
        clock.setGravity(Gravity.CENTER);
        add(body, clock, 23, 0);
        // The views are new, so the cached style is cleared to force refresh to draw the button
        // icon.
        lastStyle = "";

        space(body, 0.80f);
        LinearLayout routePill = homePill("route");
        route = text("", 16, INK, true);
        route.setGravity(Gravity.CENTER);
        stretch(routePill, route);
        fixed(routePill, new Symbol(this, "right", INK), 17, 17);
        routePill.setContentDescription("当前线路");
        routePill.setOnClickListener(view -> choose());
        add(body, new View(this), 12, 0);
        LinearLayout globePill = homePill("globe");
        TextView mode = text("回国加速模式", 16, INK, false);
        mode.setGravity(Gravity.CENTER);
        stretch(globePill, mode);
        fixed(globePill, new Symbol(this, "right", INK), 17, 17);
        globePill.setOnClickListener(view -> new AlertDialog.Builder(this)
                .setTitle("回国加速模式")
                .setMessage("中国大陆网站和应用使用加速线路，海外流量从本地网络直连。")
                .setPositiveButton("知道了", null).show());
        status = text("", 14, 0xFFFFE2B8, false);
        status.setGravity(Gravity.CENTER);
        add(body, status, WRAP_CONTENT, 0);
        add(body, new View(this), 22, 0);
        // Fills the route name, clock and latency at once instead of waiting for the next 650 ms
        // tick.
        refresh();
    }

    private String groupName(String profile) {
        // Relay markers are checked first, so a relay name that mentions Hong Kong lands in the
        // Hong Kong relay group, not the direct Hong Kong group; names with no marker and no city
        // become direct routes.
        if (profile.contains("→") || profile.contains("中转")) {
            if (profile.contains("香港")) return "香港中转";
            if (profile.contains("新加坡")) return "新加坡中转";
            return "其他中转";
        }
        return profile.contains("香港") ? "香港直出" : "直连线路";
    }

    private void select(String id) {
        // Switching is refused while the tunnel is in any state other than off, or while consent
        // or the connect window is pending.
        if (!Tunnel.state.equals("off") || waiting) {
            Toast.makeText(this, "停止加速后可切换线路", Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty id stores automatic selection; the dashboard is rebuilt to show the new route.
        getSharedPreferences("ui", MODE_PRIVATE).edit().putString("route", id).apply();
        dashboard();
    }

    private void choose() {
        base("routes", PAPER);
        topbar(body, true, true);
        try {
            JSONArray source = Account.routes(Account.session);
            String selected = getSharedPreferences("ui", MODE_PRIVATE).getString("route", "");
            // LinkedHashMap keeps groups in the order their first route appears; the lists hold
            // array indexes, so Profile.label(index) still matches the delay keys.
            Map<String, List<Integer>> groups = new LinkedHashMap<>();
            for (int index = 0; index < source.length(); index++) {
                String name = groupName(source.getJSONObject(index).optString("name"));
                if (!groups.containsKey(name)) groups.put(name, new ArrayList<>());
                groups.get(name).add(index);
            }
            LinearLayout rows = column();
            pad(rows, 16, 8);
            add(body, rows, WRAP_CONTENT, 0);
            LinearLayout auto = row();
            pad(auto, 14, 0);
            auto.setBackground(ring(0xFFE1F4F0, 0xFFACDCD4, 14));
            add(rows, auto, 69, 0);
            fixed(auto, new Symbol(this, "route", TEAL), 28, 28);
            LinearLayout autoText = column();
            autoText.setPadding(dp(12), 0, 0, 0);
            stretch(auto, autoText);
            add(autoText, text("自动选线", 18, DARK, true), WRAP_CONTENT, 0);
            add(autoText, text("按应用和目标选择线路", 13, SOFT, false), WRAP_CONTENT, 3);
            // The check mark on the automatic row appears only when no route id is stored.
            if (selected.isEmpty()) fixed(auto, new Symbol(this, "check", TEAL), 22, 22);
            auto.setOnClickListener(view -> select(""));

            for (Map.Entry<String, List<Integer>> entry : groups.entrySet()) {
                String name = entry.getKey();
                LinearLayout card = column();
                card.setBackground(box(Color.WHITE, 14));
                add(rows, card, WRAP_CONTENT, 12);
                LinearLayout header = row();
                pad(header, 15, 0);
                add(card, header, 48, 0);
                stretch(header, text(name, 16, DARK, true));
                header.addView(text(entry.getValue().size() + " 条", 13, SOFT, false));
                Symbol arrow = new Symbol(this, "right", SOFT);
                fixed(header, arrow, 20, 20);
                LinearLayout children = column();
                add(card, children, WRAP_CONTENT, 0);
                // Fold state comes from the folded set, and the arrow points right when folded and
                // down when open.
                boolean collapsed = folded.contains(name);
                children.setVisibility(collapsed ? View.GONE : View.VISIBLE);
                arrow.setRotation(collapsed ? 0 : 90);
                header.setOnClickListener(view -> {
                    // A click on an open group hides it and records the name; a click on a hidden
                    // group shows it and drops the name.
                    boolean hidden = children.getVisibility() == View.VISIBLE;
                    if (hidden) folded.add(name);
                    else folded.remove(name);
                    children.setVisibility(hidden ? View.GONE : View.VISIBLE);
                    arrow.setRotation(hidden ? 0 : 90);
                });
                for (int index : entry.getValue()) {
                    JSONObject item = source.getJSONObject(index);
                    String identifier = Profile.id(item);
                    String label = Profile.label(index);
                    // The selected route is shown with a filled teal dot and medium-weight text.
                    boolean current = selected.equals(identifier);
                    View line = new View(this);
                    line.setBackgroundColor(0xFFE5ECEE);
                    add(children, line, 1, 0);
                    LinearLayout option = row();
                    pad(option, 15, 0);
                    add(children, option, 50, 0);
                    View dot = new View(this);
                    dot.setBackground(ring(current ? TEAL : Color.WHITE,
                            current ? TEAL : 0xFFA6B8C1, 8));
                    fixed(option, dot, 10, 10);
                    TextView nodeName = text(item.optString("name"), 15, DARK, current);
                    nodeName.setPadding(dp(10), 0, dp(5), 0);
                    stretch(option, nodeName);
                    TextView delay = text("", 13, SOFT, true);
                    option.addView(delay);
                    // Keyed by the route's position label, so refresh can fill this row from
                    // Tunnel.delays.
                    routeReadings.put(label, delay);
                    option.setOnClickListener(view -> select(identifier));
                }
            }
            // Fills the delay readings right away rather than on the next tick.
            refresh();
        } catch (JSONException problem) {
            // If the route data cannot be parsed, only the header and this message remain.
            TextView empty = text("线路数据暂时无法读取", 15, SOFT, false);
            add(body, empty, WRAP_CONTENT, 12);
        }
    }

    void toggle() {
        // Any state other than off, including starting, sends the stop action to the running
        // service.
        if (!Tunnel.state.equals("off")) {
            startService(new Intent(this, Tunnel.class).setAction("stop"));
            return;
        }
        if (waiting) return;
        // prepare returns null when consent is already granted; otherwise the returned intent
        // shows the system consent dialog and the answer arrives in onActivityResult.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            waiting = true;
            startActivityForResult(consent, 12);
        } else {
            start();
        }
    }

    void start() {
        // Show the connecting state for a short while after asking the
        // service to start.
        waiting = true;
        Tunnel.message = "";
        // Started as a foreground service; waiting stays true for 700 ms so the button shows the
        // connecting style until Tunnel reports its own state.
        startForegroundService(new Intent(this, Tunnel.class).setAction("start"));
        handler.postDelayed(() -> {
            waiting = false;
            refresh();
        }, 700);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only the consent request from toggle, code 12, is handled.
        if (request != 12) return;
        // waiting is cleared here, and start sets it again when consent was given.
        waiting = false;
        if (result == RESULT_OK) {
            start();
        } else {
            // On refusal the message appears in the dashboard status line, because refresh shows
            // Tunnel.message while the state is off.
            Tunnel.message = "需要允许 VPN 连接才能开始加速";
            refresh();
        }
    }

    private void showText(TextView view, String content) {
        // Skips setText when the text is unchanged, so the 650 ms poll does not reset views that
        // did not change.
        if (!content.contentEquals(view.getText())) view.setText(content);
    }

    void refresh() {
        // Without a session there is nothing to show, which covers the login page.
        if (Account.session == null) return;
        if (page.equals("routes")) {
            for (Map.Entry<String, TextView> entry : routeReadings.entrySet()) {
                Integer delay = Tunnel.delays.get(entry.getKey());
                TextView reading = entry.getValue();
                // No entry reads as untested, a negative value as a timeout, and anything else as
                // milliseconds, which is also coloured teal.
                showText(reading, delay == null ? "未测速" : delay < 0 ? "超时" : delay + " ms");
                reading.setTextColor(delay == null ? SOFT : delay < 0 ? 0xFFA9472B : TEAL);
            }
            return;
        }
        if (!page.equals("home")) return;
        boolean on = Tunnel.state.equals("on");
        boolean starting = Tunnel.state.equals("starting") || waiting;
        // on wins over starting, and starting includes the local waiting flag, so the button shows
        // connecting before Tunnel reports it.
        String style = on ? "on" : starting ? "starting" : "off";
        if (!style.equals(lastStyle)) {
            lastStyle = style;
            String label = on ? "停止加速" : starting ? "连接中…" : "开始加速";
            actionIcon.setBackground(ring(Color.WHITE, on ? 0xFF1FAC89 : 0xFF248FBC, 90));
            actionTitle.setText(label);
            heroAction.setContentDescription(label);
            actionIcon.removeAllViews();
            // A spinner replaces the icon only while starting and not yet on.
            if (starting && !on) {
                ProgressBar progress = new ProgressBar(this);
                fixed(actionIcon, progress, 36, 36);
            } else {
                fixed(actionIcon, new Symbol(this, on ? "rocket" : "power",
                        on ? 0xFF00806E : 0xFF1377AB), 53, 53);
            }
        }

        // Elapsed time comes from Tunnel.startedAt on the same monotonic clock; 3725 seconds shows
        // 01:02:05, and hours are not wrapped at 24.
        long seconds = on ? (SystemClock.elapsedRealtime() - Tunnel.startedAt) / 1000 : 0;
        showText(clock, on ? String.format(Locale.ROOT, "已连接  ·  %02d:%02d:%02d",
                seconds / 3600, seconds / 60 % 60, seconds % 60) : starting ? "正在建立连接" : "尚未连接");

        String selected = getSharedPreferences("ui", MODE_PRIVATE).getString("route", "");
        String name = "自动选线", fastest = "";
        // Only positive delays compete for the lowest reading; null, zero and negative entries are
        // skipped, and MAX_VALUE means no reading was found.
        int bestDelay = Integer.MAX_VALUE;
        try {
            JSONArray source = Account.routes(Account.session);
            for (int index = 0; index < source.length(); index++) {
                JSONObject item = source.getJSONObject(index);
                // A stored id that matches no route leaves the label as automatic selection.
                if (Profile.id(item).equals(selected)) name = item.optString("name");
                Integer delay = Tunnel.delays.get(Profile.label(index));
                if (delay != null && delay > 0 && delay < bestDelay) {
                    bestDelay = delay;
                    fastest = item.optString("name");
                }
            }
        } catch (JSONException ignored) {
        }
        showText(route, name);
        showText(latency, on && bestDelay != Integer.MAX_VALUE ? bestDelay + " ms" : "—");
        // While on, this shows the fastest route name, or, with no usable reading, a testing label
        // when the delay map is empty and a no-result label otherwise; it stays blank when off.
        showText(latencyNode, on ? bestDelay == Integer.MAX_VALUE
                ? Tunnel.delays.isEmpty() ? "测速中" : "暂无结果" : fastest : "");
        // Tunnel.message appears only while the tunnel is off, which is where consent refusals and
        // other stop messages land.
        showText(status, Tunnel.state.equals("off") ? Tunnel.message : "");
    }
}
