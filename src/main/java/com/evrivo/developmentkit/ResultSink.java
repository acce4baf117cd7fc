package com.evrivo.developmentkit;

/**
 * Receives the results of the four key derivation sources (see SecureKeyProvider).
 */
interface ResultSink {
    // KeyFileLoader, code 33, with the seeds for the scatter.
    void onSeedsReceived(int src, byte[] data, int seedA, int seedB, int seedC, int seedD, int seedE);

    // SeedGenerator, code 11.
    void onFirstPacket(int src, byte[] data);

    // KeyDerivationTask, code 22.
    void onSecondPacket(int src, byte[] data);

    // HelperTask, code 44.
    void onThirdPacket(int src, byte[] data);
}
