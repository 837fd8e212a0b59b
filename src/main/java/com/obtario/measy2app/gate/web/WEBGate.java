/*
 * Routes a web-based payment. parseRequest maps the request JSON to extras that WEBActivity reads,
 * and startPayment launches that activity for a result. buildResult turns the returned code and
 * extras into a JSON status, and the static helpers check URLs and build the feedback error
 * address.
 */
package com.obtario.measy2app.gate.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obtario.measy.client.MeasyClient;
import com.obtario.measy2app.ServerConfig;
import com.obtario.measy2app.gate.PaymentGate;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WEBGate extends PaymentGate {

    @Override
    public final void startPayment(Activity curAct, String trxNo, Bundle b, boolean production) {
        Intent toAuthPage = new Intent(curAct, WEBActivity.class);
        // Writes into the caller's bundle, so a MeasyTrxNo from parseRequest is replaced by trxNo;
        // BarEnable and validWebURLs must already be in b.
        b.putString("MeasyTrxNo", trxNo);
        b.putBoolean("Production", production);
        toAuthPage.putExtras(b);
        curAct.startActivityForResult(toAuthPage, 559680002);
    }


    @Override
    public final JSONObject buildResult(int resultCode, Bundle b) {
        JSONObject status = new JSONObject();
        try {
            if (resultCode == MeasyClient.TRX_RESULT_STATUS_SUCCESS) {
                status.put("status", "success");
            } else if (resultCode == MeasyClient.TRX_RESULT_STATUS_USER_CANCEL) {
                status.put("status", "error_user_cancel");
            } else {
                // Any other code takes its status from the ErrorCode extra.
                status.put("status", b.get("ErrorCode"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

    @Override
    public final Bundle parseRequest(JSONObject reqObj) {
        Bundle b = new Bundle();
        try {
            // A missing authUrl throws before measyTrxNo is read, leaving the bundle empty.
            b.putString("AuthUrl", reqObj.getString("authUrl"));
            b.putString("MeasyTrxNo", reqObj.getString("measyTrxNo"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return b;
    }

    public static boolean isConfirmPaymentUrl(String url) {
        String checkUrl = "/iap/confirmpayment";
        return url.indexOf(checkUrl) >= 0;
    }

    public static boolean isValidUrl(String url, ArrayList<String> validUrls) {
        // Prefix match in list order; an empty list returns false.
        for (int i = 0; i < validUrls.size(); i++) {
            if (url.startsWith(validUrls.get(i))) return true;
        }
        return false;
    }

    public static String getFeedbackErrorUrl(boolean production) {
        return ServerConfig.getServerUrl(production) + "/measy/feedbackerror";
    }



}
