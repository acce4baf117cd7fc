/*
 * One callback per update step, called with no arguments when that step ends.
 */
package com.evrivo.developmentkit;

/**
 * Told by ArcBlue when a step of the card update ends.
 */
interface UpdateListener {
    void onTransferableCheckEnded();

    void onCompleteUpdationEnded();

    void onPartUpdationEnded();

    void onRevokeCheckEnded();
}
