// Stand-in for the Mobile Keys SDK's MobileKeys: startup, endpoint setup and update through the
// server (MobileKeysServer), and the endpoint's keys, kept in the app's storage. Callbacks come on
// the main looper.
package com.assaabloy.mobilekeys.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobileKeys {
    private final Context context;
    private final SharedPreferences endpoint;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean started;

    MobileKeys(Context context) {
        this.context = context;
        endpoint = context.getSharedPreferences("mobilekeys_endpoint", Context.MODE_PRIVATE);
    }

    /** Mobile keys open readers over Bluetooth LE: a device without it is not eligible. */
    public void applicationStartup(MobileKeysCallback callback) {
        main.post(() -> {
            started = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            end(callback, started ? null : MobileKeysApiErrorCode.DEVICE_NOT_ELIGIBLE);
        });
    }

    /** After startup, the server redeems the invitation code for the endpoint's mobile key. */
    public void endpointSetup(MobileKeysCallback callback, String invitationCode, EndpointSetupConfiguration configuration) {
        main.post(() -> {
            if (!started) {
                end(callback, MobileKeysApiErrorCode.SDK_NOT_STARTED);
                return;
            }
            String key = MobileKeysServer.redeem(invitationCode);
            if (key != null) {
                endpoint.edit().putBoolean("setup", true).putStringSet("keys", Collections.singleton(key)).apply();
            }
            end(callback, key != null ? null : MobileKeysApiErrorCode.INVALID_INVITATION_CODE);
        });
    }

    public void endpointUpdate(MobileKeysCallback callback) {
        main.post(() -> end(callback, !started ? MobileKeysApiErrorCode.SDK_NOT_STARTED
                : endpoint.getBoolean("setup", false) ? null : MobileKeysApiErrorCode.ENDPOINT_NOT_SETUP));
    }

    public List<String> listMobileKeys() throws MobileKeysException {
        return new ArrayList<>(endpoint.getStringSet("keys", Collections.emptySet()));
    }

    public boolean isEndpointSetupComplete() throws MobileKeysException {
        return endpoint.getBoolean("setup", false);
    }

    private static void end(MobileKeysCallback callback, MobileKeysApiErrorCode error) {
        if (error == null) {
            callback.handleMobileKeysTransactionCompleted();
        } else {
            callback.handleMobileKeysTransactionFailed(new MobileKeysException(error));
        }
    }
}
