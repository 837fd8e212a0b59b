/*
 * Carries a payment request through FetClient. parseRequest copies nine string fields from the
 * request JSON into a Bundle under the same keys. startPayment reads those keys, renames them to
 * the param_ keys FetClient is built with, and adds the production flag. buildResult turns the
 * returned Bundle into a JSON status, so the keys written by parseRequest and read by startPayment
 * must change together.
 */
package com.obtario.measy2app.gate.fet;

import android.app.Activity;
import android.os.Bundle;

import com.peltarel.iap.client.FetClient;
import com.obtario.measy2app.gate.PaymentGate;

import org.json.JSONException;
import org.json.JSONObject;

public class FETGate extends PaymentGate {

    public static final int EPAY_REQUEST_CODE = 123456789;

    @Override
    public final void startPayment(Activity curAct, String trxNo, Bundle b, boolean production) {
        // Any key missing from the bundle reads as null here and is passed on as null.
        String spid = b.getString("spid");
        String serid = b.getString("serid");
        String xid = b.getString("xid");
        String msisdn = b.getString("msisdn");
        String price = b.getString("amount");
        String productName = b.getString("productname");
        String imsi = b.getString("imsi");
        String token = b.getString("oauthToken");
        String clientId = b.getString("clientId");

        Bundle reqbd = new Bundle();
        reqbd.putString("param_spid", spid);
        reqbd.putString("param_serviceid", serid);
        reqbd.putString("param_xid", xid);
        reqbd.putString("param_msisdn", msisdn);
        reqbd.putString("param_price", price);
        reqbd.putString("param_productname", productName);
        reqbd.putString("param_imsi", imsi);
        reqbd.putBoolean("param_production", production);
        reqbd.putString("param_token", token);
        reqbd.putString("param_client_id", clientId);

        // Constructing the client with the activity and request bundle is the whole hand-off; no
        // reference to it is kept.
        new FetClient(curAct, reqbd);

    }


    @Override
    public final JSONObject buildResult(int resultCode, Bundle b) {
        JSONObject status = new JSONObject();
        try {
            status.put("returnCode", b.getString("returnCode"));
            status.put("statusDesp", b.getString("statusDesp"));
            status.put("approvedcode", b.getString("approvedcode"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

    @Override
    public final Bundle parseRequest(JSONObject reqObj) {
        Bundle b = new Bundle();
        // getString throws on the first missing or null field, so later fields are skipped: if xid
        // is absent, the bundle holds only spid and serid.
        try {
            b.putString("spid", reqObj.getString("spid"));
            b.putString("serid", reqObj.getString("serid"));
            b.putString("xid", reqObj.getString("xid"));
            b.putString("msisdn", reqObj.getString("msisdn"));
            b.putString("amount", reqObj.getString("amount"));
            b.putString("productname", reqObj.getString("productname"));
            b.putString("imsi", reqObj.getString("imsi"));
            b.putString("oauthToken", reqObj.getString("oauthToken"));
            b.putString("clientId", reqObj.getString("clientId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return b;
    }

}
