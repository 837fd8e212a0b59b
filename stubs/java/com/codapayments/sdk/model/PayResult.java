/*
 * Stand-in for the CodaPay SDK (a billing service, not rebuilt): the outcome of a payment.
 */
package com.codapayments.sdk.model;

/**
 * Holds a payment outcome as given; the header reads Success for code 0, otherwise Failed.
 */
public class PayResult {

    private final short resultCode;
    private final String resultDesc;
    private final double totalPrice;
    private final long txnId;

    public PayResult(short resultCode, String resultDesc, double totalPrice, long txnId) {
        this.resultCode = resultCode;
        this.resultDesc = resultDesc;
        this.totalPrice = totalPrice;
        this.txnId = txnId;
    }

    public short getResultCode() {
        return resultCode;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public String getResultHeader() {
        return resultCode == 0 ? "Success" : "Failed";
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public long getTxnId() {
        return txnId;
    }
}
