/*
 * Bridges the Cocos2d-x native layer and Android through one lazily created singleton. It holds
 * the application context, a main-thread Handler that passes messages to a pluggable callback, and
 * a background HandlerThread on which HTTP download jobs run before they report back on the GL
 * thread through native callbacks. It derives a device string kept in SharedPreferences under the
 * package name, and uses it with PBKDF2 and AES to encrypt the remembered account, password and
 * saved purchase data. setApplicationContext must run before any preference, file or credential
 * method, because those read appContext and the values it loads. The rest covers help-page
 * extraction, input validators and the message enum.
 */
package com.zentefen.mj;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.sylelor.GSDeviceInfo;
import com.sylelor.GSGameInstance;
import com.zentefen.ToolBox.Base64Coder;
import com.zentefen.ToolBox.CodeUtility;
import com.zentefen.ToolBox.DebugLog;
import com.zentefen.ToolBox.ZenteFenInstallReferrer;
import com.zentefen.mj.Communication.DataProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Implements Handler.Callback so that the main handler created with this object passes each
 * message to handleMessage.
 */
public class GameInstance implements Handler.Callback {

	/**
	 * Preference keys. The UUID, cipher and html keys are private and used only in this class; the
	 * purchase and sound keys are public.
	 */
	private static final String SP_KEY_UUID = "u";
	private static final String SP_KEY_CIPHER = "c";
	private static final String SP_KEY_HTML = "h";
	public final static String SP_KEY_PURCHASE = "p";
    public final static String SP_KEY_MUSIC = "music";
    public final static String SP_KEY_VOICE = "voice";
	public final static String SP_KEY_SAMSUNG_SOUND = "ss";
	public final static String SP_KEY_EFFECT = "effect";
	private static final String SP_KEY_REMEMBER = "r";
	/**
	 * Key of the stored PBKDF2 salt, which encryptString writes once and decryptString reads back.
	 */
	public final static String SP_SECURE_RANDOM = "sp_secure_random";
	private static final String TAG = "GameInstance";

	public static final boolean DEBUG_LOG = false;

	public final static int ACTIVITY_FACEBOOK_REQUEST_CODE 		= 262990784;
	public final static int ACTIVITY_GAMECENTER_REQUEST_CODE 	= 16843009;
	public final static int ACTIVITY_IAB_REQUEST_CODE			= 53551106;
	public final static int ACTIVITY_MEASY_REQUEST_CODE			= 55968;

	/**
	 * Created on the first getSharedInstance call. Every static helper below reaches instance
	 * state through it.
	 */
	private static GameInstance sharedInstance = null;
	private Context appContext;

	/**
	 * Started in the constructor and quit in onDestroy. Every download job runs on this one
	 * thread.
	 */
	private HandlerThread mHttpHandlerThread = new HandlerThread("HttpThread");
	private Handler mHttpHandler;

	/**
	 * Handler(Callback) binds to the Looper of the thread that builds the singleton, so the first
	 * getSharedInstance call must come from a thread that has a Looper.
	 */
	private Handler handler = new Handler(this);
	/**
	 * Null until setMessageProcessor is called. handleMessage then catches the
	 * NullPointerException and returns false.
	 */
	private Handler.Callback messageProcessor = null;
	public final Handler getHandler() { return this.handler; }
	public final Handler getHttpHandler() { return this.mHttpHandler; }
	
	public void runOnGLThread(Runnable r){ 
		Cocos2dxHelper.runOnGLThread(r);
	}

	private String packageName = null;
	/**
	 * The preference file is named after the package, so this throws until setApplicationContext
	 * has set both appContext and packageName.
	 */
	public SharedPreferences getSharedPreferences() {
		return this.appContext.getSharedPreferences(packageName, Context.MODE_PRIVATE);
	}
	public String getPackageName() {
		return packageName; 
	}

	private String packageVersionName;
	public String getVersionName() {
		return packageVersionName; 
	}

	/**
	 * Changed to "AndroidPad" in setApplicationContext when CodeUtility.isPad reports a tablet.
	 */
	public static String DEVICE_STRING = "AndroidPhone";
	public static String NOTIFY_ID_STRING = "";

	/**
	 * Password for key derivation and the prefix of the stored credential plaintext. While it is
	 * null or empty, encryptString and decryptString return null.
	 */
	private String deviceUUIDBase64 = null;
	private String accountBase64 = null;
	private String passwordBase64 = null;
	private boolean isRememberPassword;
	
	/**
	 * Characters other than dot, space, letters, digits and underscore are removed, then spaces
	 * are URL-encoded. For example, "Maker Model-2 13" becomes "Maker Model2 13" and then
	 * "Maker+Model2+13".
	 */
	public final static String DeviceInfo = URLEncoder.encode ( String.format("%s %s %s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE).replaceAll("[^. A-Za-z0-9_]", "") );

	public static GameInstance getSharedInstance() {
		if (sharedInstance == null) {
			synchronized (GameInstance.class) {
				 if (sharedInstance == null) {
					 sharedInstance = new GameInstance();
				 }
			 }
		}
		return sharedInstance;
	}

	/**
	 * Queues the message on the main handler, so it reaches handleMessage and then
	 * messageProcessor on that handler's thread, not on the caller's.
	 */
	public static void postMessage(int msgType, int param1, int param2, Object obj) {
		GameInstance.getSharedInstance().getHandler().obtainMessage(msgType, param1, param2, obj).sendToTarget();
	}

	private static void updateRememberedAccountPassword_(final String account, final String password){
		GameInstance.getSharedInstance().updateRememberedAccountPassword(account, password);
	}

	private static String getRememberedAccount_(){
		return GameInstance.getSharedInstance().getRememberedAccount();
	}

	private static String getRememberedPassword_(){
		return GameInstance.getSharedInstance().getRememberedPassword();
	}

	private static boolean getIsRememberPassword_() { return GameInstance.getSharedInstance().isRememberPassword; }

	/**
	 * True while either the web layout or the purchase layout reports itself visible.
	 */
	private static boolean getWebViewIsShowing_(){
		return GameActivity.mWebLayout.getIsVisible() || GameActivity.mPurchaseLayout.getIsVisible();
	}

	/**
	 * Downloads into memory on the HTTP thread. retry starts at retryCount and drops by one per
	 * IOException; success sets it to -1. Because the loop is do-while, retryCount 3 allows up to
	 * three attempts, and 0 or 1 allows one. After the loop, the result goes to native on the GL
	 * thread, and the array is empty when every attempt failed or the URL was malformed.
	 */
	private static void readFileFromHttpURL_( final String urlString, final int readTimeout, final int retryCount, final long nativeTarget, final long nativeObject){
		Runnable job = new Runnable() {
			public void run() {
				int retry = retryCount;
				byte[] buffer = new byte[16384];
				final ByteArrayOutputStream output = new ByteArrayOutputStream();

				URL url = null;
				try {
					url = new URL(urlString);
				} catch (MalformedURLException e) {
					url = null;
				}
				if (url != null) {
					do {
						try {
							// Each attempt starts from empty data, so a failed one leaves nothing behind.
							output.reset();
							HttpURLConnection connection = (HttpURLConnection) url.openConnection();
							connection.setDoInput(true);
							connection.setRequestMethod("GET"); 
							connection.setConnectTimeout(readTimeout);
							connection.setReadTimeout(readTimeout);
							connection.connect();
							InputStream input = connection.getInputStream();

							// A status other than 200 gets one more connection to the URL the
							// connection reports, with only the read timeout set. That second
							// response is read whatever its status.
							if(connection.getResponseCode() != HttpURLConnection.HTTP_OK ) {
								connection.disconnect();
								url = new URL( connection.getURL().toString() );
								connection = (HttpURLConnection) url.openConnection();
								connection.setReadTimeout(readTimeout);
								connection.connect();
								input = connection.getInputStream();
							}

							int readed;
							while( (readed = input.read(buffer, 0, buffer.length)) >= 0) {
								output.write(buffer, 0, readed);
							}
							connection.disconnect();
							retry = -1;
						} catch (IOException e) {
							--retry;
						}
					} while(retry > 0);
				}

				GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					public void run() {
						{
							// The length passed is the array's own length, so an empty result
							// reaches native as size 0.
							nativeNotifyReadFileFromHttpURL(output.toByteArray(), output.toByteArray().length, nativeTarget, nativeObject);
						}
						try {
							output.close();
						} catch (IOException e) {
						}
					}});
			}
		};

		// Jobs run one after another in the order they were posted, because the HTTP thread has a
		// single looper.
		GameInstance.getSharedInstance().getHttpHandler().post(job);
	}

	/**
	 * Downloads straight into fileString. Each attempt reopens the file with FileOutputStream,
	 * which truncates it, so a retry never appends to earlier bytes.
	 */
	private static void writeFileFromHttpURL_( final String urlString, final String fileString, final int readTimeout, final int retryCount, final long nativeTarget, final long nativeObject)
	{
		Runnable job = new Runnable() {
			public void run() {
				int retry = retryCount;
				byte[] buffer = new byte[16384];
				boolean success = false;

				URL url = null;
				File localFile = null;
				try {
					url = new URL(urlString);
					localFile = new File(fileString);
					// an already downloaded file is not fetched again
					if( localFile.length() > 0 )
						throw new MalformedURLException();
				} catch (MalformedURLException e) {
					url = null;
				}
				if (url != null) {
					do {
						HttpURLConnection connection = null;
						FileOutputStream output = null;
						try {
							connection = (HttpURLConnection) url.openConnection();
							connection.setDoInput(true);
							connection.setRequestMethod("GET"); 
							connection.setConnectTimeout(readTimeout);
							connection.setReadTimeout(readTimeout);
							connection.connect();
							InputStream input = connection.getInputStream();

							output = new FileOutputStream(localFile);

							int readed;
							while( (readed = input.read(buffer, 0, buffer.length)) >= 0) {
								output.write(buffer, 0, readed);
							}
							output.close();
							connection.disconnect();

							retry = -1;
							success = true;
						} catch (IOException e) {
							// A partial file is closed and removed, so a later call fetches it again.
							if (output != null) {
								try { output.close(); } catch (IOException e2) { }
								localFile.delete();
							}
							if (connection != null) connection.disconnect();
							--retry;
						}
					} while(retry > 0);
				}
				// 1 only when a download finished during this call. A skipped existing file, a
				// malformed URL or exhausted retries all report 0.
				final int result = success ? 1 : 0; 
				GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					public void run() {
						nativeNotifyWriteFileFromHttpURL(result, nativeTarget, nativeObject );
					}});
			}
		};

		GameInstance.getSharedInstance().getHttpHandler().post(job);
	}

	/**
	 * Downloads the archive to fileString, then extracts it into the directory part of that path.
	 * For "/d/m/a.zip", entries go under "/d/m" and the archive itself is kept. Any IOException,
	 * including one from resolveZipEntry, counts as a failed attempt and restarts the whole
	 * download.
	 */
	private static void writeZipFileFromHttpURL_( final String urlString, final String fileString, final int readTimeout, final int retryCount, final long nativeTarget, final long nativeObject) {
		Runnable job = new Runnable() {
			public void run() {
				int retry = retryCount;
				byte[] buffer = new byte[8192];
				boolean success = false;

				URL url = null;
				File localFile = null;
				try {
					url = new URL(urlString);
					localFile = new File(fileString);
					Log(Log.DEBUG, String.format("zip urlString : %s", urlString));
					Log(Log.DEBUG, String.format("fileString : %s", fileString));
				} catch (MalformedURLException e) {
					url = null;
				}
				if (url != null) {
					do {
						HttpURLConnection connection = null;
						FileOutputStream output = null;
						ZipInputStream zin = null;
						try {
							connection = (HttpURLConnection) url.openConnection();
							connection.setDoInput(true);
							connection.setRequestMethod("GET");
							connection.setConnectTimeout(readTimeout);
							connection.setReadTimeout(readTimeout);
							connection.connect();
							InputStream input = connection.getInputStream();

							output = new FileOutputStream(localFile);

							int readed;
							while ((readed = input.read(buffer, 0, buffer.length)) >= 0) {
								output.write(buffer, 0, readed);
								try {
                                    // One 100 ms pause per read of at most 8192 bytes, so a 1 MiB
                                    // archive needs at least 128 reads and 12.8 seconds.
                                    Thread.sleep(100);
                                }
                                catch(InterruptedException e) {
                                }
							}
							output.close();
							connection.disconnect();

							/*解壓縮*/
							FileInputStream fin = new FileInputStream(localFile);
							zin = new ZipInputStream(fin);
							// fileString must contain '/'. Otherwise substring(0, -1) throws
							// StringIndexOutOfBoundsException, which the IOException handler does
							// not catch.
							File MotionZipDir = new File(fileString.substring(0,fileString.lastIndexOf("/")));
							Log(Log.DEBUG, String.format("MotionZipDir : %s", MotionZipDir));
							ZipEntry ze;
							while( (ze = zin.getNextEntry()) != null) {
								if (ze.isDirectory()) {
									File unzipFile = resolveZipEntry(MotionZipDir, ze.getName());
									unzipFile.mkdirs();
								} else {
									// Each file entry is buffered whole in memory before it is
									// written.
									ByteArrayOutputStream unzipOutput = new ByteArrayOutputStream();
									byte[] zipBuffer = new byte[1024];
							        int count = 0;
									while ((count = zin.read(zipBuffer)) != -1) {
									   unzipOutput.write(zipBuffer, 0, count);
									}
							        final byte[] content = unzipOutput.toByteArray();
									// Entries ending in ".DS_Store" are read but not written.
									if(!ze.getName().endsWith(".DS_Store")) {
										File unzipFile = resolveZipEntry(MotionZipDir, ze.getName());
										FileOutputStream zipOutput = new FileOutputStream(unzipFile);
										Log(Log.DEBUG, String.format("FileOutputStream : %s", unzipFile));
										zipOutput.write(content);
										zipOutput.close();
									}
								} 
							}  
							zin.closeEntry();
							zin.close();

							Log(Log.DEBUG, String.format("FileOutputStream : %s success", fileString));

							retry = -1;
							success = true;
						} catch (IOException e) {
							Log.println(Log.DEBUG, "", "error is " + e.toString());
							// The streams and the connection of the failed attempt are released first.
							try { if (output != null) output.close(); } catch (IOException e2) { }
							try { if (zin != null) zin.close(); } catch (IOException e2) { }
							if (connection != null) connection.disconnect();
							--retry;
						}
					} while(retry > 0);
				}
				final int result = success ? 1 : 0; 
				GameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					public void run() {
						nativeNotifyWriteFileFromHttpURL(result, nativeTarget, nativeObject );
					}});
			}
		};

		GameInstance.getSharedInstance().getHttpHandler().post(job);
	}

	/**
	 * Compares canonical paths so that ".." segments and symlinks are resolved first. With base
	 * "/d/m", entry "a/b.png" gives "/d/m/a/b.png" and is returned, while "../x" gives "/d/x" and
	 * throws. The appended separator stops a sibling such as "/d/mx" from passing the prefix test.
	 */
	private static File resolveZipEntry(File baseDir, String entryName) throws IOException {
		File target = new File(baseDir, entryName);
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
			throw new IOException("Zip entry outside target directory: " + entryName);
		}
		return target;
	}

	/**
	 * Only the thread is quit. getHttpHandler still returns the old handler, and jobs posted to a
	 * quit looper are not run; the singleton is not recreated.
	 */
	public void onDestroy(){
		if ( this.mHttpHandlerThread != null) {
			this.mHttpHandlerThread.quit();
			this.mHttpHandlerThread = null;
		}
	}
	private DataProcess dataProcess;
	private GameInstance() {
		// The thread must be started before getLooper, which returns null for a thread that is not
		// alive.
		this.mHttpHandlerThread.start();
		this.mHttpHandler = new Handler(this.mHttpHandlerThread.getLooper());
		
		this.dataProcess = new DataProcess();
	}

	/**
	 * Derives a 256-bit key with PBKDF2WithHmacSHA1 over 1000 iterations from the device string
	 * and the stored salt. The salt is created once and reused afterwards. The input is
	 * Base64-encoded before AES and the ciphertext is Base64-encoded after, so the result is text
	 * that can be stored.
	 */
	private String encryptString(String stringToEncrypt) throws Exception {
		if(this.deviceUUIDBase64 != null && this.deviceUUIDBase64.length() != 0) {
			SharedPreferences sp = this.getSharedPreferences();
			String secureRandomStr = sp.getString(SP_SECURE_RANDOM, "");
			if(secureRandomStr.isEmpty()) {
				SecureRandom secureRandom = new SecureRandom();
				byte[] key_ = new byte[32]; // 256 bit salt
				secureRandom.nextBytes(key_);
				// The salt is kept as a String, and both encryptString and decryptString turn it
				// back with getBytes() to form the PBKDF2 salt.
				secureRandomStr = new String(key_);
				sp.edit().putString(SP_SECURE_RANDOM, secureRandomStr).commit();
			}

			char[] password = this.deviceUUIDBase64.toCharArray();
			int iterations = 1000;
			int outputKeyLength = 256;
			PBEKeySpec keySpec = new PBEKeySpec(password, secureRandomStr.getBytes(), iterations, outputKeyLength);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			byte[] key = keyFactory.generateSecret(keySpec).getEncoded();
			SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] encrypted = cipher.doFinal(Base64Coder.encodeString(stringToEncrypt).getBytes());
			return new String(Base64Coder.encode(encrypted));
		}
		return null;
	}
	
	/**
	 * Reverses encryptString step by step. It gets the same key only with the same device string
	 * and stored salt; otherwise doFinal throws or yields other bytes, and the exception goes to
	 * the caller.
	 */
	private String decryptString(String stringToDecrypt) throws Exception {
		if(this.deviceUUIDBase64 != null && this.deviceUUIDBase64.length() != 0) {
			SharedPreferences sp = this.getSharedPreferences();
			
			String secureRandomStr = sp.getString(SP_SECURE_RANDOM, "");
			
			char[] password = this.deviceUUIDBase64.toCharArray();
			int iterations = 1000;
			int outputKeyLength = 256;
			PBEKeySpec keySpec = new PBEKeySpec(password, secureRandomStr.getBytes(), iterations, outputKeyLength);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			byte[] key = keyFactory.generateSecret(keySpec).getEncoded();
			SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			byte[] decrypted = cipher.doFinal(Base64Coder.decode(stringToDecrypt));
			return Base64Coder.decodeString(new String(decrypted));
		}
		return null;
	}

	/**
	 * Key is the SHA-1 digest of the device string, used as the seed of a SHA1PRNG that drives an
	 * AES KeyGenerator. Only the one-time credential migration in getPlayerInfo calls this.
	 */
	private String decryptStringOld(String stringToDecrypt) throws Exception {
		if(this.deviceUUIDBase64 != null && this.deviceUUIDBase64.length() != 0) {
			byte[] enc = this.deviceUUIDBase64.getBytes();
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			sha.update(enc);
			byte[] key = sha.digest();

			SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG", "Crypto");
			KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
			secureRandom.setSeed(key);
			keyGenerator.init(secureRandom);
			SecretKey skey = keyGenerator.generateKey();
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skey);
			byte[] decrypted = cipher.doFinal(Base64Coder.decode(stringToDecrypt));
			return Base64Coder.decodeString(new String(decrypted));
		}
		return null;
	}
	
	/**
	 * Uses the Wi-Fi MAC address, substitutes CodeUtility's address when the reported one equals
	 * the fixed value checked below, and falls back to a random UUID when none is found. The
	 * chosen string is hashed into a name-based UUID, so the result always has the 36-character
	 * UUID form. The random fallback differs on every call, which is why getPlayerInfo stores the
	 * result.
	 */
	private String getUniqueString() {
		String str = null;
		WifiManager wm = (WifiManager)this.appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if(wm != null) {
			try {
				WifiInfo wi = wm.getConnectionInfo();
				str = wi.getMacAddress();
			} catch (Exception e) {

			}
		}
		if(str != null && str.equals("02:00:00:00:00:00")) {
			str = CodeUtility.getWifiMacAddress();
		}
		if(str == null || str.length() <= 0) {
			str = UUID.randomUUID().toString();
		}
		UUID uuid = UUID.nameUUIDFromBytes(str.getBytes());

		return uuid.toString();
	}
	

	
	public void setMessageProcessor(Handler.Callback callback) {
		this.messageProcessor = callback;
	}
	
	
	
	/**
	 * Reverses savePurchaseData: decryptString undoes the AES layer and its own Base64, then one
	 * more Base64 decode restores the text. A device string that is not set, or any decoding or
	 * decryption exception, gives null. The finally block puts the Base64Coder map type back to
	 * false either way.
	 */
	public String loadPurchaseData() {
		
		SharedPreferences sp = this.getSharedPreferences();
		String ret = null;
		String str = sp.getString(SP_KEY_PURCHASE, null);
		try {
			Base64Coder.setMapType(true);
			str = this.decryptString(str);
			if(str != null) {
				str = Base64Coder.decodeString(str);
			}
			ret = str;
		} catch (Exception e) {
			ret = null;
		} finally {
			Base64Coder.setMapType(false);
		}
		Log(Log.DEBUG, String.format("loadPurchaseData : %s", ret));
		return ret;
		
	}
	
	public void savePurchaseData(String purchaseData) {
		SharedPreferences sp = this.getSharedPreferences();
		String encodeStr;
		if(purchaseData != null && purchaseData.length() != 0) {
			Base64Coder.setMapType(true);
			encodeStr = Base64Coder.encodeString(purchaseData);
			try {
				encodeStr = this.encryptString(encodeStr);
			} catch (Exception e) {
				// With encodeStr null, putString below removes the key, as SharedPreferences
				// treats a null string value.
				encodeStr = null;
			}
			Base64Coder.setMapType(false);
		    sp.edit().putString(SP_KEY_PURCHASE, encodeStr).commit();
			Log(Log.DEBUG, String.format("savePurchaseData : %s", purchaseData));
		} else {
			// Null or empty data removes the saved purchase, so loadPurchaseData returns null.
			sp.edit().remove(SP_KEY_PURCHASE).commit();
		}
	}
	
	/**
	 * Order matters: the context and package name must exist before getPlayerInfo reads
	 * preferences. Version name stays null when the package lookup fails.
	 */
	public void setApplicationContext(Context context) {
		this.appContext = context.getApplicationContext();
		packageName = this.appContext.getPackageName();
		PackageInfo packageInfo;
		try {

			packageInfo = this.appContext.getPackageManager( ).getPackageInfo( packageName, 0);
			packageVersionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			
		}

		this.getPlayerInfo();
		
		// When the GSDeviceInfo UUID equals this fixed value, the stored device string is cleared
		// and getPlayerInfo runs again. That regenerates the string and clears the stored cipher.
		// The Cocos2d-x flag is set 500 ms later through a Handler on the calling thread, which
		// therefore needs a Looper.
		if(this.getDeviceUUID().equalsIgnoreCase("0f607264-fc63-38a9-ab9e-13c65db7cd3c")) {
			SharedPreferences sp = GameInstance.getSharedInstance().getSharedPreferences();
			sp.edit().putString(GameInstance.SP_KEY_UUID, "").commit();
			this.getPlayerInfo();
			new Handler().postDelayed(new Runnable(){
				public void run() {
					Cocos2dxHelper.setIntegerForKey("AndroidFakeMacAddress", 1);
				}
			}, 500);
			
		}
			
		
		if(CodeUtility.isPad(context)) {
			DEVICE_STRING = "AndroidPad";
		}
	}
	
	/**
	 * Loads or creates the device string, then restores remembered credentials from the cipher
	 * preference. A stored value is used as is. An empty one is regenerated, and generating it
	 * also clears the cipher. Base64 of a 36-character UUID is 4*ceil(36/3) = 48 characters.
	 */
	private void getPlayerInfo() {
		SharedPreferences sp = this.getSharedPreferences();
	    String encodeStr = sp.getString(SP_KEY_UUID, null);
	    
	    Base64Coder.setMapType(true);
	    
	    for(int i = 0; i < 2; ++i) {
		    try {
	    		if(encodeStr == null || encodeStr.length() == 0) {
	    			throw new Exception();
				}
		    } catch (Exception e) {
		    	encodeStr = Base64Coder.encodeString(this.getUniqueString());
		    	sp.edit().putString(SP_KEY_UUID, encodeStr).commit();
		        sp.edit().putString(SP_KEY_CIPHER, "").commit();
		    }
		    
		    // A value longer than 64 characters is discarded on the first pass only. The second
		    // pass regenerates it, and the 48-character result then breaks out of the loop.
		    if(encodeStr.length() > 64 && i < 1) {
		    	encodeStr = "";
		    	continue;
		    }
		    break;
	    }
	    this.deviceUUIDBase64 = encodeStr;
		// Set to true on every load, so getRememberedPassword returns the password whenever one is
		// held.
		this.isRememberPassword = true;

		// Update code start
		String cipher;
		// Runs once per install: old-format credentials are decrypted with decryptStringOld and
		// saved again in the new format. The flag is set to false even when decryption fails.
		if(sp.getBoolean("IS_FIRST_GET_ACCOUNT_AND_PASSWORD", true)) {
			cipher = sp.getString(SP_KEY_CIPHER, null);
			if(cipher != null && cipher.length() > 0) {
				try {
					String tmp = this.decryptStringOld(cipher);
					// The plaintext must start with the device string. A shorter plaintext makes
					// substring throw, which the catch below also handles.
					if(tmp.substring(0, this.deviceUUIDBase64.length()).compareTo(this.deviceUUIDBase64) != 0) {
						throw new Exception();
					} else {
						tmp = tmp.substring(this.deviceUUIDBase64.length());
						String[] accountPassword = tmp.split("\t");
						if(accountPassword != null) {
							if(accountPassword.length > 0) {
								this.accountBase64 = accountPassword[0];
							}
							if(accountPassword.length > 1) {
								this.passwordBase64 = accountPassword[1];
							}
						}
					}
					String accountStr = this.getRememberedAccount();
					String passwordStr = this.getRememberedPassword();
					// updateAccountPassword
					if(!accountStr.isEmpty() && !passwordStr.isEmpty()) {
						this.updateRememberedAccountPassword(accountStr, passwordStr);
					}
				} catch (Exception e) {
					GSGameInstance.Log(Log.DEBUG, TAG, "exception:"+e.getLocalizedMessage());
				}
			}
			sp.edit().putBoolean("IS_FIRST_GET_ACCOUNT_AND_PASSWORD", false).commit();
		}
		// Update code end
		cipher = sp.getString(SP_KEY_CIPHER, null);

	    // Plaintext is device string, account, a tab, then password. For device D, account A and
	    // password P, it is "DA\tP". A prefix mismatch or any decryption failure clears the stored
	    // cipher.
	    if(cipher != null && cipher.length() > 0) {
	    	try {
	    		String tmp = this.decryptString(cipher);
	    		if(tmp.substring(0, this.deviceUUIDBase64.length()).compareTo(this.deviceUUIDBase64) != 0) {
	    			throw new Exception();
	    		} else {
	    			tmp = tmp.substring(this.deviceUUIDBase64.length());
		    		String[] accountPassword = tmp.split("\t");
		    		if(accountPassword != null) {
			    		if(accountPassword.length > 0) {
			    			this.accountBase64 = accountPassword[0];
			    		}
			    		if(accountPassword.length > 1) {
			    			this.passwordBase64 = accountPassword[1];
			    		}
		    		}
	    		}
	    	} catch (Exception e) {
	    		sp.edit().putString(SP_KEY_CIPHER, "").commit();
	    	}
	    }

	    Base64Coder.setMapType(false);
	}

	/**
	 * Updates the in-memory fields first and then the cipher preference, while Base64Coder is in
	 * map type true. The account is trimmed and the password is not. An encryption exception
	 * stores "", which getPlayerInfo skips. A missing device string makes encryptString return
	 * null, which removes the key.
	 */
	public void updateRememberedAccountPassword(String accountStr, String passwordStr) {
		SharedPreferences sp = this.getSharedPreferences();
		String encodeStr;
	    	Base64Coder.setMapType(true);
	    	this.accountBase64 = Base64Coder.encodeString(accountStr.trim());
	    	this.passwordBase64 = Base64Coder.encodeString(passwordStr);
	    	encodeStr =  "";
	    	try {
	    		encodeStr = this.encryptString(String.format("%s%s\t%s", this.deviceUUIDBase64, this.accountBase64, this.passwordBase64));
	    	} catch(Exception e) {
	    	
	    	}
	    	
	    	sp.edit().putString(SP_KEY_CIPHER, encodeStr).commit();
		Base64Coder.setMapType(false);
	}

	/**
	 * Read from GSDeviceInfo, not from the device string kept in deviceUUIDBase64.
	 */
	public String getDeviceUUID() {
		return GSDeviceInfo.getUUID();
	};

	/**
	 * Returns "" when nothing is remembered. The value is decoded with Base64Coder in map type
	 * true, the same mode used to encode it.
	 */
	public String getRememberedAccount() {
		String accountStr = "";

		if(this.accountBase64 != null){
			Base64Coder.setMapType(true);
				accountStr = Base64Coder.decodeString(this.accountBase64);
			Base64Coder.setMapType(false);
		}
		
		return accountStr;
	};

	/**
	 * Returns "" when no password is held or isRememberPassword is false.
	 */
	public String getRememberedPassword() {
		String passwordStr = "";
		
		if(this.passwordBase64 != null){
			if(this.isRememberPassword) {
				Base64Coder.setMapType(true);
					passwordStr = Base64Coder.decodeString(this.passwordBase64);
				Base64Coder.setMapType(false);
			}
		}
		return passwordStr;
	};
	
	public final DataProcess getDataProcess() {
		return this.dataProcess;
	}

	public File getShopFile(String shopId) {
		File shopDir = this.getShopDir();
		// File(parent, child) resolves the leading slash under the parent, so this is the
		// shop/<id>.png file inside the private "shop" directory. Returns null when that file does
		// not exist.
		File shopFile = new File(shopDir, String.format("/shop/%s.png", shopId));
		if(shopFile.exists()) {
			return shopFile;
		}
		return null;
	}
	
	public File getShopDir() {
		return this.appContext.getDir("shop", Context.MODE_PRIVATE);
	}

	/**
	 * Calls View.setLayerType by reflection with a null Paint. On API levels below Honeycomb, or
	 * when the reflective call throws, nothing changes.
	 */
	public static void setViewLayerTypeHardwareAccelerated(View v, boolean enable) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			try {
				Class[] paramTypes = { int.class, Paint.class };
				Object[] params = { enable ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null };
				Class<?> viewClz = Class.forName("android.view.View");
				Method setLayerTypeMethod = viewClz.getMethod(
						"setLayerType", paramTypes);
				setLayerTypeMethod.invoke(v, params);
			} catch (Exception e) {
				// NoSuchMethodException or InvocationTargetException
			}
		}
	}
	/**
	 * Returns null on failure. A malformed percent escape also sends a debug log with the input
	 * and the error message.
	 */
	@SuppressWarnings("deprecation")
	public static String URLDecode(String encode) {
		String decode = null;
		try {
			decode = URLDecoder.decode(encode,"UTF-8");
		} catch (UnsupportedEncodingException e) {
		}catch (IllegalArgumentException e) {
			DebugLog.sendDebugLog(GameInstance.getSharedInstance().getPackageName(), GameInstance.getSharedInstance().getVersionName(), String.format("%s\n%s", encode, e.getLocalizedMessage()));
		}
		return decode;
	}
	public static String getStringFromInputStream(InputStream is) {
		String ret = null;
		try {
			// The "\A" delimiter matches only at the start of input, so next() returns the whole
			// stream as one token. An empty stream throws NoSuchElementException, and null is
			// returned.
			ret = new Scanner(is).useDelimiter("\\A").next();
		} catch(Exception e) {
			
		}
		return ret;
	}
    public static boolean checkIsVaildEmail(String email){
    	return Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}").
    			matcher(email).matches();
	}
	
    /**
     * One or more ASCII digits only, so "" and "+123" both fail.
     */
    public static boolean checkIsValidPhone(String phone){
    	return Pattern.compile("[0-9]+").matcher(phone).matches();
    }
    /**
     * Uppercase ASCII letters only, so "AB1" and "ab" both fail.
     */
    public static boolean checkIsValidVerifyCode(String verifyCode){
    	return Pattern.compile("[A-Z]+").matcher(verifyCode).matches();
    }

	/**
	 * Extraction runs when the html directory is missing or the stored version differs from
	 * versionName, which defaults to "0.0". The version is recorded only when extraction did not
	 * throw, so a failed extraction is tried again on the next call.
	 */
	public void extractHtmlPack() {
		new Thread(new Runnable(){
			@Override
			public void run() {
				SharedPreferences sp = getSharedPreferences();
				String extractedVersion = sp.getString(SP_KEY_HTML, "0.0");

				String fileName = appContext.getFilesDir().getAbsolutePath() + "/html";
				String filePath = appContext.getFilesDir().getAbsolutePath();

				File extractedDir = new File(fileName );
				// isDirectory already implies the directory exists, so the test is true only for
				// an existing html directory.
				boolean extracted = extractedDir.isDirectory() && extractedDir.exists();
				if( (!extracted || (extractedVersion.compareTo(GameInstance.getSharedInstance().getVersionName()) != 0))) {
					try {
						// The old tree is removed first so that files dropped from the new pack do
						// not remain.
						deleteRecursive(extractedDir);
						ZipInputStream zin = new ZipInputStream(appContext.getAssets().open("HelpPages.zip"));
						ZipEntry ze; 
				        
						while( (ze = zin.getNextEntry()) != null) {
							if (ze.isDirectory()) {
								// Entries are written under the files directory itself, so the
								// html check above finds the output only when entries lie under
								// html/.
								File unzipFile = new File( filePath, ze.getName());
								unzipFile.mkdirs();
							} else {


								ByteArrayOutputStream unzipOutput = new ByteArrayOutputStream();
								
								byte[] buffer = new byte[1024];
								int count = 0;
								while ((count = zin.read(buffer)) != -1) {
								   unzipOutput.write(buffer, 0, count);
								}
								File unzipFile = new File( filePath, ze.getName());
								byte[] content = unzipOutput.toByteArray();
								FileOutputStream zipOutput = new FileOutputStream(unzipFile); 
								zipOutput.write(content);
								zipOutput.close();
							} 
						}
						zin.closeEntry();
						zin.close();
					} catch(IOException e) {
						// Returning here skips the version write below, which is what makes the
						// next call try again.
						return;
					}
				}
				
				sp.edit().putString(SP_KEY_HTML, GameInstance.getSharedInstance().getVersionName()).commit();
			}
			
			
		}, "HtmlThread").start();
	}

	/**
	 * Returns a file: URI string for the name inside the private directory. The file need not
	 * exist, but getDir creates the directory.
	 */
	public String getUserSpacePath(String pathName , String fileName){
		File fileDirectory = appContext.getDir(pathName, Context.MODE_PRIVATE);
		File imageFile = new File( fileDirectory, fileName );

		return imageFile.toURI().toString();
	}

	/**
	 * Children are deleted before their parent because File.delete removes only empty directories.
	 * A missing path is neither a directory nor deletable, and nothing happens.
	 */
	private static void deleteRecursive(File fileOrDirectory) {
		
	    if (fileOrDirectory.isDirectory()) {
	        for (File child : fileOrDirectory.listFiles()) {
	            deleteRecursive(child);
	        }
	    }
		fileOrDirectory.delete();
	}
	
	public static HashMap<String, String> getInstallReferrerValues() {
		return ZenteFenInstallReferrer.getInstallReferrerValues(GameInstance.getSharedInstance().appContext);
	}
	
	/**
	 * Returns the referrer's "enc" value, or "" when it is absent.
	 */
	public String getInstallReferrerEnc() {
		HashMap<String, String> installReferrerValues = GameInstance.getInstallReferrerValues();
		String result = installReferrerValues.get("enc");
		if(result == null) {
			result = "";
		}
		return result;
	}

	public static void Log(int level, String message){
	}
	/**
	 * Any exception from the processor, including the one thrown while no processor is set, makes
	 * the message count as unhandled.
	 */
	@Override
    public boolean handleMessage(Message msg) {
		try {
			return this.messageProcessor.handleMessage(msg);
		} catch (Exception e) {
			return false;
		}
    }

	public static native void nativeSwitchToLobbyScene();

	/**
	 * Called only from the GL-thread runnable posted by readFileFromHttpURL_.
	 */
	private static native void nativeNotifyReadFileFromHttpURL(byte[] data, long size, long target, long object );

	/**
	 * Receives 1 for success and 0 for failure. Both writeFileFromHttpURL_ and
	 * writeZipFileFromHttpURL_ call it, always from the GL thread.
	 */
	private static native void nativeNotifyWriteFileFromHttpURL(int result, long target, long object );

	public static native void nativeExitGame();
	public static native void setNeedRefreshLobby(int nfresh);

	/**
	 * Message types sent as int msgType values through postMessage. The trailing comments give
	 * some ordinals; for example, GAME_SHOW_RATING_DIALOG is 12 and DO_NOTHING is 69.
	 */
	public static enum ZenteFenMessages{
		LOGIN_FUNNEL, // 0
		GAME_LOGIN_FACEBOOK,
		GAME_LOGOUT_FACEBOOK,
		GAME_LOGIN_YAHOO,
		GAME_LOGOUT_YAHOO,
		GAME_LOGIN_YAHOO_RESULT,
		GAME_LOGIN_TWITTER,
		GAME_LOGOUT_TWITTER,
		GAME_SHOW_UPDATE_DIALOG,
		GAME_SHOW_LOGIN_FAIL_DIALOG,
		GAME_SHOW_LOGOUT_DIALOG,
		GAME_SHOW_EXITGAME_DIALOG,
		GAME_SHOW_RATING_DIALOG,	// 12
		GAME_SHOW_LOADING_WINDOW1,
		GAME_SHOW_DATE_PICKER,
		GAME_LOGOUT_CONFIRM,
		GAME_LOGOUT_CONFIRM2,
		GAME_EXIT_CONFIRM,
		GAME_START_CENTER,
		GAME_START_CENTER_MOREGAME,
		GAME_START_CENTER_MOREGAME_BY_TAB_INDEX,
		GAME_LAUNCH_WEB_BROWSER,
		COCOS2D_MESSAGE_WEBVIEW_REFRESH,			// 22
		COCOS2D_MESSAGE_WEBVIEW_SET_VISIBILITY,
		COCOS2D_MESSAGE_WEBVIEW_SET_MARGINS,
		COCOS2D_MESSAGE_WEBVIEW_SET_FRAMES,
		
		COCOS2D_MESSAGE_PURCHASE_WEBVIEW_SET_MARGINS,
		COCOS2D_MESSAGE_PURCHASE_WEBVIEW_SET_VISIBILITY,
		COCOS2D_MESSAGE_PURCHASE_HASEWEBVIEW_LOAD_BY_QUERYSTRING,
		COCOS2D_MESSAGE_PURCHASE_HASEWEBVIEW_LOAD_BY_URL,
		COCOS2D_MESSAGE_PURCHASE_WEBVIEW_GO_HOME,
		VERIFY_OPEN_COUNTRY,
		OPTION_UPLOAD_PHOTO_START,
		OPTION_UPLOAD_PHOTO_FINISH,
		LOADING_TIMEOUT,  // 34
		PURCHASE_PROGRESS_SHOW,
		PURCHASE_GOOGLE_IAB_SETUP,
		PURCHASE_GOOGLE_IAB_RESULT,
		PURCHASE_TRY_TO_CONSUME,
		PURCHASE_MEASY_RESULT,
		PURCHASE_JSCMD_BROWSER,
		PURCHASE_JSCMD_SET_MONEY,
		PURCHASE_JSCMD_SMSAPP,
		PURCHASE_JSCMD_GOOGLE_IAB,		// 43
		PURCHASE_NATIVE_GOOGLE_IAB,
		PURCHASE_JSCMD_MEASY,
		PURCHASE_JSCMD_DEL_PURCHASE,
		PURCHASE_JSCMD_CONSUME_PURCHASE,
		PURCHASE_JSCMD_GO_PLAY,
		PURCHASE_JSCMD_REQUEST_DRT,
		PURCHASE_JSCMD_AUTO_FETSMS,
		PURCHASE_CLOSE_POPWINDOW,
		PURCHASE_OPEN_TEACHWINDOW,
		PURCHASE_OPEN_MEMBERWINDOW,		// 53
		PURCHASE_SHOW_EXIT_DIALOG,
		PURCHASE_SKUDETAIL_REQUEST,
		PURCHASE_SEND_LOG_FB, 	// FB purchase Log

		INVITE_USE_WHATSAPP,
		INVITE_USE_LINE,
		OPEN_OFFICIAL_LINE,
		INVITE_USE_FACEBOOK,
		INVITE_FRIEND_BY_FACEBOOK,
		SHARE_POST_BY_FACEBOOK,
		GET_FACEBOOK_FRIEND_INSTALLED,
		APP_EVENTS_LOGGER_BY_FACEBOOK,
		GOOGLE_REMARKETING,
		DIRECTLY_GO_RATE, //go rate in google play 66
		OPEN_THE_MESSAGES_APPLICATION,  //開啟系統聯絡簡訊的 app
		GO_LOBBY_SCENE, // 68
		DO_NOTHING,
        /**
         * Ordinal 70, so valueOf(70) returns it by position and valueOf(71) returns it through the
         * catch.
         */
        ZENTEFEN_MESSAGES_NULL;
		/**
		 * Numbers map to constants by position, so inserting a constant shifts every later number.
		 * Out-of-range values, negative ones included, return ZENTEFEN_MESSAGES_NULL.
		 */
		public static ZenteFenMessages valueOf(int n){
			try{
				return values()[n];
			} catch(ArrayIndexOutOfBoundsException e){
				return ZENTEFEN_MESSAGES_NULL;
			}
		}
	};
}
