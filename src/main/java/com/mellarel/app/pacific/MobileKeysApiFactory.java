package com.mellarel.app.pacific;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

/**
 * Supplies SDK objects. IntegrationActivity's getMobileKeys returns the MobileKeys singleton from
 * MobileKeysApi.
 */
public interface MobileKeysApiFactory {

    /**
     * Returns a mobile key object
     *
     * @return mobileKeys
     */
    MobileKeys getMobileKeys();

    /**
     * Returns a ReaderConnectionController object
     *
     * @return ReaderConnectionController
     */
    ReaderConnectionController getReaderConnectionController();

    /**
     * Returns the ScanConfiguration object
     *
     * @return ScanConfiguration
     */
    ScanConfiguration getScanConfiguration();

}
