/*
 * Callbacks keyed by source index: chunks while a source delivers, then its complete data.
 */
package com.evrivo.developmentkit;

/**
 * Receives the data of the seed sources that KeySeedCollector starts.
 */
interface SeedListener {
    void onSeedChunk(int index, byte[] chunk);

    void onSeedComplete(int index, byte[] data);
}
