/*
 * Opens the transaction through InitTask's static request and apply, running the server call off
 * the UI thread, then steers GateNonUIActivity with the request that apply returns.
 */
package com.obtario.measy2app;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * InitTask for GateNonUIActivity.
 */
class NonUIInitTask extends AsyncTask<Void, Void, JSONObject> {

	private final GateNonUIActivity act;

	NonUIInitTask(GateNonUIActivity act) {
		this.act = act;
	}

	@Override
	protected void onPreExecute() {
		act.showProgress("交易準備中，請稍候…");
	}

	@Override
	protected JSONObject doInBackground(Void... none) {
		return InitTask.request(act, act.params);
	}

	@Override
	protected void onPostExecute(JSONObject reply) {
		act.dismissProgress();
		// A null reply gives request 8, the alert.
		act.advanceState(InitTask.apply(act.params, reply));
	}
}
