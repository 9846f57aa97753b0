/*
 * Filled by IabHelper.queryInventoryAsync, one entry per SKU; a later purchase of the same SKU
 * replaces the earlier one.
 */
package util;

import java.util.HashMap;
import java.util.Map;

// The verified purchases that the user owns, by SKU
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return this.mPurchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return this.mPurchaseMap.get(sku);
    }
}
