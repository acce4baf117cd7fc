// Stand-in for the Mobile Keys SDK's ReaderConnectionCallback: hands reader events to one listener.
package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import com.assaabloy.mobilekeys.api.MobileKeysApi;

public class ReaderConnectionCallback {
    private ReaderConnectionListener listener;

    public ReaderConnectionCallback(Context context) {
    }

    public void registerReceiver(ReaderConnectionListener listener) {
        unregisterReceiver();
        this.listener = listener;
        MobileKeysApi.getInstance().getReaderConnectionController().readerListeners.add(listener);
    }

    public void unregisterReceiver() {
        MobileKeysApi.getInstance().getReaderConnectionController().readerListeners.remove(listener);
        listener = null;
    }
}
