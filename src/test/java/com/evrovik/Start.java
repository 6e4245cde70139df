/*
 * Starts the ExamServer through AppHost.startServer, opens Login in Robolectric, prints the
 * visible texts and field hints of its window, and saves a PNG of that window. Native graphics
 * mode is what lets drawing the decor view put real pixels into the bitmap.
 */
package com.evrovik;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evrovik.login.Login;
import com.evrovik.stub.ExamServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: the stand-in server from stubs/, the app's settings pointed at it, and the launcher
 * activity Login opened in Robolectric. Prints what the first screen shows and writes a screenshot
 * to target/start.png. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // startServer points the app's static URL fields at this server, and that happens before
        // Login is built.
        ExamServer server = AppHost.startServer();
        System.out.println("Stand-in server at " + server.url());
        Activity login = Robolectric.buildActivity(Login.class).setup().get();
        // waitFor idles the main looper once before it checks its condition, so even a condition
        // that is already true runs the tasks Login posted during setup.
        AppHost.waitFor(() -> true);
        View root = login.getWindow().getDecorView();
        System.out.println("Login shows:");
        print(root);
        // createBitmap rejects a zero width or height, so this relies on setup() having laid out
        // the decor view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
        server.stop();
    }

    private static void print(View view) {
        // A hidden view ends the walk for its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // EditText is tested first because it is also a TextView, and a field prints its hint
        // rather than any typed text.
        if (view instanceof EditText) {
            System.out.println("  [field] " + ((EditText) view).getHint());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // A view prints before its children, so output follows the view tree depth first.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
