package com.obtario.measy2app;

import android.content.DialogInterface;

/**
 * Continue on an SMS dialog: sends the activation SMS for the dialog's action.
 */
class NonUIContinueListener implements DialogInterface.OnClickListener {

	private final GateNonUIActivity act;
	private final int action;

	NonUIContinueListener(GateNonUIActivity act, int action) {
		this.act = act;
		this.action = action;
	}

	public void onClick(DialogInterface dialog, int which) {
		act.sendActivationSms(action);
	}
}
