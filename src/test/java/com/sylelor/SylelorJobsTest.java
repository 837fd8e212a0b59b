/*
 * Robolectric tests drive the Sylelor bridge classes (Coda Pay checkout, rewarded video ads,
 * invite links and purchase analytics) against stub SDKs and a stub engine. Engine.log records
 * each call the bridges hand back to the game. Stub state is static, so setUp resets it and gives
 * GSGameInstance a fresh activity before every test. Work the bridges post to the main looper runs
 * only when a test idles the looper, which is why assertions on callbacks or dialogs come after
 * idle().
 */
package com.sylelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.codapayments.sdk.CodaPaySwitch;
import com.codapayments.sdk.model.PayInfo;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class SylelorJobsTest {

	/**
	 * Country and currency arrive as strings; the test expects them parsed to the ints 702 and
	 * 458, and item prices read as doubles.
	 */
	private static final String ORDER = "{\"orderId\":\"O1\",\"country\":\"702\",\"currency\":\"458\",\"apiKey\":\"K\","
			+ "\"items\":[{\"code\":\"c1\",\"name\":\"金幣\",\"price\":30},{\"code\":\"c2\",\"name\":\"鑽石\",\"price\":20}],"
			+ "\"profile\":{\"user_id\":\"u1\"}}";
	/**
	 * The permissions Coda Pay is expected to request, in this order; the request assertion
	 * compares them as a list.
	 */
	private static final List<String> PERMS = Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS);

	private Activity activity;

	@Before
	public void setUp() {
		// Each stub is reset because static state survives between tests. reset(false) makes the
		// Coda stub report an unpaid checkout, and failLoads false lets ad loads succeed.
		Engine.reset();
		CodaPaySwitch.reset(false);
		RewardedVideoAd.failLoads = false;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		GSGameInstance.getSharedInstance().setActivity(activity);
	}

	private static void idle() {
		// Runs every task already posted to the main looper, including dialog clicks and bridge
		// callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String dialogMessage() {
		// Reads the message of the most recent alert dialog shown anywhere in the test.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void grant() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS.toArray(new String[0]));
	}

	@Test
	public void codaPayAsksForPermissionsThenPaysUnpaid() {
		// With a rationale due for READ_PHONE_STATE, excute first shows an explanation dialog
		// instead of requesting the permissions at once.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
		GSCodaPay.excute(ORDER);
		assertEquals("付款需要讀取電話狀態與簡訊的權限", dialogMessage());
		// Only the positive button leads on to the system permission request, which runs once the
		// looper is idled.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The request code is the enum's ordinal, and the same code is handed back to
		// onPermissionsGranted below.
		assertEquals(GSPermissionEnum.SMS_SDK_CODAPAY.ordinal(), request.requestCode);
		assertEquals(PERMS, Arrays.asList(request.requestedPermissions));
		// Nothing reaches the payment stub while the permissions are still ungranted.
		assertTrue(CodaPaySwitch.payments().isEmpty());

		grant();
		// Robolectric does not deliver the permission result itself, so the test calls the grant
		// callback with the recorded request code.
		GSCodaPay.onPermissionsGranted(request.requestCode, PERMS);
		idle();
		PayInfo pay = CodaPaySwitch.payments().get(0);
		assertEquals("O1", pay.orderId);
		assertEquals("K", pay.apiKey);
		assertEquals(702, pay.country);
		assertEquals(458, pay.currency);
		assertEquals("Production", pay.environment);
		assertEquals("c2", pay.items.get(1).code);
		assertEquals("鑽石", pay.items.get(1).name);
		assertEquals(20.0, pay.items.get(1).price, 0);
		assertEquals("u1", pay.profile.get("user_id"));
		// The stub reports unpaid, so a dialog appears and the engine gets a single close
		// callback.
		assertEquals("Payment not completed", dialogMessage());
		assertEquals(Arrays.asList("GSCodaPay.onHandleClose"), Engine.log);
	}

	@Test
	public void codaPayDeniedShowsToastOrSettings() {
		// While both permissions still allow a rationale, a denial only shows a toast.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_SMS, true);
		GSCodaPay.onPermissionsDenied(0, PERMS);
		assertEquals("未取得權限，無法使用此付款方式", ShadowToast.getTextOfLatestToast());
		// Once READ_SMS no longer gets a rationale, which Android reports after a permanent
		// denial, the denial offers a dialog whose positive button opens this app's details page
		// in Settings.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_SMS, false);
		GSCodaPay.onPermissionsDenied(0, PERMS);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + activity.getPackageName(), settings.getDataString());
		assertTrue(CodaPaySwitch.payments().isEmpty());
		// Each denial ends the flow, so two denials give two close callbacks.
		assertEquals(Arrays.asList("GSCodaPay.onHandleClose", "GSCodaPay.onHandleClose"), Engine.log);
	}

	@Test
	public void codaPayMalformedOrderClosesAndPaidOrderSucceeds() {
		grant();
		// Truncated JSON makes excute close the flow without calling the payment stub; both
		// permissions are already granted, so no dialog comes first.
		GSCodaPay.excute("{\"orderId\":");
		idle();
		assertEquals(Arrays.asList("GSCodaPay.onHandleClose"), Engine.log);
		assertTrue(CodaPaySwitch.payments().isEmpty());

		Engine.reset();
		// reset(true) makes the stub report a paid checkout, which leads to a success dialog and
		// onHandleResult.
		CodaPaySwitch.reset(true);
		GSCodaPay.excute(ORDER);
		idle();
		assertEquals("購買成功", dialogMessage());
		assertEquals(Arrays.asList("GSCodaPay.onHandleResult"), Engine.log);
	}

	@Test
	public void rewardedAdPlaysAndRewards() {
		// initialize loads an ad, and getHaveGoogleAD reports one as ready.
		GSGoogleAD.initialize(activity, "app-id", "unit-id");
		assertTrue(GSGoogleAD.getHaveGoogleAD());
		GSGoogleAD.showGoogleAD();
		idle();
		// START_AD is ordinal 6, CLOSE_AND_GET_AWARD ordinal 2
		assertEquals(Arrays.asList("GSGoogleAD.googleADCallback 6 -1", "GSGoogleAD.googleADCallback 2 -1"), Engine.log);
		// The test expects another ad to be ready after the reward, so showing an ad also loads
		// the next one.
		assertTrue(GSGoogleAD.getHaveGoogleAD());

		Engine.reset();
		// The listener method is called directly on a fresh instance, as the ad SDK would call it.
		new GSGoogleAD().onRewardedVideoAdClosed();
		idle();
		// closed before the reward: CLOSE, ordinal 1
		assertEquals(Arrays.asList("GSGoogleAD.googleADCallback 1 -1"), Engine.log);
		Engine.reset();

		// With loads failing, the ready flag drops and the engine receives a failed-to-load
		// notification.
		RewardedVideoAd.failLoads = true;
		GSGoogleAD.reloadGoogleAD();
		assertFalse(GSGoogleAD.getHaveGoogleAD());
		assertEquals(Arrays.asList("GSNativeMethod.postNotificationMessage NotifyGoogleAdRewardedVideoAdFailedToLoad"), Engine.log);

		// The test expects MobileAds to return the same stub the bridge uses, so its lifecycle
		// field shows which activity call was forwarded.
		RewardedVideoAd ad = MobileAds.getRewardedVideoAdInstance(activity);
		GSGoogleAD.onPause(activity);
		assertEquals("pause", ad.lifecycle);
		GSGoogleAD.onResume(activity);
		assertEquals("resume", ad.lifecycle);
		GSGoogleAD.onDestroy(activity);
		assertEquals("destroy", ad.lifecycle);
	}

	@Test
	public void inviteLinkReachesTheEngine() {
		// Only the VIEW intent carries a URI; the MAIN intent has none and adds nothing to the
		// log.
		GSInvitePlay.parserIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://invite.example/p?code=AB12")));
		GSInvitePlay.parserIntent(new Intent(Intent.ACTION_MAIN));
		assertEquals(Arrays.asList("GSInvitePlay.receiveInviteUrlString https://invite.example/p?code=AB12"), Engine.log);
	}

	@Test
	public void purchaseAnalyticsGetTheEnginesValues() throws Exception {
		// Of the three calls, only the first (a complete JSON object) is forwarded; the array and
		// the truncated object are dropped.
		GSSylelorSDK.setPurchase("{\"cmd\":\"purchase\",\"item\":\"c1\",\"price\":30,\"tags\":[\"a\"]}");
		GSSylelorSDK.setPurchase("[1,2]");
		GSSylelorSDK.setPurchase("{\"sku\":\"gold_pack_3\",\"amount\":14");
		assertEquals(1, Engine.log.size());
		// Strips the log prefix so the rest can be parsed as the JSON that was sent.
		JSONObject sent = new JSONObject(Engine.log.get(0).substring("GSDataClientNative.setPurchase ".length()));
		// The cmd key is removed and the caller's fields are kept. Five fields supplied by the
		// stub engine (event history, trigger, level, VIP level and decision time) are added.
		assertFalse(sent.has("cmd"));
		assertEquals("c1", sent.getString("item"));
		assertEquals(30, sent.getInt("price"));
		assertEquals("a", sent.getJSONArray("tags").getString(0));
		assertEquals("lobby,shop", sent.getString("events_before_purchase"));
		assertEquals("shop_button", sent.getString("trigger"));
		assertEquals(12, sent.getInt("level"));
		assertEquals(3, sent.getInt("vip_level"));
		assertEquals(45, sent.getInt("decision_duration"));
	}
}
