/*
 * Gives the app an empty config from a local LibNetServer and points LibNet at it. It then
 * launches AppMain through a launcher intent, grants the permission the activity asks for, and
 * waits for the loading dialog to close. Finally it draws the decor view into a bitmap and saves
 * it as a PNG. The server is stopped in finally, even if a step throws.
 */
package com.sytetra.android.BeMakeup;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.sytetra.android.BeMakeup.libapi.LibNet;
import com.sytetra.android.BeMakeup.libapi.server.LibNetServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

// Starts the app in Robolectric as the launcher does, with the LibNet server stand-in on localhost,
// and writes the main screen to target/start/main.png (not a test: run by the README's start command).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        File out = new File("target/start");
        new File(out, "server/bemakeup").mkdirs();
        // An empty JSON object for config.json lets the launch-time config request get an answer
        // instead of a missing file.
        Files.write(new File(out, "server/bemakeup/config.json").toPath(), "{}".getBytes());
        // Passes port 0, and the address actually in use is read back from getUrl.
        LibNetServer server = new LibNetServer(new File(out, "server"), 0);
        // Must be set before the activity is built, so the requests made at launch go to the local
        // server.
        LibNet.serverUrl = server.getUrl();
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(RuntimeEnvironment.getApplication(), AppMain.class);
            ActivityController<AppMain> ctl = Robolectric.buildActivity(AppMain.class, launch).setup();
            AppMain app = ctl.get();

            // the user taps Allow on the media permission request
            ShadowActivity.PermissionsRequest ask = shadowOf(app).getLastRequestedPermission();
            // Grants the permissions on the shadow application first, so that later permission
            // checks agree with the result delivered next.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ask.requestedPermissions);
            app.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            // The pause and resume mirror the permission dialog going away and the activity coming
            // back to the front.
            ctl.pause().resume();   // the permission dialog closes
            // face-model files are prepared behind the loading dialog
            for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
                // Polls for up to 200 × 50 ms = 10 s and stops as soon as the latest dialog is no
                // longer showing. Idling the main looper runs the work posted back from the
                // background.
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }

            View screen = app.getWindow().getDecorView();
            // The bitmap takes whatever size Robolectric laid the decor view out at.
            Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bmp));
            try (FileOutputStream png = new FileOutputStream(new File(out, "main.png"))) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("Main screen: " + new File(out, "main.png").getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
