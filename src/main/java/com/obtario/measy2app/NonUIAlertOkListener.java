package com.obtario.measy2app;

import android.content.DialogInterface;

/**
 * OK on the alert: returns the alert's code to the caller.
 */
class NonUIAlertOkListener implements DialogInterface.OnClickListener {

	private final GateNonUIActivity act;

	NonUIAlertOkListener(GateNonUIActivity act) {
		this.act = act;
	}

	public void onClick(DialogInterface dialog, int which) {
		act.advanceState(7);
	}
}
