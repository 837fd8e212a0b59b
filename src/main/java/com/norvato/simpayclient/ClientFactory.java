package com.norvato.simpayclient;

/**
 * Client-wide settings that a host app sets before starting CHTAuthorizeActivity.
 */
public class ClientFactory {

	private static boolean testMode = false;

	public static void setTestMode(boolean mode) {
		testMode = mode;
	}

	public static boolean isTestMode() {
		return testMode;
	}
}
