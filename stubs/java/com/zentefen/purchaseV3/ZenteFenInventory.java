/*
 * Stand-in for the game's Google Play billing layer (a billing service, not rebuilt): the owned
 * purchases and known product listings.
 */
package com.zentefen.purchaseV3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZenteFenInventory {

    private final List<ZenteFenPurchase> purchases;
    private final Map<String, ZenteFenSkuDetails> skuDetails = new HashMap<String, ZenteFenSkuDetails>();

    ZenteFenInventory(List<ZenteFenPurchase> purchases) {
        this.purchases = new ArrayList<ZenteFenPurchase>(purchases);
    }

    public List<ZenteFenPurchase> getAllPurchases() {
        return purchases;
    }

    /** null for a product with no listing (the stand-in has no store catalog). */
    public ZenteFenSkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
