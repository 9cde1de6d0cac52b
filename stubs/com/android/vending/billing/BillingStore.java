// Stand-in for the Play Store's in-app billing service (com.android.vending.billing), the store the
// app's inAppUtil.IabHelper talks to. It answers unpaid: nothing is owned, and a purchase flow ends
// cancelled (there is no one here to pay). Subscriptions are supported. Only a test's own call of
// setOwnedPurchase / setSubscriptionsUnsupported changes that; the app calls neither.
// The store's state lives in the application's own files (one SharedPreferences file), so each
// installation (each Robolectric test) starts unpaid.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class BillingStore {
    /** The store's response codes (as Play billing numbers them). */
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    public static final String ACTION_PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";

    private static final String FILE = "billing_store";
    private static final String KEY_SUBS_UNSUPPORTED = "subscriptions_unsupported";
    private static final String PURCHASE_PREFIX = "purchase:";

    private BillingStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static boolean isSubscriptionsSupported(Context context) {
        return !prefs(context).getBoolean(KEY_SUBS_UNSUPPORTED, false);
    }

    /** The owned purchases, each as its purchase data: JSON with productId, purchaseTime, autoRenewing. */
    public static List<String> getPurchases(Context context) {
        List<String> purchases = new ArrayList<>();
        for (String key : prefs(context).getAll().keySet()) {
            if (key.startsWith(PURCHASE_PREFIX)) {
                purchases.add(prefs(context).getString(key, null));
            }
        }
        return purchases;
    }

    /** Uses up an owned item, which can then be bought again. */
    public static int consume(Context context, String sku) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains(PURCHASE_PREFIX + sku)) {
            return RESULT_ITEM_NOT_OWNED;
        }
        prefs.edit().remove(PURCHASE_PREFIX + sku).commit();
        return RESULT_OK;
    }

    /** A purchase flow for the item: no buyer here, so it ends cancelled. */
    public static int buy(Context context, String sku) {
        // Context and sku are not read, so an item that is already owned also gives
        // RESULT_USER_CANCELED here, where Play billing answers 7, item already owned.
        return RESULT_USER_CANCELED;
    }

    /** For tests only: the store reports the item as owned, and tells the app its purchases changed. */
    public static void setOwnedPurchase(Context context, String sku, long purchaseTime, boolean autoRenewing) {
        try {
            String data = new JSONObject().put("productId", sku).put("purchaseTime", purchaseTime)
                    .put("autoRenewing", autoRenewing).toString();
            prefs(context).edit().putString(PURCHASE_PREFIX + sku, data).commit();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        context.sendBroadcast(new Intent(ACTION_PURCHASES_UPDATED));
    }

    /** For tests only: the store reports no subscription support. */
    public static void setSubscriptionsUnsupported(Context context) {
        prefs(context).edit().putBoolean(KEY_SUBS_UNSUPPORTED, true).commit();
    }
}
