package com.obtario.measy2app;

import android.view.View;

import android.content.Intent;
import android.net.Uri;

/**
 * Opens the SMS app with the activation message to 55968; the result comes back as GateState.SMS_REQUEST_CODE.
 */
class ResendSmsListener implements View.OnClickListener {

	private final GateActivity act;

	ResendSmsListener(GateActivity act) {
		this.act = act;
	}

	public void onClick(View v) {
		Intent intent = new Intent("android.intent.action.SENDTO", Uri.parse("sms:55968"));
		intent.putExtra("sms_body", act.state.smsBody);
		intent.putExtra("exit_on_sent", true);
		act.startActivityForResult(intent, GateState.SMS_REQUEST_CODE);
	}
}
