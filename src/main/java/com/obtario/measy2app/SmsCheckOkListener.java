package com.obtario.measy2app;

import android.view.View;

/**
 * OK while the activation is checked: asks the server again.
 */
class SmsCheckOkListener implements View.OnClickListener {

	private final GateActivity act;

	SmsCheckOkListener(GateActivity act) {
		this.act = act;
	}

	public void onClick(View v) {
		new SmsCheckTask(act).execute();
	}
}
