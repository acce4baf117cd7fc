// Stand-in for the Mobile Keys SDK's ReaderConnectionController: keeps HCE and foreground scanning
// on or off, and passes what a reader near the phone does to the registered reader and HCE
// listeners (on the main looper) while they are on.
package com.assaabloy.mobilekeys.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.nfc.cardemulation.HostApduService;
import android.os.Handler;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;
import com.assaabloy.mobilekeys.api.hce.HceConnectionListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReaderConnectionController {
    private static final int SCANNING_NOTIFICATION = 0x5ca9;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean hce;
    private boolean scanning;
    public final List<ReaderConnectionListener> readerListeners = new CopyOnWriteArrayList<>();
    public final List<HceConnectionListener> hceListeners = new CopyOnWriteArrayList<>();

    ReaderConnectionController(Context context) {
        this.context = context;
    }

    public void enableHce() {
        hce = true;
    }

    public void disableHce() {
        hce = false;
    }

    /** Scans in the foreground, as a foreground service does: its notification shows meanwhile. */
    public void startForegroundScanning(Notification notification) {
        scanning = true;
        notifications().notify(SCANNING_NOTIFICATION, notification);
    }

    public void stopScanning() {
        scanning = false;
        notifications().cancel(SCANNING_NOTIFICATION);
    }

    public boolean isScanning() {
        return scanning;
    }

    public boolean isHceEnabled() {
        return hce;
    }

    /** A reader near the phone opened a connection. */
    public void readerOpened(Reader reader) {
        for (ReaderConnectionListener listener : readerListeners) {
            if (scanning) main.post(() -> listener.onReaderConnectionOpened(reader, OpeningType.PROXIMITY));
        }
        for (HceConnectionListener listener : hceListeners) {
            if (hce) main.post(listener::onHceSessionOpened);
        }
    }

    /** The reader closed the connection with its status payload. */
    public void readerClosed(Reader reader, byte[] statusPayload) {
        for (ReaderConnectionListener listener : readerListeners) {
            if (scanning) main.post(() -> listener.onReaderConnectionClosed(reader,
                    new OpeningResult(statusPayload)));
        }
        hceClosed();
    }

    /** The connection to the reader failed. */
    public void readerFailed(Reader reader) {
        for (ReaderConnectionListener listener : readerListeners) {
            if (scanning) main.post(() -> listener.onReaderConnectionFailed(reader, OpeningType.PROXIMITY, OpeningStatus.TIMED_OUT));
        }
        hceClosed();
    }

    private void hceClosed() {
        for (HceConnectionListener listener : hceListeners) {
            if (hce) main.post(() -> listener.onHceSessionClosed(HostApduService.DEACTIVATION_LINK_LOSS));
        }
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
