/*
 * Holds an MSISDN lookup reply read from JSON. The number is copied as is, and mpayReg becomes
 * true only when isMpayReg, after trimming, is exactly "Y".
 */
package com.peltarel.iap.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserMSISDNByIMSIRsp {

	private String msisdn;
	private boolean mpayReg = false;
	
	/**
	 * Throws JSONException when either key is missing, so a partly filled object is never
	 * returned.
	 */
	public GetUserMSISDNByIMSIRsp(JSONObject response) throws JSONException{
		
 		this.msisdn = response.getString("msisdn");
 		String isMpayReg = response.getString("isMpayReg").trim();
 		
 		if( "Y".equals(isMpayReg) ){
 			this.mpayReg = true;
 		}
		
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}
	
	public boolean isMpayReg() {
		return mpayReg;
	}
	
	public void setMpayReg(boolean mpayReg) {
		this.mpayReg = mpayReg;
	}
}
