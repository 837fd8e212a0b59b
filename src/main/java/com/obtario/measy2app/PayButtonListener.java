package com.obtario.measy2app;

import android.view.View;
import android.widget.TextView;

import com.obtario.measy.client.MeasyException;
import com.zentefen.mj.android.R;

/**
 * The sample's Pay button: starts one transaction for a sample order at a time.
 */
class PayButtonListener implements View.OnClickListener {

	private final MainActivity act;

	PayButtonListener(MainActivity act) {
		this.act = act;
	}

	public void onClick(View v) {
		if (act.isBusy) {
			return;
		}
		act.isBusy = true;
		try {
			act.client.executeTrx("ORDER" + System.currentTimeMillis(), 50, "\u91d1\u5e63 100 \u679a", false);
		} catch (MeasyException e) {
			act.isBusy = false;
			((TextView) act.findViewById(R.id.main_text_result)).setText(e.getMessage());
		}
	}
}
