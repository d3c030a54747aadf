/*
 * Android-free predicate: a presentation display qualifies only if valid, not the excluded id, and
 * its state equals the given on-state.
 */
package com.quasavio.shuldisplay;

final class DisplayRouting {
    private DisplayRouting() {}

    static boolean isUsablePresentation(int displayId, int excludedId,
                                        boolean valid, int state, int stateOn) {
        return valid && displayId != excludedId && state == stateOn;
    }
}
