/*
 * Runs one compromise check at a time on a background thread. worker marks a running check, and
 * that thread clears it when it ends, whether the check passes, reports or throws.
 */
package com.evrivo.developmentkit;

import android.content.Context;

/**
 * Runs the phone's security check on its own thread, at the tap service's start and again after
 * each reader session. While the check runs no reader attempt starts (ReaderScanner reports 15). A
 * compromised phone stops the scan and the tap service, as NFCService does for its own check.
 */
final class SecurityMonitor {
    private final ArcBlue arcBlue;
    private final Context context;
    /**
     * Volatile because isMonitorActive reads it without the lock, and the worker thread clears it.
     */
    private volatile Thread worker;

    SecurityMonitor(ArcBlue arcBlue, Context context) {
        this.arcBlue = arcBlue;
        this.context = context;
    }

    // A check already running is not started twice.
    synchronized void start() {
        if (worker != null) return;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (DeviceStateChecker.isCompromised()) {
                        ErrorReporter.report(context, 0x38);
                        arcBlue.stopScan();
                        TaptapService.shutdown();
                    }
                } finally {
                    worker = null;
                }
            }
        });
        worker.start();
    }

    synchronized void stop() {
        if (worker != null) worker.interrupt();
        // Cleared at once, so isMonitorActive reports false and start may begin a new check before
        // the interrupted thread has ended.
        worker = null;
    }

    boolean isMonitorActive() {
        return worker != null;
    }
}
