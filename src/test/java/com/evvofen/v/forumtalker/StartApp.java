/*
 * Starts a ForumServer and prints its addresses, then builds MainActivity through its whole start
 * under Robolectric and runs its main looper. It then prints each visible text of the window and
 * draws the window into target/start.png, relative to the working directory.
 */
package com.evvofen.v.forumtalker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import forumserver.ForumServer;

/**
 * The start, as the app's host does it: the stand-in forum server starts, MainActivity is created
 * and set going under Robolectric, the texts on its screen are printed and a screenshot of its
 * window is written to target/start.png. Run it with {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ForumServer server = new ForumServer();
        System.out.println("Stand-in forum server:");
        server.printUrls();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View window = activity.getWindow().getDecorView();
        printTexts(window);
        // Native graphics mode makes the draw produce real pixels; the bitmap takes the decor
        // view's laid-out width and height.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect on the image.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not visible ends the walk for its whole subtree, so the children of a
        // hidden group are never printed; empty texts are skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
