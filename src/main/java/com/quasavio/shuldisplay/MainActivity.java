/*
 * Router screen that chooses the display the board Activity opens on and persists the choice in
 * SharedPreferences. The UI is built in code, with one radio button per mode whose tag is the
 * stored value. A single main-thread handler carries display-listener callbacks, a one-time board
 * launch 300 ms after creation, and delayed relaunches. In automatic mode, display additions and
 * removals, and the launch button in every mode, kill the ":board" process and start the board
 * again. launchBoard sends the board to the first usable external display in automatic mode,
 * otherwise to the default display, retrying on the default display if the start throws.
 */
package com.quasavio.shuldisplay;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class MainActivity extends Activity
        implements DisplayManager.DisplayListener {
    private static final String PREFS = "display_routing";
    private static final String PREF_MODE = "mode";
    /**
     * These strings are stored verbatim and also serve as radio-button tags. Only MODE_AUTOMATIC
     * changes routing; the other two values both send the board to the default display.
     */
    private static final String MODE_AUTOMATIC = "automatic";
    private static final String MODE_DEVICE = "device_only";
    private static final String MODE_MIRROR = "system_mirror";

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single shared instance, so restartBoard can cancel a still-pending relaunch by identity.
     * It passes true, so a failed start on the default display is rethrown.
     */
    private final Runnable relaunchBoard = () -> launchBoard(true);
    private DisplayManager displayManager;
    private SharedPreferences preferences;
    private TextView status;
    private RadioGroup modeGroup;
    /**
     * Set by the delayed initial launch so it runs at most once for this Activity instance.
     */
    private boolean initialRouteComplete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        preferences = getSharedPreferences(PREFS, MODE_PRIVATE);

        setContentView(buildUi());
        // Passing the main-thread handler makes the callbacks run on the UI thread, where they may
        // update the status view.
        displayManager.registerDisplayListener(this, handler);
        refreshStatus();
        // Launch the board once, shortly after the router screen is shown.
        handler.postDelayed(() -> {
            if (initialRouteComplete) return;
            initialRouteComplete = true;
            launchBoard(false);
        }, 300);
    }

    @Override
    protected void onDestroy() {
        displayManager.unregisterDisplayListener(this);
        // Clearing every pending message drops both the initial launch and any queued relaunch, so
        // neither fires after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override public void onDisplayAdded(int displayId) {
        refreshStatus();
        // Only automatic mode follows display hot-plugging; in the other modes the board is left
        // where it is.
        if (MODE_AUTOMATIC.equals(selectedMode())) restartBoard();
    }

    @Override public void onDisplayRemoved(int displayId) {
        refreshStatus();
        if (MODE_AUTOMATIC.equals(selectedMode())) restartBoard();
    }

    /**
     * State changes, such as a display turning off, refresh the text but never relaunch the board.
     */
    @Override public void onDisplayChanged(int displayId) { refreshStatus(); }

    private View buildUi() {
        int pad = dp(24);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(16, 20, 18));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        // ScrollView extends FrameLayout, so its child takes FrameLayout parameters.
        scroll.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView eyebrow = text(getString(R.string.router_eyebrow), 13,
                Color.rgb(205, 170, 91));
        root.addView(eyebrow);

        TextView title = text(getString(R.string.router_title), 30,
                Color.WHITE);
        title.setPadding(0, dp(10), 0, dp(8));
        root.addView(title);

        TextView explanation = text(getString(R.string.router_explanation),
                16, Color.rgb(196, 202, 198));
        explanation.setPadding(0, 0, 0, dp(20));
        root.addView(explanation);

        modeGroup = new RadioGroup(this);
        modeGroup.setOrientation(RadioGroup.VERTICAL);
        addMode(MODE_AUTOMATIC, R.string.mode_automatic);
        addMode(MODE_DEVICE, R.string.mode_device);
        addMode(MODE_MIRROR, R.string.mode_mirror);
        root.addView(modeGroup);

        // Selects the button whose tag matches the stored mode. If no tag matches, nothing is
        // checked.
        String current = preferences.getString(PREF_MODE, MODE_AUTOMATIC);
        for (int i = 0; i < modeGroup.getChildCount(); i++) {
            View button = modeGroup.getChildAt(i);
            if (current.equals(button.getTag())) {
                modeGroup.check(button.getId());
                break;
            }
        }
        // Registered after the initial check, so preselection does not write the preference back.
        // Choosing a mode does not move the board; only the status changes until the next launch
        // or restart.
        modeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            View checked = group.findViewById(checkedId);
            if (checked != null) {
                // apply updates the in-memory preferences at once, so selectedMode sees the new
                // value immediately even though the disk write is asynchronous.
                preferences.edit().putString(
                        PREF_MODE, String.valueOf(checked.getTag())).apply();
                refreshStatus();
            }
        });

        status = text("", 16, Color.rgb(225, 228, 225));
        status.setBackgroundColor(Color.rgb(30, 37, 33));
        status.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.setMargins(0, dp(22), 0, dp(16));
        root.addView(status, statusParams);

        Button launch = new Button(this);
        launch.setText(R.string.open_move_board);
        launch.setTextSize(16);
        launch.setAllCaps(false);
        launch.setTextColor(Color.rgb(18, 22, 19));
        launch.setBackgroundColor(Color.rgb(220, 182, 91));
        launch.setOnClickListener(v -> restartBoard());
        root.addView(launch, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));

        TextView note = text(getString(R.string.router_hint), 13,
                Color.rgb(145, 155, 149));
        note.setPadding(0, dp(16), 0, 0);
        root.addView(note);
        return scroll;
    }

    private void addMode(String value, int label) {
        RadioButton button = new RadioButton(this);
        // A unique generated id lets RadioGroup.check and findViewById address each button.
        button.setId(View.generateViewId());
        button.setTag(value);
        button.setText(label);
        button.setTextSize(16);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setPadding(0, dp(8), 0, dp(8));
        modeGroup.addView(button, new RadioGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private TextView text(String value, int sizeSp, int color) {
        TextView result = new TextView(this);
        result.setText(value);
        result.setTextSize(sizeSp);
        result.setTextColor(color);
        result.setLineSpacing(0, 1.1f);
        return result;
    }

    private String selectedMode() {
        return preferences.getString(PREF_MODE, MODE_AUTOMATIC);
    }

    /**
     * Keeps the DisplayManager order, so external[0] is the first usable presentation display that
     * the call returned.
     */
    private Display[] externalDisplays() {
        Display[] displays = displayManager.getDisplays(
                DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        List<Display> usable = new ArrayList<>();
        for (Display display : displays) {
            if (DisplayRouting.isUsablePresentation(
                    display.getDisplayId(), Display.DEFAULT_DISPLAY,
                    display.isValid(), display.getState(),
                    Display.STATE_ON)) usable.add(display);
        }
        return usable.toArray(new Display[0]);
    }

    private void refreshStatus() {
        // Display callbacks can arrive before buildUi has assigned the status view.
        if (status == null) return;
        Display[] external = externalDisplays();
        if (external.length == 0) {
            status.setText(R.string.no_secondary_display);
            return;
        }
        // For example, in automatic mode with two usable displays, the count 2 selects the plural
        // form and is formatted together with the first display's name; in the other modes the
        // target reads as this device.
        String target = MODE_AUTOMATIC.equals(selectedMode())
                ? external[0].getName() : getString(R.string.target_this_device);
        status.setText(getResources().getQuantityString(
                R.plurals.secondary_displays_detected, external.length,
                external.length, target));
    }

    private void restartBoard() {
        // Cancelling first means a burst of display events leaves only one relaunch pending, 450
        // ms after the latest kill.
        handler.removeCallbacks(relaunchBoard);
        stopBoardProcess();
        handler.postDelayed(relaunchBoard, 450);
    }

    // Kills the separate ":board" process so the board relaunches fresh.
    private void stopBoardProcess() {
        ActivityManager activityManager =
                (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
                activityManager.getRunningAppProcesses();
        // A null list means there is nothing to kill, and the relaunch still proceeds.
        if (processes == null) return;
        String processName = getPackageName() + ":board";
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (processName.equals(process.processName)) {
                // Every entry with the matching process name is killed, not only the first.
                Process.killProcess(process.pid);
            }
        }
    }

    private void launchBoard(boolean throwOnFailure) {
        String mode = selectedMode();
        Display[] external = externalDisplays();
        // For example, automatic mode with usable display id 3 gives 3, while automatic mode with
        // no usable display, or any other mode, gives Display.DEFAULT_DISPLAY.
        int displayId = MODE_AUTOMATIC.equals(mode) && external.length > 0
                ? external[0].getDisplayId() : Display.DEFAULT_DISPLAY;
        Intent intent = new Intent(this, BoardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("target_display_id", displayId);
        ActivityOptions options = ActivityOptions.makeBasic();
        // The launch option, not the intent extra, decides where the system places the Activity.
        options.setLaunchDisplayId(displayId);
        try {
            startActivity(intent, options.toBundle());
        } catch (RuntimeException failure) {
            // String.valueOf shows a null exception message as "null" rather than throwing.
            status.setText(getString(R.string.display_fallback_error,
                    String.valueOf(failure.getMessage())));
            // The retry on the default display is not wrapped, so an exception from it propagates
            // regardless of throwOnFailure.
            if (displayId != Display.DEFAULT_DISPLAY) {
                ActivityOptions fallback = ActivityOptions.makeBasic();
                fallback.setLaunchDisplayId(Display.DEFAULT_DISPLAY);
                startActivity(intent, fallback.toBundle());
            } else if (throwOnFailure) {
                throw failure;
            }
        }
    }

    private int dp(int value) {
        // Converts dp to pixels, rounding to the nearest pixel; at density 1.5, dp(24) yields 36.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
