/*
 * Stand-in for the CodaPay SDK (a billing service, not rebuilt): the handler the SDK calls back.
 */
package com.codapayments.sdk.interfaces;

import com.codapayments.sdk.model.PayResult;

public interface PaymentResultHandler {

    void handleResult(PayResult payResult);

    void handleClose(PayResult payResult);
}
