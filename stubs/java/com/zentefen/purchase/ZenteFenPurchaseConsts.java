/*
 * Stand-in for the game's Google Play billing layer (a billing service, not rebuilt): its constants.
 */
package com.zentefen.purchase;

public class ZenteFenPurchaseConsts {

    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED
    }

    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR
    }
}
