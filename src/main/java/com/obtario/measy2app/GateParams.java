package com.obtario.measy2app;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONObject;

import com.obtario.measy.client.MeasyClient;

/**
 * One transaction of a gate activity: the caller's parameters, what the MEasy server and the gateway
 * answered, and the stage machine.
 *
 * Stages: 1 init, 2 SMS send, 3 confirm or SMS screen, 4 gateway pay, 5 report the payment,
 * 6 failure screen, 7 finish with resultCode, 8 alert.
 */
public class GateParams {

	static final String TITLE = "\u624b\u6a5f\u4fbf\u5229\u4ed8";

	int stage;
	String gateway;
	JSONObject payData;
	JSONObject payResult;
	String measyTrxNo;
	String trxNo;
	boolean production;
	String applicationName;
	String productName;
	double price;
	String title;
	String message;
	int resultCode;

	String account;
	String appKey;
	String serviceCode;
	/** Set by init when the server asks for SMS activation first. */
	boolean smsRequired;

	public GateParams(Activity activity, Bundle b) {
		account = b.getString(MeasyClient.PARAM_ACCOUNT);
		appKey = b.getString(MeasyClient.PARAM_APPKEY);
		serviceCode = b.getString(MeasyClient.PARAM_SERVICECODE);
		price = b.getDouble(MeasyClient.PARAM_PRICE);
		productName = b.getString(MeasyClient.PARAM_PRODUCTNAME);
		trxNo = b.getString(MeasyClient.PARAM_TRXNO);
		production = b.getBoolean(MeasyClient.PARAM_PRODUCTION);
		applicationName = b.getString(MeasyClient.PARAM_APPLICATIONNAME);
		title = TITLE;
		resultCode = MeasyClient.TRX_RESULT_ERROR_UNKNOWN;
	}

	/**
	 * Moves to the stage the request leads to from the current one and returns true, or returns
	 * false when the request does not apply now:
	 * 1 start: 0 -> 1.
	 * 2 SMS send (on resume, or when init asks for it): 1 -> 2, once init asked for activation.
	 * 3 next: 1 or 2 -> 3 (confirm or SMS screen); 4 -> 5 (the gateway answered: report it).
	 * 4 back: 3 -> 7 as a user cancel; 6 -> 7.
	 * 5 proceed: 3 -> 4 (pay through the gateway).
	 * 6 failure: 1, 2, 3 or 5 -> 6.
	 * 7 finish: any stage but 0 and 7 -> 7.
	 * any other: 1, 2, 3 or 5 -> 8 (alert).
	 */
	public boolean advance(int requested) {
		int next = 0;
		boolean running = stage == 1 || stage == 2 || stage == 3 || stage == 5;
		if (requested == 1) {
			next = stage == 0 ? 1 : 0;
		} else if (requested == 2) {
			next = stage == 1 && smsRequired ? 2 : 0;
		} else if (requested == 3) {
			next = (stage == 1 || stage == 2) ? 3 : (stage == 4 ? 5 : 0);
		} else if (requested == 4) {
			if (stage == 3) {
				resultCode = MeasyClient.TRX_RESULT_STATUS_USER_CANCEL;
			}
			next = (stage == 3 || stage == 6) ? 7 : 0;
		} else if (requested == 5) {
			next = stage == 3 ? 4 : 0;
		} else if (requested == 6) {
			next = running ? 6 : 0;
		} else if (requested == 7) {
			next = (stage != 0 && stage != 7) ? 7 : 0;
		} else {
			next = running ? 8 : 0;
		}
		if (next == 0) {
			return false;
		}
		stage = next;
		return true;
	}

	/**
	 * 0 when the server's reply carries code 200, else the failure or alert request for it.
	 */
	int check(JSONObject reply) {
		if (reply == null) {
			return networkError();
		}
		int code = reply.optInt("code", MeasyClient.TRX_RESULT_ERROR_UNKNOWN);
		if (code == MeasyClient.TRX_RESULT_STATUS_SUCCESS) {
			return 0;
		}
		return fail(code, reply.optString("message"));
	}

	/**
	 * Keeps the server's code and message for the failure screen; returns the failure request.
	 */
	private int fail(int code, String text) {
		resultCode = code;
		message = text;
		return 6;
	}

	/**
	 * The server could not be reached; returns the alert request.
	 */
	private int networkError() {
		resultCode = MeasyClient.TRX_RESULT_ERROR_NETWORK;
		message = "\u7db2\u8def\u9023\u7dda\u7570\u5e38\uff0c\u8acb\u7a0d\u5f8c\u518d\u8a66\u3002";
		return 8;
	}
}
