package com.zentefen.mj.Communication;

/**
 * The game portal's host, which a setting can change.
 */
public class GetHost {

	/**
	 * Java system property with the host (and port) that replaces the portal's, e.g.
	 * "127.0.0.1:8080".
	 */
	public static final String HOST_PROPERTY = "game.portal.host";

	/**
	 * The URL with its host replaced by the setting when it is set; else the URL as given.
	 */
	public static String getChangeUrl(String url) {
		String host = System.getProperty(HOST_PROPERTY);
		int start = url.indexOf("://");
		if (host == null || host.length() == 0 || start < 0) {
			return url;
		}
		start += 3;
		int end = url.indexOf('/', start);
		if (end < 0) {
			end = url.length();
		}
		return url.substring(0, start) + host + url.substring(end);
	}
}
