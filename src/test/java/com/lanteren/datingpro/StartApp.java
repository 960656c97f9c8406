/*
 * Runs the app end to end as a JUnit test, with native graphics on a fixed screen size. It builds
 * MainActivity, opens the activity that one starts, fills its email and password fields from
 * system properties and presses sign in. It then opens each queued activity start in turn until
 * none is left, giving each 3 s of looper time. Finally it prints the last screen's class, title,
 * visible texts and latest toast, and renders that screen to target/screen.png. It does not extend
 * SiteTest, so it neither starts a server nor resets singletons.
 */
package com.lanteren.datingpro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the README's start command. Starts the app from its launcher activity against the
 * running site stand-in, signs in with -Demail and -Dpassword, prints what the screen then shows
 * and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // If MainActivity starts nothing, next returns null and open fails with a
        // NullPointerException.
        Activity screen = open(next());
        ((EditText) screen.findViewById(R.id.email)).setText(System.getProperty("email", ""));
        ((EditText) screen.findViewById(R.id.password)).setText(System.getProperty("password", ""));
        screen.findViewById(R.id.sign_in_button).performClick();
        // A fixed wait is used instead of await, because no single condition marks the end of the
        // sign-in.
        wait(3000);
        // Each opened screen may start another, so the loop follows the chain until the queue is
        // empty and screen holds the last one.
        for (Intent intent = next(); intent != null; intent = next()) {
            screen = open(intent);
            wait(3000);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        print(screen.getWindow().getDecorView());
        System.out.println("Message: " + ShadowToast.getTextOfLatestToast());

        View root = screen.getWindow().getDecorView();
        // The bitmap takes the size of the laid-out decor view. FileOutputStream throws if the
        // target directory does not exist.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    private static Activity open(Intent intent) throws Exception {
        // The activity class comes from the intent's explicit component. An intent without one
        // makes getComponent return null.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * A static overload of wait by name only. It takes an int and does not touch Object.wait.
     */
    private static void wait(int millis) throws InterruptedException {
        // The time is checked before each looper run, and the sleep comes after it, so the looper
        // runs roughly every 20 ms until the time is up.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(View view) {
        // EditText and Button are TextViews too, so field contents and button labels print along
        // with labels. Hidden views and empty texts are skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Depth-first, so texts print in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
