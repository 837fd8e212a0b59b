/*
 * Stand-in for the game's legacy Google Play billing service (a billing service, not rebuilt):
 * there is no Play store here, so every purchase request is answered RESULT_BILLING_UNAVAILABLE
 * through ZenteFenPurchaseResponseHandler's observer. Nothing is ever bought.
 */
package com.zentefen.purchase;

import android.content.Context;

public class ZenteFenBillingService {

    public class RequestPurchase {
        public final String productId;
        public final String developerPayload;

        RequestPurchase(String productId, String developerPayload) {
            this.productId = productId;
            this.developerPayload = developerPayload;
        }
    }

    public class RestoreTransactions {
    }

    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    public void unbind() {
        context = null;
    }

    public boolean checkBillingSupported() {
        return context != null;
    }

    public boolean requestPurchase(String productId, String developerPayload) {
        ZenteFenPurchaseResponseHandler.responseCodeReceived(new RequestPurchase(productId, developerPayload),
                ZenteFenPurchaseConsts.ResponseCode.RESULT_BILLING_UNAVAILABLE);
        return true;
    }
}
