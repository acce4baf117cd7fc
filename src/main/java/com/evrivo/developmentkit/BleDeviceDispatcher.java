/*
 * Relays device discovery, connection, disconnection, opcode and status events to registered
 * BleDeviceListener objects on the main thread of the given Context. Every dispatch method posts a
 * Runnable with a 1 ms delay to the main looper, and that Runnable walks the static listener list
 * in order, sleeping 1 ms after each call. Every caller in the process shares the list.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

final class BleDeviceDispatcher {
    /**
     * Null until the first addListener, so an event dispatched before any registration reaches no
     * listener.
     */
    private static  List<BleDeviceListener> listeners;

    /**
     * The same BleDevice reference is handed to every listener. A listener that changes it affects
     * the listeners called after it.
     */
    static void dispatchNewDevice(final Context ctx, final BleDevice bleDevice) {
        Handler handler = new Handler(ctx.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( listeners  == null) return;

                for (BleDeviceListener listener : listeners) {
                    listener.onNewDeviceFound(bleDevice);
                    pause(1);
                }
            }
        }, 1);
    }

    static void dispatchUpdateDevice(final Context ctx, final BleDevice bleDevice) {
        Handler handler = new Handler(ctx.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( listeners  == null) return;

                for (BleDeviceListener listener : listeners) {
                    listener.onUpdateDeviceFound(bleDevice);
                    pause(1);
                }
            }
        }, 1);
    }

    /**
     * Creates the list lazily and ignores a listener that is already present by equals, so
     * registering twice still gives one callback per event.
     */
    static void addListener(BleDeviceListener listener) {
        if (listeners == null) {
            listeners =  new ArrayList<>();
        }

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Does nothing if no listener was ever added. Otherwise it removes the first entry equal to
     * the argument.
     */
    static void removeListener(BleDeviceListener listener) {
        if (listeners == null) return;
        listeners.remove(listener);
    }

    static void dispatchDeviceDisconnect(final Context ctx, final BleDevice bleDevice) {
        Handler handler = new Handler(ctx.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( listeners  == null) return;

                for (BleDeviceListener listener : listeners) {
                    listener.onDeviceDisconnect(bleDevice);
                    pause(1);
                }
            }
        }, 1);
    }

    static void dispatchDeviceConnect(final Context ctx, final BleDevice bleDevice) {
        Handler handler = new Handler(ctx.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( listeners  == null) return;

                for (BleDeviceListener listener : listeners) {
                    listener.onDeviceConnect(bleDevice);
                    pause(1);
                }
            }
        }, 1);
    }

    /**
     * The posted Runnables call this on the main thread, so a burst of events with many listeners
     * delays other main-thread work by about 1 ms per listener call. The interrupt is swallowed.
     */
    private static void pause(int milis) {
        try {
            Thread.sleep(milis);
        } catch (InterruptedException ignore) {}
    }

    /**
     * The status value is passed through unchanged; this class gives its values no meaning.
     */
    static void dispatchStatusUpdate(final Context ctx, final int newStatus) {
        Handler handler = new Handler(ctx.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( listeners  == null) return;

                for (BleDeviceListener listener : listeners) {
                    listener.onStatusUpdate(newStatus);
                    pause(1);
                }
            }
        }, 1);
    }

    /**
     * Forwards the raw opcode byte and the device it came from, with no decoding.
     */
    static void dispatchOpcodeRead(final Context ctx, final BleDevice bleDevice, final byte opcode) {
        Handler handler = new Handler(ctx.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( listeners  == null) return;

                for (BleDeviceListener listener : listeners) {
                    listener.onOPcodeRead(bleDevice, opcode);
                    pause(1);
                }
            }
        }, 1);
    }
}
