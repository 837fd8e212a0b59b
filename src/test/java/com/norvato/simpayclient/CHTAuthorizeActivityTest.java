/*
 * Drives CHTAuthorizeActivity under Robolectric the way a host app would, by starting it for a
 * result and then reading back its result code and extras. The authorization page is played by
 * calling the WebView client's shouldOverrideUrlLoading with chosen URLs, so no page is really
 * loaded. Three flows are covered: a page that ends on the result URL, early exits for missing
 * parameters or a missing network, and the back-key dialog. Every result is expected to be
 * RESULT_OK, and the outcome is told apart only by the StatusCode and StatusDesc extras.
 */
package com.norvato.simpayclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CHTAuthorizeActivityTest {

	/**
	 * Gives all four extras the activity reads, each one non-empty, so a test can blank one at a
	 * time and get the 102 path.
	 */
	private static Intent authIntent() {
		return new Intent().putExtra("AuthURL", "https://auth.example/simpay/authorize")
				.putExtra("MerchantId", "M01").putExtra("TokenId", "T01").putExtra("Timestamp", "20261217");
	}

	/** Starts the activity for a result from a host activity, as a host app does. */
	private static CHTAuthorizeActivity start(Intent extras) {
		// A real host is needed so that the shadow records the for-result start, and the activity
		// is then built from the recorded intent rather than from a fresh one.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		host.startActivityForResult(new Intent(host, CHTAuthorizeActivity.class).putExtras(extras), 7);
		Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(CHTAuthorizeActivity.class, started).setup().get();
	}

	/**
	 * Asserts the activity is finishing with RESULT_OK, which is true on success and on every
	 * error path, and then returns the extras to check.
	 */
	private static Intent result(Activity act) {
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		return shadowOf(act).getResultIntent();
	}

	@Test
	public void authorizationPageResultIsReturned() {
		CHTAuthorizeActivity act = start(authIntent());
		WebView web = (WebView) act.webController.getView();
		Uri loaded = Uri.parse(shadowOf(web).getLastLoadedUrl());
		assertEquals("/simpay/authorize", loaded.getPath());
		assertEquals("YOUR_MERCHANT_ID", loaded.getQueryParameter("MerchantId"));
		assertEquals("T01", loaded.getQueryParameter("TokenId"));
		assertEquals("20261217", loaded.getQueryParameter("Timestamp"));
		// An intermediate page such as the OTP step is left to the WebView (false) and must not
		// end the activity.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://auth.example/simpay/otp"));
		assertFalse(act.isFinishing());
		// the page ends on the result URL
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"https://auth.example/simpay/result?ResultCode=Success&StatusCode=000&StatusDesc=OK&ExtraInfo=A1"));
		// The four query parameters of the result URL come back as extras under the same names,
		// for example ResultCode=Success becomes the ResultCode extra "Success".
		Intent data = result(act);
		assertEquals("Success", data.getStringExtra("ResultCode"));
		assertEquals("000", data.getStringExtra("StatusCode"));
		assertEquals("OK", data.getStringExtra("StatusDesc"));
		assertEquals("A1", data.getStringExtra("ExtraInfo"));
	}

	@Test
	public void missingParametersOrNetworkEndWithAnError() {
		// An intent with no extras at all gives 101, while each extra present but empty gives 102;
		// in both cases no web controller is created.
		assertEquals("101", result(start(new Intent())).getStringExtra("StatusCode"));
		for (String key : new String[] { "AuthURL", "MerchantId", "TokenId", "Timestamp" }) {
			CHTAuthorizeActivity act = start(authIntent().putExtra(key, ""));
			assertEquals(key, "102", result(act).getStringExtra("StatusCode"));
			assertEquals(null, act.webController);
		}
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, a start that has all parameters still ends at once with 402 and
		// NETWORK_ERROR.
		shadowOf(cm).setActiveNetworkInfo(null);
		Intent data = result(start(authIntent()));
		assertEquals("402", data.getStringExtra("StatusCode"));
		assertEquals("NETWORK_ERROR", data.getStringExtra("StatusDesc"));
	}

	@Test
	public void backKeyAsksBeforeCancelling() {
		CHTAuthorizeActivity act = start(authIntent());
		act.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.webController.backDialogMessage, shadowOf(dialog).getMessage().toString());
		// The negative button only dismisses the dialog, and the main looper is idled so that the
		// click handler runs before isFinishing is checked.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(act.isFinishing());
		act.onBackPressed();
		// Only the positive button cancels, and the activity then finishes with RESULT_OK and
		// USER_CANCEL rather than RESULT_CANCELED.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("USER_CANCEL", result(act).getStringExtra("StatusDesc"));
	}
}
