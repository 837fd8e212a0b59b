package com.obtario.measy2app;

import android.app.Activity;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import com.obtario.measy2app.util.SimInfo;

/**
 * Opens the transaction on the MEasy server, which answers the MEasy transaction number, the
 * gateway with its pay data, and whether SMS activation comes first.
 */
class InitTask extends AsyncTask<Void, Void, JSONObject> {

	private final GateActivity act;

	InitTask(GateActivity act) {
		this.act = act;
	}

	@Override
	protected void onPreExecute() {
		act.showProgress("交易準備中，請稍候…");
	}

	@Override
	protected JSONObject doInBackground(Void... none) {
		return request(act, act.params);
	}

	@Override
	protected void onPostExecute(JSONObject reply) {
		act.dismissProgress();
		act.advanceState(apply(act.params, reply));
	}

	static JSONObject request(Activity act, GateParams p) {
		SimInfo si = SimInfo.getInstance(act);
		JSONObject request = new JSONObject();
		try {
			request.put("account", p.account).put("appKey", p.appKey).put("serviceCode", p.serviceCode)
					.put("trxNo", p.trxNo).put("price", p.price).put("productName", p.productName)
					.put("applicationName", p.applicationName).put("imsi", si.info.imsi).put("operator", si.info.operator);
		} catch (JSONException e) {
			return null;
		}
		return ServerConfig.call(p.production, "/measy/init", request);
	}

	/**
	 * Keeps the server's answer; returns the request that follows: 2 (SMS activation first), 3, or
	 * the failure or alert request.
	 */
	static int apply(GateParams p, JSONObject reply) {
		int error = p.check(reply);
		if (error != 0) {
			return error;
		}
		p.measyTrxNo = reply.optString("measyTrxNo");
		p.gateway = reply.optString("gateway");
		p.payData = reply.optJSONObject("payData");
		p.smsRequired = reply.optBoolean("smsActivation");
		return p.smsRequired ? 2 : 3;
	}
}
