/*
 * Starts the app once from a launcher intent against a local StubServer, waits for the library
 * grid to fill, prints each cover, and renders the window to a PNG.
 */
package com.syrovia.wtonative;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.StubServer;

/**
 * The start command (README): `mvn -B test -Dtest=StartApp`; the plain test run skips it. It starts
 * the stub server of stubs/ on 127.0.0.1:8765, the port the shipped settings name, then the app as
 * Android starts it: MainApplication from the manifest, then LibraryActivity from the launcher
 * intent. It prints what the library screen shows and writes the screen to target/library-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static StubServer _server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The fixed port, unlike the other tests' port 0, is the one the shipped settings point
        // to.
        _server = StubServer.start(new File("stubs/folios"), 8765);
    }

    @AfterClass
    public static void stopServer() {
        _server.stop();
    }

    @Test
    public void start() throws Exception {
        // Mirrors the launcher's intent: ACTION_MAIN with CATEGORY_LAUNCHER, aimed at
        // LibraryActivity in the app's package.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.syrovia.wtonative", LibraryActivity.class.getName());
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class, launcher).setup().get();

        GridView grid = (GridView) activity.findViewById(R.id.library_grid);
        // Waits about 10 seconds at most (200 × 50 ms) for the first cover. If the grid is still
        // empty, the header prints with no covers.
        for (int i = 0; i < 200 && grid.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // An extra second and another idle give work still in flight, such as further covers or
        // their states, time to land before printing.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Library screen: [" + ((Button) activity.findViewById(R.id.library_sign_in)).getText() + "]");
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cover = grid.getAdapter().getView(i, null, grid);
            // Each line holds the title, the state in parentheses, and each action button's text
            // in brackets.
            StringBuilder line = new StringBuilder("  " + ((TextView) cover.findViewById(R.id.cover_title)).getText()
                    + " (" + ((TextView) cover.findViewById(R.id.cover_state)).getText() + "):");
            ViewGroup actions = (ViewGroup) cover.findViewById(R.id.cover_actions);
            for (int a = 0; a < actions.getChildCount(); a++) {
                line.append(" [").append(((TextView) actions.getChildAt(a)).getText()).append("]");
            }
            System.out.println(line);
        }

        View screen = activity.getWindow().getDecorView();
        // The decor view is drawn into an ARGB_8888 bitmap of its laid-out size. Native graphics
        // mode makes the drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/library-screen.png");
        // FileOutputStream does not create the target directory. try-with-resources closes the
        // stream even if compress fails.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }
}
