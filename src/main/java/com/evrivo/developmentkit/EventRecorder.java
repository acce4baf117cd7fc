/*
 * Writes one info line per reader event under the ArcBlueEvent tag.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.util.Log;

/**
 * Records reader events in the log: which card was presented to which reader, with its status.
 */
final class EventRecorder {
    private static final String TAG = "ArcBlueEvent";

    static void record(Context context, String cardName, String deviceName, int status) {
        // The fields are separated by single spaces, in the order timestamp, card name, device
        // name, status.
        Log.i(TAG, ByteUtils.currentTimestamp() + " " + cardName + " " + deviceName + " " + status);
    }
}
