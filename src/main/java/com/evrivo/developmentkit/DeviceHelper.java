/*
 * Wraps Android system services for the package: permission checks, NFC, Bluetooth and screen
 * state, vibration, tones and a device identity. The identity is made once with
 * ByteUtils.randomId, saved through AppSettings and held in two static caches; getDeviceId fills
 * cachedDeviceId and getKeyBytes derives cachedKeyBytes from it. The state checks return false
 * when their system service or adapter is missing, and the vibration calls return early when there
 * is no Vibrator.
 */
package com.evrivo.developmentkit;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

/**
 * Device-level utility functions: NFC, Bluetooth, screen, vibration, device identity.
 * Package-private static class.
 */
final class DeviceHelper
{
    static boolean isNfcEnabled(Context ctx)
    {
        NfcAdapter nfcAdapter = null;
        NfcManager nfcManager = (NfcManager) ctx.getSystemService(Context.NFC_SERVICE);
        if (nfcManager != null) nfcAdapter = nfcManager.getDefaultAdapter();
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }
    
    static boolean hasWakeLockPermission(Context ctx)
    {
        return ctx.checkCallingOrSelfPermission("android.permission.WAKE_LOCK") == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * The first call fixes the bytes for the process; later calls return that same array, so a
     * caller that writes into it changes what every other caller sees.
     */
    static synchronized byte[] getKeyBytes(Context ctx)
    {
        if (cachedKeyBytes != null) return cachedKeyBytes;
        cachedKeyBytes = ByteUtils.toBytes(getDeviceId(ctx));
        return cachedKeyBytes;
    }
    
    static boolean hasBluetoothPermission(Context ctx)
    {
        return ctx.checkCallingOrSelfPermission("android.permission.BLUETOOTH") == PackageManager.PERMISSION_GRANTED ||
               ctx.checkCallingOrSelfPermission("android.permission.BLUETOOTH_ADMIN") == PackageManager.PERMISSION_GRANTED;
    }
    
    // Creates a new device id, stores it in the settings and caches it.
    private static String createDeviceId(Context applicationContext)
    {
        cachedDeviceId = ByteUtils.randomId(7);
        AppSettings.setDeviceId(applicationContext, cachedDeviceId);
        return cachedDeviceId;
    }
    
    /**
     * Looks in order at the static cache, then AppSettings, then makes a fresh id; a null from the
     * settings falls through to creation, so after the first call every call returns the same
     * string.
     */
    static String getDeviceId(Context ctx)
    {
        if (cachedDeviceId != null) return cachedDeviceId;
        cachedDeviceId = AppSettings.getDeviceId(ctx);
        if (cachedDeviceId != null) return cachedDeviceId;
        return createDeviceId(ctx);
    }
    
    private static boolean hasVibratePermission(Context ctx)
    {
        return ctx.checkCallingOrSelfPermission("android.permission.VIBRATE") == PackageManager.PERMISSION_GRANTED;
    }
    
    static void beepMedium()
    {
        beep(750);
    }
    
    static void vibrateTap(Context ctx)
    {
        // Without the VIBRATE permission the call returns quietly, so the 80 ms tap is skipped
        // rather than failing.
        if (!hasVibratePermission(ctx)) return;
        vibrateMillis(ctx, 80);
    }
    
    static boolean isBluetoothEnabled()
    {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        return btAdapter != null && btAdapter.isEnabled();
    }
    
    static boolean isScreenOn(Context ctx)
    {
        PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as screen off; isInteractive is what decides on here.
        return powerManager != null && powerManager.isInteractive();
    }
    
    private static void vibrateMillis(Context ctx, int milliseconds)
    {
        // A null context or a device without a vibrator makes the call a no-op.
        if (ctx == null) return;
        Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) return;
        vibrator.vibrate(milliseconds);
    }
    
    static void vibrateLong(Context ctx)
    {
        vibrateMillis(ctx, 1000);
    }
    
    private static void beep(int milliseconds)
    {
        // Each beep makes its own generator on the alarm stream at volume 50 of 100 and plays tone
        // type 93 for the given time; the release is posted on the main Looper, so it works from
        // any calling thread.
        final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
        toneGenerator.startTone(93, milliseconds);
        // Released once the tone has played.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            public void run()
            {
                toneGenerator.release();
            }
        }, milliseconds);
    }
    
    static void beepBrief()
    {
        beep(200);
    }
    
    static void vibratePattern(Context ctx)
    {
        // Values alternate off and on in milliseconds from a 0 ms start: three 50 ms pulses, each
        // followed by a 100 ms pause; repeat index -1 plays it once.
        long[] pattern = {0, 50, 100, 50, 100, 50, 100};
        Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) return;
        vibrator.vibrate(pattern, -1);
    }
    
    // Maps known Google models to a short code; any other model is returned upper-cased.
    static String getDeviceModelCode()
    {
        // The match is on the whole upper-cased name, so "Pixel 2" gives GOOGLE4 while "Pixel 3"
        // falls to default and returns "PIXEL 3".
        String model = Build.MODEL.toUpperCase();
        switch (model) {
            case "PIXEL": return "GOOGLE2";
            case "PIXEL XL": return "GOOGLE3";
            case "PIXEL 2": return "GOOGLE4";
            case "PIXEL 2 XL": return "GOOGLE5";
            case "NEXUS 6P": return "GOOGLE1";
            default: return model;
        }
    }
    
    /**
     * Process-wide caches, null until first use and never cleared here.
     */
    private static String cachedDeviceId;
    private static byte[] cachedKeyBytes;
}
