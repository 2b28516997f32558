/*
 * Renders Home once from the package's launch intent at a fixed phone-sized screen under native
 * graphics, and writes the pixels to a PNG. It asserts nothing, so it fails only when launching,
 * drawing or writing throws.
 */
package wang.wawajiasu.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import host.DeviceKeyStore;
import host.ShadowVpnBuilder;

/**
 * Starts the app as Android would, with Robolectric as its host: registers the stand-ins from
 * stubs/, opens the package's launcher activity and saves the screen as target/home.png.
 * Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class, qualifiers = "w393dp-h851dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void start() throws Exception {
        // Installs the device key store, as Harness.restart does before each test.
        DeviceKeyStore.install();
        // The launch intent is resolved from the manifest, and its component's short name is
        // printed at the end.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("wang.wawajiasu.android");
        Activity home = Robolectric.buildActivity(Home.class, launcher).setup().get();
        View screen = home.getWindow().getDecorView();
        // The size comes from the decor view that setup has already laid out; native graphics mode
        // makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is taken relative to the working directory.
        File file = new File("target/home.png").getAbsoluteFile();
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screenshot of " + launcher.getComponent().getShortClassName() + ": " + file);
    }
}
