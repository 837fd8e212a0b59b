/*
 * Stand-in for the FET carrier-billing gateway, a billing service that is not rebuilt: a plain HTTP
 * server on 127.0.0.1 that FetIapSDK reaches through the "fet.sdk.host" setting. It answers the
 * MSISDN query from its own IMSI -> subscriber table and answers every payment unpaid; only test
 * code may switch it to paid (setPaid).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FetGatewayServer {

	private final HttpServer server;
	/** imsi -> { msisdn, "Y"/"N" (mpay registered), password } */
	private final Map<String, String[]> subscribers = new ConcurrentHashMap<String, String[]>();
	/** Every payment request received, in order. */
	public final List<JSONObject> payments = new CopyOnWriteArrayList<JSONObject>();
	private volatile String paidAmount;

	public FetGatewayServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/dsp/main/v1/getUserMSISDNByIMSI", exchange -> answer(exchange, false));
		server.createContext("/dsp/main/v1/payment", exchange -> answer(exchange, true));
		server.start();
	}

	/** The value for the fet.sdk.host setting. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/dsp/main/v1/";
	}

	public void stop() {
		server.stop(0);
	}

	public void addSubscriber(String imsi, String msisdn, boolean mpayReg, String password) {
		subscribers.put(imsi, new String[] { msisdn, mpayReg ? "Y" : "N", password });
	}

	/** Test-only switch: from now on payments are paid for this amount (null: unpaid again). */
	public void setPaid(String amount) {
		paidAmount = amount;
	}

	private JSONObject queryMsisdn(JSONObject request) throws JSONException {
		String[] subscriber = subscribers.get(request.optString("imsi"));
		if (subscriber == null) {
			return new JSONObject().put("code", "2050260100").put("message", "unknown IMSI");
		}
		return new JSONObject().put("msisdn", subscriber[0]).put("isMpayReg", subscriber[1]);
	}

	private synchronized JSONObject pay(JSONObject request) throws JSONException {
		payments.add(request);
		String[] subscriber = subscribers.get(request.optString("imsi"));
		if (subscriber == null || !subscriber[0].equals(request.optString("msisdn"))) {
			return new JSONObject().put("code", "2050260003").put("message", "門號與IMSI不符");
		}
		if (!subscriber[2].equals(request.optString("pwd"))) {
			return new JSONObject().put("code", "2050260101").put("externalRtnCode", "1020000002").put("message", "密碼錯誤");
		}
		if (paidAmount == null) {
			return new JSONObject().put("code", "2050260015").put("message", "交易未獲授權");
		}
		return new JSONObject().put("code", "0000000000").put("message", "交易成功")
				.put("txid", request.optString("xid")).put("payerSrcUserId", subscriber[0])
				.put("matchCode", "A" + payments.size()).put("payAmt", paidAmount);
	}

	private void answer(HttpExchange exchange, boolean payment) throws IOException {
		String reply;
		try {
			JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			reply = (payment ? pay(request) : queryMsisdn(request)).toString();
		} catch (JSONException e) {
			reply = "{\"code\":\"2050269999\",\"message\":\"bad request\"}";
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
