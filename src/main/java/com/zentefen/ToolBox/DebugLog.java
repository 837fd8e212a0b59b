package com.zentefen.ToolBox;

import android.util.Log;

/**
 * Debug reports of unexpected data, written to the Android log.
 */
public class DebugLog {

	public static final String TAG = "DebugLog";

	public static void sendDebugLog(String packageName, String versionName, String message) {
		Log.w(TAG, String.format("%s %s: %s", packageName, versionName, message));
	}
}
