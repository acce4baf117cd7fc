// Stand-in for the Mobile Keys SDK's entry point (not served): one SDK per app process.
package com.assaabloy.mobilekeys.api;

import android.app.ActivityThread;
import android.content.Context;

public class MobileKeysApi {
    private static MobileKeysApi instance;

    private final Context context;
    private final MobileKeys mobileKeys;
    private final ReaderConnectionController readerConnectionController;

    private MobileKeysApi(Context context) {
        this.context = context;
        mobileKeys = new MobileKeys(context);
        readerConnectionController = new ReaderConnectionController(context);
    }

    /** The SDK of the running app; a new app start gets a new one. */
    public static synchronized MobileKeysApi getInstance() {
        Context app = ActivityThread.currentApplication();
        if (instance == null || instance.context != app) {
            instance = new MobileKeysApi(app);
        }
        return instance;
    }

    public MobileKeys getMobileKeys() {
        return mobileKeys;
    }

    public ReaderConnectionController getReaderConnectionController() {
        return readerConnectionController;
    }
}
