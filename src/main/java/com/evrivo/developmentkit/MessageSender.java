/*
 * Keeps a static list of BleCommListener objects without duplicates and passes each event to all
 * of them. Each notify method wraps its call in an Event. post then runs that Event on the main
 * looper against a snapshot of the list. The handler is created by the first initialize or post.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Relays the reader communication events to each registered BleCommListener on the main thread.
 * notifyAutoRestart is the exception: it runs in the caller's stack, because the caller reads the
 * session's closed flag right after.
 */
final class MessageSender {
    /**
     * Changed and copied only under the class lock. The main-thread loop iterates over copies,
     * never over this list.
     */
    private static final List<BleCommListener> listeners = new ArrayList<>();
    private static Handler handler;

    /**
     * One listener call, so that post can apply the same event to every listener.
     */
    interface Event {
        void run(BleCommListener listener);
    }

    static synchronized void initialize(Context context) {
        // Only the first context's main looper is used; later contexts change nothing.
        if (handler == null) {
            handler = new Handler(context.getMainLooper());
        }
    }

    static synchronized void addListener(BleCommListener listener) {
        // Adding the same listener twice keeps one entry, so it is called once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    static synchronized void removeListener(BleCommListener listener) {
        listeners.remove(listener);
    }

    private static synchronized List<BleCommListener> snapshot() {
        // A copy taken under the lock, so listeners may add or remove themselves during dispatch
        // without a ConcurrentModificationException.
        return new ArrayList<>(listeners);
    }

    private static void post(Context context, final Event event) {
        // Creates the handler even if initialize was never called.
        initialize(context);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The snapshot is taken when the runnable runs. A listener added after the post
                // but before dispatch still gets the event, and one removed in that gap does not.
                for (BleCommListener listener : snapshot()) {
                    event.run(listener);
                }
            }
        });
    }

    static void notifyCommand(Context context, final byte command) {
        // command is captured as a final value, so a later command can't change what this post
        // delivers.
        post(context, listener -> listener.onBleCommStart(command));
    }

    static void notifyConnected(Context context) {
        post(context, listener -> listener.onBleCommConnect());
    }

    static void sendStatus(Context context, final byte opCode, final byte value) {
        post(context, listener -> listener.onBleCommOpCode(opCode, value));
    }

    static void sendData(Context context, final byte id, final byte[] data) {
        post(context, listener -> listener.onBleCommDataIn(id, data));
    }

    static void forwardRequest(Context context, SecureSession session, final byte id, final byte[] block) {
        // The length passed is that of the whole block.
        post(context, listener -> listener.onBleCommDataOut(id, block, block.length));
    }

    static void sendPhase(Context context, final int phase) {
        post(context, listener -> listener.onBleCommEnd(phase));
    }

    /**
     * The link is over; connected tells whether it had come up.
     */
    static void notifyDisconnected(Context context, final boolean connected) {
        // Like every posted event, this reaches listeners after events that were posted earlier
        // from the same thread.
        post(context, listener -> listener.onBleCommDisconnected(connected));
    }

    static void notifyAutoRestart(Context context, SecureSession session) {
        // Iterates over a snapshot, like post, but needs no handler, so it works even before
        // initialize.
        for (BleCommListener listener : snapshot()) {
            listener.onBleCommAutoRestart(session);
        }
    }
}
