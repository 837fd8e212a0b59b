/*
 * The README's run of the game under Robolectric (the Android host here), with the engine
 * stand-in: launches GameActivity, posts the store messages the engine sends when the player opens
 * the shop, lets the store page credit money, and prints what the game shows and what the engine
 * received.
 * mvn -B -q test -Dtest=GameSampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;
import static testing.TestUtil.find;

import android.os.Looper;

import com.zentefen.mj.GSWebView;
import com.zentefen.mj.GameActivity;
import com.zentefen.mj.GameInstance;
import com.zentefen.mj.GameInstance.ZenteFenMessages;
import com.zentefen.mj.Communication.GetHost;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class GameSampleRun {

	@Test
	public void run() throws Exception {
		PortalServer portal = new PortalServer();
		System.setProperty(GetHost.HOST_PROPERTY, portal.host());
		Engine.reset();
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		System.out.println("GameActivity started; store shown: " + GameActivity.mPurchaseLayout.getIsVisible());

		System.out.println("engine: opens the store");
		GameInstance.postMessage(ZenteFenMessages.COCOS2D_MESSAGE_PURCHASE_WEBVIEW_SET_MARGINS.ordinal(), 0, 0, new float[] { 0, 40, 0, 0 });
		GameInstance.postMessage(ZenteFenMessages.COCOS2D_MESSAGE_PURCHASE_WEBVIEW_SET_VISIBILITY.ordinal(), 0, 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		GSWebView web = find(GameActivity.mPurchaseLayout, GSWebView.class).get(0);
		System.out.println("store shown: " + GameActivity.mPurchaseLayout.getIsVisible());
		System.out.println("store page: " + shadowOf(web).getLastLoadedUrl());

		System.out.println("store page: credits 1500 coins");
		Object bridge = shadowOf(web).getJavascriptInterface("zentefen");
		Method run = bridge.getClass().getMethod("runOnAndroidJavaScript", String.class);
		run.setAccessible(true);
		run.invoke(bridge, "{\"cmd\":\"set_gmoney\",\"gmoney\":\"1500\"}");
		shadowOf(Looper.getMainLooper()).idle();
		for (String call : Engine.log) {
			System.out.println("engine received: " + call);
		}
		game.finish();
		portal.stop();
	}
}
