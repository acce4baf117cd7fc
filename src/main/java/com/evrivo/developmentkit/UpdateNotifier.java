/*
 * Keeps the end codes in one place: both methods pass their code, with the caller's context, to
 * VcardOnlineDispatcher.dispatchDownloadEnd.
 */
package com.evrivo.developmentkit;

import android.content.Context;

/**
 * Reports the end of a card update to the online listeners: -2 when it succeeded, 15 when it failed.
 */
final class UpdateNotifier {

    static void notifyUpdateEnded(Context context) {
        VcardOnlineDispatcher.dispatchDownloadEnd(context, -2);
    }

    static void notifyUpdateFailed(Context context) {
        VcardOnlineDispatcher.dispatchDownloadEnd(context, 15);
    }
}
