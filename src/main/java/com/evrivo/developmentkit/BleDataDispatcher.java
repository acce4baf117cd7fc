/*
 * Fans reader data events out to registered BleDataListener objects on the main thread of the
 * given Context. Each dispatch method posts a Runnable with a 1 ms delay to the main looper, and
 * that Runnable calls every listener in registration order, sleeping 1 ms after each call. The
 * listener list and the block counters are static, so all callers share them.
 * resetAndDispatchStart sets the state that makes the next dispatchFrame read the size header, so
 * it has to run before the first frame of each transfer.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

final class BleDataDispatcher {
    /**
     * Null until the first addListener; a dispatch made before then posts a Runnable that returns
     * without calling anyone.
     */
    private static List<BleDataListener> listeners;
    /**
     * True only until the first dispatchFrame after a reset; only that frame's first two bytes are
     * read as the size.
     */
    private static boolean firstFrame = true;
    private static int expectedBlockCount;
    private static int receivedBlockCount;

    /**
     * Runs on the main thread when called from the posted Runnables, so each listener call adds 1
     * ms there. An interruption is swallowed and the interrupt flag is not set again.
     */
    private static void pause(int milis) {
        try {
            Thread.sleep(milis);
        } catch (InterruptedException ignore) {}
    }

    /**
     * The list is created on the first add. Duplicates, by equals, are ignored.
     */
    static void addListener(BleDataListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    static void removeListener(BleDataListener listener) {
        if (listeners == null) return;
        listeners.remove(listener);
    }

    static void dispatchPairReceived(final Context ctx, final String header, final String data) {
        Handler  handler = new Handler(ctx.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( listeners  == null) return;

                for (BleDataListener listener : listeners) {
                    listener.onPairReceived(header, data);
                    pause(1);
                }
            }
        }, 1);
    }

    /**
     * The counters are reset at once on the caller's thread, but onFrameStart reaches listeners
     * only after the 1 ms delay.
     */
    static void resetAndDispatchStart(final Context ctx) {
        firstFrame = true;
        expectedBlockCount = 0;
        receivedBlockCount = 0;

        Handler  handler = new Handler(ctx.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( listeners  == null) return;

                for (BleDataListener listener : listeners) {
                    listener.onFrameStart();
                    pause(1);
                }
            }
        }, 1);
    }

    static void dispatchFrame(final Context ctx, byte[] frame) {

        // The frame must hold at least two bytes here.
        if (firstFrame) {

            // The two bytes are read big-endian as one unsigned size, for example 0x00 and 0x28
            // give 40.
            String hex = ByteUtils.bytesToHex(new byte[] {frame[0], frame[1]}, false);

            int rawSize =  Integer.parseInt(hex,16 );

            // Rounds up to the next multiple of 16. For 40, 40 % 16 is 8, so the result is 40 + 8
            // = 48, and expectedBlockCount becomes 3.
            int multiplesOf16 = rawSize + (16 - (rawSize % 16));

            expectedBlockCount = multiplesOf16 / 16;
        }
        firstFrame = false;
        // Every call counts one block, including the first frame.
        receivedBlockCount ++;

        Handler  handler = new Handler(ctx.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( listeners  == null) return;

                for (BleDataListener listener : listeners) {
                    // Both counters are read when the Runnable runs, not when it is posted, so a
                    // later dispatchFrame may already have raised receivedBlockCount.
                    listener.onBlockProgress(expectedBlockCount, receivedBlockCount);
                    pause(1);
                }
            }
        }, 1);

    }

    static void dispatchPairUpdated(final Context ctx, final String header, final String data) {
        Handler  handler = new Handler(ctx.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( listeners  == null) return;

                for (BleDataListener listener : listeners) {
                    listener.onPairUpdated(header, data);
                    pause(1);
                }
            }
        }, 1);
    }

    static void dispatchVcard(final Context ctx, final Vcard vcard, final int phase) {
        Handler  handler = new Handler(ctx.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( listeners  == null) return;

                for (BleDataListener listener : listeners) {
                    listener.onVcardReceived(vcard, phase);
                    pause(1);
                }
            }
        }, 1);
    }

    static void dispatchFrameEnd(final Context ctx) {
        Handler  handler = new Handler(ctx.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( listeners  == null) return;

                for (BleDataListener listener : listeners) {
                    listener.onFrameEnd();
                    pause(1);
                }
            }
        }, 1);
    }

}
