/*
 * Exercises the router MainActivity under Robolectric. The tests cover its view column, the mode
 * stored in the "display_routing" preferences, the status text built from the current displays,
 * and its delayed board launches. Displays are added, changed and removed through
 * ShadowDisplayManager, and idle advances the main looper to hit the timing edges: 300 ms for the
 * first launch and 450 ms after a tap or a display event. Each read of the shadow's
 * started-activity queue consumes a launch, so a null after a long idle proves that no second
 * launch happened. The helpers find views by fixed child indices, so reordering the layout breaks
 * them.
 */
package com.quasavio.shuldisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityOptions;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Fails each launch on the display failOn, as a display that went away would. */
    @Implements(Instrumentation.class)
    public static class FailingLaunch extends ShadowInstrumentation {
        /**
         * Set by each test before its router starts; it only takes effect in tests configured with
         * this shadow.
         */
        static int failOn;

        @Implementation
        @Override
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder thread,
                IBinder token, Activity target, Intent intent, int requestCode, Bundle options) {
            // Reads the launch display from the options bundle; the exception's message is what
            // the router puts into its fallback error text.
            if (ActivityOptions.fromBundle(options).getLaunchDisplayId() == failOn) {
                throw new IllegalArgumentException("display gone");
            }
            // Launches on other displays are recorded as usual, so the started-activity queue
            // still sees them.
            return super.execStartActivity(who, thread, token, target, intent, requestCode, options);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE; Robolectric gives each test a fresh application, so no mode is
     * stored at the start of a test.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("display_routing", 0);

    @Test
    public void launcherOpensRouterWithItsTextsOnDarkBackground() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        Activity router = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Listed in column order. Index 3 is the RadioGroup, so the loop checks its first choice
        // there instead. Index 4, the status, expects no_secondary_display because no external
        // display exists yet.
        int[] shown = {R.string.router_eyebrow, R.string.router_title, R.string.router_explanation,
                R.string.mode_automatic, R.string.no_secondary_display, R.string.open_move_board,
                R.string.router_hint};
        for (int i = 0; i < shown.length; i++) {
            assertEquals(context.getString(shown[i]), i == 3 ? mode(router, 0) : text(router, i));
        }
        assertEquals(context.getString(R.string.mode_device), mode(router, 1));
        assertEquals(context.getString(R.string.mode_mirror), mode(router, 2));
        ViewGroup content = router.findViewById(android.R.id.content);
        // The column's root must have a ColorDrawable background; "dark" here means a luminance
        // below 0.1.
        assertTrue(Color.luminance(((ColorDrawable) content.getChildAt(0).getBackground()).getColor()) < 0.1f);
    }

    @Test
    public void tappedModeIsSavedShownAndCheckedAtNextStart() {
        // Added before the router starts, so the status has a display to name.
        external();
        ActivityController<MainActivity> first = router();
        // Child 1 is the device-only choice; the click alone must store "device_only".
        modes(first.get()).getChildAt(1).performClick();
        assertEquals("device_only", prefs.getString("mode", null));
        assertTrue(text(first.get(), 4).endsWith(context.getString(R.string.target_this_device) + "."));
        // A fresh router can only show the choice by reading the stored value.
        first.destroy();
        RadioGroup again = modes(router().get());
        assertEquals(again.getChildAt(1).getId(), again.getCheckedRadioButtonId());
    }

    @Test
    public void storedModeMatchingNoChoiceChecksNothingAndRoutesToDefaultDisplay() {
        // "projector" is a value that no radio button stands for.
        prefs.edit().putString("mode", "projector").commit();
        external();
        Activity router = router().get();
        // -1 is RadioGroup's id for "nothing checked".
        assertEquals(-1, modes(router).getCheckedRadioButtonId());
        idle(300);
        // The external display is present, yet the launch goes to the default display, so an
        // unknown mode does not act as automatic.
        assertEquals(Display.DEFAULT_DISPLAY, launchedDisplay(router));
    }

    @Test
    public void statusCountsUsableDisplaysAndNamesTheFirst() {
        Activity router = router().get();
        assertEquals(context.getString(R.string.no_secondary_display), text(router, 4));
        int first = external();
        int second = external();
        shadowOf(display(second)).setName("Second");
        // idle(0) runs the display listener's pending callbacks without moving the clock.
        idle(0);
        // Two usable displays, and the status names the first one added, not "Second".
        assertEquals(detected(2, first), text(router, 4));
        // An off display stops counting, so the count falls to one and the name moves to the
        // second display.
        shadowOf(display(first)).setState(Display.STATE_OFF);
        idle(0);
        assertEquals(detected(1, second), text(router, 4));
        // Only the off display is left, and it does not count, so the status goes back to none.
        ShadowDisplayManager.removeDisplay(second);
        idle(0);
        assertEquals(context.getString(R.string.no_secondary_display), text(router, 4));
    }

    @Test
    public void boardOpensOnceAfter300msOnFirstExternalDisplay() {
        int external = external();
        // Created alone: showing the window moves Robolectric's clock on by a few frames.
        Activity router = Robolectric.buildActivity(MainActivity.class).create().get();
        // At 299 ms nothing is queued; one more millisecond reaches 300 ms and the launch appears.
        idle(299);
        assertNull(shadowOf(router).getNextStartedActivityForResult());
        idle(1);
        IntentForResult board = shadowOf(router).getNextStartedActivityForResult();
        assertEquals(BoardActivity.class.getName(), board.intent.getComponent().getClassName());
        assertTrue((board.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The target display travels twice: as the intent extra and as the launch display in the
        // options.
        assertEquals(external, board.intent.getIntExtra("target_display_id", -1));
        assertEquals(external, ActivityOptions.fromBundle(board.options).getLaunchDisplayId());
        // A long idle after the launch must bring no second launch.
        idle(5000);
        assertNull(shadowOf(router).getNextStartedActivityForResult());
    }

    @Test
    @Config(shadows = FailingLaunch.class)
    public void failedExternalLaunchShowsErrorAndRetriesOnDefaultDisplay() {
        // The new external display is the one whose launch throws.
        FailingLaunch.failOn = external();
        Activity router = router().get();
        idle(300);
        // The failed external launch is not recorded, so the first launch seen is the retry on the
        // default display.
        assertEquals(Display.DEFAULT_DISPLAY, launchedDisplay(router));
        // The error text embeds the exception's message.
        assertEquals(context.getString(R.string.display_fallback_error, "display gone"), text(router, 4));
    }

    @Test
    @Config(shadows = FailingLaunch.class)
    public void failureOnDefaultDisplayOnlyShowsAtFirstLaunchButPropagatesOnRelaunch() {
        // Launches on the default display throw, so the fallback also fails.
        FailingLaunch.failOn = Display.DEFAULT_DISPLAY;
        Activity router = router().get();
        idle(300);
        // At first start, the failure on the default display is caught and shown.
        assertEquals(context.getString(R.string.display_fallback_error, "display gone"), text(router, 4));
        button(router).performClick();
        // The relaunch after a tap is not caught, so the exception escapes from the looper while
        // it runs the task at 450 ms.
        assertThrows(IllegalArgumentException.class, () -> idle(450));
    }

    @Test
    public void boardButtonKillsOnlyBoardProcessAndTapsInARowLaunchOnce450msAfterTheLast() {
        Activity router = startedRouter();
        // pid 41 is named as the ":board" process and pid 42 as the main process.
        shadowOf(context.getSystemService(android.app.ActivityManager.class)).setProcesses(List.of(
                new RunningAppProcessInfo(context.getPackageName() + ":board", 41, null),
                new RunningAppProcessInfo(context.getPackageName(), 42, null)));
        // The tap kills only the process whose name ends in ":board".
        button(router).performClick();
        assertTrue(ShadowProcess.wasKilled(41));
        assertFalse(ShadowProcess.wasKilled(42));
        idle(400);
        // A second tap 400 ms after the first restarts the 450 ms wait.
        button(router).performClick();
        idle(449);
        assertNull(shadowOf(router).getNextStartedActivityForResult());
        // The launch comes 450 ms after the last tap, 850 ms after the first, and comes only once.
        idle(1);
        assertEquals(Display.DEFAULT_DISPLAY, launchedDisplay(router));
        idle(5000);
        assertNull(shadowOf(router).getNextStartedActivityForResult());
    }

    @Test
    public void automaticModeRestartsBoardWhenDisplaysComeAndGoButNotWhenOneChanges() {
        Activity router = startedRouter();
        int external = external();
        // A new display brings a relaunch 450 ms later, on that display.
        idle(450);
        assertEquals(external, launchedDisplay(router));
        // Changing a display's configuration must not relaunch the board, even after 5 s.
        ShadowDisplayManager.changeDisplay(external, "w400dp");
        idle(5000);
        assertNull(shadowOf(router).getNextStartedActivityForResult());
        // Removing the display relaunches the board on the default display.
        ShadowDisplayManager.removeDisplay(external);
        idle(450);
        assertEquals(Display.DEFAULT_DISPLAY, launchedDisplay(router));
    }

    @Test
    public void deviceOnlyModeLeavesRunningBoardWhenDisplaysComeAndGo() {
        prefs.edit().putString("mode", "device_only").commit();
        Activity router = startedRouter();
        // A display is added and removed at once; in device-only mode neither event relaunches the
        // board.
        ShadowDisplayManager.removeDisplay(external());
        idle(5000);
        assertNull(shadowOf(router).getNextStartedActivityForResult());
    }

    @Test
    public void closedRouterStopsListeningAndStartsNoBoard() {
        ActivityController<MainActivity> controller = router();
        // The tap schedules a relaunch 450 ms later.
        button(controller.get()).performClick();
        // Destroying the router before the 450 ms pass must cancel that relaunch.
        controller.pause().stop().destroy();
        // A display added after destroy leaves the status unchanged, which shows the listener is
        // gone.
        external();
        idle(5000);
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        assertEquals(context.getString(R.string.no_secondary_display), text(controller.get(), 4));
    }

    private static ActivityController<MainActivity> router() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A router whose first board launch has happened and been taken. */
    private static Activity startedRouter() {
        Activity router = router().get();
        idle(300);
        launchedDisplay(router);
        return router;
    }

    private static int external() {
        // Returns the new display's id.
        return ShadowDisplayManager.addDisplay("", Display.TYPE_EXTERNAL);
    }

    private Display display(int id) {
        return context.getSystemService(DisplayManager.class).getDisplay(id);
    }

    /**
     * The plural form is chosen by count; count and the first display's name fill its format
     * arguments.
     */
    private String detected(int count, int first) {
        return context.getResources().getQuantityString(R.plurals.secondary_displays_detected,
                count, count, display(first).getName());
    }

    /**
     * Moves the clock forward and runs every main-looper task that falls due, including delayed
     * ones.
     */
    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * If no launch was recorded, the null entry throws here and fails the test.
     */
    private static int launchedDisplay(Activity router) {
        return ActivityOptions.fromBundle(
                shadowOf(router).getNextStartedActivityForResult().options).getLaunchDisplayId();
    }

    /** The router's column: eyebrow, title, explanation, modes, status, button, hint. */
    private static ViewGroup column(Activity router) {
        ViewGroup content = router.findViewById(android.R.id.content);
        // The content frame holds one root view, and the root's first child is the column.
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static String text(Activity router, int index) {
        return ((TextView) column(router).getChildAt(index)).getText().toString();
    }

    private static RadioGroup modes(Activity router) {
        return (RadioGroup) column(router).getChildAt(3);
    }

    private static String mode(Activity router, int index) {
        return ((TextView) modes(router).getChildAt(index)).getText().toString();
    }

    /**
     * Typed as TextView, so the cast also holds if the button is a Button, which extends TextView.
     */
    private static TextView button(Activity router) {
        return (TextView) column(router).getChildAt(5);
    }
}
