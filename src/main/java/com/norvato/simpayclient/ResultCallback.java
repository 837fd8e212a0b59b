package com.norvato.simpayclient;

/**
 * Hands the authorization result to the activity, which returns it to its caller.
 */
public class ResultCallback {

	private final CHTAuthorizeActivity activity;

	public ResultCallback(CHTAuthorizeActivity activity) {
		this.activity = activity;
	}

	public void onResult(String resultCode, String statusCode, String statusDesc, String extraInfo) {
		activity.sendResult(resultCode, statusCode, statusDesc, extraInfo);
	}
}
