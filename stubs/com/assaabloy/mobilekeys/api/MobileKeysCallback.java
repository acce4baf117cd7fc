// Stand-in for the Mobile Keys SDK's MobileKeysCallback: how a transaction ends.
package com.assaabloy.mobilekeys.api;

public interface MobileKeysCallback {
    void handleMobileKeysTransactionCompleted();

    void handleMobileKeysTransactionFailed(MobileKeysException e);
}
