package com.zentefen.ToolBox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

/**
 * Keeps the install referrer that the store broadcasts after installation
 * (com.android.vending.INSTALL_REFERRER), e.g. "utm_source=site&enc=AB12".
 */
public class ZenteFenInstallReferrer extends BroadcastReceiver {

	private static final String PREFS = "install_referrer";
	private static final String KEY_REFERRER = "referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (referrer != null) {
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_REFERRER, referrer).commit();
		}
	}

	/**
	 * The kept referrer's keys and decoded values; empty when none was received.
	 */
	public static HashMap<String, String> getInstallReferrerValues(Context context) {
		HashMap<String, String> values = new HashMap<String, String>();
		String referrer = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REFERRER, "");
		Uri uri = Uri.parse("referrer://?" + referrer);
		for (String key : uri.getQueryParameterNames()) {
			values.put(key, uri.getQueryParameter(key));
		}
		return values;
	}
}
