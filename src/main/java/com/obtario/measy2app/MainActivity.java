/*
 * Sample host screen that starts a payment through MeasyClient from a button and shows the
 * outcome. onCreate builds the client in UI mode and wires the pay button. onActivityResult picks
 * out the gate's request code, turns the result code into a readable name, and displays it along
 * with the merchant and gate transaction numbers.
 */
package com.obtario.measy2app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.zentefen.mj.android.R;
import com.obtario.measy.client.MeasyClient;

public class MainActivity extends Activity {
	
	/**
	 * Built once in onCreate with this activity as host, so the gate's result comes back to this
	 * activity's onActivityResult.
	 */
	MeasyClient client;
	/**
	 * Set to false in onCreate and again when a gate result arrives.
	 */
	boolean isBusy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.measy_main);
		
		client = new MeasyClient("YOUR_ACCOUNT", "YOUR_APP_KEY", "YOUR_SERVICE_CODE", this);
		// true selects GateActivity; false would launch GateNonUIActivity instead.
		client.isRequireUI(true);
		isBusy = false;
		
		((Button) findViewById(R.id.main_button_pay)).setOnClickListener(new PayButtonListener(this));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Logs every result, including those for other request codes.
		System.out.println("result: " + requestCode + ", " + resultCode);
		if (requestCode == MeasyClient.REQUESTCODE_EXECUTE_TRX) {
			isBusy = false;
			// Reads both extras from data; the gate activities attach them whenever they set a
			// result.
			String merchantTrxNo = data.getStringExtra(MeasyClient.TRX_RESULT_PARAM_TRXNO);
			String measyTrxNo = data.getStringExtra(MeasyClient.TRX_RESULT_PARAM_MEASY_TRXNO);
			String resultString;
			
			// Names only some of the codes; others, such as TRX_RESULT_ERROR_OP, fall through to
			// default.
			switch (resultCode) {
				case MeasyClient.TRX_RESULT_STATUS_SUCCESS:
					resultString = "TRX_RESULT_STATUS_SUCCESS";
					break;
					
				case MeasyClient.TRX_RESULT_STATUS_USER_CANCEL:
					resultString = "TRX_RESULT_STATUS_USER_CANCEL";
					break;
					
				case MeasyClient.TRX_RESULT_STATUS_SYSTEM_UNAVAILABLE:
					resultString = "TRX_RESULT_STATUS_SYSTEM_UNAVAILABLE";
					break;
					
				case MeasyClient.TRX_RESULT_ERROR_PARAM_INVALID:
					resultString = "TRX_RESULT_ERROR_PARAM_INVALID";
					break;
					
				case MeasyClient.TRX_RESULT_ERROR_NON_SIM:
					resultString = "TRX_RESULT_ERROR_NON_SIM";
					break;
					
				case MeasyClient.TRX_RESULT_ERROR_NETWORK:
					resultString = "TRX_RESULT_ERROR_NETWORK";
					break;
					
				case MeasyClient.TRX_RESULT_ERROR_MSISDN_CONFIRM:
					resultString = "TRX_RESULT_ERROR_MSISDN_CONFIRM";
					break;
					
				case MeasyClient.TRX_RESULT_ERROR_PAYMENT_NOT_SUPPORT:
					resultString = "TRX_RESULT_ERROR_PAYMENT_NOT_SUPPORT";
					break;
					
				case MeasyClient.TRX_RESULT_ERROR_OVER_CREDIT:
					resultString = "TRX_RESULT_ERROR_OVER_CREDIT";
					break;
					
				case MeasyClient.TRX_RESULT_ERROR_UNKNOWN:
					resultString = "TRX_RESULT_ERROR_UNKNOWN";
					break;

				default:
					// Unnamed codes are shown as digits, e.g. result code 101 displays as "101".
					resultString = "" + resultCode;
					break;
			}
			
			((TextView)findViewById(R.id.main_text_result)).setText(getResources().getString(R.string.main_label_result) + resultString);
			((TextView)findViewById(R.id.main_text_trxno)).setText(getResources().getString(R.string.main_label_trxno) + merchantTrxNo);
			((TextView)findViewById(R.id.main_text_measy_trxno)).setText(getResources().getString(R.string.main_label_measy_trxno) + measyTrxNo);
		}
	}
	
	/**
	 * Passes every key to the default handling, so back closes this screen as usual.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
    }
}
