package com.evrivo.developmentkit;

import android.content.Context;

/**
 * Reports an online exchange with a card server to the online listeners: its start, then its end
 * with a result code (-1 success, the error codes otherwise).
 */
final class ResultNotifier {

    static void notifyStart(Context context) {
        VcardOnlineDispatcher.dispatchDownloadStart(context);
    }

    static void notifyResult(Context context, int code) {
        VcardOnlineDispatcher.dispatchDownloadEnd(context, code);
    }

    // The state a whole exchange ended in, after its last server
    static void notifyState(Context context, int state) {
        VcardOnlineDispatcher.dispatchDownloadEnd(context, state);
    }
}
