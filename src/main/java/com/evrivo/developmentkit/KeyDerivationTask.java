/*
 * Builds a 16-byte key in run() and hands it to the listener. A 33-byte file in the app's files
 * directory is reordered by one of two shuffles, decoded and cut to 16 bytes to form macVector.
 * The device key bytes followed by the install time form the 16-byte input block, and
 * AesCmac.computeMac over the two gives the output key. The install time comes from AppSettings
 * or, when that holds 0, from the package's first install time, which is then saved back. context
 * and listener must be set before run(), and Lombok's @SneakyThrows lets checked exceptions escape
 * it.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.FileInputStream;
import java.io.IOException;

import lombok.SneakyThrows;

/**
 * KeyDerivationTask
 * <p/>
 * Derives an output key from the stored key file together with the device key bytes and the install time,
 * and passes it to the listener.
 *
 */
final class KeyDerivationTask implements Runnable {

    /**
     * Starts as 16 bytes, but run() replaces it with a 33-byte read buffer and then the 16 derived
     * bytes, or with the old inputBlock array if the file cannot be opened; earlier writes into it
     * are overwritten before use.
     */
    private byte[] macVector = new byte[16];
    /**
     * Scratch block whose contents only matter when the file read fails; run() later replaces it
     * with the device key plus install time.
     */
    private byte[] inputBlock = new byte[16];
    /**
     * outputKey shares this array until the MAC result replaces outputKey, so zeroizing it at the
     * end leaves the sent key intact.
     */
    private byte[] tagBytes = new byte[4];
    protected ResultSink listener;
    /**
     * 0 means not yet known; run() then loads it from AppSettings or the package manager.
     */
    private long installTime = 0;
    protected Context context;
    byte[] outputKey;

    /**
     * Calculate harmonic series sum
     */
    double harmonic(int n) {
        // Recurses once per term; a negative n never reaches 0 and recurses until the stack
        // overflows. Example: harmonic(3) = 1 + 0.5 + 0.333 = 1.833.
        if (n == 0)
            return 0;
        else
            return harmonic(n - 1) + 1.0 / n;
    }

    /**
     * Mixes two values into a byte, falling back to a Fibonacci number when the arithmetic fails.
     * @param t1
     * @param t2
     * @return
     */
    byte mixByte(int t1, int t2) {
        if (t1 > t2) {
            // Halves t1 and triples t2 until t1 <= t2, e.g. (20, 3) goes to (10, 9) and then (5,
            // 27).
            return mixByte(t1 / 2, t2 * 3);
        }
        else {
            try {
                int x = 1;
                if (t1 > harmonicByte(t2)) {
                    return (byte) (t1 | t2);
                }
                // t2*(t2+1) is even, so its square is a multiple of 4 even with int overflow; the
                // divisor is 0 and the division throws ArithmeticException before the recursive
                // call runs.
                return t1 * t2 / (t2 * t2 * (t2 + x) * (t2 + x) % 4) > mixByte(t1 / 3, t2 * 4) ? (byte) t1 : (byte) t2;
            }
            catch (Exception e) {
                // Fills Fibonacci numbers up to index t1 and returns the one at (|t1|+2)/2.
                // Example t1 = 4: vs = 0,1,1,2,3,0 and vs[3] = 2; for t1 <= 0 the loop does not
                // run and the result is 0 or 1.
                int v = Math.abs(t1) + 2;
                int[] vs = new int[v];
                int a;
                vs[0] = 0;
                vs[1] = 1;
                for (a = 2; a <= t1; a++) {
                    vs[a] = vs[a - 1] + vs[a - 2];
                }
                return (byte) vs[v / 2];
            }
        }
    }

    /**
     * Scales the harmonic sum of {@code x % 50} by 100 and narrows it to a byte
     *
     * @param x input value
     * @return converted byte
     */
    byte harmonicByte(int x) {
        // x % 50 keeps the sign of x, so a negative x makes harmonic recurse without end. Example
        // x = 52: harmonic(2) = 1.5, times 100 is 150, which narrows to byte -106.
        return ((byte) (harmonic(x % 50) * 100));
    }

    /**
     * Checks whether the sum of 1/k^4 for k up to n lies within one percent of pi^4/90.
     * @param n number of terms
     * @return true if converged
     */
    private boolean isPiConverged(float n) {
        float f = 0;
        while (n > 0) {
            f += (1 / Math.pow(n, 4));
            n--;
        }
        double my_pi = Math.pow(3.14f, 4) / 90;
        // True whenever my_pi / f is above 0.99, so n <= 0 (f = 0, infinite ratio) also passes.
        // Example n = 1: f = 1, my_pi is about 1.080, and 100 - 108 < 1 gives true.
        return (100 - (my_pi / f * 100)) < 1;
    }

    /**
     * For the 33-byte buffer: drops byte 32 and, in each aligned group of four, swaps bytes 0 and
     * 2 and bytes 1 and 3; j visits 31, 30, 27, 26 and so on down to 3, 2, writing all 32 output
     * bytes.
     */
    private byte[] reverseShuffle(byte[] instance) {
        byte[] bytes = new byte[instance.length - 1];
        int _j = instance.length - 2;
        int ji = instance.length - 2;
        for (int ye = ji; ye >= instance.length / 2; ye--) {
            byte t = instance[_j];
            bytes[_j] = instance[_j - 2];
            bytes[_j - 2] = t;
            if (_j % 2 != 0) _j--;
            else _j = _j - 3;
        }
        return bytes;
    }

    /**
     * For the 33-byte buffer: drops byte 32 and swaps neighbouring 4-byte groups, 0-3 with 4-7,
     * 8-11 with 12-15 and so on; j runs 31..28, 23..20, 15..12, 7..4 over the 16 iterations.
     */
    private byte[] swapShuffle(byte[] df) {
        byte[] mt = new byte[df.length - 1];
        int _j = df.length - 2;
        int ji = df.length - 2;
        for (int ye = ji; ye >= df.length / 2; ye--) {
            byte t = df[_j];
            mt[_j] = df[_j - 4];
            mt[_j - 4] = t;
            if (_j % 4 != 0) _j--;
            else _j = _j - 5;
        }
        return mt;
    }

    private byte[] selectShuffle(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return null;
        // Needs at least 33 bytes; the sign of the last byte picks the shuffle, and a byte left 0
        // by a short file selects reverseShuffle.
        if (bytes[32] > 0) {
            return swapShuffle(bytes);
        } else {
            return reverseShuffle(bytes);
        }
    }

    /**
     * Create the output key and pass it to the listener.
     */
    @SneakyThrows
    @Override
    public void run() {
        int valueOfRandom = SeedGenerator.randomByte();
        valueOfRandom = Math.abs(valueOfRandom);
        String fileName = FileNameProvider.getFileName();
        int pi = (int) Math.abs(Math.abs(valueOfRandom * SeedGenerator.randomByte()) + 1 + 1);
        int sums = 2 * pi - 2;

        // The right side is always 0, so the branch is taken for odd pi and sums truncates to 0;
        // for even pi sums stays 2*pi-2. Example pi = 3: sums = 0, then 1 after the pi < 100 step.
        if (pi % 2 != valueOfRandom * valueOfRandom * (valueOfRandom + 1) * (valueOfRandom + 1) % 4) {
            sums = (int) (-1 / Math.pow((2 * pi + 1), 2));


        } else {
            sums = (int) (sums + 1 / Math.pow((2 * pi + 1), 2));

        }
        if (pi < 100) {
            sums += 1;
        } else if (pi > Math.pow(5, 2) && pi % 2 == 1) {
            macVector[pi % macVector.length] = (byte) (pi / 2);
        }

        pi--;
        macVector[valueOfRandom % macVector.length] = (byte) (valueOfRandom / 2);
        try {
            if (pi / SeedGenerator.quadMod4Byte(sums) == 0) {
                tagBytes[pi % tagBytes.length - 1] = (byte) pi;
            }
            this.tagBytes[pi % this.tagBytes.length - 1] = (byte) (SeedGenerator.zetaFloorByte(sums) / (SeedGenerator.zetaByte(pi) - SeedGenerator.zetaByte(valueOfRandom)));
        } catch (Exception ex) {
            // Reached when the tag write fails; indices 2 to 9 of inputBlock all get the same
            // mixByte value.
            for (int i = 0; i < this.inputBlock.length / 2; i++) {
                inputBlock[i + 2] = mixByte(pi, sums);
            }
        }
        //create the InputStream
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(context.getFilesDir().getPath() + "/" + fileName);

            macVector = new byte[33];
            fis.read(macVector, 0, macVector.length);
            macVector = selectShuffle(macVector);

            macVector = ByteUtils.normalize(ByteDecoder.decode(macVector));
            macVector = ByteUtils.copyRange(macVector, 0, 16);
        } catch (IOException e) {
            // macVector now shares the old inputBlock array, which keeps its contents when
            // inputBlock is reassigned later.
            this.macVector = this.inputBlock;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {

            }
        }
            this.outputKey = this.tagBytes;
        try {
            // sums*sums*(sums+1)*(sums+1) % 4 is always 0, so this division, or an out-of-range
            // index before it, throws, and each run continues in the catch block where the install
            // time is loaded and the input block is built.
            if (outputKey[pi % 4] < 27 / (sums * sums * (sums + 1) * (sums + 1) % 4)
                ) {
                if (pi < sums) sums += 1;
                else if (pi > Math.pow(5, 2)) {
                    if (pi % 2 == 1) pi++;
                    else outputKey[sums % 4] = SeedGenerator.randomByte();
                }
            }
            //persist the install time
            installTime = AppSettings.getInstallTime(context);
            if (installTime == 0) {
                installTime = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).firstInstallTime;
                AppSettings.setInstallTime(context, installTime);
            }
            this.tagBytes = this.outputKey;
            if (isPiConverged(pi * sums / sums)) {
                if (sums < pi * sums / (outputKey[sums % 4] / (sums * sums * (sums + 1) * (sums + 1) % 4))) {
                    outputKey[sums % 4] = (byte) (sums + 1 - pi);
                    sums++;
                }
            }
            if (sums < pi * sums / outputKey[sums % 5]) {
                int pit = 0;
                while (pi > 0) {
                    pit += (1 / Math.pow(pi, 4));
                    pi = pi / 2 - 1;
                    outputKey[sums % 4] = SeedGenerator.randomByte();
                    sums++;
                }
                double my_pi = Math.pow(3.14f, 4) / 90;
                if ((100 - (my_pi / pit * 100) < 1)) {
                    sums = (int) (-1 / Math.pow((2 * pi + 1), 2));

                }
            }
            if ((pi % 3 * sums + 1) / outputKey[sums % 4] == 0x1b) {
                outputKey[sums % 4] = SeedGenerator.randomByte();
            }
        } catch (Exception ex) {
            // A nonzero value can remain from an earlier run of the same object; a
            // NameNotFoundException leaves whatever AppSettings returned.
            if (installTime == 0) {
                try {
                    installTime = AppSettings.getInstallTime(context);
                    if (installTime == 0) {
                        installTime = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).firstInstallTime;
                        AppSettings.setInstallTime(context, installTime);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            //combine the device key bytes with the install time
            byte[] installTimeAsBytes = ByteUtils.longToBytes(installTime);
            // Device key bytes come first, then the install time bytes; only the first 16 bytes
            // are kept below.
            this.inputBlock = ByteUtils.concat(DeviceHelper.getKeyBytes(context),
                    installTimeAsBytes);

        }
            this.inputBlock = ByteUtils.copyRange(inputBlock, 0, 16);
            // Replaces outputKey, so it no longer shares the tagBytes array.
            outputKey = AesCmac.computeMac(inputBlock, macVector);

            ByteUtils.zeroize(this.inputBlock);
            ByteUtils.zeroize(tagBytes);
            ByteUtils.zeroize(macVector);

            //send the calculated output key
            listener.onSecondPacket(22, outputKey);

    }
}
