/*
 * Helpers for a STiD bridge: toasts, alerts and card display data. Arbitrary-length hex strings
 * are converted to decimal text. A fixed-id notification is posted, then the screen is woken for
 * ten seconds when the wake-lock permission is held, and the device vibrates when the vibrate
 * permission is held. A card's id and pid are packed into a React Native map whose vCardName or
 * pid text depends on card type and protocol.
 */
package com.mellarel.app.pacific.STiD;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.mellarel.app.pacific.R;
import com.evrivo.developmentkit.Vcard;

import java.util.ArrayList;
import java.util.List;

public class Util {

    static void makeToast(Context context, String str) {
        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the decimal digits least significant first, multiplying the running number by 16 and
     * adding each hex digit, so length is not bounded by int or long. Example "1F": after '1' the
     * digits are [1]; for 'F', 15 + 1*16 = 31 gives [1,3], reversed to "31". Empty or all-zero
     * input returns "", and a non-hex character throws NumberFormatException.
     */
    static String HexToDec(String hex) {
        List<Integer> dec = new ArrayList<>();
        for (int i = 0; i < hex.length(); i++) {
            int current = Integer.parseInt("" + hex.charAt(i), 16);
            // Each stored digit times 16 plus the carry; the new digit is the remainder and the
            // rest carries to the next position.
            for (int j = 0; j < dec.size(); j++) {
                current += dec.get(j) * 16;
                dec.set(j, current % 10);
                current = current / 10;
            }
            // Any carry left over becomes new most significant digits.
            while (current > 0) {
                dec.add(current % 10);
                current = current / 10;
            }
        }
        int[] tab = new int[dec.size()];
        for (int i = 0; i < dec.size(); i++) {
            tab[i] = dec.get(i);
        }
        // The digits are reversed so the most significant one comes first.
        return intArrayToDecString(reverseArray(tab));
    }

    private static String intArrayToDecString(int[] b) {
        String data = "";
        for (int aB : b) {
            data += aB;
        }
        return data;
    }

    /**
     * Reverses in place and returns the same array.
     */
    private static int[] reverseArray(int[] array) {
        for (int i = 0; i < array.length / 2; i++) {
            int temp = array[i];
            array[i] = array[array.length - i - 1];
            array[array.length - i - 1] = temp;
        }
        return array;
    }

    /**
     * Shows notification with the information passed from the mobile
     *
     * @param data text appended to the notification body
     */
    static void generateNotification(Context context, String data, STiDBridge stiDBridge) {
        // A constant id makes each call replace the previous notification instead of stacking a
        // new one.
        final int NOTIFICATION_ID = 1;

        int color = 0x1e62ab;

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Oreo needs a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = "1";
            // From API 26 a notification needs a channel; creating one with an existing id does
            // not add a second channel.
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notify",
                    NotificationManager.IMPORTANCE_DEFAULT));

            Notification notification = new Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.icon)
                    .setContentText(context.getResources()
                            .getString(R.string.notification_body) + ": " + data)
                    .setColor(color)
                    .setChannelId(CHANNEL_ID)
                    .build();

            mNotificationManager.notify(NOTIFICATION_ID, notification);

        } else {

            Notification notification = new Notification.Builder(context)
                    .setSmallIcon(R.mipmap.icon)
                    .setContentText(context.getResources()
                            .getString(R.string.notification_body) + ": " + data)
                    .setColor(color).build();

            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }

        // Runs only after the notification is posted, so the screen turns on with it showing.
        acquireCpuAndWakeupScreen(context, stiDBridge);
    }

    /**
     * Wake up CPU and turn on screen
     */
    private static void acquireCpuAndWakeupScreen(Context context, STiDBridge stiDBridge) {

        if (!checkCPUlockPermission(context, stiDBridge)) return;

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // TODO : Check if it’s ok to use a deprecated API

        PowerManager.WakeLock wl =
                powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                | PowerManager.ON_AFTER_RELEASE,
                        "com.stid:wakeLock");

        // The timeout releases the lock after 10 seconds. No reference is kept, so nothing else
        // releases it.
        wl.acquire(10000);
    }

    /**
     * Checks if the app holds the permission to wake up CPU
     *
     * @return true if granted
     */
    private static boolean checkCPUlockPermission(Context context, STiDBridge stiDBridge) {
        // Returns false when WAKE_LOCK is not granted, so the caller skips the wake lock.
        if (context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * At connection's end, vibrate for 80 ms if the vibrate permission is granted
     */
    static void vibrateOnConnectIfEnabled(Context context) {

        if (!checkVibratePermission(context)) return;

        vibrate(context, 80);
    }

    /**
     * Checks if the app holds the permission to vibrate
     *
     * @return true if granted
     */
    private static boolean checkVibratePermission(Context context) {
        // Returns false when VIBRATE is not granted, so vibrateOnConnectIfEnabled skips vibrating.
        if (context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }


        return true;
    }

    /**
     * Vibrate for the duration given parameter
     */
    private static void vibrate(Context context, int duration) {
        if (context == null) return;
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Devices without a vibrator are skipped silently.
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(duration);
        }

    }

    static WritableMap getCardConf(Vcard card) {
        WritableMap params = Arguments.createMap();

        switch (card.getType()) {
            case 3:
            case 1:
                break;
        }

        // vCardName gets a " +" suffix here; default and online cards overwrite it below.
        params.putString("id", card.getId());
        params.putString("vCardName", card.getNameASCII() + " +");

        String pid = card.canDisplayVcardData() ? card.getDataBytesOnly() : "";
        String pidHex = pid;

        // For protocol 3i, the first hex byte becomes a 3-digit decimal and the rest a 5-digit
        // decimal. Example "0A1F40" gives "010-08000".
        if (card.isProtocol3i() && !pid.isEmpty()) {
            pid = formatPidTo3iProtocol(
                    Util.HexToDec(pid.substring(0, 2)), 3) +
                    "-" +
                    formatPidTo3iProtocol(Util.HexToDec(pid.substring(2, pid.length())), 5);
        }

        // Cards that are neither default nor online show the pid and, on a second line, the
        // decimal of the original hex.
        if (card.getType() != Vcard.TYPE_DEFAULT && card.getType() != Vcard.TYPE_ONLINE) {
            // The decimal value is read from the hex pid, which a 3i pid no longer is.
            params.putString("pid", pid + "\n        : " + Util.HexToDec(pidHex));
        } else {
            // A BCD pid that is not 3i is shown in decimal.
            if (card.isPidBCDEncoded() && !card.isProtocol3i()) {
                pid = Util.HexToDec(pid);
            }
            // An empty pid, including one that HexToDec turned into "", is shown as "0".
            pid = pid.isEmpty() ? "0" : pid;
            params.putString("vCardName", "ID:" + pid);
        }

        return params;
    }

    /**
     * Left-pads with zeros to pidStringLength; longer input is returned unchanged. Example: "5"
     * with length 3 gives "005".
     */
    private static String formatPidTo3iProtocol(String data, int pidStringLength) {
        if (data.length() < pidStringLength) {
            String result = data;
            for (int i = pidStringLength; i > data.length(); i--) {
                result = "0" + result;
            }
            data = result;
        }
        return data;
    }

}
