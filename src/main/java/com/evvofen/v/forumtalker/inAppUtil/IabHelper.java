/*
 * Wraps BillingStore calls in an asynchronous, listener-based interface: each operation is posted
 * to a main-looper handler and its listener is called from there. startSetup() has to run first,
 * because every other operation checks setupDone. flagStartAsync() and flagEndAsync() use
 * asyncOperation as a one-at-a-time guard: it is set when an operation is queued and cleared when
 * its runnable starts. Inventories and purchases are rebuilt each time from the JSON strings
 * returned by BillingStore.getPurchases, through Purchase and Inventory. dispose() drops queued
 * runnables, so their listeners are never called.
 */
package com.evvofen.v.forumtalker.inAppUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.BillingStore;

import org.json.JSONException;

/**
 * Talks to the app store's billing: setup, the owned items, consuming one, buying one. One
 * operation runs at a time; its result reaches the listener on the main thread, unless the helper
 * was disposed of meanwhile.
 */
public class IabHelper {
    /**
     * IabResult.isSuccess() compares against 0; -1002 is the code this class reports when purchase
     * JSON cannot be parsed.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_BAD_RESPONSE = -1002;

    private final Context context;
    /**
     * Runnables posted here run on the main thread, so every listener is called there.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLog;
    private boolean setupDone;
    private boolean subscriptionsSupported;
    /**
     * Name of the queued operation, or null when none; it drives the in-progress guard and appears
     * in its error message.
     */
    private String asyncOperation;

    public interface SetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface InventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * base64PublicKey is the store's key for signed purchase data. The store here hands over
     * unsigned data, so nothing is checked with it: an empty key grants nothing, as only the
     * store's own answers count.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Only the application context is kept, so the helper never holds on to the caller's
        // activity.
        context = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(final SetupFinishedListener listener) {
        // Setup is posted as well, so the listener is never called before startSetup returns.
        // setupDone turns true only when this runnable runs, so an operation started before that
        // throws IllegalStateException.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                subscriptionsSupported = BillingStore.isSubscriptionsSupported(context);
                setupDone = true;
                logDebug("Setup done, subscriptions supported: " + subscriptionsSupported);
                // Setup always reports success; only the subscription flag varies.
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * False until the setup runnable has run.
     */
    public boolean isSubscriptionsSupported() {
        return subscriptionsSupported;
    }

    public void queryInventoryAsync(final InventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Throws before anything is posted if setup has not finished or another operation is still
        // queued.
        flagStartAsync("refresh inventory");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The guard is cleared before the listener runs, so the listener may start the
                // next operation, for example consuming a purchase it has just found.
                flagEndAsync();
                try {
                    listener.onQueryInventoryFinished(
                            new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), loadInventory());
                } catch (JSONException e) {
                    // One unparseable purchase string fails the whole refresh with a null
                    // inventory; the other entries are not returned.
                    listener.onQueryInventoryFinished(
                            new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing purchase data."), null);
                }
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("consume");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                // BillingStore's response code is passed through as the result code, so
                // isSuccess() holds only when it is 0.
                int response = BillingStore.consume(context, purchase.getSku());
                logDebug("Consume " + purchase.getSku() + ": " + response);
                listener.onConsumeFinished(purchase, new IabResult(response, "Consume of " + purchase.getSku()));
            }
        });
    }

    /** Buys sku; the store answers in process, so no activity result comes of it. */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final PurchaseFinishedListener listener) throws IabAsyncInProgressException {
        // act and requestCode are not used; the purchase goes through BillingStore with the
        // application context.
        flagStartAsync("launchPurchaseFlow");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                int response = BillingStore.buy(context, sku);
                logDebug("Purchase of " + sku + ": " + response);
                IabResult result = new IabResult(response, "Purchase of " + sku);
                try {
                    // On success the inventory is reloaded and the purchase looked up by sku,
                    // which gives null if the store does not list it; on failure no inventory is
                    // read.
                    listener.onIabPurchaseFinished(result, result.isSuccess() ? loadInventory().getPurchase(sku) : null);
                } catch (JSONException e) {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing purchase data."), null);
                }
            }
        });
    }

    /** No purchase flow here goes through an activity, so no activity result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        // Clearing the guard and removing every pending runnable means no listener fires after
        // disposal, and setup must run again before any further operation.
        setupDone = false;
        asyncOperation = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    private Inventory loadInventory() throws JSONException {
        Inventory inventory = new Inventory();
        // Purchases with the same sku collapse into one entry in Inventory, and the later one
        // wins.
        for (String data : BillingStore.getPurchases(context)) {
            inventory.addPurchase(new Purchase(data));
        }
        return inventory;
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // Missing setup is an unchecked IllegalStateException, while a busy helper raises the
        // checked IabAsyncInProgressException that callers must handle.
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
    }

    private void flagEndAsync() {
        asyncOperation = null;
    }

    private void logDebug(String msg) {
        if (debugLog) {
            Log.d("IabHelper", msg);
        }
    }
}
