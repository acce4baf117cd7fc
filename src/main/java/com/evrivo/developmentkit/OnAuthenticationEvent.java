package com.evrivo.developmentkit;

import java.util.List;

/**
 * Told when cards are to be presented to a reader, and when a card's authentication ends.
 */
public interface OnAuthenticationEvent {
    // authRegistrationType: the key (1-5) the cards are presented with.
    void onAuthenticationEventDetected(List<Vcard> authenticatedVcards, int authRegistrationType);

    // authentication: 0 success, 1 bad key, 2 bad parameter data, 3 bad frame count.
    void onAuthenticationCompleted(String vcardName, int vcardRSSI, int authentication);
}
