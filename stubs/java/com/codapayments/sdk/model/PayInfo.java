/*
 * Stand-in for the CodaPay SDK (a billing service, not rebuilt): what a payment asks for.
 */
package com.codapayments.sdk.model;

import java.util.ArrayList;
import java.util.HashMap;

public class PayInfo {

    public final String apiKey;
    public final String orderId;
    public final short country;
    public final short currency;
    public final String environment;
    public final ArrayList<ItemInfo> items;
    public final HashMap profile;

    public PayInfo(String apiKey, String orderId, short country, short currency, String environment, ArrayList<ItemInfo> items, HashMap profile) {
        this.apiKey = apiKey;
        this.orderId = orderId;
        this.country = country;
        this.currency = currency;
        this.environment = environment;
        this.items = items;
        this.profile = profile;
    }

    /** The sum of the items' prices. */
    public double getTotalPrice() {
        double total = 0;
        for (ItemInfo item : items) {
            total += item.price;
        }
        return total;
    }
}
