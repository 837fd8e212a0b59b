package com.obtario.measy2app;

import android.view.View;

import android.content.Intent;
import android.net.Uri;

import com.obtario.measy2app.gate.web.WEBGate;

/**
 * Report a problem on the failure screen: opens the feedback page for this transaction.
 */
class ReportProblemListener implements View.OnClickListener {

	private final GateActivity act;

	ReportProblemListener(GateActivity act) {
		this.act = act;
	}

	public void onClick(View v) {
		String url = WEBGate.getFeedbackErrorUrl(act.params.production) + "?measyTrxNo=" + act.params.measyTrxNo;
		act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
