// Stand-in for the Mobile Keys SDK's HceConnectionListener: reader sessions over NFC (HCE).
package com.assaabloy.mobilekeys.api.hce;

import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType;

public interface HceConnectionListener {
    void onHceSessionOpened();

    void onHceSessionClosed(int reason);

    void onHceSessionInfo(ReaderConnectionInfoType readerConnectionInfoType);
}
