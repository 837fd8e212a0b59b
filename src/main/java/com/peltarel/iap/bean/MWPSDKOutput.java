/*
 * Turns a payment reply JSON object into a flat set of strings and maps the backend's result codes
 * onto local E-prefixed codes. parse reads each field through getStringFromJsonIgnoreException, so
 * a missing key leaves that field null instead of failing the whole parse. It hands the code pair
 * to returnCodeTranslator. Only parse fills payAmt, which has no setter. The other fields can also
 * be set one by one after the no-argument constructor.
 */
package com.peltarel.iap.bean;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MWPSDKOutput {
	
	private String payAmt;
	private String returnCode;
	private String description;
	private String isReg;
	private String saDesc;
	private String xId;
	private String uId;
	private String approvedCode;
	
	public MWPSDKOutput()
	{
		
	}

	public String getPayAmt() {
		return payAmt;
	}

	public String getReturnCode() {
		return returnCode;
	}

	public String getDescription() {
		return description;
	}

	public String getIsReg() {
		return isReg;
	}

	public String getSaDesc() {
		return saDesc;
	}

	public String getxId() {
		return xId;
	}

	public String getuId() {
		return uId;
	}

	public String getApprovedCode() {
		return approvedCode;
	}
	
	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setIsReg(String isReg) {
		this.isReg = isReg;
	}

	public void setSaDesc(String saDesc) {
		this.saDesc = saDesc;
	}

	public void setxId(String xId) {
		this.xId = xId;
	}

	public void setuId(String uId) {
		this.uId = uId;
	}

	public void setApprovedCode(String approvedCode) {
		this.approvedCode = approvedCode;
	}

	/**
	 * For a non-null result, only the code translation can fail: a missing "code" reaches equals
	 * as null unless "externalRtnCode" matches one of the five values checked first.
	 */
	public static MWPSDKOutput parse(JSONObject result) throws Exception
	{
		MWPSDKOutput output = new MWPSDKOutput();
		
		output.returnCode = returnCodeTranslator(getStringFromJsonIgnoreException(result, "code"), getStringFromJsonIgnoreException(result, "externalRtnCode") );
		output.description = getStringFromJsonIgnoreException(result, "message");
		
		// isReg is always "Y" and saDesc always null here, whatever the reply contains.
		output.isReg = "Y";
		
		output.saDesc = null;
		output.xId = getStringFromJsonIgnoreException(result, "txid");
		output.uId = getStringFromJsonIgnoreException(result, "payerSrcUserId");
		output.approvedCode = getStringFromJsonIgnoreException(result, "matchCode");
		output.payAmt = getStringFromJsonIgnoreException(result, "payAmt");
		
		return output;
	}
	/**
	 * Returns null instead of throwing when the key is absent, so each optional reply field falls
	 * back to null on its own. JSONObject.getString coerces a non-string value such as a number to
	 * its string form.
	 */
	private static String getStringFromJsonIgnoreException(JSONObject result, String key)
	{
		String returnValue = null;
		try
		{
			returnValue = result.getString(key);
		}
		catch(JSONException e)
		{
			returnValue = null;
		}
		return returnValue;
	}
	/**
	 * externalRtnCode takes precedence: when it matches one of five values, its mapped code is
	 * returned without looking at returnCode. For example, externalRtnCode "1020000002" gives
	 * "E04450003" even when returnCode is "0000000000". Otherwise returnCode is compared in order
	 * and the first match wins, and several backend codes share one local code; "2050260003" and
	 * "2050260024" both give "E04450006".
	 */
	public static String returnCodeTranslator(String returnCode, String externalRtnCode) throws Exception
	{
		String myReturnCode = "";
		//檢查是否有外部編碼
		if(externalRtnCode != null){
			if(externalRtnCode.equals("1010380000")){
				return "E04450002";
			}else if(externalRtnCode.equals("1020000002")){
				return "E04450003";
			}else if(externalRtnCode.equals("1020000003")){
				return "E04450004";
			}else if(externalRtnCode.equals("1200020005")){
				return "E04450007";
			}else if(externalRtnCode.equals("1200020033")){
				return "E04450008";
			}
		}
		
		// From here on returnCode must be non-null, since equals is called on it.
		if(returnCode.equals("0000000000"))
		{
			myReturnCode = "E00000000";
		}
		else if(returnCode.equals("2050260100"))
		{
			myReturnCode = "E04450000";
		}
		else if(returnCode.equals("2050260101"))
		{
			myReturnCode = "E04450001";
		}
		else if(returnCode.equals("2050590002"))
		{
			myReturnCode = "E04450002";
		}
		else if(returnCode.equals("2050260007"))
		{
			myReturnCode = "E04450005";
		}
		else if(returnCode.equals("2050260003"))
		{
			myReturnCode = "E04450006";
		}
		else if(returnCode.equals("2050260013"))
		{
			myReturnCode = "E04450006";
		}
		else if(returnCode.equals("2050260022"))
		{
			myReturnCode = "E04450006";
		}
		else if(returnCode.equals("2050260023"))
		{
			myReturnCode = "E04450006";
		}
		else if(returnCode.equals("2050260024"))
		{
			myReturnCode = "E04450006";
		}
		
		else if(returnCode.equals("2050260035"))
		{
			myReturnCode = "E04450009";
		}
		else if(returnCode.equals("2050260012"))
		{
			myReturnCode = "E04450009";
		}
		else if(returnCode.equals("2050260000"))
		{
			myReturnCode = "E04450010";
		}
		else if(returnCode.equals("2050260006"))
		{
			myReturnCode = "E04450011";
		}
		else if(returnCode.equals("2050260006"))
		{
			myReturnCode = "E04450012";
		}
		else if(returnCode.equals("2050260001"))
		{
			myReturnCode = "E04450014";
		}
		else if(returnCode.equals("2050260004"))
		{
			myReturnCode = "E04450015";
		}
		else if(returnCode.equals("2050260016"))
		{
			myReturnCode = "E04450015";
		}
		else if(returnCode.equals("2050260005"))
		{
			myReturnCode = "E04450017";
		}
		
		else if(returnCode.equals("2050260010"))
		{
			myReturnCode = "E04450017";
		}
		else if(returnCode.equals("2050260011"))
		{
			myReturnCode = "E04450017";
		}
		else if(returnCode.equals("2050260006"))
		{
			myReturnCode = "E04450019";
		}
	
		else if(returnCode.equals("2050260015"))
		{
			myReturnCode = "E04450020";
		}
		else if(returnCode.equals("2050260036"))
		{
			myReturnCode = "E04450020";
		}
		else if(returnCode.equals("2050269900"))
		{
			myReturnCode = "E04459900";
		}
		else if(returnCode.equals("2050269999"))
		{
			myReturnCode = "E04459999";
		}
		else
		{
			// Any unlisted returnCode, such as "2050260099", maps to the same "E04459900" as the
			// listed "2050269900". It is logged so the two can be told apart.
			myReturnCode = "E04459900";
			Log.e(MWPSDKOutput.class.toString(), "Unknown Npp Return code:" + returnCode);
		}
		return myReturnCode;
	}
}
