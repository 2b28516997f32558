/*
 * Follows an update offer in the site data from the dialog Home shows at launch, through the
 * install-permission screen, to the installer intent and the file UpdateFile serves. The offered
 * package is copied next to site.json before each test, and offered polls until the latest dialog
 * carries the given version's title. Bad packages are made by changing the file after the offer,
 * or by offering a version number the package does not carry.
 */
package wang.wawajiasu.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 8: the update offer, install permission, the package checks and the installer. */
public class UpdatesTest extends Harness {
    /** The package that the build made from the app's manifest as version 1.3.0, code 2. */
    private File apk;

    @Before public void offer() throws Exception {
        // Placed beside site.json so that the offer's file entry, "update.apk", refers to it.
        apk = new File(site.getParentFile(), "update.apk");
        Files.copy(Paths.get(System.getProperty("stub.update")), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        offer("1.3.0");
    }

    /**
     * Replaces the whole site data with alice plus an offer of this version and its notes.
     */
    private static void offer(String version) throws Exception {
        write(site, alice(1, 2).put("update", new JSONObject().put("version", version)
                .put("notes", "修复若干问题").put("file", "update.apk")).toString());
    }

    private static AlertDialog offered(String version) throws Exception {
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ("发现新版本 " + version)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void offerDownloadsAndOpensInstaller() throws Exception {
        ActivityController<Home> controller = launch();
        Home home = controller.get();
        AlertDialog dialog = offered("1.3.0");
        assertEquals("修复若干问题", shadowOf(dialog).getMessage().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // Without install permission, the positive button first opens the unknown-sources settings
        // for this package.
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:wang.wawajiasu.android", settings.getDataString());

        shadowOf(home.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming is the return from settings; with permission now granted, Home goes
        // on to download and opens the installer.
        controller.pause().resume();
        until(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent installer = shadowOf(home).getNextStartedActivity();
        assertEquals(UpdateFile.URI, installer.getData());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver goes to UpdateFile.openFile, so the bytes must
        // equal the package that was served.
        try (InputStream input = home.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), input.readAllBytes());
        }
    }

    @Test public void downloadRejectsBadPackages() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        Home home = launch().get();
        AlertDialog dialog = offered("1.3.0");
        // The package changes after the dialog is shown, and the download must then fail the
        // check.
        write(apk, "altered after the offer");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        until(() -> "更新失败：安装包校验失败".equals(ShadowToast.getTextOfLatestToast()));

        // The real package is restored but offered as 1.4.0, so the check must report a version or
        // name mismatch.
        Files.copy(Paths.get(System.getProperty("stub.update")), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        offer("1.4.0");
        click(home, "更多选项");
        // Menu item 1 starts a manual update check.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        press(offered("1.4.0"), AlertDialog.BUTTON_POSITIVE);
        until(() -> "更新失败：安装包版本或名称不匹配".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void manualCheckSaysUpToDate() throws Exception {
        // Offering 1.2.0, the version the about dialog shows, means no update is due.
        offer("1.2.0");
        Home home = launch().get();
        // Waiting for the launch-time check to end means the toast that follows can only come from
        // the manual check.
        settle("wawa-update-check");
        click(home, "更多选项");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        until(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }
}
