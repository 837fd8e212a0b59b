/*
 * Stand-in for the MEasy server, a billing service that is not rebuilt: a plain HTTP server on
 * 127.0.0.1 that the gate tasks reach through the "measy.server.url" setting (ServerConfig). It
 * opens transactions for the merchants it knows, handing out the FET gateway to FET SIMs (46601)
 * and the WEB gateway to the others, with an SMS activation first when asked for it (requireSms);
 * it marks an activation when the SMS reaches it (deliverSms) and answers every payment report
 * unpaid (TRX_RESULT_ERROR_OP, 101). Only test code may switch it to paid (setPaid). Carrier
 * billing needs a subscriber: an init request without an IMSI is refused with code 401
 * (TRX_RESULT_ERROR_NON_SIM).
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MeasyServer {

	private final HttpServer server;
	private final Map<String, String> merchants = new ConcurrentHashMap<String, String>();
	private final Map<String, JSONObject> transactions = new ConcurrentHashMap<String, JSONObject>();
	private final Set<String> deliveredSms = ConcurrentHashMap.newKeySet();
	/** Every payment report received, in order. */
	public final List<JSONObject> reports = new CopyOnWriteArrayList<JSONObject>();
	private volatile boolean smsActivation;
	private volatile boolean paid;

	public MeasyServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		for (String path : new String[] { "init", "sms", "smscheck", "confirm", "report" }) {
			server.createContext("/measy/" + path, exchange -> answer(exchange, path));
		}
		server.start();
	}

	/** The value for the measy.server.url setting. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void addMerchant(String account, String appKey) {
		merchants.put(account, appKey);
	}

	/** New transactions ask for an SMS activation first. */
	public void requireSms(boolean required) {
		smsActivation = required;
	}

	/** The activation SMS with this body reached the server. */
	public void deliverSms(String body) {
		deliveredSms.add(body);
	}

	/** Test-only switch: successful gateway payments are reported paid. */
	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	private JSONObject handle(String path, JSONObject request) throws JSONException {
		if (path.equals("init")) {
			return init(request);
		}
		JSONObject trx = transactions.get(request.optString("measyTrxNo"));
		if (trx == null) {
			return reply(100, "交易不存在或已過期");
		}
		if (path.equals("sms")) {
			trx.put("smsBody", "MEASY " + request.optString("measyTrxNo"));
			return reply(200, "").put("smsBody", trx.getString("smsBody"));
		} else if (path.equals("smscheck")) {
			return reply(200, "").put("activated", deliveredSms.contains(trx.optString("smsBody")));
		} else if (path.equals("confirm")) {
			return reply(200, "");
		}
		reports.add(request);
		transactions.remove(request.optString("measyTrxNo"));
		JSONObject result = request.optJSONObject("payResult");
		String status = result == null ? "" : result.optString("status", result.optString("returnCode"));
		if (status.equals("error_user_cancel")) {
			return reply(201, "您已取消交易。");
		}
		if (paid && (status.equals("success") || status.equals("result_auth_sucess"))) {
			return reply(200, "扣款成功");
		}
		return reply(101, "扣款失敗");
	}

	private synchronized JSONObject init(JSONObject request) throws JSONException {
		String account = request.optString("account");
		if (!request.optString("appKey").equals(merchants.get(account))) {
			return reply(109, "AppKey 無效");
		}
		if (request.optString("imsi").isEmpty()) {
			return reply(401, "無 SIM 卡，無法以電信帳單付款");
		}
		String trxNo = "M" + (transactions.size() + reports.size() + 1);
		JSONObject payData = new JSONObject();
		String gateway;
		if ("46601".equals(request.optString("operator"))) {
			gateway = "FET";
			payData.put("spid", "MEASY").put("serid", request.optString("serviceCode")).put("xid", trxNo)
					.put("msisdn", "").put("amount", String.valueOf((int) request.optDouble("price")))
					.put("productname", request.optString("productName")).put("imsi", request.optString("imsi"))
					.put("oauthToken", "token-" + trxNo).put("clientId", "measy");
		} else {
			gateway = "WEB";
			payData.put("authUrl", url() + "/measy/vibo/auth?measyTrxNo=" + trxNo).put("measyTrxNo", trxNo);
		}
		transactions.put(trxNo, new JSONObject().put("request", request));
		return reply(200, "").put("measyTrxNo", trxNo).put("gateway", gateway).put("payData", payData)
				.put("smsActivation", smsActivation);
	}

	private static JSONObject reply(int code, String message) throws JSONException {
		return new JSONObject().put("code", code).put("message", message);
	}

	private void answer(HttpExchange exchange, String path) throws IOException {
		String reply;
		try {
			reply = handle(path, new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).toString();
		} catch (JSONException e) {
			reply = "{\"code\":400,\"message\":\"bad request\"}";
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
