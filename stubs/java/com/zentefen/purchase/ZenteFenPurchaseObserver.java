/*
 * Stand-in for the game's Google Play billing layer (a billing service, not rebuilt): what the
 * legacy billing service reports to.
 */
package com.zentefen.purchase;

import android.app.Activity;
import android.os.Handler;

/**
 * Abstract callbacks for the legacy billing service, which keep their activity and handler; the
 * response handler calls only onRequestPurchaseResponse.
 */
public abstract class ZenteFenPurchaseObserver {

    protected final Activity activity;
    protected final Handler handler;

    public ZenteFenPurchaseObserver(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(ZenteFenPurchaseConsts.PurchaseState purchaseState, String developerPayload, int quantity, long purchaseTime, String signature);

    public abstract void onPurchaseStateChange(String signedData, String signature);

    public abstract void onRequestPurchaseResponse(ZenteFenBillingService.RequestPurchase request, ZenteFenPurchaseConsts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(ZenteFenBillingService.RestoreTransactions request, ZenteFenPurchaseConsts.ResponseCode responseCode);
}
