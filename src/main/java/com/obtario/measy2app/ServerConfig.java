package com.obtario.measy2app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MEasy server: its base URL and the JSON calls the gate tasks make to it.
 */
public class ServerConfig {

	/**
	 * Java system property that replaces the server base (staging and production alike), e.g.
	 * "http://127.0.0.1:8080".
	 */
	public static final String SERVER_URL_PROPERTY = "measy.server.url";

	public static String getServerUrl(boolean production) {
		return System.getProperty(SERVER_URL_PROPERTY, production ? "https://measy.example" : "https://staging.measy.example");
	}

	/**
	 * Posts the request as JSON to the path under the server base and returns the JSON reply, or
	 * null when the server cannot be reached or answers no JSON object.
	 */
	static JSONObject call(boolean production, String path, JSONObject request) {
		try {
			return post(getServerUrl(production) + path, request);
		} catch (IOException e) {
			return null;
		} catch (JSONException e) {
			return null;
		}
	}

	private static JSONObject post(String url, JSONObject request) throws IOException, JSONException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		OutputStream out = connection.getOutputStream();
		out.write(request.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) >= 0) {
			body.write(buffer, 0, read);
		}
		in.close();
		connection.disconnect();
		return new JSONObject(body.toString("UTF-8"));
	}
}
