package com.codapayments.sdk;

import com.codapayments.sdk.model.PayInfo;

import java.util.List;

/** Test-only: switches the CodaPay stand-in to paid and reads the payments it was asked for. */
public final class CodaPaySwitch {

	private CodaPaySwitch() {
	}

	public static void reset(boolean paid) {
		CodaSDK.paid = paid;
		CodaSDK.payments.clear();
	}

	public static List<PayInfo> payments() {
		return CodaSDK.payments;
	}
}
