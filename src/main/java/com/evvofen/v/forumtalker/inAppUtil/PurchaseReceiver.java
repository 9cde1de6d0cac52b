/*
 * Broadcast receiver that calls a single callback for every intent delivered to it, without
 * looking at the intent's action or extras. Which broadcasts reach it is decided wherever it is
 * registered.
 */
package com.evvofen.v.forumtalker.inAppUtil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Told by the store that the purchases changed; passes it on to its callback.
 */
public class PurchaseReceiver extends BroadcastReceiver {
    public interface PurchaseReceiverCallback {
        void onPurchaseUpdated();
    }

    /**
     * onReceive calls it without a null check, so it must be given at construction.
     */
    private final PurchaseReceiverCallback callback;

    public PurchaseReceiver(PurchaseReceiverCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        callback.onPurchaseUpdated();
    }
}
