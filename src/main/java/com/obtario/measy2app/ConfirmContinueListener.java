package com.obtario.measy2app;

import android.view.View;

/**
 * Continue on the confirm screen: the payment goes to the gateway.
 */
class ConfirmContinueListener implements View.OnClickListener {

	private final GateActivity act;

	ConfirmContinueListener(GateActivity act) {
		this.act = act;
	}

	public void onClick(View v) {
		act.proceedToPayment();
	}
}
