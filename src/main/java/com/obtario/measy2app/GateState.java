package com.obtario.measy2app;

/**
 * The SMS-activation sub-steps: 0 new, 2 SMS screen, 3 SMS app opened, 5 checking the activation,
 * 6 done. Steps only move forward.
 */
public class GateState {

	/** Request code of the SMS intent to 55968. */
	public static final int SMS_REQUEST_CODE = 55968001;

	int step;
	final String smsBody;

	GateState(String smsBody) {
		this.smsBody = smsBody;
	}

	/**
	 * Moves to step s and returns true when s lies ahead; a repeated or earlier step returns false.
	 */
	boolean moveTo(int s) {
		if (s <= step) {
			return false;
		}
		step = s;
		return true;
	}

	static boolean isSmsRequest(int requestCode) {
		return requestCode == SMS_REQUEST_CODE;
	}
}
