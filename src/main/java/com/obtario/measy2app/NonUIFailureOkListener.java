package com.obtario.measy2app;

import android.content.DialogInterface;

/**
 * OK on the failure alert: returns the failure code to the caller.
 */
class NonUIFailureOkListener implements DialogInterface.OnClickListener {

	private final GateNonUIActivity act;

	NonUIFailureOkListener(GateNonUIActivity act) {
		this.act = act;
	}

	public void onClick(DialogInterface dialog, int which) {
		act.advanceState(7);
	}
}
