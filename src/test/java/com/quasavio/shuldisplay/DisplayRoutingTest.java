/*
 * Tests DisplayRouting.isUsablePresentation as a plain function, with no Robolectric runner. One
 * argument set passes, and each failing case changes a single argument from it: the flag, the
 * first state, or the display id, which is set equal to the default display.
 */
package com.quasavio.shuldisplay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Display;

import org.junit.Test;

public class DisplayRoutingTest {
    private static final int ON = Display.STATE_ON;

    @Test
    public void onlyValidOnNonDefaultDisplaysAreUsable() {
        assertTrue(DisplayRouting.isUsablePresentation(2, Display.DEFAULT_DISPLAY, true, ON, ON));
        assertFalse(DisplayRouting.isUsablePresentation(2, Display.DEFAULT_DISPLAY, false, ON, ON));
        assertFalse(DisplayRouting.isUsablePresentation(2, Display.DEFAULT_DISPLAY, true, Display.STATE_OFF, ON));
        assertFalse(DisplayRouting.isUsablePresentation(0, Display.DEFAULT_DISPLAY, true, ON, ON));
    }
}
