package com.obtario.measy2app;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * SmsCheckTask for GateNonUIActivity: while the activation SMS has not arrived, it offers to send it
 * again.
 */
class NonUISmsCheckTask extends AsyncTask<Void, Void, JSONObject> {

	private final GateNonUIActivity act;

	NonUISmsCheckTask(GateNonUIActivity act) {
		this.act = act;
	}

	@Override
	protected void onPreExecute() {
		act.showProgress("確認開通狀態…");
	}

	@Override
	protected JSONObject doInBackground(Void... none) {
		return SmsCheckTask.request(act.params);
	}

	@Override
	protected void onPostExecute(JSONObject reply) {
		act.dismissProgress();
		int error = act.params.check(reply);
		if (error != 0) {
			act.advanceState(error);
		} else if (reply.optBoolean("activated")) {
			act.showNextStep(6);
		} else {
			act.showResendDialog("尚未收到開通簡訊，請按繼續重新發送。");
		}
	}
}
