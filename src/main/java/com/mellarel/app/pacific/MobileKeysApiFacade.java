package com.mellarel.app.pacific;

/**
 * Facade interface for the mobileKeysApiFactory
 */
public interface MobileKeysApiFacade extends MobileKeysApiFactory {

    /**
     * Return true if endpoint set up is complete
     *
     * @return true if endpoint set up is complete
     */
    boolean isEndpointSetUpComplete();


    /**
     * Called when the application startup has completed.
     */
    void onStartUpComplete();


    /**
     * Called when the endpoint set up or update has completed.
     */
    void onEndpointSetUpComplete();
    /**
     * IntegrationActivity, the implementation here, leaves this method empty.
     */
    void endpointNotPersonalized();
}
