/*
 * Stand-in for the game's Google Play billing layer (a billing service, not rebuilt): one
 * purchase, from Play's purchase JSON (productId, purchaseToken); an empty JSON gives an empty
 * purchase whose sku and token are set afterwards.
 */
package com.zentefen.purchaseV3;

import org.json.JSONException;
import org.json.JSONObject;

public class ZenteFenPurchase {

    private final String itemType;
    private final String originalJson;
    private final String signature;
    private String sku = "";
    private String token = "";

    public ZenteFenPurchase(String itemType, String jsonPurchaseInfo, String signature) {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        if (jsonPurchaseInfo.length() > 0) {
            try {
                JSONObject json = new JSONObject(jsonPurchaseInfo);
                sku = json.optString("productId");
                token = json.optString("purchaseToken");
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
