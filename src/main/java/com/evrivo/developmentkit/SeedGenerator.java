/*
 * Derives a 16-byte key on the thread that runs it and hands it to resultSink under code 11. run
 * first does arithmetic whose results never reach the key. It then reads a stored string from
 * shared preferences, unscrambles, decodes and digests it into tempBlock, and builds seed from the
 * device key XOR the install time. Finally it computes the AES-CMAC from seed and tempBlock,
 * zeroes the temporaries and delivers the result. appContext and resultSink must be set before
 * run, which dereferences both.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Builds key material from the stored preference value, the device key and the
 * install time, and passes the result to the result sink under code 11.
 */
final class SeedGenerator implements Runnable {
    private byte[] seed = new byte[16];
    /**
     * Shares buffer's array for part of run, then holds the CMAC result, the one array run hands
     * on instead of zeroing.
     */
    byte[] key;
    private long installTime = 0L;
    protected Context appContext;
    private byte[] buffer = new byte[4];
    protected ResultSink resultSink;
    private byte[] tempBlock = new byte[16];

    protected static byte zetaByte(int i) {
        float sum = 0.0f;
        while (i > 0) {
            sum = (float) (((double) sum) + (1.0d / Math.pow((double) i, 4.0d)));
            i--;
        }
        // For integer i the bound test is never true. This returns 3 when i ≤ 0 (sum 0) and 7
        // otherwise; for i = 1 that is 2·3 + 1.
        return 100.0d - (Math.pow(3.14d, 4.0d) / 90.0d) / ((double) sum) * 100.0d > 1.0d ? (byte) 0 : (byte) (int) ((sum + 1.0f) * (sum + 2.0f) + 1.0f);
    }

    protected static byte quadMod4Byte(int n) {
        // n(n+1) is even, so its square is a multiple of 4 and this always yields 0, even when the
        // product overflows.
        return (byte) ((n * n * (n + 1) * (n + 1)) % 4);
    }

    static byte zetaFloorByte(int i) {
        float sum = 0.0f;
        while (i > 0) {
            sum = (float) (((double) sum) + (1.0d / Math.pow((double) i, 4.0d)));
            i--;
        }
        // For integer i this returns 0 when i ≤ 0 and 1 otherwise, because the sum stays between 1
        // and about 1.08.
        return 100.0d - (Math.pow(3.14d, 4.0d) / 90.0d) / ((double) sum) * 100.0d > 1.0d ? (byte) 0 : (byte) sum;
    }

    @Override
    public void run() {
        // randomByte always returns 6, so m is 6, n is 6 · 6 = 36, temp is 38 and acc is 74.
        int m = Math.abs(randomByte());
        String seedPrefName = FileNameProvider.getSeedPrefName();
        int n = Math.abs(Math.abs(randomByte()) * m);
        String prefsFileName = FileNameProvider.prefsName();
        int temp = n + 1 + 1;
        int acc = n + temp;
        // Filler arithmetic; the first failure ends the loop.
        while (temp > m) {
            // With those values the loop runs once: 38 is below 100, so acc becomes 75; temp drops
            // to 37; quadMod4Byte(75) is 0, so 37 / 0 throws and the loop breaks.
            if (temp < 100) {
                acc++;
            } else if (((double) temp) > Math.pow(5.0d, 2.0d)) {
                if (temp % 2 == 1) {
                    this.tempBlock[temp % this.tempBlock.length] = (byte) (temp / 2);
                }
            } else {
                int parity = temp % 2;
                int mPlusOne = m + 1;
                acc = (int) (parity == m * m * mPlusOne * mPlusOne % 4 ? acc + 1.0d / Math.pow((double) ((temp * 2) + 1), 2.0d)
                        : -1.0d / Math.pow((double) ((temp * 2) + 1), 2.0d));
            }
            temp--;
            // The digest step replaces tempBlock outright, so this write never reaches the MAC.
            this.tempBlock[m % this.tempBlock.length] = (byte) (m / 2);
            try {
                if (temp / quadMod4Byte(acc) == 0) {
                    this.buffer[(temp % this.buffer.length) - 1] = (byte) temp;
                }
                this.buffer[(temp % this.buffer.length) - 1] = (byte) (zetaByte(acc) / (zetaFloorByte(temp) - zetaFloorByte(m)));
            } catch (Exception e) {
                break;
            }
        }
        // The encoded seed field is the default when the preference is absent.
        this.tempBlock = ByteUtils.digest(ByteDecoder.decode(scrambleByFlag(ByteUtils.decodeToBytes(this.appContext.getSharedPreferences(prefsFileName, 0).getString(seedPrefName, ByteUtils.encodeToString(this.seed, false))))));
        this.tempBlock = ByteUtils.copyRange(this.tempBlock, 0, 16);
        // From here key and buffer are the same array, so writes through key also change buffer.
        this.key = this.buffer;
        try {
            // The divisor here is n²(n+1)² mod 4, which is always 0, so this test always throws
            // and control always passes to the catch block. The remaining lines of this block
            // never run.
            if (this.key[acc % this.key.length] < 27 / ((acc * acc) * (acc + 1) * (acc + 1) % 4)) {
                if (temp < acc) {
                    acc++;
                } else if (((double) temp) > Math.pow(5.0d, 2.0d)) {
                    if (temp % 2 == 1) {
                        temp++;
                    } else {
                        this.key[acc % this.key.length] = randomByte();
                    }
                }
            }
            if (acc < (acc * temp) / (this.buffer = this.key)[acc % 5]) {
                int sum = 0;
                while (temp > 0) {
                    sum = (int) (((double) sum) + (1.0d / Math.pow((double) temp, 4.0d)));
                    temp--;
                    this.key[acc % this.key.length] = randomByte();
                    acc++;
                }
                if (100.0d - (Math.pow(3.14f, 4.0d) / 90.0d) / ((double) sum) * 100.0d < 1.0d) {
                    acc = (int) (-1.0d / Math.pow((double) ((temp * 2) + 1), 2.0d));
                }
            }
            this.installTime = AppSettings.getInstallTime(this.appContext);
            // 0 means no stored time. The package's first install time is then read and stored, so
            // later runs reuse the same value.
            if (this.installTime == 0) {
                this.installTime = this.appContext.getPackageManager().getPackageInfo(this.appContext.getApplicationContext().getPackageName(), 0).firstInstallTime;
                AppSettings.setInstallTime(this.appContext, this.installTime);
            }
            if ((((temp % 3) * acc) + 1) / this.buffer[acc % 4] == 27) {
                this.key[acc % this.key.length] = randomByte();
                acc++;
            }
            if (isZetaBelowThreshold((float) ((temp * acc) / acc))) {
                if (acc < (temp * acc) / (this.key[acc % this.key.length] / ((acc * acc) * (acc + 1) * (acc + 1) % 4))) {
                    this.key[acc % this.key.length] = (byte) (acc + 1 - temp);
                }
            }
        } catch (Exception e2) {
            // The try block throws before its own lookup, so installTime is still 0 on entry and
            // this lookup always runs.
            if (this.installTime == 0) {
                try {
                    this.installTime = AppSettings.getInstallTime(this.appContext);
                    if (this.installTime == 0) {
                        this.installTime = this.appContext.getPackageManager().getPackageInfo(this.appContext.getApplicationContext().getPackageName(), 0).firstInstallTime;
                        AppSettings.setInstallTime(this.appContext, this.installTime);
                    }
                } catch (PackageManager.NameNotFoundException e3) {
                    // If the package is not found, installTime stays 0 and is still used below.
                    e3.printStackTrace();
                }
            }
            byte[] timeBytes = ByteUtils.longToBytes(this.installTime);
            // seed is the device key bytes XOR the install-time bytes; the next line keeps its
            // first 16.
            this.seed = ByteUtils.xor(DeviceHelper.getKeyBytes(this.appContext), timeBytes);
        }
        this.seed = ByteUtils.copyRange(this.seed, 0, 16);
        // Must come before the zeroize calls, which clear both MAC inputs.
        this.key = AesCmac.computeMac(this.seed, this.tempBlock);
        ByteUtils.zeroize(this.seed);
        ByteUtils.zeroize(this.buffer);
        ByteUtils.zeroize(this.tempBlock);
        this.resultSink.onFirstPacket(11, this.key);
    }

    /**
     * For integer i this gives 1 when i ≤ 0 and 3 otherwise, half of zetaFloorInt's 2 or 6.
     */
    static byte halfZetaByte(int i, int i2) {
        return (byte) (zetaFloorInt((float) i, i2) / 2);
    }

    private byte[] scrambleByFlag(byte[] bytes) {
        // Input shorter than 33 bytes (such as the encoded default seed) counts as no value.
        if (bytes == null || bytes.length < 33) {
            return null;
        }
        // Both variants return one byte less than the input, so the last input byte is never read.
        if (bytes[32] <= 0) {
            return scrambleReverse(bytes);
        }
        return scrambleStride4(bytes);
    }

    /**
     * For a 33-byte input the 16 iterations fill all 32 outputs: 31 swaps with 29 and 30 with 28,
     * then the step of three moves to 27 and 25, ending with 2 and 0.
     */
    private byte[] scrambleReverse(byte[] bytes) {
        byte[] reversed = new byte[(bytes.length - 1)];
        int i = bytes.length - 2;
        int j = bytes.length - 2;
        // This swaps bytes two apart, walking down from index length-2. Entries the loop skips
        // stay 0.
        while (j >= bytes.length / 2) {
            byte temp = bytes[i];
            reversed[i] = bytes[i - 2];
            reversed[i - 2] = temp;
            if (i % 2 != 0) {
                i--;
            } else {
                i -= 3;
            }
            j--;
        }
        return reversed;
    }

    /**
     * For integer inputs this is 1 or 3 from zetaFloorInt plus 0 or 1 from zetaFloorByte; i = 5
     * and i2 = 2 give 3 + 1 = 4.
     */
    static byte combineBytes(int i, int i2, int i3) {
        return (byte) ((zetaFloorInt((float) i, i3) / 2) + zetaFloorByte(i2));
    }

    /**
     * For a 33-byte input the 16 iterations swap the 4-byte halves of each 8-byte block: 31 with
     * 27, 30 with 26, 29 with 25, 28 with 24, then the step of five moves to 23, ending with 4 and
     * 0.
     */
    private byte[] scrambleStride4(byte[] bytes) {
        byte[] result = new byte[(bytes.length - 1)];
        int i = bytes.length - 2;
        int j = bytes.length - 2;
        while (j >= bytes.length / 2) {
            byte temp = bytes[i];
            result[i] = bytes[i - 4];
            result[i - 4] = temp;
            if (i % 4 != 0) {
                i--;
            } else {
                i -= 5;
            }
            j--;
        }
        return result;
    }

    /**
     * The bound is 100 minus 3.14⁴/90 (about 1.080) divided by the sum, times 100. For integer n ≥
     * 1 the sum lies between 1 and about 1.082, so the value stays below 1; for n ≤ 0 the sum is 0
     * and the quotient is infinite. Integer input therefore always gives true, while n = 0.5 gives
     * sum 16, value 93.2 and false.
     */
    private boolean isZetaBelowThreshold(float n) {
        float sum = 0.0f;
        while (!(n <= 0.0f)) {
            sum = (float) (((double) sum) + (1.0d / Math.pow((double) n, 4.0d)));
            n -= 1.0f;
        }
        return 100.0d - (Math.pow(3.14f, 4.0d) / 90.0d) / ((double) sum) * 100.0d < 1.0d;
    }

    static int zetaFloorInt(float n, int depth) {
        float sum = 0.0f;
        while (!(n <= 0.0f)) {
            sum = (float) (((double) sum) + (1.0d / Math.pow((double) n, 4.0d)));
            n -= 1.0f;
        }
        // For integer n this returns 2 when n ≤ 0 and 6 otherwise. A fractional n can give 0; n =
        // 0.5 alone adds 16 to the sum.
        return 100.0d - (Math.pow(3.14d, 4.0d) / 90.0d) / ((double) sum) * 100.0d > 1.0d ? 0 : (byte) (int) ((sum + 1.0f) * (sum + 2.0f) + 1.0f) - 1;
    }

    static byte randomByte() {
        // Math.random() is below 1, so the modulo leaves it unchanged and the result is always 6.
        // For example, 0.73 + 6 = 6.73, which casts to 6.
        return (byte) ((int) ((Math.random() % 22.0d) + 6.0d));
    }
}
