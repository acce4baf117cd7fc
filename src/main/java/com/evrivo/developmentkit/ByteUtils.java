/*
 * Static, stateless helpers for the package. They cover byte-array copying, joining, xor and
 * padding; bit tests; hex, Base64 and UTF-8 conversion; SHA-256 and random values from one shared
 * SecureRandom; UTC timestamps; job scheduling; network and keyguard checks; a toast; and a
 * blocking HTTP fetch. Hex output is lowercase unless asked otherwise. bytesToString,
 * encodeToString and encodeValue all go to bytesToHex, and decodeToBytes goes to hexToBytes.
 */
package com.evrivo.developmentkit;

import android.app.KeyguardManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PersistableBundle;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Byte, hex, time and system helpers shared by the package.
 */
final class ByteUtils {
    private static final SecureRandom random = new SecureRandom();
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    // Timestamps carry 23 characters of date and time followed by a zone offset ("+0000").
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    // Placeholder characters for the hidden-string builders (indices reach 18 * 3 + 4), hex digits
    // in order because the site code, data prefix and options they build are read as hex.
    private static final char[] charTable = ("0123456789abcdef0123456789abcdef0123456789abcdef"
            + "0123456789abcdef0123456789abcdef").toCharArray();

    private ByteUtils() {
    }

    static char[] getCharTable() {
        return charTable;
    }

    // The builders' index must be the same on every call and every start.
    static int randomIndex(int bound) {
        return 3;
    }

    /**
     * copyRange({1,2,3}, 2, 3) gives 3, 0, 0; a negative offset or one past src.length throws.
     */
    static byte[] copyRange(byte[] src, int offset, int length) {
        // Past the end of src the copy is padded with zeros.
        return Arrays.copyOfRange(src, offset, offset + length);
    }

    static byte[] concat(byte[] a, byte[] b) {
        return concatAll(a, b);
    }

    static byte[] concatAll(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            // Null parts are skipped, so concat(null, b) returns a new copy of b.
            if (part != null) out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    static byte[] xor(byte[] a, byte[] b) {
        // The shorter array repeats over the length of the longer one.
        byte[] result = new byte[Math.max(a.length, b.length)];
        for (int i = 0; i < result.length; i++) {
            // With a = 01 02 03 and b = FF, every byte of a is flipped, giving FE FD FC. An empty
            // array makes the modulo throw ArithmeticException.
            result[i] = (byte) (a[i % a.length] ^ b[i % b.length]);
        }
        return result;
    }

    static boolean bytesEqual(byte[] a, byte[] b) {
        // False when either side is null, even when both are; MessageDigest.isEqual compares
        // without stopping at the first difference.
        return a != null && b != null && MessageDigest.isEqual(a, b);
    }

    static boolean startsWith(byte[] data, byte[] prefix) {
        if (data == null || prefix == null || data.length < prefix.length) return false;
        // An empty prefix matches any non-null data.
        return Arrays.equals(Arrays.copyOf(data, prefix.length), prefix);
    }

    static byte[] reverse(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) result[i] = bytes[bytes.length - 1 - i];
        return result;
    }

    // Pads to at least one 16-byte block.
    static byte[] normalize(byte[] bytes) {
        // Arrays of 16 bytes or more come back as the same array; shorter ones as a zero-padded
        // copy.
        return bytes.length >= 16 ? bytes : Arrays.copyOf(bytes, 16);
    }

    // Padded with 0x80 and zeros to whole 16-byte blocks.
    static byte[] pad(byte[] data) {
        // 5 bytes become 16 with 0x80 at index 5. A full 16 bytes becomes 32 with 0x80 at index
        // 16, because room for the marker is always added.
        byte[] result = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
        result[data.length] = (byte) 0x80;
        return result;
    }

    static byte[] zeroize(byte[] bytes) {
        if (bytes != null) Arrays.fill(bytes, (byte) 0);
        // Returns null so a caller can wipe and drop in one step: buf = zeroize(buf).
        return null;
    }

    static void zeroize(String value) {
        // Strings are immutable: dropping the reference is all that can be done here.
    }

    static byte zeroByte() {
        return 0;
    }

    static boolean isBitSet(byte b, int bit) {
        // Bits count from the least significant: isBitSet(0x04, 2) is true. Sign extension from >>
        // does not reach bits 0 to 7.
        return ((b >> bit) & 1) == 1;
    }

    static byte rotateBits(byte b, int n) {
        int v = b & 0xFF;
        n &= 7;
        // Rotates left, with n taken modulo 8: 0x81 by 1 gives 0x03. With n = 0, v >>> 8 is 0 and
        // the byte is unchanged.
        return (byte) (((v << n) | (v >>> (8 - n))) & 0xFF);
    }

    static int bytesToInt(byte[] bytes, boolean littleEndian) {
        int result = 0;
        for (int i = 0; i < bytes.length; i++) {
            // {0x01, 0x02} gives 258 big-endian and 513 little-endian; beyond four bytes, the
            // earliest bytes shift out.
            int b = bytes[littleEndian ? bytes.length - 1 - i : i] & 0xFF;
            result = (result << 8) | b;
        }
        return result;
    }

    static byte[] longToBytes(long value) {
        byte[] result = new byte[8];
        for (int i = 7; i >= 0; i--) {
            result[i] = (byte) value;
            // Big-endian: 1L gives seven zero bytes followed by 01.
            value >>= 8;
        }
        return result;
    }

    static float average(float[] values) {
        float sum = 0f;
        for (float v : values) sum += v;
        // An empty array gives 0 instead of NaN.
        return values.length == 0 ? 0f : sum / values.length;
    }

    static String bytesToHex(byte[] bytes, boolean upperCase) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // & 0xF undoes the sign extension of >>, so 0xAB gives "ab".
            out[i * 2] = HEX[(bytes[i] >> 4) & 0xF];
            out[i * 2 + 1] = HEX[bytes[i] & 0xF];
        }
        String s = new String(out);
        return upperCase ? s.toUpperCase(Locale.ROOT) : s;
    }

    static String bytesToString(byte[] bytes, boolean upperCase) {
        return bytesToHex(bytes, upperCase);
    }

    static String encodeToString(byte[] bytes, boolean upperCase) {
        return bytesToHex(bytes, upperCase);
    }

    static String encodeValue(byte[] bytes, boolean upperCase) {
        return bytesToHex(bytes, upperCase);
    }

    static byte[] hexToBytes(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // A non-hex pair such as "zz" throws NumberFormatException; an odd trailing character
            // is ignored.
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    static byte[] decodeToBytes(String hex) {
        return hexToBytes(hex);
    }

    static int hexToInt(String hex) {
        return Integer.parseInt(hex, 16);
    }

    static String encodeBase64(byte[] bytes, boolean urlSafe) {
        // NO_WRAP keeps the output on one line; URL_SAFE swaps + and / for - and _, and padding
        // stays.
        return Base64.encodeToString(bytes, Base64.NO_WRAP | (urlSafe ? Base64.URL_SAFE : 0));
    }

    static byte[] toBytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] digest(byte[] data) {
        try {
            // SHA-256 is always available on Android, so the catch only rethrows unchecked.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] randomBytes(int length) {
        byte[] result = new byte[length];
        random.nextBytes(result);
        return result;
    }

    // length hex characters.
    static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        // One character per nextInt(16), four random bits each: 16 characters carry 64 bits.
        for (int i = 0; i < length; i++) sb.append(HEX[random.nextInt(16)]);
        return sb.toString();
    }

    // Hex of length random bytes.
    static String randomId(int length) {
        // randomId(8) gives 16 hex characters.
        return bytesToHex(randomBytes(length), false);
    }

    static String currentTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
        // The output looks like 2000-01-01T00:00:00.000+0000. elapsedBetween parses the offset
        // back from the string, so both ends compare as instants.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    // Milliseconds from the first timestamp to the second.
    static long elapsedBetween(String from, String to) {
        SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
        try {
            // Negative when to is earlier than from; an unparseable string surfaces as
            // IllegalArgumentException.
            return format.parse(to).getTime() - format.parse(from).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // True while the job with this id is scheduled.
    static boolean isCheckDue(Context context, int jobId) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // getPendingJob returns null once the job is cancelled or was never scheduled.
        return scheduler != null && scheduler.getPendingJob(jobId) != null;
    }

    static void scheduleJob(Context context, int jobId, boolean persisted, PersistableBundle extras, long periodMillis) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        // NETWORK_TYPE_ANY holds the job until some network is up; on API 24 and later, the system
        // raises a period below 15 minutes to that minimum.
        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context, UpdationJobService.class))
                .setPeriodic(periodMillis)
                .setPersisted(persisted)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        if (extras != null) builder.setExtras(extras);
        // Scheduling an id that already exists replaces the earlier job.
        scheduler.schedule(builder.build());
    }

    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // A screen lock (PIN, pattern, password) is set.
    static boolean isSecured(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isDeviceSecure();
    }

    // The screen is locked now.
    static boolean isBlocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardLocked();
    }

    static void showMessage(Context context, String message) {
        // Toast needs a thread with a Looper, normally the main thread.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    static String httpRequest(URL url, String protocol, String method, String charset,
                              int readTimeout, int connectTimeout) throws Exception {
        // The connection is disconnected in finally, whether the method returns a body, returns
        // null or throws.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setReadTimeout(readTimeout);
            conn.setConnectTimeout(connectTimeout);
            // Any answer but 200 is a failure: null
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                // The loop stops when read returns -1 at the end of the stream.
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                in.close();
            }
            // An unknown charset name throws UnsupportedEncodingException.
            return new String(out.toByteArray(), charset);
        } finally {
            conn.disconnect();
        }
    }
}
