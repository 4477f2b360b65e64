/*
 * A Robolectric test run by hand. It brings up AudioCacheService and the
 * Audioplayer_1582185670_4f500c53fd activity, waits for the track grid to fill, prints each
 * visible title and renders the window to a PNG.
 */
package com.norverex.dangdutorgen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would: the launcher activity, each service the app starts, then
 * prints the titles the grid shows and saves the screen to target/screen.png.
 * Run by name: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Host host = new Host();
        host.service(AudioCacheService.class);
        Audioplayer_1582185670_4f500c53fd activity =
            Robolectric.buildActivity(Audioplayer_1582185670_4f500c53fd.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.track_grid);
        // Rows appear after setup, so titles are read only once host.until has seen a child. Only
        // children laid out in the grid are printed, not every adapter item.
        host.until(() -> grid.getChildCount() > 0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println(((TextView) grid.getChildAt(i).findViewById(R.id.track_title)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        // The NATIVE graphics mode on the class is what lets draw produce real pixels. The bitmap
        // takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist for FileOutputStream to open the file.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
