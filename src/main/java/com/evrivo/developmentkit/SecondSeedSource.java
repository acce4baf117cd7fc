package com.evrivo.developmentkit;

/**
 * Second seed source of KeySeedCollector: 16 random bytes, reported once.
 */
final class SecondSeedSource implements Runnable {
    // Set before run().
    static SeedListener listener;
    byte[] data;

    @Override
    public void run() {
        data = ByteUtils.randomBytes(16);
        listener.onSeedComplete(22, data);
    }
}
