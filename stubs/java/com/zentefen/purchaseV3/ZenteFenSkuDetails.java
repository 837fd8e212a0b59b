/*
 * Stand-in for the game's Google Play billing layer (a billing service, not rebuilt): a product's
 * store listing.
 */
package com.zentefen.purchaseV3;

public class ZenteFenSkuDetails {

    private final String sku;
    private final String currency;
    private final long amountMicro;
    private final String price;

    ZenteFenSkuDetails(String sku, String currency, long amountMicro, String price) {
        this.sku = sku;
        this.currency = currency;
        this.amountMicro = amountMicro;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getCurrency() {
        return currency;
    }

    public long getAmountMicro() {
        return amountMicro;
    }

    public String getPrice() {
        return price;
    }
}
