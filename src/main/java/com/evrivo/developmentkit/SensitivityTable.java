/*
 * Each value is a linear formula of the level. At the default level 4 they give high 2.25, peak
 * 1.8, low and settle 0.4, a 350 ms state reset and a 600 ms tap reset.
 */
package com.evrivo.developmentkit;

/**
 * Tap detection thresholds and timings for each sensitivity level, 0 (least sensitive) to 9 (most
 * sensitive); AppSettings clamps the level to that range and defaults to 4. The thresholds apply
 * to the mean change of linear acceleration (m/s^2) over the last five samples. A higher level
 * asks for a lighter tap and waits longer for the second one.
 */
final class SensitivityTable {

    // Level 9 still stays above the 0.83 the gravity filter gives on its first samples at rest.
    static float highFor(int sensitivity) {
        return 1.0f + 0.25f * (9 - sensitivity);
    }

    static float lowFor(int sensitivity) {
        // Rises by 0.05 per level, from 0.2 at level 0 to 0.65 at level 9, while high falls from
        // 3.25 to 1.0.
        return 0.2f + 0.05f * sensitivity;
    }

    static float peakFor(int sensitivity) {
        return highFor(sensitivity) * 0.8f;
    }

    static float settleFor(int sensitivity) {
        return lowFor(sensitivity);
    }

    // Time allowed, after the first tap settled, for the second tap and, after the tap-tap, before
    // the next gesture counts
    static long tapResetFor(int sensitivity) {
        return 400L + 50L * sensitivity;
    }

    // Time allowed for a tap's motion to settle
    static long stateResetFor(int sensitivity) {
        return 250L + 25L * sensitivity;
    }
}
