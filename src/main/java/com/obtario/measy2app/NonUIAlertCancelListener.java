package com.obtario.measy2app;

import android.content.DialogInterface;

import com.obtario.measy.client.MeasyClient;

/**
 * Cancel on the alert: the transaction ends as a user cancel.
 */
class NonUIAlertCancelListener implements DialogInterface.OnClickListener {

	private final GateNonUIActivity act;

	NonUIAlertCancelListener(GateNonUIActivity act) {
		this.act = act;
	}

	public void onClick(DialogInterface dialog, int which) {
		act.params.resultCode = MeasyClient.TRX_RESULT_STATUS_USER_CANCEL;
		act.advanceState(7);
	}
}
