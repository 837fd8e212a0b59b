package com.norvato.simpayclient;

import android.content.DialogInterface;

/**
 * Positive button of the back-key dialog: the user cancels the authorization.
 */
public class DialogClickListener implements DialogInterface.OnClickListener {

	private final CHTAuthorizeActivity activity;

	public DialogClickListener(CHTAuthorizeActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		activity.sendResult("Error", "401", "USER_CANCEL", null);
	}
}
