/*
 * Stand-in for the CodaPay SDK (a billing service, not rebuilt): one item of a payment.
 */
package com.codapayments.sdk.model;

public class ItemInfo {

    public final String code;
    public final String name;
    public final Double price;
    public final short type;

    public ItemInfo(String code, String name, Double price, short type) {
        this.code = code;
        this.name = name;
        this.price = price;
        this.type = type;
    }
}
