/*
 * collectText and show turn whatever an activity displays into readable text and a PNG. show walks
 * the decor view with collectText, prints the text, draws the view into a bitmap and writes it
 * under target/screenshots. The single test first lets the launcher redirect to LoginActivity,
 * then shows that screen. The fixed qualifiers give a set window size and density, and native
 * graphics mode makes draw produce real pixels.
 */
package com.symebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symebex.activity.ListActivity;
import com.symebex.activity.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the stub server and the launcher activity (under Robolectric), as a person starts
 * the app; prints what the screen shows and saves it as target/screenshots/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest extends AppTest {

    /**
     * Walks depth-first in child order and skips an invisible view together with its whole
     * subtree; each visible TextView with text, buttons included since Button extends TextView,
     * adds one line.
     */
    static void collectText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static String show(Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:\n" + text);
        // The bitmap takes the decor view's laid-out size; setup() has laid the view out, and a
        // width or height of 0 would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + png);
        // The folder is created relative to the working directory; mkdirs returning false for an
        // existing folder is harmless.
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("== saved " + out.getAbsolutePath());
        return text.toString();
    }

    @Test
    public void withoutAnAccountTheLauncherShowsTheLoginScreen() throws Exception {
        ListActivity launcher = Robolectric.buildActivity(ListActivity.class).setup().get();
        // With no account, the launcher's first act is to start LoginActivity; that very intent is
        // reused below so the login screen gets the same extras.
        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        String text = show(login, "start.png");
        // The text check only confirms that the Google sign-in label is among the visible texts.
        assertTrue(text.contains(login.getString(R.string.signInWithGoogle)));
    }
}
