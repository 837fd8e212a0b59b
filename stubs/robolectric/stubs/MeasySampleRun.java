/*
 * The README's run of the sample MEasy host under Robolectric (the Android host here): starts the
 * MEasy stand-in, gives the device a SIM, opens MainActivity, presses Pay, plays the user through
 * the confirm screen and the web authorization, and prints the three result lines MainActivity
 * shows.
 * mvn -B -q test -Dtest=MeasySampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;
import static testing.TestUtil.find;
import static testing.TestUtil.waitUntil;
import static testing.TestUtil.withText;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.obtario.measy2app.GateActivity;
import com.obtario.measy2app.MainActivity;
import com.obtario.measy2app.ServerConfig;
import com.obtario.measy2app.gate.web.WEBActivity;
import com.zentefen.mj.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Drives each activity by hand, one after another, passing intents and results between them
 * itself.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasySampleRun {

	@Test
	public void run() throws Exception {
		MeasyServer server = new MeasyServer();
		server.addMerchant("YOUR_ACCOUNT", "YOUR_APP_KEY");
		System.setProperty(ServerConfig.SERVER_URL_PROPERTY, server.url());
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId("466921234567890");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("MainActivity: pressing Pay");
		main.findViewById(R.id.main_button_pay).performClick();
		IntentForResult gateIntent = shadowOf(main).getNextStartedActivityForResult();
		GateActivity gate = Robolectric.buildActivity(GateActivity.class, gateIntent.intent).setup().get();
		press(gate, "繼續");
		waitUntil(() -> shadowOf(gate).peekNextStartedActivityForResult() != null);
		IntentForResult webIntent = shadowOf(gate).getNextStartedActivityForResult();
		WEBActivity web = Robolectric.buildActivity(WEBActivity.class, webIntent.intent).setup().get();
		WebView view = find(web.getWindow().getDecorView(), WebView.class).get(0);
		System.out.println("WEBActivity loads " + shadowOf(view).getLastLoadedUrl() + "; the page logs in");
		String measyTrxNo = webIntent.intent.getStringExtra("MeasyTrxNo");
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, server.url() + "/measy/vibo/loginresult?measyTrxNo=" + measyTrxNo + "&status=success");
		// Robolectric does not pass a finished activity's result to the one that started it, so
		// the run does that here.
		shadowOf(gate).receiveResult(webIntent.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		press(gate, "確定");
		shadowOf(main).receiveResult(gateIntent.intent, shadowOf(gate).getResultCode(), shadowOf(gate).getResultIntent());
		for (int id : new int[] { R.id.main_text_result, R.id.main_text_trxno, R.id.main_text_measy_trxno }) {
			System.out.println("MainActivity shows: " + ((TextView) main.findViewById(id)).getText());
		}
		server.stop();
	}

	/**
	 * Waits for the labelled button, clicks it, then drains the main looper so the click's work is
	 * done.
	 */
	private static void press(Activity act, String text) {
		waitUntil(() -> withText(act.getWindow().getDecorView(), Button.class, text) != null);
		System.out.println(act.getClass().getSimpleName() + ": pressing " + text);
		withText(act.getWindow().getDecorView(), Button.class, text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
