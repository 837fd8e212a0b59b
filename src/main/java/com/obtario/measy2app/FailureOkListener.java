package com.obtario.measy2app;

import android.view.View;

/**
 * OK on the failure screen: returns the failure code to the caller.
 */
class FailureOkListener implements View.OnClickListener {

	private final GateActivity act;

	FailureOkListener(GateActivity act) {
		this.act = act;
	}

	public void onClick(View v) {
		act.advanceState(7);
	}
}
