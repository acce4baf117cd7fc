/*
 * Delivers OnVcardOnlineEvent callbacks to registered listeners on the main thread of the given
 * Context. Each dispatch method posts a Runnable with a 1 ms delay to the main looper, and that
 * Runnable calls every listener on a copy of the static list, with no pause between calls.
 * Registration ignores duplicates by equals, and the list stays null until the first add.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

final class VcardOnlineDispatcher {
    /**
     * Static and shared by all callers; each dispatch reads it when its Runnable runs, not when
     * the event is posted.
     */
    private static  List<OnVcardOnlineEvent> listeners;
    static void addListener(OnVcardOnlineEvent listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    static void removeListener(OnVcardOnlineEvent listener) {
        if (listeners == null) return;

        // An empty list returns early; remove would otherwise just find nothing.
        if (listeners.size() < 1) return;
        listeners.remove(listener);
    }

    /**
     * The callback reaches listeners only after the 1 ms delay, so code after this call runs
     * before onVcardDownloadStart.
     */
    static void dispatchDownloadStart(final Context ctx) {
        Handler handler = new Handler(ctx.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( listeners  == null) return;

                // The loop runs over a copy, so a listener may add or remove listeners from its
                // callback.
                for (OnVcardOnlineEvent listener : new ArrayList<>(listeners)) {
                    listener.onVcardDownloadStart();
                }
            }
        }, 1);
    }

    /**
     * The code value is forwarded unchanged to every listener.
     */
    static void dispatchDownloadEnd(final Context ctx, final int code) {
        Handler handler = new Handler(ctx.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( listeners  == null) return;

                for (OnVcardOnlineEvent listener : new ArrayList<>(listeners)) {
                    listener.onVcardDownloadEnd(code);
                }
            }
        }, 1);
    }

    /**
     * The three values are captured when this is called, and each listener receives the same
     * values.
     */
    static void dispatchUuidReceived(final Context ctx,final String cardName, final String uuid, final int statusCode) {
        Handler handler = new Handler(ctx.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( listeners  == null) return;

                for (OnVcardOnlineEvent listener : new ArrayList<>(listeners)) {
                    // The argument order differs from this method's: statusCode comes first, then
                    // cardName and uuid.
                    listener.onUUIDReceived(statusCode, cardName, uuid);
                }
            }
        }, 1);
    }

    /**
     * The event carries no data; listeners learn only that it happened.
     */
    static void dispatchRevoked(final Context ctx) {
        Handler handler = new Handler(ctx.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( listeners  == null) return;

                for (OnVcardOnlineEvent listener : new ArrayList<>(listeners)) {
                   listener.onVcardsRevoked();
                }
            }
        }, 1);
    }


}
