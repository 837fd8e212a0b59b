/*
 * Stand-in for the game's Google Play billing layer (a billing service, not rebuilt): hands the
 * legacy billing service's answers to the registered observer.
 */
package com.zentefen.purchase;

public class ZenteFenPurchaseResponseHandler {

    private static ZenteFenPurchaseObserver observer;

    public static synchronized void register(ZenteFenPurchaseObserver purchaseObserver) {
        observer = purchaseObserver;
    }

    public static synchronized void unregister(ZenteFenPurchaseObserver purchaseObserver) {
        if (observer == purchaseObserver) {
            observer = null;
        }
    }

    static synchronized void responseCodeReceived(ZenteFenBillingService.RequestPurchase request, ZenteFenPurchaseConsts.ResponseCode responseCode) {
        if (observer != null) {
            observer.onRequestPurchaseResponse(request, responseCode);
        }
    }
}
