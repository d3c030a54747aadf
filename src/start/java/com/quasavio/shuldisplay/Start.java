/*
 * Drives the app once, end to end, in Robolectric and asserts nothing. activityClass resolves each
 * intent's component to a class by reflection, so the launcher's activity is built through its
 * full lifecycle. The main looper is then advanced so the router's delayed board launch fires.
 * print walks the router's view tree depth first. The single recorded launch, if there is one, is
 * built the same way and reported with its launch display and its display id extra.
 */
package com.quasavio.shuldisplay;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: plays the host's part under Robolectric. It opens the manifest's
 * MAIN/LAUNCHER activity as the launcher does, lets the router's first board launch happen, starts
 * the board activity that the router asked for, and prints what the router screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity router = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get();
        // Advances the clock 300 ms and runs the tasks that fall due; the tests show the router
        // posts its first board launch that long after creation.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

        print(router.getWindow().getDecorView());
        // Takes the first recorded startActivityForResult off the shadow's queue; null means
        // nothing was started.
        ShadowActivity.IntentForResult board = shadowOf(router).getNextStartedActivityForResult();
        if (board == null) {
            System.out.println("The router sent no board.");
            return;
        }
        Robolectric.buildActivity(activityClass(board.intent), board.intent).setup();
        System.out.println("Board " + board.intent.getComponent().getShortClassName()
                + " sent to display "
                + ActivityOptions.fromBundle(board.options).getLaunchDisplayId()
                + " (target_display_id " + board.intent.getIntExtra("target_display_id", -1) + ")");
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws Exception {
        // Throws if the component's class is missing or is not an Activity, and that ends the run.
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    private static void print(View view) {
        // RadioButton is tested before Button, and Button before TextView, because each extends
        // the next; views of other kinds print nothing.
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        } else if (view instanceof RadioButton mode) {
            System.out.println((mode.isChecked() ? "(x) " : "( ) ") + mode.getText());
        } else if (view instanceof Button button) {
            System.out.println("[" + button.getText() + "]");
        } else if (view instanceof TextView text) {
            System.out.println(text.getText());
        }
    }
}
