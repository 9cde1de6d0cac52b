/*
 * Parses one purchase JSON string from the store into its sku, purchase time and auto-renew flag.
 * Only IabHelper's package builds these.
 */
package com.evvofen.v.forumtalker.inAppUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item, read from the store's purchase data.
 */
public class Purchase {
    private final String sku;
    private final long purchaseTime;
    private final boolean autoRenewing;

    Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // productId and purchaseTime are required: if either is missing or of the wrong type,
        // getString or getLong throws JSONException, which IabHelper reports as a parse error.
        // autoRenewing is false when absent.
        sku = o.getString("productId");
        purchaseTime = o.getLong("purchaseTime");
        autoRenewing = o.optBoolean("autoRenewing");
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }
}
