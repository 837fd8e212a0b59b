package com.obtario.measy2app;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import com.obtario.measy.client.MeasyClient;

/**
 * Reports the gateway's result to the MEasy server, whose answer is the transaction's result code.
 */
class PaySuccessTask extends AsyncTask<Void, Void, JSONObject> {

	private final GateActivity act;

	PaySuccessTask(GateActivity act) {
		this.act = act;
	}

	@Override
	protected void onPreExecute() {
		act.showProgress("交易處理中，請稍候…");
	}

	@Override
	protected JSONObject doInBackground(Void... none) {
		return request(act.params);
	}

	@Override
	protected void onPostExecute(JSONObject reply) {
		act.dismissProgress();
		act.advanceState(apply(act.params, reply));
	}

	static JSONObject request(GateParams p) {
		JSONObject request = SendSmsTask.transaction(p);
		try {
			request.put("gateway", p.gateway).put("payResult", p.payResult);
		} catch (JSONException e) {
			return null;
		}
		return ServerConfig.call(p.production, "/measy/report", request);
	}

	/**
	 * 7 (finish) for a paid transaction, else the failure or alert request.
	 */
	static int apply(GateParams p, JSONObject reply) {
		int error = p.check(reply);
		if (error != 0) {
			return error;
		}
		p.resultCode = MeasyClient.TRX_RESULT_STATUS_SUCCESS;
		return 7;
	}
}
