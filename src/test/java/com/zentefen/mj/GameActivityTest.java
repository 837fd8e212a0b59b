/*
 * Robolectric tests run GameActivity against a local PortalServer and drive its in-game store the
 * way the game does: engine messages go through GameInstance.postMessage, and the store page's
 * commands go through the WebView's zentefen JavaScript interface. setUp resets the shared
 * GameInstance and store flags, points GetHost at the portal with a system property, and builds
 * the activity; tearDown undoes each of these. Results are read from URLs the WebView loaded,
 * requests the portal received, dialogs, started intents and Engine.log. Network jobs finish
 * asynchronously, so tests poll with waitUntil; handler work needs idle().
 */
package com.zentefen.mj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestUtil.find;
import static testing.TestUtil.waitUntil;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.obtario.measy.client.MeasyClient;
import com.obtario.measy2app.GateNonUIActivity;
import com.sylelor.GSDeviceInfo;
import com.sylelor.GSWebViewPopupLayout;
import com.zentefen.mj.Communication.GetHost;
import com.zentefen.mj.GameInstance.ZenteFenMessages;
import com.zentefen.purchaseV3.IabSwitch;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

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
import org.robolectric.shadows.ShadowLog;

import stubs.PortalServer;
import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	private PortalServer portal;
	private ActivityController<GameActivity> controller;
	private GameActivity act;
	private GSWebView web;

	/**
	 * Sets a static field by reflection, private ones included; GameInstanceTest uses it as well.
	 */
	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** A fresh GameInstance and store state, as a new process has them. */
	static void freshGame() throws Exception {
		Engine.reset();
		IabSwitch.reset(false);
		// Clearing sharedInstance makes the next getSharedInstance build a new object, as a
		// restarted process would.
		setStatic(GameInstance.class, "sharedInstance", null);
		// Store flags are static and survive between tests, so the billing v3 flag is reset to
		// off.
		setStatic(PurchaseLayout.class, "bIABV3Enable", false);
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
	}

	@Before
	public void setUp() throws Exception {
		freshGame();
		portal = new PortalServer();
		// Set before the activity is built, so the store URLs it produces point at the local
		// portal.
		System.setProperty(GetHost.HOST_PROPERTY, portal.host());
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		act = controller.get();
	}

	@After
	public void tearDown() {
		// The activity is taken through the rest of its lifecycle before the portal stops and the
		// property is cleared.
		controller.pause().stop().destroy();
		portal.stop();
		System.clearProperty(GetHost.HOST_PROPERTY);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The engine opens the store, as it does when the player taps the shop. */
	private void openStore() {
		// Margins are posted before visibility, in the order the engine sends them.
		GameInstance.postMessage(ZenteFenMessages.COCOS2D_MESSAGE_PURCHASE_WEBVIEW_SET_MARGINS.ordinal(), 0, 0, new float[] { 0, 40, 0, 0 });
		GameInstance.postMessage(ZenteFenMessages.COCOS2D_MESSAGE_PURCHASE_WEBVIEW_SET_VISIBILITY.ordinal(), 0, 0, null);
		idle();
		// The first GSWebView inside the purchase layout is the store page that later commands and
		// assertions use.
		web = find(GameActivity.mPurchaseLayout, GSWebView.class).get(0);
	}

	/** The store page calls its "zentefen" JavaScript interface. */
	private void js(String json) throws Exception {
		// getMethod finds only public methods. setAccessible is still needed because invoking a
		// public method fails when its declaring class is not public, as with an anonymous or
		// private inner class.
		Object bridge = shadowOf(web).getJavascriptInterface("zentefen");
		Method run = bridge.getClass().getMethod("runOnAndroidJavaScript", String.class);
		run.setAccessible(true);
		run.invoke(bridge, json);
		// Idles so any work the command posted to the main thread has run before the caller
		// asserts.
		idle();
	}

	private String loaded() {
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void startShowsTheStoreHomePage() throws Exception {
		assertFalse(GameActivity.mPurchaseLayout.getIsVisible());
		openStore();
		assertTrue(GameActivity.mPurchaseLayout.getIsVisible());
		// The accessor is private and static, so it is invoked by reflection with a null receiver.
		Method showing = GameInstance.class.getDeclaredMethod("getWebViewIsShowing_");
		showing.setAccessible(true);
		assertEquals(true, showing.invoke(null));
		Uri home = Uri.parse(loaded());
		assertEquals(portal.host(), home.getAuthority());
		assertEquals("/mobile/bill.php", home.getPath());
		assertEquals("5", home.getQueryParameter("game"));
		// The home URL carries game, key, bundle, version and payment flags as query parameters;
		// machineid must match the device UUID, whose 36 characters are the standard hyphenated
		// UUID form.
		assertEquals("SK-0001", home.getQueryParameter("PSKEY"));
		assertEquals("com.zentefen.mj.android", home.getQueryParameter("bundleID"));
		assertEquals("16.5.1", home.getQueryParameter("version"));
		assertEquals("32", home.getQueryParameter("payment_bits"));
		assertEquals(36, GSDeviceInfo.getUUID().length());
		assertEquals(GSDeviceInfo.getUUID(), home.getQueryParameter("machineid"));
		assertEquals("1", home.getQueryParameter("drt"));
		// A progress dialog stays up while the home page loads.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// the game's own web page
		GameInstance.postMessage(ZenteFenMessages.COCOS2D_MESSAGE_WEBVIEW_SET_VISIBILITY.ordinal(), 0, 0, "http://news.example/");
		idle();
		assertTrue(GameActivity.mWebLayout.getIsVisible());
		assertEquals("http://news.example/", shadowOf(find(GameActivity.mWebLayout, WebView.class).get(0)).getLastLoadedUrl());
	}

	@Test
	public void inviteLinkInTheLaunchIntentReachesTheEngine() {
		// A second activity is launched with a VIEW intent, so its link goes through the launch
		// path instead of parserIntent.
		Robolectric.buildActivity(GameActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://invite.example/r/77"))).setup();
		// Only GSInvitePlay calls are compared, because starting the activity also logs other
		// engine calls.
		assertEquals(Arrays.asList("GSInvitePlay.receiveInviteUrlString https://invite.example/r/77"), Engine.calls("GSInvitePlay"));
	}

	@Test
	public void browserMoneyAndPlayCommands() throws Exception {
		openStore();
		js("{\"cmd\":\"browser\",\"url\":\"http://shop.example/item?id=3\"}");
		// The URL already has a query, so PSKEY and a rand parameter are appended with an
		// ampersand.
		assertTrue(loaded().startsWith("http://shop.example/item?id=3&PSKEY=SK-0001&rand="));
		// The surrounding spaces are trimmed, and the success notification comes before the money
		// update.
		js("{\"cmd\":\"set_gmoney\",\"gmoney\":\" 1500 \"}");
		assertEquals(Arrays.asList("ProfileData.postNotificationMessage NotifyPurchaseSuccess", "ProfileData.setTMoney 1500"), Engine.calls("ProfileData"));
		// A non-numeric amount is written to the DebugLog tag with the raw value.
		js("{\"cmd\":\"set_gmoney\",\"gmoney\":\"15x\"}");
		assertTrue(ShadowLog.getLogsForTag("DebugLog").get(0).msg.contains("setmoney = 15x"));
		Engine.log.clear();
		// go_play asks the engine to refresh the lobby with 2 and then starts a quick game, in
		// that order.
		js("{\"cmd\":\"go_play\"}");
		assertEquals(Arrays.asList("GameInstance.setNeedRefreshLobby 2", "ProfileData.goQuickPlay"), Engine.log);
	}

	@Test
	public void smsAppCommandOpensTheComposerOrSaysItIsMissing() throws Exception {
		openStore();
		// smsapp starts an smsto: intent for the given phone, with the body in the sms_body extra.
		js("{\"cmd\":\"smsapp\",\"body\":\"BUY 100\",\"phone\":\"0912345678\"}");
		Intent sms = shadowOf(act).getNextStartedActivity();
		assertEquals("smsto:0912345678", sms.getDataString());
		assertEquals("BUY 100", sms.getStringExtra("sms_body"));
		// checkActivities(true) makes startActivity fail for intents no installed activity
		// handles, so the second call takes the missing-app path and shows a dialog instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		js("{\"cmd\":\"smsapp\",\"body\":\"BUY 100\",\"phone\":\"0912345678\"}");
		assertEquals("此裝置不支援簡訊", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private String androidPayment() {
		// Builds an android_payment command whose success, failure and notify URLs all point at
		// the portal.
		return "{\"cmd\":\"android_payment\",\"ret_url\":\"" + portal.url("/ret") + "\",\"fail_url\":\"" + portal.url("/fail")
				+ "\",\"productId\":\"gold100\",\"payload\":\"P1\",\"notify_url\":\"" + portal.url("/notify") + "\"}";
	}

	@Test
	public void androidPaymentUnpaidReportsTheFailure() throws Exception {
		openStore();
		js(androidPayment());
		// Billing finishes off the main thread; the engine's retrieve-payment call marks the end
		// of the attempt.
		waitUntil(() -> Engine.log.contains("GSSylelorSDK.sendRetrievePaymentSocket"));
		// An unpaid purchase reports success=0 plus a message to fail_url, and the store page then
		// loads that URL.
		assertTrue(portal.requests.get(portal.requests.size() - 1).startsWith("/fail?success=0&msg="));
		assertTrue(loaded().startsWith(portal.url("/fail?success=0")));

		// the in-app billing v3 helper, once the engine set it up, ends unpaid the same way
		GameInstance.postMessage(ZenteFenMessages.PURCHASE_GOOGLE_IAB_SETUP.ordinal(), 0, 0, null);
		idle();
		Engine.log.clear();
		js(androidPayment());
		waitUntil(() -> Engine.log.contains("GSSylelorSDK.sendRetrievePaymentSocket"));
		assertTrue(portal.requests.get(portal.requests.size() - 1).startsWith("/failsuccess=0&msg="));
	}

	@Test
	public void paidPurchaseIsSentKeptResentConsumedAndDeleted() throws Exception {
		// reset(true) makes the billing stub report a paid purchase.
		IabSwitch.reset(true);
		openStore();
		GameInstance.postMessage(ZenteFenMessages.PURCHASE_GOOGLE_IAB_SETUP.ordinal(), 0, 0, null);
		idle();
		js(androidPayment());
		// Exactly one request to ret_url is expected for the first payment.
		waitUntil(() -> portal.requests.stream().filter(r -> r.startsWith("/ret?")).count() == 1);
		// The purchase is kept in preferences until a del_purchase command removes it.
		String saved = GameInstance.getSharedInstance().loadPurchaseData();
		assertTrue(saved.startsWith("signedData="));
		assertTrue(Engine.calls("ProfileData.postNotificationMessageWithValue NotifyFinishPurchase").size() == 1);
		// The notify URL receives the purchase token and the package name.
		assertTrue(portal.requests.contains("/notify?token=token-1&packageName=com.zentefen.mj.android"));

		// the next page load sends the kept purchase again
		GameInstance.postMessage(ZenteFenMessages.COCOS2D_MESSAGE_PURCHASE_WEBVIEW_GO_HOME.ordinal(), 0, 0, null);
		idle();
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		idle();
		waitUntil(() -> portal.requests.stream().filter(r -> r.startsWith("/ret?" + saved)).count() == 2);

		// consume_purchase notifies the engine once that consumption finished.
		js("{\"cmd\":\"consume_purchase\",\"token\":\"token-1\",\"productId\":\"gold100\"}");
		assertEquals(1, Engine.calls("ProfileData.postNotificationMessageWithValue NotifyConsumeFinish").size());
		// del_purchase with result 0 reports a failed purchase to the engine and removes the kept
		// data.
		js("{\"cmd\":\"del_purchase\",\"result\":0}");
		assertTrue(Engine.log.contains("ProfileData.postNotificationMessage NotifyPurchaseFail"));
		assertNull(GameInstance.getSharedInstance().loadPurchaseData());

		// with nothing kept, the next payment reaches billing
		js(androidPayment());
		// With no kept purchase left, a new payment goes through billing and adds a third ret
		// request.
		waitUntil(() -> portal.requests.stream().filter(r -> r.startsWith("/ret?")).count() == 3);
	}

	@Test
	public void measyPaymentAsksForThePhoneStateThenPaysWithoutUi() throws Exception {
		openStore();
		// production 0 and the string price 50 are part of the command; the gate intent below
		// carries the price as a double.
		js("{\"cmd\":\"measy_payment\",\"trxNo\":\"T1\",\"productName\":\"金幣\",\"return_url\":\"" + portal.url("/measy?o=1")
				+ "\",\"appKey\":\"KEY\",\"production\":0,\"price\":\"50\"}");
		// The command asks for READ_PHONE_STATE with request code 1 before starting anything.
		assertEquals(1, shadowOf(act).getLastRequestedPermission().requestCode);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The test delivers the permission result itself with the same code 1.
		act.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_PHONE_STATE }, new int[] { PackageManager.PERMISSION_GRANTED });
		// The payment runs in GateNonUIActivity, started for a result, carrying the transaction
		// number and price as extras.
		IntentForResult gate = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(GateNonUIActivity.class.getName(), gate.intent.getComponent().getClassName());
		assertEquals("T1", gate.intent.getStringExtra(MeasyClient.PARAM_TRXNO));
		assertEquals(50.0, gate.intent.getDoubleExtra(MeasyClient.PARAM_PRICE, 0), 0);
		// The test expects an operation-error result to load return_url with err_msg=101 appended
		// after the existing query.
		shadowOf(act).receiveResult(gate.intent, MeasyClient.TRX_RESULT_ERROR_OP, new Intent());
		idle();
		assertEquals(portal.url("/measy?o=1&err_msg=101"), loaded());
	}

	@Test
	public void drtAndFetSmsCommandsLoadTheirCallbacks() throws Exception {
		openStore();
		// The return URL ends in '?', so the drt, go2Android and PSKEY parameters are appended to
		// it directly.
		js("{\"cmd\":\"request_drt\",\"return\":\"" + portal.url("/drt?") + "\"}");
		// idleFor moves the looper clock forward 500 ms, so work posted with a delay also runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(loaded().startsWith(portal.url("/drt?drt=&go2Android=com.zentefen.mj.android&PSKEY=SK-0001")));

		// auto_fill_fetsms waits for an incoming SMS and loads the given URL with the message text
		// appended.
		js("{\"cmd\":\"auto_fill_fetsms\",\"url\":\"" + portal.url("/fetsms?code=") + "\"}");
		// A 3GPP SMS PDU in hex, delivered the same way the system sends the SMS_RECEIVED
		// broadcast.
		byte[] pdu = hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07");
		Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[] { pdu }).putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
		idle();
		// The expected URL is the prefix followed by the message text, with no URL encoding.
		assertEquals(portal.url("/fetsms?code=How are you?"), loaded());
	}

	/**
	 * Turns each pair of hex digits into one byte, so an odd trailing digit is ignored. parseInt
	 * gives 0 to 255, and the cast wraps values over 127: "F0" is 240, which becomes -16.
	 */
	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	@Test
	public void pageLoadProgressAndPopupWindows() {
		openStore();
		// While progress is below 100 the dialog stays up; reaching 100 dismisses it.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 30);
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(progress.isShowing());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertFalse(progress.isShowing());

		// The help window opens as a GSWebViewPopupLayout inside the purchase layout, and the
		// close message removes it again.
		GameInstance.postMessage(ZenteFenMessages.PURCHASE_OPEN_TEACHWINDOW.ordinal(), 0, 0, null);
		idle();
		GSWebViewPopupLayout teach = find(GameActivity.mPurchaseLayout, GSWebViewPopupLayout.class).get(0);
		assertTrue(shadowOf(find(teach, WebView.class).get(0)).getLastLoadedUrl().startsWith("http://www.game-service.example/app/bill_explanation/help_index.php?game=5"));
		GameInstance.postMessage(ZenteFenMessages.PURCHASE_CLOSE_POPWINDOW.ordinal(), 0, 0, null);
		idle();
		assertTrue(find(GameActivity.mPurchaseLayout, GSWebViewPopupLayout.class).isEmpty());
		GameInstance.postMessage(ZenteFenMessages.PURCHASE_OPEN_MEMBERWINDOW.ordinal(), 0, 0, null);
		idle();
		GSWebViewPopupLayout member = find(GameActivity.mPurchaseLayout, GSWebViewPopupLayout.class).get(0);
		assertTrue(shadowOf(find(member, WebView.class).get(0)).getLastLoadedUrl().startsWith("http://www.game-service.example/mobile/mjpoker_viplist/?"));
		// The popup's first button closes it, just like the close message.
		find(member, android.widget.Button.class).get(0).performClick();
		assertTrue(find(GameActivity.mPurchaseLayout, GSWebViewPopupLayout.class).isEmpty());

		// a page's window.open
		WebView.WebViewTransport transport = web.new WebViewTransport();
		Message open = Message.obtain(GameInstance.getSharedInstance().getHandler(), ZenteFenMessages.DO_NOTHING.ordinal(), transport);
		assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, open));
		GSWebViewPopupLayout popup = find(GameActivity.mPurchaseLayout, GSWebViewPopupLayout.class).get(0);
		assertEquals(find(popup, WebView.class).get(0), transport.getWebView());
	}
}
