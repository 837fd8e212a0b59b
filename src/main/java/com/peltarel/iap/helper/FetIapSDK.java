package com.peltarel.iap.helper;

import com.peltarel.iap.bean.GetUserMSISDNByIMSIRsp;
import com.peltarel.iap.bean.MWPSDKOutput;
import com.peltarel.iap.client.FetClient;
import com.peltarel.iap.client.FetException;
import com.peltarel.iap.setting.Settings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Calls the FET gateway: posts each request as JSON to the staging or production host, with the
 * OAuth token and client id as headers.
 */
public class FetIapSDK {

	/**
	 * Java system property that replaces the gateway host (both staging and production), e.g.
	 * "http://127.0.0.1:8080/dsp/main/v1/". Unset, the host is Settings' value.
	 */
	public static final String HOST_PROPERTY = "fet.sdk.host";

	public static GetUserMSISDNByIMSIRsp requestMsisdn(String imsi, boolean production, String token, String clientId, String spid) throws FetException {
		try {
			JSONObject request = new JSONObject();
			request.put("imsi", imsi);
			request.put("spid", spid);
			return new GetUserMSISDNByIMSIRsp(HttpUtils.post(getHost(production) + "getUserMSISDNByIMSI", request.toString(), getHeaders(token, clientId)));
		} catch (Exception e) {
			throw new FetException("requestMsisdn", FetClient.RESULT_ERROR_NETWORK, e.toString());
		}
	}

	public static MWPSDKOutput requestPayment(String spid, String xid, String pwd, String imsi, String msisdn, boolean production, String token, String clientId, String switchMpay) throws FetException {
		try {
			JSONObject request = new JSONObject();
			request.put("spid", spid);
			request.put("xid", xid);
			request.put("pwd", pwd);
			request.put("imsi", imsi);
			request.put("msisdn", msisdn);
			request.put("switchMpay", switchMpay);
			return MWPSDKOutput.parse(HttpUtils.post(getHost(production) + "payment", request.toString(), getHeaders(token, clientId)));
		} catch (Exception e) {
			throw new FetException("requestPayment", FetClient.RESULT_ERROR_NETWORK, e.toString());
		}
	}

	/**
	 * "E00000000" is a paid transaction; every other translated code is an authorization error.
	 */
	public static String analyzeReturnCode(String code) {
		if ("E00000000".equals(code)) {
			return FetClient.RESULT_AUTH_SUCESS;
		}
		return FetClient.RESULT_AUTH_ERROR;
	}

	private static String getHost(boolean production) {
		return System.getProperty(HOST_PROPERTY, production ? Settings.PRODUCTION_SDK_HOST : Settings.STAGING_SDK_HOST);
	}

	private static Map<String, String> getHeaders(String token, String clientId) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		headers.put("Authorization", "Bearer " + token);
		headers.put("X-Client-Id", clientId);
		return headers;
	}
}
