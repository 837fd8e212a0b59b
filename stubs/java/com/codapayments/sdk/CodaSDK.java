/*
 * Stand-in for the CodaPay SDK, a billing service that is not rebuilt: every payment ends unpaid
 * through the handler class's handleClose. Only code among the tests may switch it to paid (the
 * package-private field paid), which ends a payment in handleResult with the items' total price and
 * a transaction id.
 */
package com.codapayments.sdk;

import android.content.Context;

import com.codapayments.sdk.interfaces.PaymentResultHandler;
import com.codapayments.sdk.model.PayInfo;
import com.codapayments.sdk.model.PayResult;

import java.util.ArrayList;
import java.util.List;

public class CodaSDK {

    static boolean paid = false;
    /** Every payment asked for, in order. */
    static final List<PayInfo> payments = new ArrayList<PayInfo>();

    private final Class<? extends PaymentResultHandler> handlerClass;

    private CodaSDK(Class<? extends PaymentResultHandler> handlerClass) {
        this.handlerClass = handlerClass;
    }

    public static CodaSDK getInstance(Context context, Class<? extends PaymentResultHandler> handlerClass) {
        return new CodaSDK(handlerClass);
    }

    public void pay(PayInfo payInfo) {
        payments.add(payInfo);
        PaymentResultHandler handler;
        try {
            handler = handlerClass.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("no handler for " + handlerClass, e);
        }
        if (paid) {
            handler.handleResult(new PayResult((short) 0, "", payInfo.getTotalPrice(), payments.size()));
        } else {
            handler.handleClose(new PayResult((short) 1, "Payment not completed", 0, 0));
        }
    }
}
