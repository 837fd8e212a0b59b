package com.obtario.measy.client;

/**
 * Thrown by MeasyClient for missing or invalid parameters. Unchecked, so a host may call executeTrx
 * without a try block.
 */
public class MeasyException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String method;
	private final String errorCode;
	private final String message;

	public MeasyException(String method, String errorCode, String message) {
		this.method = method;
		this.errorCode = errorCode;
		this.message = message;
	}

	public String getErrorCode() {
		return this.errorCode;
	}

	@Override
	public String getMessage() {
		return this.method + ", " + this.errorCode + ": " + this.message;
	}
}
