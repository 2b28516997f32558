/*
 * Polls an update endpoint once a minute while the activity is visible and shows a dialog for each
 * newly offered version. On confirmation it downloads the APK, checks its SHA-256, package name,
 * version name and version code, and opens the system installer on it. The network work runs on
 * plain threads that post their outcome back through ui, and the state fields are changed only in
 * code running through that main-looper handler or in the methods the activity calls. resume and
 * pause must follow the activity lifecycle, because visible gates every check and poll keeps
 * rescheduling itself. When install permission is missing, the offer is parked in pending and
 * retried on the next resume.
 */
package wang.wawajiasu.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/** Checks for and installs sideloaded APK updates. */
final class AppUpdates {

    private final Activity activity;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Update offer waiting for the user to grant install permission in system settings; it is
     * consumed once by resume.
     */
    private JSONObject pending;
    /**
     * Version last offered in a dialog, so each poll does not show it again. It is reset to ""
     * after a failure or an abandoned install so the offer can reappear.
     */
    private String shown = "";
    /**
     * downloading and checking stop overlapping worker threads; visible mirrors resume and pause.
     */
    private boolean downloading;
    private boolean checking;
    private boolean visible;
    /**
     * Runs a check and reposts itself every 60 seconds. resume starts the chain at once, and pause
     * ends it by removing the pending post.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            check();
            ui.postDelayed(this, 60_000L);
        }
    };

    AppUpdates(Activity activity) {
        this.activity = activity;
    }

    void resume() {
        visible = true;
        // Removing the callback before posting keeps repeated resume calls from running two
        // polling chains.
        ui.removeCallbacks(poll);
        ui.post(poll);
        JSONObject pending = this.pending;
        if (pending == null) {
            return;
        }
        // The field is cleared before acting so a returning resume uses the parked offer only
        // once.
        this.pending = null;
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            download(pending);
        } else {
            // The user came back without granting permission; clearing shown lets the next poll
            // show the dialog again.
            shown = "";
            toast("需要允许安装更新包才能继续");
        }
    }

    void pause() {
        visible = false;
        ui.removeCallbacks(poll);
    }

    private void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    private HttpURLConnection connection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx reply counts as a non-200 response and is treated
        // as unavailable.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        return connection;
    }

    void manual() {
        // Clearing shown lets an offer the user already dismissed appear again. The manual flag
        // also adds toasts for failure and for being up to date.
        shown = "";
        check(true);
    }

    void check() {
        check(false);
    }

    void check(boolean manual) {
        // When a check or download is running, or the activity is hidden, the request is dropped
        // silently, even a manual one.
        if (checking || downloading || !visible) {
            return;
        }
        checking = true;
        new Thread(() -> {
            JSONObject result = null;
            try {
                String current = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).versionName;
                HttpURLConnection connection = connection(new URL(Account.SITE
                        + "/api/update?platform=android&current=" + current));
                try {
                    if (connection.getResponseCode() == 200) {
                        try (InputStream input = connection.getInputStream()) {
                            result = new JSONObject(Account.read(input));
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception ignored) {
            }
            JSONObject update = result;
            ui.post(() -> {
                // checking is cleared before any early return so it can never stay stuck at true.
                checking = false;
                // Visibility is checked again because the activity may have paused while the
                // request was running.
                if (!visible || activity.isFinishing()) {
                    return;
                }
                if (update == null) {
                    if (manual) {
                        toast("暂时无法检查更新");
                    }
                    return;
                }
                String version = update.optString("version");
                // An empty or missing "version" means the server has nothing newer to offer.
                if (version.isEmpty()) {
                    if (manual) {
                        toast("当前已是最新版本");
                    }
                    return;
                }
                if (version.equals(shown)) {
                    return;
                }
                shown = version;
                new AlertDialog.Builder(activity)
                        .setTitle("发现新版本 " + version)
                        .setMessage(update.optString("notes"))
                        .setNegativeButton("稍后", null)
                        .setPositiveButton("下载更新", (dialog, button) -> install(update))
                        .show();
            });
        }, "wawa-update-check").start();
    }

    private void install(JSONObject update) {
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            download(update);
            return;
        }
        try {
            // The offer is kept for resume, which picks it up after the user returns from the
            // unknown-sources settings screen for this package.
            pending = update;
            activity.startActivity(
                    new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName()))
            );
        } catch (Exception ignored) {
            pending = null;
            shown = "";
            toast("请在系统设置中允许本应用安装更新");
        }
    }

    private void download(JSONObject update) {
        // Guards against a second confirmation starting a parallel download.
        if (downloading) {
            return;
        }
        downloading = true;
        toast("正在下载更新…");
        new Thread(() -> {
            File temporary = null;
            try {
                URL url = new URL(update.getString("url"));
                String expected = update.getString("sha256");
                // Only an https URL with the expected authority and a digest of exactly 64 hex
                // characters passes; anything else fails before any bytes are fetched.
                if (!"https".equals(url.getProtocol())
                        || !"service.example".equals(url.getAuthority())
                        || !expected.matches("[0-9a-fA-F]{64}")) {
                    throw new IOException("更新地址无效");
                }
                temporary = File.createTempFile("wawa-", ".part", activity.getCacheDir());
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                HttpURLConnection connection = connection(url);
                try {
                    if (connection.getResponseCode() != 200) {
                        throw new IOException("下载地址暂不可用");
                    }
                    try (InputStream input = connection.getInputStream();
                         OutputStream output = new FileOutputStream(temporary)) {
                        byte[] chunk = new byte[65_536];
                        long total = 0;
                        for (int count; (count = input.read(chunk)) != -1;) {
                            total += count;
                            // The running total is checked before the chunk is hashed or written,
                            // so nothing past 268,435,456 bytes (256 MiB) reaches the file.
                            if (total > 256L * 1024 * 1024) {
                                throw new IOException("安装包过大");
                            }
                            digest.update(chunk, 0, count);
                            output.write(chunk, 0, count);
                        }
                    }
                } finally {
                    connection.disconnect();
                }
                StringBuilder actual = new StringBuilder();
                for (byte value : digest.digest()) {
                    // Masking with 0xff stops sign extension; for example, the byte -1 becomes 255
                    // and prints as "ff".
                    actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                }
                // The comparison ignores case because the expected digest may be written in
                // uppercase hex.
                if (!expected.equalsIgnoreCase(actual.toString())) {
                    throw new IOException("安装包校验失败");
                }
                PackageInfo downloaded = activity.getPackageManager()
                        .getPackageArchiveInfo(temporary.getPath(), 0);
                PackageInfo current = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0);
                // The archive must parse, carry this app's package name and the offered version
                // name, and have a strictly higher versionCode than the installed app.
                if (downloaded == null
                        || !activity.getPackageName().equals(downloaded.packageName)
                        || !update.getString("version").equals(downloaded.versionName)
                        || downloaded.versionCode <= current.versionCode) {
                    throw new IOException("安装包版本或名称不匹配");
                }
                File target = new File(activity.getCacheDir(), "wawa-update.apk");
                // After a successful rename the old temporary path no longer exists, so the delete
                // in finally only removes partial or rejected downloads.
                if (!temporary.renameTo(target)) {
                    throw new IOException("保存安装包失败");
                }
                ui.post(() -> {
                    downloading = false;
                    if (!visible) {
                        // When the activity is hidden the installer is not opened, and clearing
                        // shown lets the next check offer the version again.
                        shown = "";
                        return;
                    }
                    try {
                        // The installer gets UpdateFile.URI together with a read grant, since the
                        // APK sits in this app's cache directory.
                        Intent installer = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(UpdateFile.URI, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(installer);
                    } catch (Exception ignored) {
                        shown = "";
                        toast("无法打开系统安装界面");
                    }
                });
            } catch (Exception exception) {
                ui.post(() -> {
                    shown = "";
                    downloading = false;
                    // Each IOException thrown above carries a message meant to be shown to the
                    // user.
                    toast("更新失败：" + exception.getMessage());
                });
            } finally {
                if (temporary != null) {
                    temporary.delete();
                }
            }
        }, "wawa-apk-download").start();
    }
}
