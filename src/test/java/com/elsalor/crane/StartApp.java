/*
 * Renders the start screen on a 411 × 891 dp host with native graphics and writes it as a PNG at
 * full quality to target/start.png.
 */
package com.elsalor.crane;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The app's start on the Robolectric host: opens MainActivity and saves the window to target/start.png. */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w411dp-h891dp")
public class StartApp {
    @Test public void start() throws Exception {
        MainActivity activity = Editor.start(null);
        View window = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // The target folder must already exist, or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream(new File("target/start.png"))) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
