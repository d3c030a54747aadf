/*
 * Hosts the board as a full-screen native Activity. It hides the status and navigation bars when
 * created and again each time its window regains focus, so the board stays immersive after dialogs
 * or app switches. When it finishes, it ends its own process.
 */
package com.quasavio.shuldisplay;

import android.app.NativeActivity;
import android.os.Bundle;
import android.os.Process;
import android.view.View;

public final class BoardActivity extends NativeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyImmersiveMode();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applyImmersiveMode();
    }

    /**
     * Uses the deprecated system-UI flag API. The sticky immersive flag lets a swipe show the bars
     * briefly before they hide again, and the layout flags keep the content sized as if the bars
     * were absent, so the board surface does not resize.
     */
    @SuppressWarnings("deprecation")
    private void applyImmersiveMode() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @Override
    protected void onDestroy() {
        // Read before tearing down: a destroy caused by a configuration change reports false here,
        // so only a real finish kills the process.
        boolean finishing = isFinishing();
        super.onDestroy();
        // Ending the process when the board Activity finishes keeps native
        // state from carrying over into a later launch.
        if (finishing) Process.killProcess(Process.myPid());
    }
}
