/*
 * Sends one mission-complete request off the main thread and reports the outcome to a
 * DalveVioNotifier. The constructor chooses the test or live endpoint and appends the mission key.
 * doInBackground posts a form field "text" holding JSON with the device ID, a SHA-1 check value,
 * the mission key, the package name and the member ID, and stores the status code and body.
 * onPostExecute then parses "result" on the main thread, marks the mission connected in
 * preferences on "1", and calls connectSuccess or connectFailure.
 */
package com.dalvevio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerFactoryConfigurationError;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DalveVio_SubmitRequest_10 extends AsyncTask<String, String, Void>
{
	private Context context = null;
	private DalveVioNotifier notifier = null;
	private String missionKey = null;
	private String securityKey = null;
	private String serviceDomain = null;
	/**
	 * Set only when sending the request throws; onPostExecute then skips parsing and reports
	 * failure.
	 */
	private Boolean hasError = false;
	private Boolean showDebugLog = false;
	private String MemberID = null;
	private String response = null;
	/**
	 * Kept only so it can be logged when the body is not valid JSON.
	 */
	private int StatusCode = 0;
	private SharedPreferences preferences = null;
	
	public DalveVio_SubmitRequest_10(Context context, DalveVioNotifier notifier, Boolean useTestServer, Boolean showDebugLog, String missionKey, String securityKey,String memberID)
	{
		super();
		
		this.context = context;
		this.notifier = notifier;
		this.missionKey = missionKey;
		this.securityKey = securityKey;
		this.showDebugLog = showDebugLog;
		this.MemberID = memberID;
		
		preferences = this.context.getSharedPreferences(this.context.getPackageName(), Context.MODE_PRIVATE);

		// For mission key "abc" the live URL ends in ".../sdksense/abc"; the test flag only
		// switches the host.
		if (useTestServer)
		{
			serviceDomain = "https://devapi.mygame.com.tw/MyGameSense/sdksense/"+missionKey;
		}
		else
		{
			serviceDomain = "https://api.mygame.com.tw/MyGameSense/sdksense/"+missionKey;
		}
	}
	
	@Override
	protected Void doInBackground(String... params)
	{
		HttpParams httpParameters = new BasicHttpParams();
		// Allows 3 seconds to connect and 20 seconds between reads of the response.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
		HttpConnectionParams.setSoTimeout(httpParameters, 20000);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpPost httpPost = new HttpPost(serviceDomain);
		
		String encryption = "";
		// For mission key "m" and security key "s", the digest is taken of "securitymsvalid".
		String str = "security" + missionKey + securityKey + "valid";
		try
		{
			encryption = Utils.SHA1(str);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		JSONObject json = new JSONObject();
		try
		{
			json.put("imei", Utils.getDeviceID(context));
			json.put("encryption", encryption);
			json.put("missionkey", missionKey);
            json.put("packagename", context.getPackageName());
            json.put("memberid", MemberID);
		}
		catch (JSONException e2)
		{
			e2.printStackTrace();
		}
		
		try
		{
            List<NameValuePair> postData = new ArrayList<NameValuePair>(2);
            // The whole JSON object travels as the one form field "text".
            postData.add(new BasicNameValuePair("text", json.toString()));
            
			httpPost.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
            HttpResponse r = httpClient.execute(httpPost);
            HttpEntity r_entity = r.getEntity();
            // The status code is read before the body so it is available even if the body cannot
            // be parsed later.
            StatusCode = r.getStatusLine().getStatusCode();
            response = EntityUtils.toString(r_entity);
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
			hasError = true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			hasError = true;
		}
		catch (TransformerFactoryConfigurationError e)
		{
			e.printStackTrace();
			hasError = true;
		}

		return null;
	}
	
	@Override
	protected void onPostExecute(Void content)
	{
		if (!hasError)
		{
			try
			{
				// A body that is not JSON, or has no "result" key, throws JSONException and ends
				// in the failure branch below.
				JSONObject responseJSON = new JSONObject(response);
				String result = responseJSON.getString("result");
				if (result.equals("1"))
				{
					if (showDebugLog)
						Log.e("DalveVioConnect", "Connected to DalveVio, MissionKey + SecurityKey Accepted, Mission Accomplished");
					
					// commit writes synchronously, so SubmitMissionComplete refuses later
					// submissions for this mission.
					preferences.edit().putString("DalveVioConnected" + missionKey, "YES").commit();
				
					notifier.connectSuccess();
				}
				else
				{
					// org.json's getString throws when "errormsg" is absent, so that case also
					// reaches the catch block and still reports failure.
					String error = responseJSON.getString("errormsg");
					if (error != null)
					{
						if (showDebugLog)
							Log.e("DalveVioConnect", "Failed: " + error);
					}
					else
					{
						if (showDebugLog)
							Log.e("DalveVioConnect", "Failed: Other Issue");
					}
					
					notifier.connectFailure();
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();

				if (showDebugLog)
					Log.e("DalveVioConnect", "Failed: Please Check Print Stack Trace");

				if (showDebugLog)
					Log.e("DalveVioConnect", "Error Status Code: " + StatusCode);
				
				notifier.connectFailure();
			}
		}
		else
		{
			if (showDebugLog)
				Log.e("DalveVioConnect", "Failed: Please Check Print Stack Trace");

			notifier.connectFailure();
		}
	}
}
