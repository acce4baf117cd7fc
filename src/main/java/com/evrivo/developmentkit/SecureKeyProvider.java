/*
 * Derives a 16-byte key, after first ending the process if the device shows signs of root access.
 * deriveKey starts three worker tasks on their own threads and waits on a four-count latch that
 * the four ResultSink callbacks release; the second-packet callback also starts a fourth task.
 * Once the latch opens, index arithmetic on the seeds from onSeedsReceived copies bytes from each
 * task's output into a 32-byte buffer. The task outputs are then wiped and the first half of the
 * buffer is returned. A static volatile cache lets later calls return a stored key until
 * clearCachedKey wipes it.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;

import javax.security.auth.x500.X500Principal;

/**
 * Key orchestrator — coordinates four independent key derivation sources
 * using a CountDownLatch to wait for all of them before assembling
 * 32 bytes of key material via a byte scatter pattern, of which the
 * first 16 bytes are returned.
 *
 * Implements {@link ResultSink} to receive callbacks from the derivation tasks.
 * Before deriving, the process is killed if the device looks rooted.
 *
 * The key-derivation tasks run on background threads.
 * The class blocks on {@link CountDownLatch#await} until four callbacks have arrived.
 */
final class SecureKeyProvider implements ResultSink {

    /**
     * Shared by all instances, written by getKey(true) and clearCachedKey and read by deriveKey;
     * volatile makes a stored reference visible to other threads.
     */
    private static volatile byte[] cachedKey;

    /**
     * Set by onSeedsReceived on a worker thread and read in deriveKey after the latch wait, which
     * orders those writes before the reads.
     */
    private int seedA;
    private int seedB;
    private int seedC;
    private int seedD;
    private int seedE;

    /**
     * Created fresh in each uncached deriveKey call; each of the four callbacks counts it down
     * once.
     */
    private CountDownLatch latch;
    private Context context;

    /**
     * Receives the scattered bytes and is reused across calls on the same instance; only its first
     * 16 bytes reach the caller.
     */
    private byte[] keyBuffer = new byte[32];

    /**
     * Assigned only in onSecondPacket, so the fourth group of scatter reads depends on that
     * callback having run before the latch opened.
     */
    private HelperTask helperTask;

    static {
        new X500Principal("CN=Android Debug,O=Android,C=US");
    }


    SecureKeyProvider(Context ctx) {
        this.context = ctx;
    }


    /**
     * Reports code 56, shuts TaptapService down and then kills this process, so a rooted result
     * never returns to deriveKey.
     */
    private void killIfRooted() {

        if (SecureKeyProvider.isRooted()) {
            ErrorReporter.report(this.context, 56);
            TaptapService.shutdown();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }


    private static boolean isRooted() {
        // Short-circuits left to right, so the build-tag and file checks run before the costlier
        // shell command.
        return SecureKeyProvider.isTestBuild() || SecureKeyProvider.hasSuFile() || SecureKeyProvider.hasSuViaShell();
    }


    private static boolean hasSuViaShell() {
        Process process = null;
        BufferedReader reader = null;
        String str = null;

        try {
            // A path printed on stdout by which means an su binary is on the search path.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            str = reader.readLine();
        }
        catch (Throwable e)
        {
            // Any failure, such as the which binary being absent, counts as not rooted.
            return false;
        }
        finally
        {
            // Runs on every path, including the early return, so the child process and its reader
            // are released.
            if (process != null)
                process.destroy();
            if (reader != null) {
                try { reader.close(); }
                catch (IOException ignored) { }
            }
        }

        // readLine gives null when which printed nothing.
        return str != null;
    }


    /**
     * Synchronized on the class; a null cache is left as it is.
     */
    static synchronized void clearCachedKey()
    {
        if (SecureKeyProvider.cachedKey == null)
            return;

        SecureKeyProvider.cachedKey = ByteUtils.zeroize(SecureKeyProvider.cachedKey);
    }


    private byte[] deriveKey()
    {
        // Without a context no tasks can run, so 16 zero bytes are returned; getKey(true) would
        // cache that array.
        if (this.context == null)
            return new byte[16];

        // A cached key skips both the root check and the whole derivation.
        if (SecureKeyProvider.cachedKey != null)
            return SecureKeyProvider.cachedKey;

        this.killIfRooted();

        // Four counts match the four callbacks, not the three threads started here; the fourth
        // task is started from onSecondPacket.
        this.latch = new CountDownLatch(4);

        SeedGenerator seedGenerator = new SeedGenerator();
        KeyDerivationTask keyTask = new KeyDerivationTask();
        KeyFileLoader fileLoader = new KeyFileLoader();

        seedGenerator.appContext = this.context;
        seedGenerator.resultSink = this;
        new Thread(seedGenerator).start();

        keyTask.context = this.context;
        keyTask.listener = this;
        new Thread(keyTask).start();

        fileLoader.context = this.context;
        fileLoader.resultSink = this;
        new Thread(fileLoader).start();

        try
        {
            // On interruption no key is assembled: the interrupt is kept and the wait fails.
            this.latch.await();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }

        // Each line copies one byte from a task's output to a seed-dependent position; every index
        // must stay within the 32-byte buffer and the source array, or an
        // ArrayIndexOutOfBoundsException ends the derivation.
        this.keyBuffer[SeedGenerator.quadMod4Byte(this.seedB)] = seedGenerator.key[SeedGenerator.quadMod4Byte(this.seedC)];
        this.keyBuffer[SeedGenerator.combineBytes(this.seedA, this.seedB, this.seedC)] = seedGenerator.key[SeedGenerator.zetaFloorByte(this.seedD) + 1];
        this.keyBuffer[SeedGenerator.combineBytes(this.seedA, this.seedB, this.seedC) + SeedGenerator.combineBytes(this.seedD, this.seedE, this.seedC)] = seedGenerator.key[SeedGenerator.zetaByte(this.seedA) - 3];
        this.keyBuffer[SeedGenerator.zetaFloorInt((float) this.seedB, this.seedC) * 2] = seedGenerator.key[SeedGenerator.zetaFloorByte(this.seedA) + 5];

        this.keyBuffer[SeedGenerator.zetaFloorInt((float) this.seedB, this.seedC) * 2 + SeedGenerator.zetaFloorByte(this.seedA)] = keyTask.outputKey[SeedGenerator.quadMod4Byte(this.seedC)];
        this.keyBuffer[SeedGenerator.zetaFloorByte(this.seedA)] = keyTask.outputKey[SeedGenerator.zetaFloorByte(this.seedE) + 1];
        this.keyBuffer[SeedGenerator.combineBytes(this.seedA, this.seedB, this.seedC) + SeedGenerator.zetaFloorByte(this.seedD)] = keyTask.outputKey[SeedGenerator.zetaByte(this.seedA) - 3];
        this.keyBuffer[SeedGenerator.zetaFloorInt((float) this.seedB, this.seedC) + 3] = keyTask.outputKey[SeedGenerator.zetaFloorInt((float) this.seedD, this.seedA)];

        this.keyBuffer[SeedGenerator.combineBytes(this.seedA, this.seedB, this.seedC) + 6] = fileLoader.buffer[SeedGenerator.quadMod4Byte(this.seedC)];
        this.keyBuffer[SeedGenerator.zetaByte(this.seedE) * 2] = fileLoader.buffer[SeedGenerator.zetaFloorByte(this.seedE) + 1];
        this.keyBuffer[SeedGenerator.zetaFloorByte(this.seedE) + SeedGenerator.zetaFloorByte(this.seedD)] = fileLoader.buffer[SeedGenerator.combineBytes(this.seedA, this.seedD, this.seedE)];
        this.keyBuffer[SeedGenerator.zetaFloorInt((float) this.seedB, this.seedC)] = fileLoader.buffer[SeedGenerator.zetaFloorByte(this.seedA) + 5];

        this.keyBuffer[SeedGenerator.zetaByte(this.seedD)] = this.helperTask.output[SeedGenerator.quadMod4Byte(this.seedC)];
        this.keyBuffer[SeedGenerator.zetaFloorInt((float) this.seedB, this.seedC) + 6 - SeedGenerator.zetaFloorByte(this.seedA)] = this.helperTask.output[SeedGenerator.zetaFloorByte(this.seedD) + SeedGenerator.zetaFloorByte(this.seedE)];
        this.keyBuffer[SeedGenerator.zetaByte(this.seedD) + 7 + SeedGenerator.zetaFloorByte(this.seedD)] = this.helperTask.output[SeedGenerator.zetaFloorByte(this.seedA) + 3];
        this.keyBuffer[SeedGenerator.zetaFloorInt((float) this.seedB, this.seedC) / 2] = this.helperTask.output[SeedGenerator.zetaByte(this.seedD) - 1];

        // Source arrays are wiped once their bytes are copied, so the task outputs hold no key
        // material after return.
        ByteUtils.zeroize(seedGenerator.key);
        ByteUtils.zeroize(keyTask.outputKey);
        ByteUtils.zeroize(fileLoader.buffer);
        ByteUtils.zeroize(this.helperTask.output);

        // Only buffer positions 0 up to 16 are requested; positions 16 to 31 are never returned.
        return ByteUtils.copyRange(this.keyBuffer, 0, 16);
    }


    // region ResultSink

    @Override
    public void onSeedsReceived(int src, byte[] data, int seedA, int seedB, int seedC, int seedD, int seedE) {

        // The offsets give floors: seedA and seedE at least 2, seedB 3, seedC 4, seedD 5; for
        // example, seedA = 0 gives 2 and seedA = -7 gives 9. Integer.MIN_VALUE stays negative under
        // Math.abs.
        this.seedA = Math.abs(seedA) + 2;
        this.seedE = Math.abs(seedE) + 2;
        this.seedB = Math.abs(seedB) + 3;
        this.seedC = Math.abs(seedC) + 4;
        this.seedD = Math.abs(seedD) + 5;

        // The seeds are stored before counting down, so deriveKey reads them only after the wait.
        this.latch.countDown();
    }

    @Override
    public void onFirstPacket(int src, byte[] data) {

        this.latch.countDown();
    }

    @Override
    public void onSecondPacket(int src, byte[] data) {

        // A new HelperTask per call, given this provider as its owner.
        this.helperTask = new HelperTask();
        this.helperTask.context = this.context;
        this.helperTask.owner = this;
        new Thread(this.helperTask).start();
        this.latch.countDown();
    }

    @Override
    public void onThirdPacket(int src, byte[] data) {

        this.latch.countDown();
    }

    // endregion


    byte[] getKey(boolean refresh) {

        // Stores the result in the shared cache; if the cache is already set, deriveKey returns it
        // unchanged, so refresh does not force a new derivation.
        if (refresh) {
            SecureKeyProvider.cachedKey = this.deriveKey();
            return SecureKeyProvider.cachedKey;
        }

        // Returned without being cached.
        return this.deriveKey();
    }


    // region helpers

    void clearKeyBuffer() {

        // Wipes the buffer and drops the reference, so the instance keeps no key bytes afterwards.
        ByteUtils.zeroize(this.keyBuffer);
        this.keyBuffer = null;
    }


    private static boolean hasSuFile() {
        String[] binaries = {
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su"
        };

        // Any single existing path is enough to report root.
        for (String path : binaries) {
            if (new File(path).exists()) return true;
        }
        return false;
    }


    private static boolean isTestBuild() {

        String tags = Build.TAGS;
        // Build.TAGS can be null, which counts as not a test build.
        return tags != null && tags.contains("test-keys");
    }

    // endregion
}
