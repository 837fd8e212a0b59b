/*
 * Hosts the game. On create it hands itself to GSGameInstance and GameInstance, which then route
 * the engine's messages to handleMessage, and it stacks the popup web layer under the store's
 * PurchaseLayout in one frame. handleMessage maps the web-layer message types to calls on the two
 * layers and passes every other type to PurchaseLayout. Results from the payment gate and in-app
 * billing, and permission answers, become engine messages or store and SDK calls. The resume,
 * pause and destroy callbacks are forwarded to the layers and the ad SDK.
 */
package com.zentefen.mj;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import com.obtario.measy.client.MeasyClient;
import com.sylelor.GSCodaPay;
import com.sylelor.GSGameInstance;
import com.sylelor.GSGoogleAD;
import com.sylelor.GSInvitePlay;
import com.sylelor.GSPermissionEnum;
import com.sylelor.GSWebViewPopupLayout;
import com.zentefen.mj.GameInstance.ZenteFenMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The game's activity: joins GameInstance, the SDK layer and the two web layers (the store's
 * PurchaseLayout and the game's web page), and turns the engine's messages into their calls.
 */
public class GameActivity extends Activity implements Handler.Callback {

	/**
	 * Static, so the layers can be reached without the activity; each onCreate replaces them.
	 */
	public static PurchaseLayout mPurchaseLayout;
	public static GSWebViewPopupLayout mWebLayout;

	/**
	 * Whether the store's web content has been initialized; it is set once per activity instance.
	 */
	private boolean mStoreShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered first, because SDK classes such as GSSMSReceiver and GSDeviceInfo reach the
		// activity through GSGameInstance.
		GSGameInstance.getSharedInstance().setActivity(this);
		GameInstance.getSharedInstance().setApplicationContext(this);
		GameInstance.getSharedInstance().setMessageProcessor(this);
		GameInstance.getSharedInstance().extractHtmlPack();

		FrameLayout content = new FrameLayout(this);
		mWebLayout = new GSWebViewPopupLayout(this);
		// Hidden until the engine sends COCOS2D_MESSAGE_WEBVIEW_SET_VISIBILITY.
		mWebLayout.setVisibility(View.GONE);
		content.addView(mWebLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Added second, so it is drawn over the popup web layer when both are visible.
		mPurchaseLayout = new PurchaseLayout(this);
		content.addView(mPurchaseLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(content);

		GSInvitePlay.parserIntent(getIntent());
	}

	/**
	 * The engine's messages (GameInstance.postMessage): the web layers' own are turned into their
	 * calls, every other goes to the store.
	 */
	public boolean handleMessage(Message msg) {
		switch (ZenteFenMessages.valueOf(msg.what)) {
			case COCOS2D_MESSAGE_PURCHASE_WEBVIEW_SET_MARGINS:
				// obj holds four floats in the order setWebViewMargins takes them.
				float[] margins = (float[]) msg.obj;
				mPurchaseLayout.setWebViewMargins(margins[0], margins[1], margins[2], margins[3]);
				return true;
			case COCOS2D_MESSAGE_PURCHASE_WEBVIEW_SET_VISIBILITY:
				// arg1 follows the layout's flag rule: above 0 hides, anything else shows.
				mPurchaseLayout.setIsVisible(msg.arg1);
				// The store's web content is initialized only the first time the store becomes
				// visible, so a store that stays hidden loads nothing.
				if (!mStoreShown && mPurchaseLayout.getIsVisible()) {
					mStoreShown = true;
					mPurchaseLayout.initializeWeb();
				}
				return true;
			case COCOS2D_MESSAGE_PURCHASE_HASEWEBVIEW_LOAD_BY_QUERYSTRING:
				mPurchaseLayout.loadPurchaseHomePageByQueryString((String) msg.obj);
				return true;
			case COCOS2D_MESSAGE_PURCHASE_HASEWEBVIEW_LOAD_BY_URL:
				mPurchaseLayout.loadURL((String) msg.obj);
				return true;
			case COCOS2D_MESSAGE_PURCHASE_WEBVIEW_GO_HOME:
				mPurchaseLayout.webviewGoHome();
				return true;
			case COCOS2D_MESSAGE_WEBVIEW_SET_VISIBILITY:
				// A URL in obj is loaded before the visibility change; with obj null, the last
				// page stays, e.g. arg1 0 plus a URL shows that page.
				if (msg.obj != null) {
					mWebLayout.loadURL((String) msg.obj);
				}
				mWebLayout.setIsVisible(msg.arg1);
				return true;
			case COCOS2D_MESSAGE_WEBVIEW_REFRESH:
				mWebLayout.refresh();
				return true;
			default:
				// PurchaseLayout's answer becomes this method's return value.
				return mPurchaseLayout.handleMessage(msg);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == MeasyClient.REQUESTCODE_EXECUTE_TRX) {
			// Only TRX_RESULT_STATUS_SUCCESS counts as paid, and the raw code goes along as a
			// string; a cancel from the gate's close button arrives with arg1 0.
			boolean paid = resultCode == MeasyClient.TRX_RESULT_STATUS_SUCCESS;
			GameInstance.postMessage(ZenteFenMessages.PURCHASE_MEASY_RESULT.ordinal(), paid ? 1 : 0, 0, String.valueOf(resultCode));
		} else if (requestCode == GameInstance.ACTIVITY_IAB_REQUEST_CODE && mPurchaseLayout.getIabHelper() != null) {
			mPurchaseLayout.getIabHelper().handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Collects each permission whose grant result is not PERMISSION_GRANTED.
		List<String> denied = new ArrayList<String>();
		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				denied.add(permissions[i]);
			}
		}
		// Request codes are GSPermissionEnum ordinals, e.g. READ_PHONE_STATE is 1, so reordering
		// the enum changes which branch an answer takes.
		if (requestCode == GSPermissionEnum.READ_PHONE_STATE.ordinal()) {
			if (denied.isEmpty()) {
				// The gate is created only when every requested permission was granted; a denial
				// produces no call here.
				mPurchaseLayout.createMeasy();
			}
		} else if (requestCode == GSPermissionEnum.SMS_SDK_CODAPAY.ordinal()) {
			if (denied.isEmpty()) {
				// On full grant, the whole requested list is passed on as granted.
				GSCodaPay.onPermissionsGranted(requestCode, Arrays.asList(permissions));
			} else {
				GSCodaPay.onPermissionsDenied(requestCode, denied);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both web layers pause and resume together with the activity.
		mPurchaseLayout.onResume();
		mWebLayout.onResume();
		GSGoogleAD.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPurchaseLayout.onPause();
		mWebLayout.onPause();
		GSGoogleAD.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPurchaseLayout.onDestroy();
		GSGoogleAD.onDestroy(this);
		// GameInstance is torn down last, after the store and the ad SDK.
		GameInstance.getSharedInstance().onDestroy();
	}
}
