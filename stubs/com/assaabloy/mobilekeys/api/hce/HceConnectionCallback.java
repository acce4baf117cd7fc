// Stand-in for the Mobile Keys SDK's HceConnectionCallback: hands HCE session events to one listener.
package com.assaabloy.mobilekeys.api.hce;

import android.content.Context;

import com.assaabloy.mobilekeys.api.MobileKeysApi;

public class HceConnectionCallback {
    private HceConnectionListener listener;

    public HceConnectionCallback(Context context) {
    }

    public void registerReceiver(HceConnectionListener listener) {
        unregisterReceiver();
        this.listener = listener;
        MobileKeysApi.getInstance().getReaderConnectionController().hceListeners.add(listener);
    }

    public void unregisterReceiver() {
        MobileKeysApi.getInstance().getReaderConnectionController().hceListeners.remove(listener);
        listener = null;
    }
}
