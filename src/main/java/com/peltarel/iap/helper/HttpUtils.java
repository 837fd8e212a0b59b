/*
 * Sends a POST with a string body and optional headers, and parses the response body as a JSON
 * object. Timeouts come from Settings. The URL, request body and response text are logged at debug
 * level. Network errors and non-JSON responses are thrown to the caller as exceptions.
 */
package com.peltarel.iap.helper;

import android.util.Log;

import com.peltarel.iap.setting.Settings;

import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpUtils {

	public static JSONObject post(String url, String message,
			Map<String, String> map) throws Exception {

		Log.d(HttpUtils.class.toString(), "----------------------");
		Log.d(HttpUtils.class.toString(), url);
		Log.d(HttpUtils.class.toString(), message);

		HttpParams httpParams = new BasicHttpParams();
		// Settings gives 30000 ms to connect and 3000 ms for each socket read.
		HttpConnectionParams.setConnectionTimeout(httpParams,
				Settings.CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, Settings.SO_TIMEOUT);
		HttpClient httpclient = new DefaultHttpClient(httpParams);
		SchemeRegistry registry = new SchemeRegistry();
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		socketFactory
				.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		registry.register(new Scheme("https", socketFactory,
				Settings.SSL_PORT));
		SingleClientConnManager mgr = new SingleClientConnManager(
				httpclient.getParams(), registry);
		new DefaultHttpClient(mgr, httpclient.getParams());

		HttpsURLConnection
				.setDefaultHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		HttpPost httppost = new HttpPost(url);
		// Each entry goes through setHeader, which replaces any earlier header of the same name. A
		// null map sends no extra headers.
		if (map != null) {
			for (String key : map.keySet()) {
				httppost.setHeader(key, map.get(key));
			}
		}

		httppost.setEntity(new StringEntity(message));
		// Blocks the calling thread until a response arrives or a timeout throws.
		HttpResponse response = httpclient.execute(httppost);
		// Reads the whole response body into one string before parsing.
		String resStr = EntityUtils.toString(response.getEntity());

		Log.d(HttpUtils.class.toString(), "response:" + resStr);
		Log.d(HttpUtils.class.toString(), "----------------------");

		// Throws JSONException when the body is not a JSON object, for example when it is empty.
		return new JSONObject(resStr);
	}
}
