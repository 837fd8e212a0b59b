package com.obtario.measy2app;

import android.view.View;

import com.obtario.measy.client.MeasyClient;

/**
 * Cancel on the confirm screen: the transaction ends as a user cancel.
 */
class ConfirmCancelListener implements View.OnClickListener {

	private final GateActivity act;

	ConfirmCancelListener(GateActivity act) {
		this.act = act;
	}

	public void onClick(View v) {
		act.params.resultCode = MeasyClient.TRX_RESULT_STATUS_USER_CANCEL;
		act.advanceState(7);
	}
}
