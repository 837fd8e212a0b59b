/*
 * Hands a caller's payment parameters to FetLoginActivity. The constructor copies each value out
 * of the given Bundle into Intent extras under the same PARAM_ keys and starts that activity for a
 * result with request code FET. TransactionManager(Activity) reads extras back under these same
 * keys, so the constants are shared by sender and receiver. The RESULT_ strings name outcomes that
 * TransactionManager.getResultData turns into a Bundle under the KEY_ names.
 */
package com.peltarel.iap.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.peltarel.iap.activity.FetLoginActivity;

public class FetClient {

	public static final String FET_IAP_VERSION = "2.0";
	
	/**
	 * Request code passed to startActivityForResult; the caller's onActivityResult can match on it
	 * to recognise this flow's reply.
	 */
	public static final int FET = 46601;

	/**
	 * Outcome names accepted by TransactionManager.getResultData. RESULT_ERROR_MISMATCH_MSISDN is
	 * also written there as its own description.
	 */
	public static final String RESULT_AUTH_SUCESS = "result_auth_sucess";
	public static final String RESULT_AUTH_ERROR = "result_auth_error";
	public static final String RESULT_ERROR_USER_CANCEL = "error_user_cancel";
	public static final String RESULT_ERROR_INVALID_PARAM = "error_invalid_param";
	public static final String RESULT_ERROR_PARAM_NON_SIM = "error_param_non_imsi";
	public static final String RESULT_ERROR_NETWORK = "error_network";
	public static final String RESULT_ERROR_OP = "error_op";
	public static final String RESULT_ERROR_OTHER = "error_other";
	public static final String RESULT_ERROR_NONACTIVE = "error_nonactive";
	public static final String RESULT_ERROR_MISMATCH_MSISDN = "error_mismatch_msisdn";
	/**
	 * Keys of the result Bundle built by TransactionManager.getResultData.
	 */
	public static final String KEY_RETURNCODE = "returnCode";
	public static final String KEY_STATUSDESP = "statusDesp";
	public static final String KEY_APPROVEDCODE = "approvedcode";
	public static final String PARAM_SPID = "param_spid";
	public static final String PARAM_SERVICEID = "param_serviceid";
	public static final String PARAM_XID = "param_xid";
	public static final String PARAM_IMSI = "param_imsi";
	public static final String PARAM_MSISDN = "param_msisdn";
	public static final String PARAM_PRICE = "param_price";
	public static final String PARAM_PRODUCTNAME = "param_productname";
	public static final String PARAM_PRODUCTION = "param_production";
	public static final String PARAM_TOKEN = "param_token";
	public static final String PARAM_CLIENT_ID = "param_client_id";
	public static final int RESULT_STATUS_AUTH_SUCCSS = 0;
	public static final int RESULT_STATUS_AUTH_ERROR = 1;
	public static final int RESULT_STATUS_ERROR_OTHER = 2;

	/**
	 * All work happens in the constructor, so creating the object launches the login screen at
	 * once; the instance keeps no state. Absent string keys travel as null and an absent
	 * production flag as false, which is how Bundle.getString and getBoolean default. Nothing is
	 * validated here.
	 */
	public FetClient (Activity activity, Bundle data)
	{
		Log.e("Start", "Begin calling FET IAP module.");
		String spid = data.getString(PARAM_SPID);
		String serviceid = data.getString(PARAM_SERVICEID);
		String xid = data.getString(PARAM_XID);
		String msisdn = data.getString(PARAM_MSISDN);
		String price = data.getString(PARAM_PRICE);
		String productname = data.getString(PARAM_PRODUCTNAME);
		String imsi = data.getString(PARAM_IMSI);
		String token = data.getString(PARAM_TOKEN);
		String clientId = data.getString(PARAM_CLIENT_ID);
		boolean production = data.getBoolean(PARAM_PRODUCTION);
		
		Intent intent = new Intent(activity, FetLoginActivity.class);
		intent.putExtra(PARAM_SPID, spid);
		intent.putExtra(PARAM_SERVICEID, serviceid);
		intent.putExtra(PARAM_XID, xid);
		intent.putExtra(PARAM_MSISDN, msisdn);
		intent.putExtra(PARAM_PRICE, price);
		intent.putExtra(PARAM_PRODUCTNAME, productname);
		intent.putExtra(PARAM_IMSI, imsi);
		intent.putExtra(PARAM_PRODUCTION, production);
		intent.putExtra(PARAM_TOKEN, token);
		intent.putExtra(PARAM_CLIENT_ID, clientId);
		activity.startActivityForResult(intent, FetClient.FET);
	}
}
