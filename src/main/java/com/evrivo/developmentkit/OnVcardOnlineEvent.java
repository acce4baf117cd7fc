/*
 * Callback interface that an app implements to hear about online cards: the start and end of a
 * download, a received uuid, and revoked cards.
 */
package com.evrivo.developmentkit;

/**
 * Told of online card downloads (see VcardOnlineDispatcher).
 */
public interface OnVcardOnlineEvent {
    void onVcardDownloadStart();

    // statusCode: -1 success, -2 upgrade success, otherwise the error code.
    void onVcardDownloadEnd(int statusCode);

    /**
     * Reports a received uuid with its status and the card's name.
     */
    void onUUIDReceived(int statusCode, String cardName, String uuid);

    void onVcardsRevoked();
}
