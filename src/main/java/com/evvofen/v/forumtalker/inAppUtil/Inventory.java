/*
 * Maps each sku to the Purchase read for it; IabHelper fills it through the package-private
 * addPurchase, and other callers only read it.
 */
package com.evvofen.v.forumtalker.inAppUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the store reports as owned, by sku.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    public Purchase getPurchase(String sku) {
        // Null when no purchase with that sku was added.
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
