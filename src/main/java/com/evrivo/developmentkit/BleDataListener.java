/*
 * Callbacks for data from a reader session: frame start and end, block progress as expected and
 * received counts, header-data pairs, and the finished card with its phase.
 */
package com.evrivo.developmentkit;

/***
 The BleDataListener interface covers the data a reader session delivers
 ***/
interface BleDataListener {
    void onPairReceived(String header, String data);

    void onFrameStart();

    void onBlockProgress(int expectedBlocks, int receivedBlocks);

    void onPairUpdated(String header, String data);

    /***
     * A card's session with a reader ended in this phase (0 success)
     */
    void onVcardReceived(Vcard vcard, int phase);

    void onFrameEnd();
}
