/*
 * Stand-in for the game's Google Play in-app billing (v3) helper, a billing service that is not
 * rebuilt. Setup succeeds; every purchase flow ends unpaid (response 3, billing unavailable) and
 * nothing is owned. Only code among the tests may switch it to paid (the package-private field
 * paid): a purchase flow then ends with an owned purchase that can be consumed once.
 */
package com.zentefen.purchaseV3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZenteFenIabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(ZenteFenIabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(ZenteFenIabResult result, ZenteFenInventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(ZenteFenIabResult result, ZenteFenPurchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(ZenteFenPurchase purchase, ZenteFenIabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<ZenteFenPurchase> purchases, List<ZenteFenIabResult> results);
    }

    static boolean paid = false;
    /** Owned purchases, kept across helpers as the store keeps them. */
    static final List<ZenteFenPurchase> owned = new ArrayList<ZenteFenPurchase>();

    public ZenteFenIabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new ZenteFenIabResult(0, "Setup successful."));
    }

    public void flagEndAsync() {
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new ZenteFenIabResult(0, "Inventory refresh successful."), new ZenteFenInventory(owned));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(listener);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        if (!paid) {
            listener.onIabPurchaseFinished(new ZenteFenIabResult(3, "Billing unavailable"), null);
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("productId", sku).put("purchaseToken", "token-" + (owned.size() + 1)).put("developerPayload", extraData);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        ZenteFenPurchase purchase = new ZenteFenPurchase("inapp", json.toString(), "signature");
        owned.add(purchase);
        listener.onIabPurchaseFinished(new ZenteFenIabResult(0, "Success"), purchase);
    }

    public void consumeAsync(ZenteFenPurchase purchase, OnConsumeFinishedListener listener) {
        listener.onConsumeFinished(purchase, consume(purchase));
    }

    public void consumeAsync(List<ZenteFenPurchase> purchases, OnConsumeMultiFinishedListener listener) {
        List<ZenteFenIabResult> results = new ArrayList<ZenteFenIabResult>();
        for (ZenteFenPurchase purchase : purchases) {
            results.add(consume(purchase));
        }
        listener.onConsumeMultiFinished(purchases, results);
    }

    private static ZenteFenIabResult consume(ZenteFenPurchase purchase) {
        for (ZenteFenPurchase own : owned) {
            if (own.getToken().equals(purchase.getToken())) {
                owned.remove(own);
                return new ZenteFenIabResult(0, "Successful consume of sku " + purchase.getSku());
            }
        }
        return new ZenteFenIabResult(8, "Item not owned: " + purchase.getSku());
    }

    /** No purchase flow here starts an activity, so no result is this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
