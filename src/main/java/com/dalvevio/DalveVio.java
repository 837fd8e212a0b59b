/*
 * Holds process-wide settings made by Initialize (application context, shared preferences,
 * debug-log flag, test or live server) and uses them to submit a "mission complete" request.
 * SubmitMissionComplete needs Initialize to have run first. It reads a per-mission connected flag
 * from preferences and a member ID from a file on external storage named from the Utils.SHA1
 * digest of the mission key. Only when both checks pass does it start DalveVio_SubmitRequest_10,
 * which later sets that flag.
 */
package com.dalvevio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public final class DalveVio
{
	/**
	 * Stays null until Initialize succeeds; both getDalveVioInstance and SubmitMissionComplete
	 * treat null as "not initialized".
	 */
	private static DalveVio dalvevioInstance = null;
	/**
	 * These statics are shared with the nested Connect class, and every Initialize call overwrites
	 * them.
	 */
	private static Context appContext = null;
	private static SharedPreferences prefs = null;
	private static Boolean showDebugLog = false;
	private static Boolean myGameUseTestServer = true;

	private DalveVio(Context context)
	{
		this(context, false, true);
	}
	
	private DalveVio(Context context, Boolean showLogError, Boolean useTestServer)
	{
		appContext = context;
		showDebugLog = showLogError;
		myGameUseTestServer = useTestServer;
		// The preferences file is named after the package, as in DalveVio_SubmitRequest_10, so the
		// connected flag that task writes is read back here.
		prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}
	
	public static boolean Initialize(Context context, Boolean showLogError, Boolean useTestServer)
	{	
		try
		{
			// If the constructor throws while opening preferences, the statics assigned before
			// that point already hold the new values, while the instance keeps its previous value.
			dalvevioInstance = new DalveVio(context, showLogError, useTestServer);
		}
		catch(Exception e)
		{
			Utils.displayMessage("Initialize - Initialize Failed: Exception: " + e.getMessage(), showDebugLog);
			return false;
		}
		Utils.displayMessage("Initialize - Successfully Initialized!", showDebugLog);
		return true;
	}

	public static DalveVio getDalveVioInstance()
	{
		// Only logs; the caller still receives null.
		if(dalvevioInstance == null)
		{
			Utils.displayMessage("ERROR -- call Initialize() first", showDebugLog);
		}

		return dalvevioInstance;
	}
	public static class Connect
	{
		/**	Submit mission complete
		 *
		 *	@param Context context
		 *	@param String missionKey
		 *	@param String securityKey
		 *	@param DalveVioNotifier notifier
		 */
		public static boolean SubmitMissionComplete(Context context, String missionKey, String securityKey, DalveVioNotifier notifier)
		{
			if(dalvevioInstance == null)
			{
				Utils.displayMessage("ERROR -- call Initialize() first", showDebugLog);
				return false;
			}
			
			String memberID = "";
			// Each mission has its own key, e.g. "DalveVioConnected" + "m1"; an absent key reads
			// as "NO".
			String connected = prefs.getString("DalveVioConnected" + missionKey, "NO");
			Boolean isConnected = false;
			if (connected.equals("YES"))
			{
				isConnected = true;
			}
			
			File SDCardRoot = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DalveVio/data/");
			if (!SDCardRoot.exists())
			{
				SDCardRoot.mkdirs();
			}

			String hash = "";
			try
			{
				// The file name is "mission" + the digest of the mission key + ".dat", inside the
				// directory above.
				hash = "mission" + Utils.SHA1(missionKey) + ".dat";
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			} 
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}

			Boolean verifyFileExists = false;
			File file = new File(SDCardRoot,hash);
			if (file.exists())
			{
				// Lines are joined with no separator, so the member ID is the file text with its
				// line breaks removed; an empty file still counts as found.
				try (FileInputStream json = new FileInputStream(file);
					BufferedReader reader = new BufferedReader(new InputStreamReader(json)))
				{
					String line = "";
					String mylineStr = "";
					while ((line = reader.readLine()) != null)
					{
						mylineStr += line;
					}
					
					memberID = mylineStr;
					
					verifyFileExists = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			
			// A missing or unreadable file ends the call here, before any network work.
			if (!verifyFileExists)
			{
				Utils.displayMessage("ERROR -- VerifyFile does not exist on this device!", showDebugLog);
				return false;
			}
			
			if (!isConnected)
			{
				// Returning true below only means the request was started; its outcome reaches the
				// notifier later.
				DalveVio_SubmitRequest_10 task = new DalveVio_SubmitRequest_10(appContext, notifier, myGameUseTestServer, showDebugLog, missionKey, securityKey, memberID);
				task.execute();
				
				return true;
			}
			else
			{
				Utils.displayMessage("ERROR -- DalveVio has already been connected", showDebugLog);
			}
			return false;
			
		}
	}
}
