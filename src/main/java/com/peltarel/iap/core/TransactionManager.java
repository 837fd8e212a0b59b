/*
 * Drives one carrier-billed payment and keeps its outcome. The Activity constructor reads the
 * PARAM_ extras, rejects bad parameters or an IMSI that differs from DeviceProfileHelper's, and
 * starts in LOGIN. requestMsisdn can then look up the phone number, and requestPayment calls the
 * backend and records the reply. The reply object, code and message are shared state: setStatus
 * turns the code into a status value, while getResultMsg and getResultData read the same fields to
 * build display text and the result Bundle. backLogin clears the code and message for another
 * attempt.
 */
package com.peltarel.iap.core;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.peltarel.iap.R;
import com.peltarel.iap.bean.GetUserMSISDNByIMSIRsp;
import com.peltarel.iap.bean.MWPSDKOutput;
import com.peltarel.iap.client.FetClient;
import com.peltarel.iap.client.FetException;
import com.peltarel.iap.helper.DeviceProfileHelper;
import com.peltarel.iap.helper.FetIapSDK;

public class TransactionManager {

	private int status;
	private String spid;
	private String serviceid;
	private String xid;
	private String msisdn;
	private String amount;
	private String productname;
	private String imsi;
	private String resultMsg;
	private Activity l_activity;
	/**
	 * Current result code, taken from the reply or set here to error_op or user_need_otp; null
	 * means no attempt since construction or backLogin.
	 */
	private String l_statusCode;
	private String l_statusMsg;
	private boolean production;
	private String token;
	private String clientId;
	/**
	 * Last payment reply; null until requestPayment gets one. getResultData's auth, nonactive and
	 * other branches dereference it.
	 */
	private MWPSDKOutput l_returnObj;
	private String l_switchMpay;
	private String l_serviceName;
	private String l_payAmt;
	
	/**
	 * Number returned by the backend lookup, kept apart from msisdn; stays "" until requestMsisdn
	 * runs.
	 */
	private String msisdnFromCSP = "";

	/**
	 * Values returned by getStatus. LOADING is set for the duration of requestPayment.
	 */
	public static final int LOGIN = 0x01;
	public static final int RESULT_SUCESS = 0x02;
	public static final int RESULT_ERROR = 0x03;
	public static final int RESULT_ERROR_RELOGIN = 4;
	public static final int RESULT_OTP = 0x05;
	public static final int LOADING =6;
	public static final int NONACTIVE_ERROR =7;
	
	/**
	 * Builds a manager without an Activity and without validation. l_activity stays null, and
	 * requestPayment's error paths, getResultMsg and most of getResultData read resources through
	 * it, so those need the other constructor.
	 */
	public TransactionManager(String spid, String token, String imsi, String clientId, boolean production) {
		this.spid = spid;
		this.clientId = clientId;
		this.imsi = imsi;
		this.token = token;
		this.production = production;
	}

	/**
	 * Reads every parameter from the launching Intent's extras. getExtras must be non-null, so the
	 * Activity has to be started with extras like those FetClient sends.
	 */
	public TransactionManager(Activity activity) throws FetException 
	{
		Log.d("Initialize", "Transaction manager.");
		l_activity = activity;
		spid = l_activity.getIntent().getExtras().getString(FetClient.PARAM_SPID);
		serviceid = l_activity.getIntent().getExtras().getString(FetClient.PARAM_SERVICEID);
		xid = l_activity.getIntent().getExtras().getString(FetClient.PARAM_XID);
		msisdn = l_activity.getIntent().getExtras().getString(FetClient.PARAM_MSISDN);
		amount = l_activity.getIntent().getExtras().getString(FetClient.PARAM_PRICE);
		productname = l_activity.getIntent().getExtras().getString(FetClient.PARAM_PRODUCTNAME);
		imsi = l_activity.getIntent().getExtras().getString(FetClient.PARAM_IMSI);
		production = l_activity.getIntent().getExtras().getBoolean(FetClient.PARAM_PRODUCTION);
		token = l_activity.getIntent().getExtras().getString(FetClient.PARAM_TOKEN);
		clientId = l_activity.getIntent().getExtras().getString(FetClient.PARAM_CLIENT_ID);
		l_serviceName = activity.getApplicationContext().getResources().getString(R.string.dialog_title);
		
		// A null, empty or non-numeric amount counts as 0, and "0" is rejected like the other
		// invalid parameters. msisdn is not checked.
		int price;
		try { price = Integer.parseInt(amount); } catch (NumberFormatException e) { price = 0; }
		// Parameters are checked before the IMSI, so an invalid price is reported as
		// RESULT_ERROR_INVALID_PARAM even when the SIM also differs.
		if(TextUtils.isEmpty(spid) || TextUtils.isEmpty(serviceid) || TextUtils.isEmpty(xid) || price <= 0 || TextUtils.isEmpty(productname))
		{
			throw new FetException("authRequest", FetClient.RESULT_ERROR_INVALID_PARAM,  activity.getApplicationContext().getResources().getString(R.string.error_param_invalid));
		}
		// The device IMSI must equal the passed one. A null imsi never equals a String, and an
		// empty one is caught by isEmpty; both give RESULT_ERROR_PARAM_NON_SIM.
		if( DeviceProfileHelper.getInstance(activity).getImsi().equals(imsi) == false || TextUtils.isEmpty(imsi) ){
			throw new FetException("authRequest", FetClient.RESULT_ERROR_PARAM_NON_SIM,  activity.getApplicationContext().getResources().getString(R.string.dialog_error_non_sim));
		}
		else
		{
			status = LOGIN;
		}
		Log.e("Initialize finish", "Transaction manager.");
	}	
	
	/**
	 * Looks up the number for imsi and returns whether the backend marks the user as registered. A
	 * caller-supplied msisdn is kept even when the looked-up one differs; the lookup fills msisdn
	 * only when it was null or empty. The looked-up value stays available from getMsisdnFromCSP.
	 */
	public boolean requestMsisdn() throws FetException {
		Log.e("Query msisdn", "IAP query msisdn from FET backend system");
 		GetUserMSISDNByIMSIRsp rsp = FetIapSDK.requestMsisdn(imsi, production, token, clientId, spid);
 		
 		msisdnFromCSP = rsp.getMsisdn();
 		
 		if( TextUtils.isEmpty(msisdn) ){
 			msisdn = msisdnFromCSP;
 		}
 		
 		Log.e("Query msisdn", "IAP complete to query msisdn from FET backend system");
 		
 		return rsp.isMpayReg();
	}
	
	/**
	 * Outcomes are signalled by FetException error codes: RESULT_ERROR_NETWORK when the SDK call
	 * throws, RESULT_ERROR_OP when there is no reply, the reply's own code on failure, and
	 * user_need_otp. A normal return means success with registration confirmed.
	 */
	public void requestPayment(String pwd, String switchMpay) throws FetException
	{
		// LOADING stays set when the SDK call throws or returns null, because setStatus runs only
		// once a reply exists.
		status = LOADING;
		try
		{
			Log.e("Begin payment", "pass parameter to FET backend system doing payment.");
			l_returnObj = FetIapSDK.requestPayment(spid, xid, pwd, imsi, msisdn, production, token, clientId, switchMpay);	
			Log.e("End payment", "Finish payment successfully.");
		}
		catch(FetException e)
		{
			// The SDK's own exception is only logged and then replaced, so callers see just the
			// network code and message. l_statusCode keeps its earlier value on this path.
			Log.e("requestPayment", e.getMessage());
			throw new FetException("requestPayment", FetClient.RESULT_ERROR_NETWORK, l_activity.getApplicationContext().getResources().getString(R.string.error_network));
		}
		if(null == l_returnObj){
    		Log.e("error", "ERROR_OP");
    		l_statusCode = FetClient.RESULT_ERROR_OP;
			l_statusMsg	= l_activity.getApplicationContext().getResources().getString(R.string.error_op);			
			throw new FetException("requestPayment", FetClient.RESULT_ERROR_OP, l_activity.getApplicationContext().getResources().getString(R.string.error_op));
		}else{
			// The state is stored before the code check, so getResultMsg and getStatus describe a
			// failure after the throw.
			l_statusCode = l_returnObj.getReturnCode();
			l_statusMsg	= l_returnObj.getDescription();
			// setStatus may rewrite l_statusCode, so it must run before the check below. For
			// example, code "E00000000" with isReg "N" becomes "user_need_otp" with status
			// RESULT_OTP, and the check then throws with that code and the reply's description.
			setStatus(l_returnObj);	
			l_payAmt = l_returnObj.getPayAmt();
			if(!l_statusCode.equals("E00000000"))
			{
				Log.e("requestPayment-l_error", l_statusCode + " : " + l_statusMsg);
				throw	new FetException("requestPayment", l_statusCode, l_statusMsg);
			}else{
				Log.i("success", l_statusCode + " : " + l_statusMsg);
				// Reached only when setStatus left "E00000000", that is, isReg was not "N". Any
				// other value except "Y" in either case, such as "", still throws user_need_otp,
				// here with the resource text, while status stays RESULT_SUCESS.
				if( !l_returnObj.getIsReg().equalsIgnoreCase("Y")){
					Log.i("requestPayment", "USER_NEED_OTP");
					throw	new FetException("requestPayment", "user_need_otp", l_activity.getApplicationContext().getResources().getString(R.string.result_user_need_otp));
				}
			}
		}
	}

	/**
	 * Maps l_statusCode, not the result's own code, to a status: null gives LOGIN, "E04450003"
	 * gives RESULT_ERROR_RELOGIN, "E04450009" gives NONACTIVE_ERROR, and any other failure gives
	 * RESULT_ERROR. result is read only on success, for its isReg flag.
	 */
	public void setStatus(MWPSDKOutput result)
	{
		if(l_statusCode == null)
		{
			status = LOGIN;
		}
		else if(l_statusCode.equals("E00000000"))
		{
			if(result.getIsReg().equals("N"))
			{

				status = RESULT_OTP;
				l_statusCode="user_need_otp";
			}
			else
			{
				status = RESULT_SUCESS;
			}
		}
		else if(l_statusCode.equals("E04450003"))
		{

			status = RESULT_ERROR_RELOGIN;
		}
		else if(l_statusCode.equals("E04450009"))
		{

			status = NONACTIVE_ERROR;
		}
		else
		{

			status = RESULT_ERROR;
		}
	}
	
	/**
	 * Returns to the login state for a retry. l_returnObj is left as it was, so getResultData
	 * still reports the last reply.
	 */
	public void backLogin()
	{
		status = LOGIN;
		l_statusCode = null;
		l_statusMsg = null;
	}
	
	/**
	 * Builds the Bundle for resultMsg, one of FetClient's RESULT_ strings; an unmatched value
	 * yields an empty Bundle. The auth, nonactive and other branches copy from l_returnObj and so
	 * need a reply from requestPayment, while the rest use fixed codes and resource texts. Only
	 * the auth branches pass the code through FetIapSDK.analyzeReturnCode and add the approved
	 * code.
	 */
	public Bundle getResultData(String resultMsg)
	{
		Bundle data = new Bundle();
	    if(resultMsg.equals(FetClient.RESULT_AUTH_SUCESS) || resultMsg.equals(FetClient.RESULT_AUTH_ERROR))
	    {
	    	data.putString(FetClient.KEY_RETURNCODE, FetIapSDK.analyzeReturnCode(l_returnObj.getReturnCode()));
	    	data.putString(FetClient.KEY_STATUSDESP, l_returnObj.getDescription());
	    	data.putString(FetClient.KEY_APPROVEDCODE, l_returnObj.getApprovedCode());
	    }
	    else if(resultMsg.equals(FetClient.RESULT_ERROR_PARAM_NON_SIM))
	    {
	    	data.putString(FetClient.KEY_RETURNCODE, FetClient.RESULT_ERROR_PARAM_NON_SIM);
	    	data.putString(FetClient.KEY_STATUSDESP, l_activity.getApplicationContext().getResources().getString(R.string.error_param_non_sim));
	    }
	    else if(resultMsg.equals(FetClient.RESULT_ERROR_INVALID_PARAM))
	    {
	    	data.putString(FetClient.KEY_RETURNCODE, FetClient.RESULT_ERROR_INVALID_PARAM);
	    	data.putString(FetClient.KEY_STATUSDESP, l_activity.getApplicationContext().getResources().getString(R.string.error_param_invalid));
	    }
	    else if(resultMsg.equals(FetClient.RESULT_ERROR_USER_CANCEL))
	    {
	    	data.putString(FetClient.KEY_RETURNCODE, FetClient.RESULT_ERROR_USER_CANCEL);
	    	data.putString(FetClient.KEY_STATUSDESP, l_activity.getApplicationContext().getResources().getString(R.string.error_user_cancel));
	    }
	    else if(resultMsg.equals(FetClient.RESULT_ERROR_NETWORK))
	    {
	    	data.putString(FetClient.KEY_RETURNCODE, FetClient.RESULT_ERROR_NETWORK);
	    	data.putString(FetClient.KEY_STATUSDESP, l_activity.getApplicationContext().getResources().getString(R.string.error_network));
	    }
	    else if(resultMsg.equals(FetClient.RESULT_ERROR_OP))
	    {
	    	data.putString(FetClient.KEY_RETURNCODE, FetClient.RESULT_ERROR_OP);
	    	data.putString(FetClient.KEY_STATUSDESP, l_activity.getApplicationContext().getResources().getString(R.string.error_op));
	    }	    
	    else if(resultMsg.equals(FetClient.RESULT_ERROR_NONACTIVE))
	    {
	    	data.putString(FetClient.KEY_RETURNCODE, l_returnObj.getReturnCode());
	    	data.putString(FetClient.KEY_STATUSDESP, l_returnObj.getDescription());
	    }		    
	    else if(resultMsg.equals(FetClient.RESULT_ERROR_OTHER))
	    {
	    	data.putString(FetClient.KEY_RETURNCODE, l_returnObj.getReturnCode());
	    	data.putString(FetClient.KEY_STATUSDESP, l_returnObj.getDescription());
	    }
	    else if(resultMsg.equals(FetClient.RESULT_ERROR_MISMATCH_MSISDN))
	    {
	    	data.putString(FetClient.KEY_RETURNCODE, FetClient.RESULT_ERROR_MISMATCH_MSISDN);
	    	data.putString(FetClient.KEY_STATUSDESP, FetClient.RESULT_ERROR_MISMATCH_MSISDN);
	    }
		return data;
	}
	
	/**
	 * One of the constants above. It is LOGIN after construction or backLogin, and stays LOADING
	 * when requestPayment fails before getting a reply.
	 */
	public int getStatus()
	{
		return status;
	}
	
	/**
	 * After requestMsisdn this is the looked-up number if none was passed in.
	 */
	public String getMsisdn() 
	{
		return msisdn;
	}
	
	/**
	 * Starts from the generic error template and switches to a specific template for a few codes.
	 * For example, "E04450015" uses result_content_relogin_result with {code} set to "E04450015"
	 * and {message} taken from transaction_over_credit_limit. "user_need_otp" gets a fixed text
	 * with no placeholders, and success or codes not named below keep the generic text.
	 */
	public String getResultMsg()
	{
		// A null code or message, as after backLogin or from a reply without a description, fills in
		// as empty text.
		resultMsg = l_activity.getApplicationContext().getResources().getString(R.string.result_content_error_result);
		resultMsg = resultMsg.replace("{code}", l_statusCode == null ? "" : l_statusCode).replace("{message}", l_statusMsg == null ? "" : l_statusMsg);
		if(l_statusCode != null && !l_statusCode.equals("E00000000"))
		{
			// E04450003, E04450004, E04450009 and E04450015 each get the relogin template with
			// their own resource message.
			if(l_statusCode.equals("E04450003")) 
			{
				System.out.println("INVALID_PASSWORD_OR_ROCID");
				resultMsg = l_activity.getApplicationContext().getResources().getString(R.string.result_content_relogin_result);
				resultMsg = resultMsg.replace("{code}", l_statusCode);
				resultMsg = resultMsg.replace("{message}",l_activity.getApplicationContext().getResources().getString(R.string.result_content_login_error));
			}
			else if( l_statusCode.equals("E04450012")||
					l_statusCode.equals("E04450000") || 
					l_statusCode.equals("E04450001")|| 
					l_statusCode.equals("E04450002")){
				// the generic error message is kept
			}
			else if(l_statusCode.equals("E04450004")) 
			{
				System.out.println("USER_ACCOUNT_HAD_BEEN_LOCKED_LOGIN_FAIL_OVER_3_TIMES");
				resultMsg = l_activity.getApplicationContext().getResources().getString(R.string.result_content_relogin_result);
				resultMsg = resultMsg.replace("{code}", l_statusCode);
				resultMsg = resultMsg.replace("{message}",l_activity.getApplicationContext().getResources().getString(R.string.result_password_error_three_times));
			}
			else if(l_statusCode.equals("E04450005")||
					l_statusCode.equals("E04450006")||
					l_statusCode.equals("E04450007") ||
					l_statusCode.equals("E04450008")) 
			{			
				// the generic error message is kept
			}else if(l_statusCode.equals("E04450009")) 
			{
				resultMsg = l_activity.getApplicationContext().getResources().getString(R.string.result_content_relogin_result);
				resultMsg = resultMsg.replace("{code}", l_statusCode);
				resultMsg = resultMsg.replace("{message}",l_activity.getApplicationContext().getResources().getString(R.string.result_error_nonactive));
			}
			else if(l_statusCode.equals("E04450010") || 
					l_statusCode.equals("E04450011")||
					l_statusCode.equals("E04450012")||
					l_statusCode.equals("E04450013")||
					l_statusCode.equals("E04450014")) 
			{
				// the generic error message is kept
			}				
			else if(l_statusCode.equals("E04450015"))
			{
				resultMsg = l_activity.getApplicationContext().getResources().getString(R.string.result_content_relogin_result);
				resultMsg = resultMsg.replace("{code}", l_statusCode);
				resultMsg = resultMsg.replace("{message}",l_activity.getApplicationContext().getResources().getString(R.string.transaction_over_credit_limit));
			}
			else if(l_statusCode.equals("E04450016") ||
					l_statusCode.equals("E04450017") ||
					l_statusCode.equals("E04450018") ||
					l_statusCode.equals("E04450019") ||
					l_statusCode.equals("E04450020") ||
					l_statusCode.equals("E04450021") ||
					l_statusCode.equals("E04450100") ||
					l_statusCode.equals("E04459900") ||
					l_statusCode.equals("E04459999"))
			{
				// the generic error message is kept
			}
			else if(l_statusCode.equals("user_need_otp"))
			{
				resultMsg = l_activity.getApplicationContext().getResources().getString(R.string.result_content_error_not_otp);
			}
		}
		return resultMsg;
	}

	/**
	 * The raw price extra as passed, not the parsed integer the constructor validated.
	 */
	public String getAmount()
	{
		return amount;
	}
	
	public String getServiceName()
	{
		return l_serviceName;
	}

	public String getMsisdnFromCSP(){
		return msisdnFromCSP;
	}

	/**
	 * null until requestPayment receives a reply; it is set even when that reply reports a
	 * failure.
	 */
	public String getPayAmt() {
		return l_payAmt;
	}
}
