package com.obtario.measy2app;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Asks the MEasy server whether the activation SMS has arrived. Once it has, the SMS flow ends and
 * the payment goes on; until then the SMS screen offers to resend or check again.
 */
class SmsCheckTask extends AsyncTask<Void, Void, JSONObject> {

	private final GateActivity act;

	SmsCheckTask(GateActivity act) {
		this.act = act;
	}

	@Override
	protected void onPreExecute() {
		act.showProgress("確認開通狀態…");
	}

	@Override
	protected JSONObject doInBackground(Void... none) {
		return request(act.params);
	}

	@Override
	protected void onPostExecute(JSONObject reply) {
		act.dismissProgress();
		int error = act.params.check(reply);
		if (error != 0) {
			act.advanceState(error);
		} else if (reply.optBoolean("activated")) {
			act.showNextStep(6);
		}
	}

	static JSONObject request(GateParams p) {
		return ServerConfig.call(p.production, "/measy/smscheck", SendSmsTask.transaction(p));
	}
}
