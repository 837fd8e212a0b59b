package com.zentefen.purchaseV3;

/** Test-only: empties the in-app billing stand-in's store and switches it to paid or unpaid. */
public final class IabSwitch {

	private IabSwitch() {
	}

	public static void reset(boolean paid) {
		ZenteFenIabHelper.paid = paid;
		ZenteFenIabHelper.owned.clear();
	}
}
