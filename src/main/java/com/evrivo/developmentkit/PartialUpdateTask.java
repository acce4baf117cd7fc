/*
 * For one card version, starts a new download of every listed online card, each from the server it
 * came from. The downloads run as AsyncTasks, so start clears updating and calls
 * onPartUpdationEnded before any of them finishes. Each result arrives separately through
 * ResultNotifier.
 */
package com.evrivo.developmentkit;

import android.content.Context;

import java.util.List;

/**
 * The partial update of one card version: each of its cards is downloaded again from the server it
 * came from (opType 1), then the update listeners hear that this version's update ended.
 */
final class PartialUpdateTask {
    private final ArcBlue manager;
    private final Context context;
    private final String version;
    private final List<String> ids;

    PartialUpdateTask(ArcBlue manager, Context context, String version, List<String> ids) {
        this.manager = manager;
        this.context = context;
        this.version = version;
        this.ids = ids;
    }

    void start() {
        manager.updating = true;
        for (Vcard card : ActiveCard.getInstance(context).getCards()) {
            // Cards of other types are skipped even when their id is listed.
            if (ids.contains(card.getId()) && card.getType() == Vcard.TYPE_ONLINE) {
                // Each card gets its own CardDownload, so its start is reported to the online
                // listeners once per card.
                new CardDownload(context).start(card.getUUID(), card.getOriginatingServer(), 1);
            }
        }
        // updating covers only the starting of the downloads, not their completion.
        manager.updating = false;
        for (UpdateListener listener : manager.getUpdateListeners()) {
            listener.onPartUpdationEnded();
        }
    }
}
