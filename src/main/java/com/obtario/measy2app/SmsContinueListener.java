package com.obtario.measy2app;

import android.view.View;

/**
 * Continue on the SMS screen: the SMS app opens with the activation message.
 */
class SmsContinueListener implements View.OnClickListener {

	private final GateActivity act;

	SmsContinueListener(GateActivity act) {
		this.act = act;
	}

	public void onClick(View v) {
		act.showNextStep(3);
		new ResendSmsListener(act).onClick(v);
	}
}
