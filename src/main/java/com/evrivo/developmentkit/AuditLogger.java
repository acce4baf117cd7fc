/*
 * Writes one info line per NFC reader event to the Android log: UTC timestamp, card name, signal
 * and status, separated by spaces.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.util.Log;

/**
 * Records NFC reader events in the log: which card was presented, its signal (-99: none over NFC)
 * and its status.
 */
final class AuditLogger {
    private static final String TAG = "ArcBlueEvent";

    static void logEvent(Context context, String cardName, int rssi, int status) {
        Log.i(TAG, ByteUtils.currentTimestamp() + " " + cardName + " " + rssi + " " + status);
    }
}
