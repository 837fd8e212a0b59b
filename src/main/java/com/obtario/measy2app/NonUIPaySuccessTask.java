/*
 * Reports params.payResult to the server through PaySuccessTask's static request and apply, then
 * advances GateNonUIActivity with the request that apply returns.
 */
package com.obtario.measy2app;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * PaySuccessTask for GateNonUIActivity.
 */
class NonUIPaySuccessTask extends AsyncTask<Void, Void, JSONObject> {

	private final GateNonUIActivity act;

	NonUIPaySuccessTask(GateNonUIActivity act) {
		this.act = act;
	}

	@Override
	protected void onPreExecute() {
		act.showProgress("交易處理中，請稍候…");
	}

	@Override
	protected JSONObject doInBackground(Void... none) {
		return PaySuccessTask.request(act.params);
	}

	@Override
	protected void onPostExecute(JSONObject reply) {
		act.dismissProgress();
		// 7 finishes as a success; a non-200 code gives 6 and a null reply gives 8.
		act.advanceState(PaySuccessTask.apply(act.params, reply));
	}
}
