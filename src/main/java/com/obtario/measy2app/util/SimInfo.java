package com.obtario.measy2app.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * The SIM's operator code, country code and subscriber id, read once in getInstance.
 */
public class SimInfo {

	public static class Info {
		/**
		 * The first three digits of the SIM operator, e.g. "466", or of the network operator
		 * without a SIM operator code; null when neither has one.
		 */
		public String mcc;
		/** The whole SIM operator code, e.g. "46601"; "" without a SIM. */
		public String operator;
		/** The subscriber id, or null when it cannot be read. */
		public String imsi;
	}

	public final Info info = new Info();

	public static SimInfo getInstance(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		SimInfo si = new SimInfo();
		si.info.operator = tm.getSimOperator();
		String code = TextUtils.isEmpty(si.info.operator) ? tm.getNetworkOperator() : si.info.operator;
		if (code != null && code.length() >= 3) {
			si.info.mcc = code.substring(0, 3);
		}
		try {
			si.info.imsi = tm.getSubscriberId();
		} catch (SecurityException e) {
			si.info.imsi = null;
		}
		return si;
	}

	public boolean isAvailable(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}
}
