/*
 * Asks the server for the activation SMS through SendSmsTask.request, keeps the SMS body in a
 * fresh GateState, then advances GateNonUIActivity.
 */
package com.obtario.measy2app;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * SendSmsTask for GateNonUIActivity.
 */
class NonUISendSmsTask extends AsyncTask<Void, Void, JSONObject> {

	private final GateNonUIActivity act;

	NonUISendSmsTask(GateNonUIActivity act) {
		this.act = act;
	}

	@Override
	protected void onPreExecute() {
		act.showProgress("準備開通簡訊…");
	}

	@Override
	protected JSONObject doInBackground(Void... none) {
		return SendSmsTask.request(act.params);
	}

	@Override
	protected void onPostExecute(JSONObject reply) {
		act.dismissProgress();
		int error = act.params.check(reply);
		if (error == 0) {
			act.state = new GateState(reply.optString("smsBody"));
			// Request 3 takes GateParams from stage 1 or 2 to stage 3, the SMS screen.
			error = 3;
		}
		act.advanceState(error);
	}
}
