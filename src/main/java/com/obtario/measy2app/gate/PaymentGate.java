package com.obtario.measy2app.gate;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * A payment gateway that the MEasy server can hand a transaction to. The gate activities start it
 * with pay() and hand its activity result to parseResult().
 */
public abstract class PaymentGate {

    public abstract void startPayment(Activity curAct, String trxNo, Bundle b, boolean production);

    public abstract JSONObject buildResult(int resultCode, Bundle b);

    public abstract Bundle parseRequest(JSONObject reqObj);

    public final void pay(Activity act, String measyTrxNo, JSONObject payData, boolean production) {
        startPayment(act, measyTrxNo, parseRequest(payData), production);
    }

    public final JSONObject parseResult(int resultCode, Bundle b) {
        return buildResult(resultCode, b);
    }
}
