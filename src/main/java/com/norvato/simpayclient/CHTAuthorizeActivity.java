/*
 * Runs an authorization screen that checks connectivity and the launch extras, then passes the
 * auth URL, merchant id, token and timestamp to an AuthWebController and shows its view
 * full-screen. Each early outcome goes back to the caller through sendResult, which puts four
 * string extras on the result intent and finishes the activity. onCreate stores screen size, test
 * mode and mobile connectivity in public fields before building the controller, and onBackPressed
 * reads that controller's dialog texts.
 */
package com.norvato.simpayclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

public class CHTAuthorizeActivity extends Activity {

	AuthWebController webController;

	Boolean restoreFlag;

	public Boolean testMode;

	public Boolean mobileConnected;

	public Boolean largeScreen;

	private String authUrl;
	private String merchantId;
	private String tokenId;
	private String timestamp;

	/**
	 * Sets RESULT_OK even for errors, so callers must read the ResultCode extra ("Error" on
	 * failures) and StatusCode to tell outcomes apart.
	 */
	final void sendResult(String resultCode, String statusCode,
			String statusDesc, String extraInfo) {
		Intent resultIntent = new Intent();

		resultIntent.putExtra("ResultCode", resultCode);
		resultIntent.putExtra("StatusCode", statusCode);
		resultIntent.putExtra("StatusDesc", statusDesc);
		resultIntent.putExtra("ExtraInfo", extraInfo);
		setResult(RESULT_OK, resultIntent);
		this.finish();
	}

	/**
	 * Any exception while querying the connectivity service is swallowed, and the method reports
	 * no network.
	 */
	private boolean isNetworkAvailable() {
		boolean ret = false;
		try {
			NetworkInfo netInfo = ((ConnectivityManager) getSystemService("connectivity"))
					.getActiveNetworkInfo();
			if ((netInfo != null) && netInfo.isConnected()) {
				ret = true;
			}

		} catch (Exception e) {

		}
		return ret;
	}

	private static boolean isLargeScreen(Context ctx) {
		try {
			// The mask keeps only the size bits of screenLayout, so both the large and extra-large
			// size classes compare at or above SCREENLAYOUT_SIZE_LARGE and return true.
			int level = ctx.getResources().getConfiguration().screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK;
			if (level >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	private boolean isMobileConnected() {
		boolean ret = false;
		try {
			// getNetworkInfo can return null on devices without a mobile network; the resulting
			// exception is caught and the method returns false.
			ret = (((ConnectivityManager) getSystemService("connectivity"))
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
					.getState() == NetworkInfo.State.CONNECTED);
		} catch (Exception e) {

		}
		return ret;
	}

	public void onBackPressed() {
		// Only the positive button gets a listener, which is built with this activity; the
		// negative button just dismisses the dialog and leaves the page running.
		new AlertDialog.Builder(this).setIcon(
				android.R.drawable.ic_dialog_alert).setTitle(this.webController.backDialogTitle)
				.setMessage(this.webController.backDialogMessage).setPositiveButton(
				this.webController.backDialogPositive, new DialogClickListener(this))
				.setNegativeButton(this.webController.backDialogNegative, null).show();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Locks the activity to the orientation it started in, so later device rotation does
			// not change the layout.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			this.largeScreen = isLargeScreen(this);
			this.testMode = ClientFactory.isTestMode();
			if (isNetworkAvailable()) {
				this.mobileConnected = isMobileConnected();

				// Status codes: 101 when no extras arrive at all, 102 when any of the four
				// required extras is null or empty, and 402 when no active network is connected.
				if (getIntent().getExtras() == null) {
					sendResult("Error", "101", "PARAMETER_ERROR", null);
					return;
				}

				/**
				 *
				 * 檢查參數
				 *
				 **/

				Intent intent = getIntent();
				this.merchantId = intent.getStringExtra("MerchantId");
				this.tokenId = intent.getStringExtra("TokenId");
				String customInfo = intent.getStringExtra("CustomInfo");
				this.timestamp = intent.getStringExtra("Timestamp");
				this.authUrl = intent.getStringExtra("AuthURL");

				if ((this.authUrl == null) || (this.authUrl.length() <= 0)
						|| (this.merchantId == null)
						|| (this.merchantId.length() <= 0)
						|| (this.tokenId == null)
						|| (this.tokenId.length() <= 0)
						|| (this.timestamp == null)
						|| (this.timestamp.length() <= 0)) {
					sendResult("Error", "102", "PARAMETER_ERROR", null);
					return;
				}

				// merchantId 使用固定值
				this.merchantId = "YOUR_MERCHANT_ID";

				this.webController = new AuthWebController(this);
				this.webController.setAuthParams(this.authUrl, this.merchantId,this.tokenId, this.timestamp);
				webController.setMode(1);
				webController.start();
				this.webController.setResultCallback(new ResultCallback(this));
				// Keeps the soft keyboard hidden when this window gains focus.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

				setContentView(this.webController.getView(),new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			} else {
				sendResult("Error", "402", "NETWORK_ERROR", null);
			}

		} catch (Exception e) {
			// Any exception during setup is reported only by this toast; this path sets no result.
			Toast.makeText(this, "CHT_CLIENT_ERROR", Toast.LENGTH_LONG).show();
		}
	}
	
}
