/*
 * Checks two BoardActivity behaviours under Robolectric. After setup, and again whenever focus
 * returns, the decor view must carry exactly the immersive flag set. The process must be killed
 * only by a destroy that follows finish().
 */
package com.quasavio.shuldisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class BoardActivityTest {
    /**
     * Compared with assertEquals, so a missing or an extra flag fails the test.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

    @Test
    public void boardRunsImmersiveAndReappliesItWhenFocusReturns() {
        BoardActivity board = Robolectric.buildActivity(BoardActivity.class).setup().get();
        View decor = board.getWindow().getDecorView();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
        decor.setSystemUiVisibility(0);
        // The flags were cleared just before, so losing focus must leave them at zero.
        board.onWindowFocusChanged(false);
        assertEquals(0, decor.getSystemUiVisibility());
        board.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    }

    @Test
    public void onlyFinishingDestroyEndsTheBoardProcess() {
        ActivityController<BoardActivity> board = Robolectric.buildActivity(BoardActivity.class).setup();
        // A configuration recreate destroys the activity without finishing it, so the process must
        // survive it.
        board.recreate();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // finish() makes isFinishing true for the destroy that follows.
        board.get().finish();
        board.pause().stop().destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
