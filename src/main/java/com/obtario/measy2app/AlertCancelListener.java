package com.obtario.measy2app;

import android.content.DialogInterface;

import com.obtario.measy.client.MeasyClient;

/**
 * Cancel on the alert: the transaction ends as a user cancel.
 */
class AlertCancelListener implements DialogInterface.OnClickListener {

	private final GateActivity act;

	AlertCancelListener(GateActivity act) {
		this.act = act;
	}

	public void onClick(DialogInterface dialog, int which) {
		act.params.resultCode = MeasyClient.TRX_RESULT_STATUS_USER_CANCEL;
		act.advanceState(7);
	}
}
