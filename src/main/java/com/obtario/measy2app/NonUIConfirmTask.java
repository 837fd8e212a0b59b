package com.obtario.measy2app;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Confirms the transaction with the MEasy server in place of the confirm screen, then proceeds to
 * the payment.
 */
class NonUIConfirmTask extends AsyncTask<Void, Void, JSONObject> {

	private final GateNonUIActivity act;

	NonUIConfirmTask(GateNonUIActivity act) {
		this.act = act;
	}

	@Override
	protected void onPreExecute() {
		act.showProgress("交易確認中…");
	}

	@Override
	protected JSONObject doInBackground(Void... none) {
		return ServerConfig.call(act.params.production, "/measy/confirm", SendSmsTask.transaction(act.params));
	}

	@Override
	protected void onPostExecute(JSONObject reply) {
		act.dismissProgress();
		int error = act.params.check(reply);
		if (error != 0) {
			act.advanceState(error);
		} else {
			act.proceedToPayment();
		}
	}
}
