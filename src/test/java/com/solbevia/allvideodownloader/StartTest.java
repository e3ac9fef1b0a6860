/*
 * Drives the real launch path under Robolectric: the splash activity is set up, the main looper is
 * advanced in two steps to pin down when it hands over, and the intent it fires builds the home
 * activity. The six tiles are then checked in order, and the whole window is drawn into a bitmap,
 * which needs the native graphics mode so that drawing makes real pixels.
 */
package com.solbevia.allvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (job 1), also run alone by the README's start command: the splash, then the home
 * screen, whose tiles it prints and which it writes to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void splashOpensHomeScreenWithSixTiles() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DownloadApplication);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Nothing may start by 2900 ms and something must start by 3000 ms, so the splash delay
        // lies in (2900, 3000]; peek leaves the intent queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash.get()).peekNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Unlike peek, this takes the intent off the queue; the same intent then builds the home
        // activity, so it sees any extras the splash put in.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        StringBuilder tiles = new StringBuilder();
        for (int id : new int[]{R.id.Rvdaily, R.id.RvVimeo, R.id.RvWp, R.id.Rvdown, R.id.Rvsetting, R.id.Rvrate}) {
            LinearLayout tile = home.findViewById(id);
            assertEquals(View.VISIBLE, tile.getVisibility());
            // Each tile's label is read from its first child, which must be a TextView or the cast
            // throws.
            tiles.append("[").append(((TextView) tile.getChildAt(0)).getText()).append("] ");
        }
        System.out.println("Home screen tiles: " + tiles);
        assertEquals("[Dailymotion] [Vimeo] [Status] [Downloads] [Settings] [Rate] ", tiles.toString());

        View screen = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory; the target folder must already
        // exist or the stream cannot be opened.
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen written to " + png.getAbsolutePath());
    }
}
