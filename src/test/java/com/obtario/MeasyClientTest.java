/*
 * Runs MeasyClient end to end against a local MeasyServer stub, whose URL reaches the app through
 * a system property. Each test calls executeTrx from a bare host activity, builds the gate
 * activity from the intent it started, and then plays every activity the gate starts in turn (SMS
 * app, WEBActivity, FetLoginActivity), handing each result back with receiveResult. The stub
 * numbers transactions M1, M2 and so on in order, and it records the pay reports the gate sends.
 * Whether a payment succeeds is set on the stub with setPaid. The SIM and subscriber are faked
 * through TelephonyManager shadows, and the SIM operator code decides which gateway is used.
 */
package com.obtario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestUtil.click;
import static testing.TestUtil.find;
import static testing.TestUtil.latestDialog;
import static testing.TestUtil.waitUntil;
import static testing.TestUtil.withText;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtario.measy.client.MeasyClient;
import com.obtario.measy.client.MeasyException;
import com.obtario.measy2app.GateActivity;
import com.obtario.measy2app.GateNonUIActivity;
import com.obtario.measy2app.MainActivity;
import com.obtario.measy2app.ServerConfig;
import com.obtario.measy2app.gate.web.WEBActivity;
import com.peltarel.iap.activity.FetLoginActivity;
import com.peltarel.iap.client.FetClient;
import com.peltarel.iap.helper.FetIapSDK;
import com.peltarel.iap.ui.LoginResultLayout;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.FetGatewayServer;
import stubs.MeasyServer;

@RunWith(RobolectricTestRunner.class)
public class MeasyClientTest {

	/**
	 * The same subscriber ID is given to both the device and the FET stub, so the FET login can
	 * find its subscriber.
	 */
	private static final String IMSI = "466011234567890";

	private MeasyServer server;
	private Activity host;
	private MeasyClient client;

	@Before
	public void setUp() throws Exception {
		server = new MeasyServer();
		server.addMerchant("ACC", "KEY");
		// Must be set before any gate activity is built, since the gate reads the server URL from
		// this property; tearDown clears it again so that tests do not share it.
		System.setProperty(ServerConfig.SERVER_URL_PROPERTY, server.url());
		// Gives every test a ready SIM by default; tests that need another operator, or no SIM,
		// call sim again before start.
		sim("46692", TelephonyManager.SIM_STATE_READY);
		host = Robolectric.buildActivity(Activity.class).setup().get();
		client = new MeasyClient("ACC", "KEY", "SVC", host);
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty(ServerConfig.SERVER_URL_PROPERTY);
	}

	private static TelephonyManager telephony() {
		return (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static void sim(String operator, int state) {
		// The permission is granted first so that reading the subscriber ID does not fail in the
		// code under test.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = telephony();
		shadowOf(tm).setSimOperator(operator);
		shadowOf(tm).setSimState(state);
		shadowOf(tm).setSubscriberId(IMSI);
	}

	/** executeTrx from the host, then the gate activity it started. */
	private Activity start(boolean ui) {
		// The UI flag picks the gate class: true builds GateActivity with its confirm screen,
		// false builds GateNonUIActivity.
		client.isRequireUI(ui);
		// Every test uses merchant number T1 and amount 50, which is why finished always expects
		// T1 back and why the FET stub is paid with "50".
		client.executeTrx("T1", 50, "金幣", false);
		IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(MeasyClient.REQUESTCODE_EXECUTE_TRX, started.requestCode);
		Class<? extends Activity> gate = ui ? GateActivity.class : GateNonUIActivity.class;
		return Robolectric.buildActivity(gate, started.intent).setup().get();
	}

	private static IntentForResult nextStarted(Activity act) {
		// peek leaves the start in the shadow's queue so the condition can be polled; get then
		// removes it, so the next call sees the following start.
		waitUntil(() -> shadowOf(act).peekNextStartedActivityForResult() != null);
		return shadowOf(act).getNextStartedActivityForResult();
	}

	private static void press(Activity act, String text) {
		// Buttons can be added after replies come back from the server, so the lookup waits for a
		// button with that exact text before clicking; idling the looper then runs what the click
		// posted.
		waitUntil(() -> withText(act.getWindow().getDecorView(), Button.class, text) != null);
		withText(act.getWindow().getDecorView(), Button.class, text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}



	private static void finished(Activity act, int code, String measyTrxNo) {
		// The gate always echoes the merchant number T1; the MEasy number is null when the
		// transaction never got one from the server.
		waitUntil(act::isFinishing);
		assertEquals(code, shadowOf(act).getResultCode());
		assertEquals("T1", shadowOf(act).getResultIntent().getStringExtra(MeasyClient.TRX_RESULT_PARAM_TRXNO));
		assertEquals(measyTrxNo, shadowOf(act).getResultIntent().getStringExtra(MeasyClient.TRX_RESULT_PARAM_MEASY_TRXNO));
	}

	/** Plays the web authorization page to its login-result URL and hands WEBActivity's result back. */
	private void webLogin(Activity gate, String result) {
		webLogin(gate, nextStarted(gate), result);
	}

	private void webLogin(Activity gate, IntentForResult started, String result) {
		// The request code the gate uses for WEBActivity; the same value is expected in the SMS
		// tests and in GateRulesTest.isGatewayRequest.
		assertEquals(559680002, started.requestCode);
		WEBActivity web = Robolectric.buildActivity(WEBActivity.class, started.intent).setup().get();
		WebView view = find(web.getWindow().getDecorView(), WebView.class).get(0);
		// The auth page is loaded from the stub server with the transaction's MEasy number, so
		// this only holds for the first transaction, M1.
		assertEquals(server.url() + "/measy/vibo/auth?measyTrxNo=M1", shadowOf(view).getLastLoadedUrl());
		// Navigating to the loginresult URL is intercepted (true) and finishes WEBActivity; its
		// result code and intent are then delivered to the gate as if the system did it.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, server.url() + "/measy/vibo/loginresult?measyTrxNo=M1&" + result));
		assertTrue(web.isFinishing());
		shadowOf(gate).receiveResult(started.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
	}

	@Test
	public void uiModePaysThroughTheWebGateway() {
		Activity gate = start(true);
		// The confirm screen must be present before continuing; only its text is checked here.
		waitUntil(() -> withText(gate.getWindow().getDecorView(), TextView.class, "請確認您購買的商品內容，按下繼續後，將會繼續進行交易。") != null);
		press(gate, "繼續");
		webLogin(gate, "status=success");
		// The stub is not set to paid, so a successful login still ends on the failure text, while
		// the report sent to the server still carries status "success".
		waitUntil(() -> withText(gate.getWindow().getDecorView(), TextView.class, "扣款失敗") != null);
		assertEquals("success", server.reports.get(0).optJSONObject("payResult").optString("status"));
		press(gate, "確定");
		// Closing the failure screen ends with TRX_RESULT_ERROR_OP but keeps the MEasy number M1.
		finished(gate, MeasyClient.TRX_RESULT_ERROR_OP, "M1");
	}

	@Test
	public void uiModePaysThroughTheFetGateway() throws Exception {
		FetGatewayServer fet = new FetGatewayServer();
		try {
			// The subscriber is set up as bound with password 1234, and the stub is paid for
			// amount "50" to match the order from start.
			fet.addSubscriber(IMSI, "0912345678", true, "1234");
			fet.setPaid("50");
			server.setPaid(true);
			System.setProperty(FetIapSDK.HOST_PROPERTY, fet.url());
			// Operator 46601 instead of the default 46692 is what sends this transaction to the
			// FET gateway, shown by the FetClient.FET request code that follows.
			sim("46601", TelephonyManager.SIM_STATE_READY);
			Activity gate = start(true);
			press(gate, "繼續");
			IntentForResult started = nextStarted(gate);
			assertEquals(FetClient.FET, started.requestCode);
			FetLoginActivity login = Robolectric.buildActivity(FetLoginActivity.class, started.intent).setup().get();
			// The login screen fills the account field with the MSISDN that the FET stub returns
			// for the IMSI, so the test waits for that value before typing the password.
			waitUntil(() -> find(login.getWindow().getDecorView(), EditText.class).size() == 2
					&& "0912345678".contentEquals(find(login.getWindow().getDecorView(), EditText.class).get(0).getText()));
			find(login.getWindow().getDecorView(), EditText.class).get(1).setText("1234");
			// The first ImageButton serves twice: here it logs in, and after the result page
			// appears it confirms and finishes FetLoginActivity.
			find(login.getWindow().getDecorView(), ImageButton.class).get(0).performClick();
			waitUntil(() -> !find(login.getWindow().getDecorView(), LoginResultLayout.class).isEmpty());
			find(login.getWindow().getDecorView(), ImageButton.class).get(0).performClick();
			assertEquals(0, shadowOf(login).getResultCode());
			shadowOf(gate).receiveResult(started.intent, 0, shadowOf(login).getResultIntent());
			finished(gate, MeasyClient.TRX_RESULT_STATUS_SUCCESS, "M1");
			// The FET return code is passed on unchanged to the MEasy server in the pay report.
			assertEquals(FetClient.RESULT_AUTH_SUCESS, server.reports.get(0).optJSONObject("payResult").optString("returnCode"));
		} finally {
			// Stopped and cleared in finally so that a failed assertion does not leave the FET
			// stub or the host property behind for later tests.
			fet.stop();
			System.clearProperty(FetIapSDK.HOST_PROPERTY);
		}
	}

	@Test
	public void nonUiModeConfirmsWithoutAScreen() {
		server.setPaid(true);
		// Without UI there is no confirm button, and the gate goes straight to the web gateway.
		Activity gate = start(false);
		webLogin(gate, "status=success");
		finished(gate, MeasyClient.TRX_RESULT_STATUS_SUCCESS, "M1");
	}

	@Test
	public void uiSmsActivationComesBeforeThePayment() {
		server.requireSms(true);
		Activity gate = start(true);
		press(gate, "繼續");
		IntentForResult sms = nextStarted(gate);
		// The SMS is sent through the SMS app with an sms: URI and the body "MEASY" followed by
		// the MEasy number.
		assertEquals(55968001, sms.requestCode);
		assertEquals("sms:55968", sms.intent.getDataString());
		assertEquals("MEASY M1", sms.intent.getStringExtra("sms_body"));
		// The SMS app reporting RESULT_OK does not count as activation; the stub only treats the
		// number as activated after deliverSms.
		shadowOf(gate).receiveResult(sms.intent, Activity.RESULT_OK, null);
		// not yet arrived: the screen offers to resend or check again
		press(gate, "確定");
		// While the SMS has not arrived, pressing OK leaves the gate on a screen that offers to
		// resend.
		assertNotNull(withText(gate.getWindow().getDecorView(), Button.class, "重新發送"));
		server.deliverSms("MEASY M1");
		press(gate, "確定");
		// Once the stub has the SMS, checking again moves on to WEBActivity.
		assertEquals(559680002, nextStarted(gate).requestCode);
	}

	@Test
	public void nonUiSmsResendGoesOnToThePayment() {
		server.requireSms(true);
		Activity gate = start(false);
		// In non-UI mode the SMS step is confirmed in a dialog instead of a screen.
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("MEASY M1", nextStarted(gate).intent.getStringExtra("sms_body"));
		AlertDialog resend = latestDialog();
		// The gate checks again after the SMS app returns; because the stub has no SMS yet, it
		// shows this resend dialog.
		assertEquals("尚未收到開通簡訊，請按繼續重新發送。", shadowOf(resend).getMessage().toString());
		server.deliverSms("MEASY M1");
		click(resend, AlertDialog.BUTTON_POSITIVE);
		// the SMS goes out again, and the payment starts
		IntentForResult first = nextStarted(gate);
		IntentForResult second = nextStarted(gate);
		// The resend and the payment start together and their order is not fixed, so they are told
		// apart by request code and checked by their sum.
		IntentForResult sms = first.requestCode == 55968001 ? first : second;
		assertEquals("MEASY M1", sms.intent.getStringExtra("sms_body"));
		assertEquals(55968001 + 559680002, first.requestCode + second.requestCode);
		// the SMS app's return changes nothing, and the payment ends as without a re-send
		server.setPaid(true);
		shadowOf(gate).receiveResult(sms.intent, Activity.RESULT_OK, null);
		// The payment then goes on through the start that was not the SMS.
		webLogin(gate, sms == first ? second : first, "status=success");
		finished(gate, MeasyClient.TRX_RESULT_STATUS_SUCCESS, "M1");
	}

	@Test
	public void cancelOrBackOnTheConfirmScreenIsAUserCancel() {
		Activity gate = start(true);
		press(gate, "取消");
		// Cancel on the confirm screen still returns M1, because the server assigned it before the
		// screen was shown.
		finished(gate, MeasyClient.TRX_RESULT_STATUS_USER_CANCEL, "M1");
		Activity again = start(true);
		waitUntil(() -> withText(again.getWindow().getDecorView(), Button.class, "繼續") != null);
		// The back key is consumed (true) and ends the second transaction, M2, as a user cancel as
		// well.
		assertTrue(again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		finished(again, MeasyClient.TRX_RESULT_STATUS_USER_CANCEL, "M2");
	}

	@Test
	public void gatewayOrSmsResultsWithoutDataOrStateGoOn() {
		// the web screen closes without a result intent: the payment is reported without a status
		Activity gate = start(true);
		press(gate, "繼續");
		// A cancelled WEBActivity with a null intent is not treated as an error; the gate still
		// reports to the server, and payResult has no status key.
		shadowOf(gate).receiveResult(nextStarted(gate).intent, Activity.RESULT_CANCELED, null);
		waitUntil(() -> withText(gate.getWindow().getDecorView(), TextView.class, "扣款失敗") != null);
		assertFalse(server.reports.get(0).optJSONObject("payResult").has("status"));

		// the gate is recreated while the SMS app is open: the new one runs its own transaction
		server.requireSms(true);
		// The second part reuses the same client and host; a controller is kept so the gate can be
		// recreated.
		client.executeTrx("T1", 50, "金幣", false);
		ActivityController<GateActivity> controller = Robolectric.buildActivity(GateActivity.class, shadowOf(host).getNextStartedActivityForResult().intent).setup();
		press(controller.get(), "繼續");
		IntentForResult sms = nextStarted(controller.get());
		// The server is stopped before recreation, so the new gate's own initialization fails and
		// it cannot reuse the first gate's transaction.
		server.stop();
		controller.recreate();
		// The old SMS result is delivered to the recreated activity, which ends with a network
		// error and no MEasy number, since it never got one.
		shadowOf(controller.get()).receiveResult(sms.intent, Activity.RESULT_OK, null);
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		finished(controller.get(), MeasyClient.TRX_RESULT_ERROR_NETWORK, null);
	}

	@Test
	public void unreachableServerEndsWithNetworkError() {
		server.stop();
		Activity gate = start(false);
		// The error dialog has to be confirmed before the gate finishes.
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		finished(gate, MeasyClient.TRX_RESULT_ERROR_NETWORK, null);
	}

	@Test
	public void deviceWithoutSimIsRefusedBeforeAnyPayment() {
		sim("", TelephonyManager.SIM_STATE_ABSENT);
		// A null subscriber ID together with an absent SIM makes the gate refuse before it starts
		// any activity.
		shadowOf(telephony()).setSubscriberId(null);
		Activity gate = start(false);
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		finished(gate, MeasyClient.TRX_RESULT_ERROR_NON_SIM, null);
		assertEquals(null, shadowOf(gate).getNextStartedActivityForResult());
	}

	@Test
	public void executeTrxChecksItsParameters() {
		// Each row breaks one argument: an empty merchant number, a zero amount, or an empty
		// product name.
		String[][] calls = { { "", "50", "P" }, { "T", "0", "P" }, { "T", "50", "" } };
		for (String[] c : calls) {
			try {
				client.executeTrx(c[0], Double.parseDouble(c[1]), c[2], false);
				fail();
			} catch (MeasyException e) {
				assertEquals("error_param_invalid", e.getErrorCode());
			}
		}
		// After release, the client raises a different error code whose message is prefixed with
		// the method name, and no gate is started.
		client.release();
		try {
			client.executeTrx("T", 50, "P", false);
			fail();
		} catch (MeasyException e) {
			assertEquals("executeTrx, error_param_not_exist: error_param_not_exist", e.getMessage());
		}
		assertEquals(null, shadowOf(host).getNextStartedActivityForResult());
	}

	@Test
	public void isValidEnvWantsATaiwanSim() {
		// The network operator is set once, so the later SIM changes are checked against it.
		shadowOf(telephony()).setNetworkOperator("46692");
		sim("46601", TelephonyManager.SIM_STATE_READY);
		assertTrue(client.isValidEnv());
		sim("46001", TelephonyManager.SIM_STATE_READY);
		assertFalse(client.isValidEnv());
		sim("46601", TelephonyManager.SIM_STATE_ABSENT);
		assertFalse(client.isValidEnv());
		// no SIM operator code: the network's MCC counts
		sim("", TelephonyManager.SIM_STATE_READY);
		assertTrue(client.isValidEnv());
	}

	@Test
	public void sampleHostShowsTheReturnedCodeAndNumbers() {
		// MainActivity uses its own account and key, so they are registered on the stub first.
		server.addMerchant("YOUR_ACCOUNT", "YOUR_APP_KEY");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(com.zentefen.mj.android.R.id.main_button_pay).performClick();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		main.findViewById(com.zentefen.mj.android.R.id.main_button_pay).performClick();
		// A second tap while the first transaction is still open starts nothing.
		assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
		GateActivity gate = Robolectric.buildActivity(GateActivity.class, started.intent).setup().get();
		press(gate, "取消");
		shadowOf(main).receiveResult(started.intent, shadowOf(gate).getResultCode(), shadowOf(gate).getResultIntent());
		// The merchant number is generated by MainActivity, so it is read from the intent the gate
		// received.
		String trxNo = started.intent.getStringExtra(MeasyClient.PARAM_TRXNO);
		assertEquals("結果：TRX_RESULT_STATUS_USER_CANCEL", ((TextView) main.findViewById(com.zentefen.mj.android.R.id.main_text_result)).getText().toString());
		assertEquals("商家交易號：" + trxNo, ((TextView) main.findViewById(com.zentefen.mj.android.R.id.main_text_trxno)).getText().toString());
		assertEquals("MEasy交易號：M1", ((TextView) main.findViewById(com.zentefen.mj.android.R.id.main_text_measy_trxno)).getText().toString());
	}

	@Test
	public void webScreenFollowsOutsideLinksAndItsButtons() {
		Activity gate = start(true);
		press(gate, "繼續");
		IntentForResult started = nextStarted(gate);
		// BarEnable is added to the intent so that WEBActivity shows its button bar and progress
		// bar.
		ActivityController<WEBActivity> controller = Robolectric.buildActivity(WEBActivity.class, started.intent.putExtra("BarEnable", true)).setup();
		WEBActivity web = controller.get();
		View root = web.getWindow().getDecorView();
		WebView view = find(root, WebView.class).get(0);
		ProgressBar progress = find(root, ProgressBar.class).get(0);
		// The progress bar follows page loading: VISIBLE from onPageStarted and GONE after
		// onPageFinished.
		shadowOf(view).getWebViewClient().onPageStarted(view, "https://a.example/", null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		shadowOf(view).getWebViewClient().onPageFinished(view, "https://a.example/");
		assertEquals(View.GONE, progress.getVisibility());

		// a link out of the web flow opens in another app; coming back shows this transaction's login result
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "carrierlogin://auth?t=1"));
		assertEquals("carrierlogin://auth?t=1", shadowOf(web).getNextStartedActivity().getDataString());
		// On resume WEBActivity loads the loginresult page with action=auth; the last WebView
		// found is checked, as that is the one showing the page.
		controller.pause().resume();
		List<WebView> views = find(root, WebView.class);
		assertEquals(server.url() + "/measy/vibo/loginresult?measyTrxNo=M1&action=auth", shadowOf(views.get(views.size() - 1)).getLastLoadedUrl());

		List<ImageButton> buttons = find(root, ImageButton.class);
		// The third ImageButton opens the error-feedback page of the server for this transaction.
		buttons.get(2).performClick();
		assertEquals(server.url() + "/measy/feedbackerror?measyTrxNo=M1", shadowOf(web).getNextStartedActivity().getDataString());
		// The first ImageButton cancels, with result code 201 and ErrorCode error_user_cancel,
		// which WEBGate.parseResult maps to that status.
		buttons.get(0).performClick();
		assertEquals(201, shadowOf(web).getResultCode());
		assertEquals("error_user_cancel", shadowOf(web).getResultIntent().getStringExtra("ErrorCode"));
	}
}
