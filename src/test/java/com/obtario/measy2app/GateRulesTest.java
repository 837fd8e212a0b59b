/*
 * Unit-tests the gate's rules without an activity: GateParams stage moves, the mapping from server
 * replies to next requests, the forward-only SMS steps in GateState, and how GatewayRegistry,
 * WEBGate and FETGate turn server JSON into request bundles and activity results into report
 * fields. Stages and requests are plain ints, and every rule is checked by traced sequences of
 * calls.
 */
package com.obtario.measy2app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.obtario.measy.client.MeasyClient;
import com.obtario.measy2app.gate.GatewayRegistry;
import com.obtario.measy2app.gate.fet.FETGate;
import com.obtario.measy2app.gate.web.WEBGate;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GateRulesTest {

	/**
	 * A bare GateParams with no context and an empty bundle, placed at a given stage so that one
	 * rule can be tried alone.
	 */
	private static GateParams at(int stage) {
		GateParams p = new GateParams(null, new Bundle());
		p.stage = stage;
		return p;
	}

	@Test
	public void advanceAppliesOnlyWhereTheStageAllows() {
		GateParams p = at(0);
		// From stage 0 only request 1 applies; 2 is refused until smsRequired is set, and each
		// request is refused once it has applied.
		assertFalse(p.advance(2));
		assertTrue(p.advance(1));
		assertFalse(p.advance(1));
		assertFalse(p.advance(2));
		assertFalse(p.advance(4));
		p.smsRequired = true;
		assertTrue(p.advance(2));
		assertTrue(p.advance(3));
		assertEquals(3, p.stage);
		// A request does not always become the stage: from stage 3, request 5 moves to stage 4,
		// and request 3 then moves from 4 to 5.
		assertTrue(p.advance(5));
		assertEquals(4, p.stage);
		assertFalse(p.advance(4));
		assertFalse(p.advance(8));
		assertTrue(p.advance(3));
		assertEquals(5, p.stage);
		assertTrue(p.advance(8));
		assertEquals(8, p.stage);
		// Stage 8 still accepts 7 once, then refuses it.
		assertTrue(p.advance(7));
		assertFalse(p.advance(7));

		GateParams back = at(3);
		// Request 4 from stage 3 sets the user-cancel result and is then refused.
		assertTrue(back.advance(4));
		assertEquals(MeasyClient.TRX_RESULT_STATUS_USER_CANCEL, back.resultCode);
		assertFalse(back.advance(4));
		GateParams failed = at(6);
		failed.resultCode = 101;
		// From stage 6 request 4 applies but keeps the result code already set, here 101, instead
		// of overwriting it with a cancel.
		assertTrue(failed.advance(4));
		assertEquals(101, failed.resultCode);
		assertTrue(at(5).advance(6));
		assertFalse(at(4).advance(6));
	}

	@Test
	public void serverRepliesBecomeRequests() throws Exception {
		GateParams p = at(1);
		// A null reply maps to request 8 with a network error; a non-200 code maps to 6 and keeps
		// the server's code and message; 200 maps to 0 so the caller goes on.
		assertEquals(8, p.check(null));
		assertEquals(MeasyClient.TRX_RESULT_ERROR_NETWORK, p.resultCode);
		assertEquals(6, p.check(new JSONObject("{\"code\":109,\"message\":\"bad key\"}")));
		assertEquals(109, p.resultCode);
		assertEquals("bad key", p.message);
		assertEquals(0, p.check(new JSONObject("{\"code\":200}")));
		// An init reply with a MEasy number and gateway gives request 3 and stores the number;
		// smsActivation true gives 2 instead.
		assertEquals(3, InitTask.apply(p, new JSONObject("{\"code\":200,\"measyTrxNo\":\"M9\",\"gateway\":\"WEB\",\"payData\":{}}")));
		assertEquals("M9", p.measyTrxNo);
		assertEquals(2, InitTask.apply(p, new JSONObject("{\"code\":200,\"smsActivation\":true}")));
		assertEquals(7, PaySuccessTask.apply(p, new JSONObject("{\"code\":200}")));
		assertEquals(MeasyClient.TRX_RESULT_STATUS_SUCCESS, p.resultCode);
	}

	@Test
	public void smsStepsOnlyMoveForward() {
		GateState state = new GateState("body");
		// Each move must go to a higher step: 2 then 5 are accepted, 5 again and 3 are refused,
		// and 6 is accepted.
		assertTrue(state.moveTo(2));
		assertTrue(state.moveTo(5));
		assertFalse(state.moveTo(5));
		assertFalse(state.moveTo(3));
		assertTrue(state.moveTo(6));
		// Only the full SMS request code matches; its prefix 55968 does not.
		assertTrue(GateState.isSmsRequest(55968001));
		assertFalse(GateState.isSmsRequest(55968));
	}

	@Test
	public void gatewaysMapRequestsAndResults() throws Exception {
		assertTrue(GatewayRegistry.get("FET") instanceof FETGate);
		assertTrue(GatewayRegistry.get("WEB") instanceof WEBGate);
		// CHT has no gate in the registry, so get returns null.
		assertEquals(null, GatewayRegistry.get("CHT"));
		assertTrue(GatewayRegistry.isGatewayRequest(46601));
		assertTrue(GatewayRegistry.isGatewayRequest(559680002));
		// FETGate's own EPAY_REQUEST_CODE is not counted as a gateway request.
		assertFalse(GatewayRegistry.isGatewayRequest(FETGate.EPAY_REQUEST_CODE));

		WEBGate web = new WEBGate();
		// The server's authUrl key is renamed AuthUrl in the request bundle.
		Bundle request = web.parseRequest(new JSONObject("{\"authUrl\":\"https://a/x\",\"measyTrxNo\":\"M1\"}"));
		assertEquals("https://a/x", request.getString("AuthUrl"));
		// Code 200 maps to success and 201 to user cancel; any other code copies ErrorCode into
		// status, or leaves status out when there is none.
		assertEquals("success", web.parseResult(200, new Bundle()).getString("status"));
		assertEquals("error_user_cancel", web.parseResult(201, new Bundle()).getString("status"));
		Bundle error = new Bundle();
		error.putString("ErrorCode", "E9");
		assertEquals("E9", web.parseResult(105, error).getString("status"));
		assertFalse(web.parseResult(105, new Bundle()).has("status"));
		// The confirm-payment path is found even in the query string.
		assertTrue(WEBGate.isConfirmPaymentUrl("https://a/?next=/iap/confirmpayment"));
		// A URL is valid if it starts with one of the listed prefixes; an empty list accepts
		// nothing.
		assertTrue(WEBGate.isValidUrl("https://b/pay", new ArrayList<String>(Arrays.asList("https://a", "https://b"))));
		assertFalse(WEBGate.isValidUrl("https://c", new ArrayList<String>()));

		FETGate fet = new FETGate();
		Bundle b = fet.parseRequest(new JSONObject("{\"spid\":\"S\",\"serid\":\"V\",\"xid\":\"X\",\"msisdn\":\"\",\"amount\":\"5\","
				+ "\"productname\":\"P\",\"imsi\":\"I\",\"oauthToken\":\"T\",\"clientId\":\"C\"}"));
		assertEquals("V", b.getString("serid"));
		assertEquals("T", b.getString("oauthToken"));
		Bundle result = new Bundle();
		result.putString("returnCode", "result_auth_error");
		result.putString("statusDesp", "d");
		// The FET result's returnCode and statusDesp are copied as they are, whatever the result
		// code.
		assertEquals("result_auth_error", fet.parseResult(1, result).getString("returnCode"));
		assertEquals("d", fet.parseResult(1, result).getString("statusDesp"));
	}
}
