/*
 * Drives FetLoginActivity through FetClient against a local FetGatewayServer stub, whose URL is
 * passed in a system property, with the device IMSI faked so the stub can look up the subscriber.
 * Each test builds an order bundle, lets FetClient start the login activity from a host, waits
 * until the MSISDN query has filled the account field or the activity has already finished, then
 * types the password, clicks, and reads either the result page, a dialog, or the finished
 * activity's result. Result code 0 is a paid transaction, 1 a payment the server refused, and 2
 * any parameter, mismatch or user-cancel error, each with a return-code extra. The stub records
 * every payment request, so a test can assert what was sent or that nothing was.
 */
package com.peltarel.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestUtil.click;
import static testing.TestUtil.find;
import static testing.TestUtil.latestDialog;
import static testing.TestUtil.waitUntil;
import static testing.TestUtil.withText;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.peltarel.iap.activity.FetLoginActivity;
import com.peltarel.iap.bean.MWPSDKOutput;
import com.peltarel.iap.client.FetClient;
import com.peltarel.iap.helper.FetIapSDK;
import com.peltarel.iap.ui.LoginLayout;
import com.peltarel.iap.ui.LoginResultLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.FetGatewayServer;

@RunWith(RobolectricTestRunner.class)
public class FetClientTest {

	/**
	 * The same IMSI is given to the device and to the order so the SIM check passes; the MSISDN is
	 * what the stub returns for it.
	 */
	private static final String IMSI = "466011234567890";
	private static final String MSISDN = "0912345678";

	private FetGatewayServer server;
	private Activity host;
	private ActivityController<FetLoginActivity> controller;

	@Before
	public void setUp() throws Exception {
		server = new FetGatewayServer();
		// The default subscriber is not bound and uses password 1234; payment tests register it
		// again as bound.
		server.addSubscriber(IMSI, MSISDN, false, "1234");
		// The login activity reads the host from this property on each request, which lets
		// unreachableServerOffersRetryOrCancel change it after start.
		System.setProperty(FetIapSDK.HOST_PROPERTY, server.url());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId(IMSI);
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty(FetIapSDK.HOST_PROPERTY);
	}

	private Bundle order() {
		Bundle b = new Bundle();
		b.putString(FetClient.PARAM_SPID, "SP01");
		b.putString(FetClient.PARAM_SERVICEID, "SV01");
		b.putString(FetClient.PARAM_XID, "X001");
		b.putString(FetClient.PARAM_PRICE, "100");
		b.putString(FetClient.PARAM_PRODUCTNAME, "金幣");
		b.putString(FetClient.PARAM_IMSI, IMSI);
		b.putString(FetClient.PARAM_TOKEN, "tok");
		// Price 100 is what setPaid("100") must match for a paid result.
		b.putString(FetClient.PARAM_CLIENT_ID, "cid");
		return b;
	}

	/** Starts FetLoginActivity through FetClient as a host does; waits for the MSISDN query. */
	private FetLoginActivity start(Bundle order) {
		// FetClient starts the activity from its constructor, so the object itself is not kept.
		new FetClient(host, order);
		Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
		controller = Robolectric.buildActivity(FetLoginActivity.class, started).setup();
		FetLoginActivity act = controller.get();
		// Bad parameters make the activity finish during setup, so the wait also ends on
		// isFinishing instead of waiting for the login form.
		waitUntil(() -> act.isFinishing() || (!find(root(act), LoginLayout.class).isEmpty() && !account(act).isEmpty()));
		return act;
	}

	private static View root(Activity act) {
		return act.getWindow().getDecorView();
	}

	private static String account(Activity act) {
		// The first EditText is the account field, filled from the MSISDN query; the second is the
		// password field.
		return find(root(act), EditText.class).get(0).getText().toString();
	}

	private static void login(Activity act, String pwd) {
		find(root(act), EditText.class).get(1).setText(pwd);
		// The login button is looked up inside LoginLayout, since the result page has its own
		// ImageButton.
		find(find(root(act), LoginLayout.class).get(0), ImageButton.class).get(0).performClick();
	}

	private static LoginResultLayout waitForResultPage(Activity act) {
		waitUntil(() -> !find(root(act), LoginResultLayout.class).isEmpty());
		return find(root(act), LoginResultLayout.class).get(0);
	}

	private static void confirm(LoginResultLayout page) {
		find(page, ImageButton.class).get(0).performClick();
	}

	private static Intent result(Activity act, int code) {
		assertTrue(act.isFinishing());
		assertEquals(code, shadowOf(act).getResultCode());
		return shadowOf(act).getResultIntent();
	}



	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void payUnpaidShowsResultPageAndReturnsAuthError() {
		server.addSubscriber(IMSI, MSISDN, true, "1234");
		FetLoginActivity act = start(order());
		assertEquals(MSISDN, account(act));
		login(act, "1234");
		waitForResultPage(act);
		// Switching text size rebuilds the screen while the result page is shown, and the test
		// waits for the progress dialog to close and the result page to come back.
		button(act, "大字").performClick();
		waitUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		LoginResultLayout page = waitForResultPage(act);
		// The stub refuses the payment because setPaid was not called, and the page shows its
		// error code with the message.
		assertEquals("交易失敗（E04450020）：交易未獲授權", page.getResult_TextView().getText().toString());
		// The payment request was sent with the order's XID and the MSISDN from the query.
		assertEquals("X001", server.payments.get(0).optString("xid"));
		assertEquals(MSISDN, server.payments.get(0).optString("msisdn"));
		confirm(page);
		// Result code 1 carries the auth-error return code and the server's description.
		Intent data = result(act, 1);
		assertEquals(FetClient.RESULT_AUTH_ERROR, data.getStringExtra(FetClient.KEY_RETURNCODE));
		assertEquals("交易未獲授權", data.getStringExtra(FetClient.KEY_STATUSDESP));
	}

	@Test
	public void payPaidShowsAmountsAndReturnsApprovedCode() {
		server.addSubscriber(IMSI, MSISDN, true, "1234");
		server.setPaid("100");
		Bundle order = order();
		// Passing the same MSISDN as the SIM's hides the binding checkbox.
		order.putString(FetClient.PARAM_MSISDN, MSISDN);
		FetLoginActivity act = start(order);
		assertTrue(find(root(act), CheckBox.class).isEmpty());
		login(act, "1234");
		waitForResultPage(act);
		// Pausing and resuming keeps the result page and its amounts.
		controller.pause().resume();
		LoginResultLayout page = waitForResultPage(act);
		assertEquals("服務名稱：遠傳電信帳單代收", page.getServicename().getText().toString());
		assertEquals("商品價格：100", page.getPrice().getText().toString());
		assertEquals("實付金額：100", page.getPay().getText().toString());
		confirm(page);
		Intent data = result(act, 0);
		assertEquals(FetClient.RESULT_AUTH_SUCESS, data.getStringExtra(FetClient.KEY_RETURNCODE));
		// A paid result returns code 0 with the approved code from the stub.
		assertEquals("A1", data.getStringExtra(FetClient.KEY_APPROVEDCODE));
	}

	@Test
	public void parameterErrorsEndWithResult2() {
		// Each row sets one order field to null, empty, zero, non-numeric or a foreign IMSI,
		// together with the return code expected; an IMSI that differs from the device's is
		// reported as non-SIM.
		String[][] cases = { { FetClient.PARAM_SPID, null, FetClient.RESULT_ERROR_INVALID_PARAM },
				{ FetClient.PARAM_SERVICEID, "", FetClient.RESULT_ERROR_INVALID_PARAM },
				{ FetClient.PARAM_XID, null, FetClient.RESULT_ERROR_INVALID_PARAM },
				{ FetClient.PARAM_PRODUCTNAME, "", FetClient.RESULT_ERROR_INVALID_PARAM },
				{ FetClient.PARAM_PRICE, "0", FetClient.RESULT_ERROR_INVALID_PARAM },
				{ FetClient.PARAM_PRICE, "abc", FetClient.RESULT_ERROR_INVALID_PARAM },
				{ FetClient.PARAM_IMSI, "466019999999999", FetClient.RESULT_ERROR_PARAM_NON_SIM } };
		for (String[] c : cases) {
			Bundle order = order();
			order.putString(c[0], c[1]);
			FetLoginActivity act = start(order);
			assertEquals(c[0], c[2], result(act, 2).getStringExtra(FetClient.KEY_RETURNCODE));
		}
		// None of these orders reaches the payment call.
		assertTrue(server.payments.isEmpty());
	}

	@Test
	public void emptyPasswordOrUncheckedBoxOnlyShowsDialog() {
		FetLoginActivity act = start(order());
		// the checkbox row fits in the form's box
		CheckBox box = find(root(act), CheckBox.class).get(0);
		// The checkbox's bottom edge must not go past the height of its parent.
		assertTrue(box.getBottom() <= ((View) box.getParent()).getHeight());
		// An empty password is caught before any request, and after the dialog is dismissed the
		// form stays.
		login(act, "");
		AlertDialog dialog = latestDialog();
		assertEquals("請輸入密碼", message(dialog));
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		// With the binding box unchecked, a correct password is still refused with a dialog, and
		// no payment is sent.
		find(root(act), CheckBox.class).get(0).setChecked(false);
		login(act, "1234");
		assertEquals("請勾選同意綁定快速通行證", message(latestDialog()));
		assertTrue(server.payments.isEmpty());
		assertFalse(act.isFinishing());
	}

	@Test
	public void passedMsisdnThatDiffersFromSimEndsWithMismatch() {
		Bundle order = order();
		order.putString(FetClient.PARAM_MSISDN, "0987654321");
		FetLoginActivity act = start(order);
		// An MSISDN that differs from the one the stub returns for the SIM ends at once with code
		// 2 and the mismatch return code.
		assertEquals(FetClient.RESULT_ERROR_MISMATCH_MSISDN, result(act, 2).getStringExtra(FetClient.KEY_RETURNCODE));
	}

	@Test
	public void unreachableServerOffersRetryOrCancel() {
		FetLoginActivity act = start(order());
		// Port 1 on localhost is expected to refuse the connection, so login fails while the
		// MSISDN query has already succeeded.
		System.setProperty(FetIapSDK.HOST_PROPERTY, "http://127.0.0.1:1/");
		login(act, "1234");
		AlertDialog dialog = latestDialog();
		assertEquals("網路連線異常，要重試嗎？", message(dialog));
		// Retry only closes the dialog and leaves exactly one login form, so the user can log in
		// again.
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		assertEquals(1, find(root(act), LoginLayout.class).size());
		login(act, "1234");
		// Declining the retry ends as a user cancel with code 2.
		click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(FetClient.RESULT_ERROR_USER_CANCEL, result(act, 2).getStringExtra(FetClient.KEY_RETURNCODE));
	}

	@Test
	public void backKeyConfirmedCancels() {
		FetLoginActivity act = start(order());
		// The back key is consumed and asks first; only the positive button cancels.
		assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = latestDialog();
		assertEquals("確定要取消這筆交易嗎？", message(dialog));
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(FetClient.RESULT_ERROR_USER_CANCEL, result(act, 2).getStringExtra(FetClient.KEY_RETURNCODE));
	}

	@Test
	public void bigAndSmallRebuildTheScreen() {
		FetLoginActivity act = start(order());
		float small = find(root(act), Button.class).get(0).getTextSize();
		button(act, "大字").performClick();
		waitUntil(() -> !account(act).isEmpty());
		float big = button(act, "小字").getTextSize();
		// Large text is 2 more than small text, and the large-text button gets a background to
		// mark the current size.
		assertEquals(small + 2, big, 0.01);
		assertNotNull(button(act, "大字").getBackground());
		button(act, "小字").performClick();
		// Each switch rebuilds the screen and reruns the account fill, so the test waits for the
		// account again before reading sizes.
		waitUntil(() -> !account(act).isEmpty());
		assertEquals(small, button(act, "小字").getTextSize(), 0.01);
	}

	private static Button button(Activity act, String text) {
		return withText(root(act), Button.class, text);
	}

	@Test
	public void wrongPasswordAsksToLogInAgain() {
		FetLoginActivity act = start(order());
		login(act, "0000");
		LoginResultLayout page = waitForResultPage(act);
		// A wrong password gives a result page rather than finishing, and confirming it returns to
		// the login form with the account filled again.
		assertEquals("請重新登入（E04450003）：密碼錯誤", page.getResult_TextView().getText().toString());
		confirm(page);
		waitUntil(() -> !find(root(act), LoginLayout.class).isEmpty() && !account(act).isEmpty());
		assertEquals(MSISDN, account(act));
		assertFalse(act.isFinishing());
	}
}
