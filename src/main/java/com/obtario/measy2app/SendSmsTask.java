package com.obtario.measy2app;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Asks the MEasy server for the activation SMS of this transaction, then shows the SMS screen.
 */
class SendSmsTask extends AsyncTask<Void, Void, JSONObject> {

	private final GateActivity act;

	SendSmsTask(GateActivity act) {
		this.act = act;
	}

	@Override
	protected void onPreExecute() {
		act.showProgress("準備開通簡訊…");
	}

	@Override
	protected JSONObject doInBackground(Void... none) {
		return request(act.params);
	}

	@Override
	protected void onPostExecute(JSONObject reply) {
		act.dismissProgress();
		int error = act.params.check(reply);
		if (error == 0) {
			act.state = new GateState(reply.optString("smsBody"));
			error = 3;
		}
		act.advanceState(error);
	}

	static JSONObject request(GateParams p) {
		return ServerConfig.call(p.production, "/measy/sms", transaction(p));
	}

	/** The request that names only the MEasy transaction. */
	static JSONObject transaction(GateParams p) {
		JSONObject request = new JSONObject();
		try {
			request.put("measyTrxNo", p.measyTrxNo);
		} catch (org.json.JSONException e) {
		}
		return request;
	}
}
