/*
 * Robolectric tests pin down how the Fet payment client turns gateway codes into E-codes, and how
 * TransactionManager maps a stored status code and registration flag to a status constant and a
 * message for the user. The first test calls MWPSDKOutput's static translator, its JSON parse and
 * the SAX handler directly. The second builds one TransactionManager on an Activity whose intent
 * carries the six FetClient extras. Before each setStatus call it writes the manager's private
 * status fields by reflection, so each assertion sees only the code it just set.
 */
package com.peltarel.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.peltarel.iap.bean.MWPSDKOutput;
import com.peltarel.iap.client.FetClient;
import com.peltarel.iap.core.TransactionManager;
import com.peltarel.iap.helper.MWPSDKHandler;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FetRulesTest {

	@Test
	public void returnCodeTranslatorPrefersKnownExternalCode() throws Exception {
		// The second argument wins when it is a known code: the first code alone would give the
		// success code, yet 1020000002 yields E04450003.
		assertEquals("E04450003", MWPSDKOutput.returnCodeTranslator("0000000000", "1020000002"));
		// A null first code is accepted as long as the second code is known.
		assertEquals("E04450008", MWPSDKOutput.returnCodeTranslator(null, "1200020033"));
		// An unknown second code falls back to translating the first one, which gives the success
		// code here.
		assertEquals("E00000000", MWPSDKOutput.returnCodeTranslator("0000000000", "1999999999"));
		assertEquals("E04450006", MWPSDKOutput.returnCodeTranslator("2050260022", null));
		// A first code that matches no entry, even one far shorter than ten digits, maps to the
		// catch-all E04459900.
		assertEquals("E04459900", MWPSDKOutput.returnCodeTranslator("123", null));

		// parse sends the code field through the same translator. The test expects isReg to be Y
		// even though the JSON carries N, so parse does not simply copy that field.
		MWPSDKOutput out = MWPSDKOutput.parse(new JSONObject("{\"code\":\"2050260000\",\"message\":\"m\",\"isReg\":\"N\",\"payAmt\":\"5\"}"));
		assertEquals("E04450010", out.getReturnCode());
		assertEquals("Y", out.getIsReg());
		assertEquals("5", out.getPayAmt());
		// The JSON has no approved-code field, so the getter returns null.
		assertNull(out.getApprovedCode());

		// an indented XML reply: the whitespace after each element leaves its value
		MWPSDKHandler handler = new MWPSDKHandler();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		String xml = "<reply>\n  <returnCode>E00000000</returnCode>\n  <description>ok</description>\n</reply>";
		factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
		assertEquals("E00000000", handler.getMWPSDKOutput().getReturnCode());
		assertEquals("ok", handler.getMWPSDKOutput().getDescription());
	}

	private TransactionManager manager() throws Exception {
		// The permission and subscriber id are set before the constructor runs, and the subscriber
		// id matches the IMSI passed as an intent extra.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId("466010000000001");
		Intent intent = new Intent().putExtra(FetClient.PARAM_SPID, "S").putExtra(FetClient.PARAM_SERVICEID, "V")
				.putExtra(FetClient.PARAM_XID, "X").putExtra(FetClient.PARAM_PRICE, "10")
				.putExtra(FetClient.PARAM_PRODUCTNAME, "P").putExtra(FetClient.PARAM_IMSI, "466010000000001");
		// create() runs onCreate, so the activity already holds the intent when TransactionManager
		// receives it.
		return new TransactionManager(Robolectric.buildActivity(Activity.class, intent).create().get());
	}

	/** Puts the payment state in place as requestPayment leaves it, then applies setStatus. */
	private static int status(TransactionManager tm, String code, String isReg) throws Exception {
		set(tm, "l_statusCode", code);
		set(tm, "l_statusMsg", "訊息");
		// Only isReg is set on the output. The code and message come from the fields written just
		// above, so setStatus's result depends on the manager's own state.
		MWPSDKOutput out = new MWPSDKOutput();
		out.setIsReg(isReg);
		tm.setStatus(out);
		return tm.getStatus();
	}

	private static void set(TransactionManager tm, String name, String value) throws Exception {
		// getDeclaredField finds only fields declared on TransactionManager itself, not inherited
		// ones. Renaming either field makes this helper throw NoSuchFieldException.
		Field f = TransactionManager.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(tm, value);
	}

	@Test
	public void setStatusAndResultMessageFollowTheCode() throws Exception {
		TransactionManager tm = manager();
		// A null status code, meaning no payment result yet, is expected to give LOGIN even with
		// isReg Y.
		assertEquals(tm.LOGIN, status(tm, null, "Y"));
		assertEquals(tm.RESULT_SUCESS, status(tm, "E00000000", "Y"));
		// The same success code with isReg N gives RESULT_OTP instead of RESULT_SUCESS.
		assertEquals(tm.RESULT_OTP, status(tm, "E00000000", "N"));
		assertEquals("尚未完成簡訊驗證，交易未完成", tm.getResultMsg());
		// Relogin-type codes produce a message that puts the code in full-width parentheses,
		// followed by a fixed description for that code.
		assertEquals(tm.RESULT_ERROR_RELOGIN, status(tm, "E04450003", "Y"));
		assertEquals("請重新登入（E04450003）：密碼錯誤", tm.getResultMsg());
		assertEquals(tm.NONACTIVE_ERROR, status(tm, "E04450009", "Y"));
		assertEquals("請重新登入（E04450009）：門號尚未開通小額付款", tm.getResultMsg());
		assertEquals(tm.RESULT_ERROR, status(tm, "E04450004", "Y"));
		assertEquals("請重新登入（E04450004）：密碼錯誤超過三次，帳號已鎖定", tm.getResultMsg());
		// Only the message is checked for this code; the returned status is not asserted.
		status(tm, "E04450015", "Y");
		assertEquals("請重新登入（E04450015）：超過小額付款額度", tm.getResultMsg());
		// A code with no fixed description uses a different prefix and appends the stored
		// l_statusMsg value, here the one written by status().
		status(tm, "E04450006", "Y");
		assertEquals("交易失敗（E04450006）：訊息", tm.getResultMsg());
	}
}
