/*
 * Passes the cards chosen for a reader attempt to the app's OnAuthenticationEvent listener on the
 * main thread, and relays each card's completion back to that listener. The completion carries the
 * RSSI of the device on the ArcBlue manager's connection and the phase. setListener both stores
 * the listener and registers the singleton with BleDataDispatcher; in this class that is the only
 * place the singleton is registered.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;

import java.util.List;

/**
 * Hands the cards of a reader attempt to the app's OnAuthenticationEvent listener, which answers
 * with ArcBlue.authenticate, and reports the end of each card's session to it.
 */
final class CardAuthenticator implements BleDataListener {
    /**
     * The one object ever registered with BleDataDispatcher, so every onVcardReceived call arrives
     * here.
     */
    private static final CardAuthenticator instance = new CardAuthenticator();
    private static OnAuthenticationEvent listener;

    static void setListener(OnAuthenticationEvent value) {
        // The listener is stored before registration, so the first onVcardReceived already finds
        // it.
        listener = value;
        BleDataDispatcher.addListener(instance);
    }

    static void authenticate(Context context, final List<Vcard> cards, final int key) {
        // The listener always runs on the UI thread, even when this is called from the scan's
        // looper thread. listener is read when the runnable runs, not when it is posted, so a
        // listener set in between still gets the cards.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAuthenticationEventDetected(cards, key);
                }
            }
        });
    }

    /**
     * The phase is the status the app reads: 0 success, 1 bad key, 2 bad parameter data, 3 bad
     * frame count.
     */
    @Override
    public void onVcardReceived(Vcard vcard, int phase) {
        if (listener == null || vcard == null) {
            return;
        }
        // With no device on the connection, the RSSI is reported as 0. A vcard that is null, or an
        // unset listener, ends the call silently above.
        BleDevice device = ArcBlue.getInstance().manager.connection.device;
        listener.onAuthenticationCompleted(vcard.getNameASCII(), device == null ? 0 : device.getRssi(), phase);
    }

    @Override
    public void onPairReceived(String header, String data) {
    }

    @Override
    public void onFrameStart() {
    }

    @Override
    public void onBlockProgress(int expectedBlocks, int receivedBlocks) {
    }

    @Override
    public void onPairUpdated(String header, String data) {
    }

    @Override
    public void onFrameEnd() {
    }
}
