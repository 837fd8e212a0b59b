/*
 * Gateway hosts, network timeouts in milliseconds, and the HTTPS port.
 */
package com.peltarel.iap.setting;

@Deprecated
public class Settings {
	public static final String STAGING_SDK_HOST = "https://staging-gateway.example/dsp/main/v1/";
	public static final String PRODUCTION_SDK_HOST = "https://gateway.example/dsp/main/v1/";
	/**
	 * 3 seconds for socket reads, and 30 seconds to open a connection.
	 */
	public static final int SO_TIMEOUT = 3*1000;
	public static final int CONNECTION_TIMEOUT = 30*1000;
	public static final int SSL_PORT = 443;
}
