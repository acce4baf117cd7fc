/*
 * Runs synchronously on the caller's thread. It raises the manager's updating flag and removes
 * each listed card id from ActiveCard. It then tells the online listeners of the revoke, lowers
 * the flag and notifies each update listener in turn.
 */
package com.evrivo.developmentkit;

import android.content.Context;

import java.util.List;

/**
 * The full update of one card version, when the server holds no keys for it any more: its cards
 * are revoked (taken out of the card store, the online listeners told), then the update listeners
 * hear that the revoke check ended.
 */
final class FullUpdateTask {
    private final ArcBlue manager;
    private final Context context;
    private final String version;
    private final List<String> ids;

    FullUpdateTask(ArcBlue manager, Context context, String version, List<String> ids) {
        this.manager = manager;
        this.context = context;
        this.version = version;
        this.ids = ids;
    }

    void start() {
        // updating covers only the removals and the revoke dispatch. It is already false when the
        // update listeners run.
        manager.updating = true;
        ActiveCard store = ActiveCard.getInstance(context);
        for (String id : ids) {
            store.removeCard(id);
        }
        // Sent once for all the ids, after the last removal.
        VcardOnlineDispatcher.dispatchRevoked(context);
        manager.updating = false;
        // Every listener hears onRevokeCheckEnded, even when ids is empty.
        for (UpdateListener listener : manager.getUpdateListeners()) {
            listener.onRevokeCheckEnded();
        }
    }
}
