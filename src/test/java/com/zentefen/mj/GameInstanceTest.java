/*
 * Robolectric tests check GameInstance's own jobs with no activity: preferences kept across a
 * simulated restart, device UUID replacement, HTTP downloads with retries and timeouts, zip
 * unpacking, help page extraction and small helpers. start() clears the static instance and builds
 * a new one on the same application context, so state survives only through SharedPreferences and
 * files, as it would across processes. The download methods the engine calls are private statics
 * reached by reflection. They report asynchronously through native notifications recorded in
 * Engine.log, so tests wait for the log to grow.
 */
package com.zentefen.mj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestUtil.waitUntil;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import com.sylelor.GSDeviceInfo;
import com.zentefen.ToolBox.Base64Coder;
import com.zentefen.ToolBox.ZenteFenInstallReferrer;
import com.zentefen.mj.GameInstance.ZenteFenMessages;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.PortalServer;
import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class GameInstanceTest {

	/**
	 * A fixed UUID that the game is expected to reject and replace, as the second test shows.
	 */
	private static final String FAKE_MAC_UUID = "0f607264-fc63-38a9-ab9e-13c65db7cd3c";

	private Context app;
	private PortalServer portal;

	@Before
	public void setUp() throws Exception {
		GameActivityTest.freshGame();
		app = RuntimeEnvironment.getApplication();
		portal = new PortalServer();
	}

	@After
	public void tearDown() {
		portal.stop();
	}

	/** The game starting in a new process on the same preferences. */
	private GameInstance start() throws Exception {
		// Clears the static instance so getSharedInstance builds a new one, as a new process
		// would.
		GameActivityTest.setStatic(GameInstance.class, "sharedInstance", null);
		GameInstance game = GameInstance.getSharedInstance();
		// The context has to be set before preferences or files are used.
		game.setApplicationContext(app);
		return game;
	}

	/**
	 * getDeclaredMethod needs the exact parameter types, which READ and WRITE supply; the receiver
	 * is null because these methods are static.
	 */
	private static void engineCalls(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = GameInstance.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		m.invoke(null, args);
	}

	/**
	 * Each call passes a URL (plus a target path for writes), a timeout in milliseconds, an
	 * attempt count, and two ids that the notification echoes back.
	 */
	private static final Class<?>[] READ = { String.class, int.class, int.class, long.class, long.class };
	private static final Class<?>[] WRITE = { String.class, String.class, int.class, int.class, long.class, long.class };

	@Test
	public void rememberedAccountAndPurchaseDataAreStoredEncrypted() throws Exception {
		GameInstance game = start();
		// The spaces around the account name are expected to be trimmed.
		game.updateRememberedAccountPassword(" player1 ", "secret");
		game.savePurchaseData("signedData=abc&signature=xyz");
		// getAll().toString() shows every stored value, so neither plaintext value may appear
		// anywhere in it.
		String stored = game.getSharedPreferences().getAll().toString();
		assertFalse(stored.contains("player1"));
		assertFalse(stored.contains("signedData"));

		// A fresh instance reads the values back and decodes them from preferences alone.
		GameInstance again = start();
		assertEquals("player1", again.getRememberedAccount());
		assertEquals("secret", again.getRememberedPassword());
		assertEquals("signedData=abc&signature=xyz", again.loadPurchaseData());
	}

	@Test
	public void fakeMacUuidIsReplacedAndFlagged() throws Exception {
		Cocos2dxHelper.setIntegerForKey("AndroidFakeMacAddress", 0);
		// The fake value is encoded with the alternate map and the default map is restored
		// afterwards, so the stored string looks like one the game wrote.
		Base64Coder.setMapType(true);
		String fake = Base64Coder.encodeString(FAKE_MAC_UUID);
		Base64Coder.setMapType(false);
		GameInstance first = start();
		first.updateRememberedAccountPassword("player1", "secret");
		// The fake value is written after the account is saved; the next start must both replace
		// the UUID and forget the account.
		first.getSharedPreferences().edit().putString("u", fake).commit();

		GameInstance game = start();
		assertNotEquals(FAKE_MAC_UUID, GSDeviceInfo.getUUID());
		// The replacement is a new 36-character UUID, and the remembered account is cleared.
		assertEquals(36, game.getDeviceUUID().length());
		assertEquals("", game.getRememberedAccount());
		// The flag is set only after a delay, so the clock is moved forward 500 ms first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1, Cocos2dxHelper.getIntegerForKey("AndroidFakeMacAddress", 0));
	}

	@Test
	public void readAndWriteFilesFromHttpNotifyTheEngine() throws Exception {
		start();
		portal.put("/data.txt", "hello".getBytes(StandardCharsets.UTF_8));
		engineCalls("readFileFromHttpURL_", READ, portal.url("/data.txt"), 2000, 1, 7L, 8L);
		// A string that is not a URL reports a length of 0 and an empty body with its own ids.
		engineCalls("readFileFromHttpURL_", READ, "not a url", 2000, 1, 9L, 9L);
		waitUntil(() -> Engine.log.size() == 2);
		// For a read, the notification carries the body length (5 for hello), both ids and the
		// body.
		assertEquals("GameInstance.nativeNotifyReadFileFromHttpURL 5 7 8 hello", Engine.log.get(0));
		assertEquals("GameInstance.nativeNotifyReadFileFromHttpURL 0 9 9 ", Engine.log.get(1));

		File target = new File(app.getFilesDir(), "data.txt");
		engineCalls("writeFileFromHttpURL_", WRITE, portal.url("/data.txt"), target.getPath(), 2000, 1, 1L, 2L);
		waitUntil(() -> Engine.log.size() == 3);
		// A write reports 1 when it fetched and saved the file.
		assertEquals("GameInstance.nativeNotifyWriteFileFromHttpURL 1 1 2", Engine.log.get(2));
		assertEquals("hello", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
		// already there: not fetched again
		engineCalls("writeFileFromHttpURL_", WRITE, portal.url("/data.txt"), target.getPath(), 2000, 1, 1L, 2L);
		waitUntil(() -> Engine.log.size() == 4);
		assertEquals("GameInstance.nativeNotifyWriteFileFromHttpURL 0 1 2", Engine.log.get(3));
		// Only the first read and the first write reached the portal; the second write found the
		// file already on disk.
		assertEquals(2, portal.requests.stream().filter(r -> r.equals("/data.txt")).count());
	}

	/**
	 * A host on 127.0.0.1 that answers its connections in turn: "cut" sends half of the body and
	 * drops the connection, "hang" says nothing, "ok" sends the whole body.
	 */
	private static ServerSocket host(String body, String... answers) throws Exception {
		// Port 0 picks a free port, with a backlog of 50 on the loopback address.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(() -> {
			List<Socket> open = new ArrayList<Socket>();
			try {
				for (String answer : answers) {
					Socket socket = server.accept();
					open.add(socket);
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					// Reads request lines until the blank line that ends the headers.
					while (!request.readLine().isEmpty()) {
					}
					String half = body.substring(0, body.length() / 2);
					// A cut reply declares chunked encoding and sends one chunk of half the body
					// but no final zero-length chunk before closing, so the client sees the stream
					// end early. For the 10-character body that chunk is "5\r\n01234\r\n".
					String reply = answer.equals("cut") ? "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(half.length()) + "\r\n" + half + "\r\n"
							: "HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body;
					// A hang answer sends nothing and keeps the socket open; the open list closes
					// it only after every answer has been served.
					if (!answer.equals("hang")) {
						socket.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
						socket.close();
					}
				}
				for (Socket socket : open) {
					socket.close();
				}
			} catch (IOException e) {
			}
		});
		// A daemon thread does not keep the JVM alive if a test ends before all answers are used.
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	@Test
	public void httpJobsStartEachAttemptAfreshAndTimeOut() throws Exception {
		start();
		// Six connections take these answers in order: read cut then ok, write cut, write ok, read
		// hang then ok.
		ServerSocket server = host("0123456789", "cut", "ok", "cut", "ok", "hang", "ok");
		String url = "http://127.0.0.1:" + server.getLocalPort() + "/data.txt";
		// a cut-off answer is retried from empty data
		engineCalls("readFileFromHttpURL_", READ, url, 2000, 2, 1L, 1L);
		waitUntil(() -> Engine.log.size() == 1);
		assertEquals("GameInstance.nativeNotifyReadFileFromHttpURL 10 1 1 0123456789", Engine.log.get(0));
		// a cut-off download leaves no file behind, so the next call fetches it
		File target = new File(app.getFilesDir(), "cut.txt");
		// With one attempt, the cut download reports 0 and leaves no file behind.
		engineCalls("writeFileFromHttpURL_", WRITE, url, target.getPath(), 2000, 1, 2L, 2L);
		waitUntil(() -> Engine.log.size() == 2);
		assertEquals("GameInstance.nativeNotifyWriteFileFromHttpURL 0 2 2", Engine.log.get(1));
		assertFalse(target.exists());
		engineCalls("writeFileFromHttpURL_", WRITE, url, target.getPath(), 2000, 1, 3L, 3L);
		waitUntil(() -> Engine.log.size() == 3);
		assertEquals("GameInstance.nativeNotifyWriteFileFromHttpURL 1 3 3", Engine.log.get(2));
		assertEquals("0123456789", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
		// a host that stops answering times out, and the retry gets through
		engineCalls("readFileFromHttpURL_", READ, url, 300, 2, 4L, 4L);
		waitUntil(() -> Engine.log.size() == 4);
		assertEquals("GameInstance.nativeNotifyReadFileFromHttpURL 10 4 4 0123456789", Engine.log.get(3));
		server.close();
	}

	/**
	 * Builds an in-memory zip from alternating entry names and contents.
	 */
	private static byte[] zip(String... namesAndContents) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (int i = 0; i < namesAndContents.length; i += 2) {
			zip.putNextEntry(new ZipEntry(namesAndContents[i]));
			zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	@Test
	public void zipDownloadUnpacksInItsFolderOnly() throws Exception {
		start();
		File dir = new File(app.getFilesDir(), "motion");
		dir.mkdirs();
		// The .DS_Store entry is expected to be skipped; the folder a is created beforehand.
		portal.put("/good.zip", zip("a/b.txt", "inside", "c.DS_Store", "x"));
		new File(dir, "a").mkdirs();
		// Entries are unpacked into the directory that holds the target path.
		engineCalls("writeZipFileFromHttpURL_", WRITE, portal.url("/good.zip"), dir.getPath() + "/good.zip", 2000, 1, 3L, 4L);
		waitUntil(() -> Engine.log.size() == 1);
		assertEquals("GameInstance.nativeNotifyWriteFileFromHttpURL 1 3 4", Engine.log.get(0));
		assertEquals("inside", new String(Files.readAllBytes(new File(dir, "a/b.txt").toPath()), StandardCharsets.UTF_8));
		assertFalse(new File(dir, "c.DS_Store").exists());

		// An entry reaching outside the folder fails the whole download with 0 and writes nothing
		// above it.
		portal.put("/evil.zip", zip("../evil.txt", "outside"));
		engineCalls("writeZipFileFromHttpURL_", WRITE, portal.url("/evil.zip"), dir.getPath() + "/evil.zip", 2000, 1, 5L, 6L);
		waitUntil(() -> Engine.log.size() == 2);
		assertEquals("GameInstance.nativeNotifyWriteFileFromHttpURL 0 5 6", Engine.log.get(1));
		assertFalse(new File(app.getFilesDir(), "evil.txt").exists());
	}

	@Test
	public void helpPagesAreUnpackedOncePerVersion() throws Exception {
		GameInstance game = start();
		File page = new File(app.getFilesDir(), "html/index.html");
		// Extraction runs in the background and records the app version under the key h when it
		// finishes.
		game.extractHtmlPack();
		waitUntil(() -> "16.5.1".equals(game.getSharedPreferences().getString("h", "")));
		assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).contains("遊戲說明"));
		Files.write(page.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
		// With the same version stored, nothing is extracted again; the sleep gives any background
		// work time to run.
		game.extractHtmlPack();
		Thread.sleep(300);
		assertEquals("changed", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
		// An older stored version forces extraction again, and a page longer than the 7-byte
		// "changed" shows it was rewritten.
		game.getSharedPreferences().edit().putString("h", "16.5.0").commit();
		game.extractHtmlPack();
		waitUntil(() -> "16.5.1".equals(game.getSharedPreferences().getString("h", "")) && page.length() > 7);
	}

	@Test
	public void helpersAndRules() throws Exception {
		GameInstance game = start();
		// valueOf maps an ordinal back to its constant, and out-of-range values on either side
		// give ZENTEFEN_MESSAGES_NULL.
		assertEquals(ZenteFenMessages.COCOS2D_MESSAGE_WEBVIEW_REFRESH, ZenteFenMessages.valueOf(22));
		assertEquals(ZenteFenMessages.ZENTEFEN_MESSAGES_NULL, ZenteFenMessages.valueOf(-1));
		assertEquals(ZenteFenMessages.ZENTEFEN_MESSAGES_NULL, ZenteFenMessages.valueOf(999));
		assertTrue(GameInstance.checkIsVaildEmail("a.b@mail.example.com"));
		assertFalse(GameInstance.checkIsVaildEmail("a@b"));
		assertTrue(GameInstance.checkIsValidPhone("0912345678"));
		assertFalse(GameInstance.checkIsValidPhone("0912-345"));
		// The test expects verify codes to accept uppercase letters only.
		assertTrue(GameInstance.checkIsValidVerifyCode("ABC"));
		assertFalse(GameInstance.checkIsValidVerifyCode("AbC"));
		// Plus becomes a space and %26 becomes an ampersand; a malformed escape returns null and
		// logs the input.
		assertEquals("a b&c", GameInstance.URLDecode("a+b%26c"));
		assertNull(GameInstance.URLDecode("%zz"));
		assertTrue(ShadowLog.getLogsForTag("DebugLog").get(0).msg.contains("%zz"));
		// No trailing newline is added, and an empty stream gives null instead of an empty string.
		assertEquals("line1\nline2", GameInstance.getStringFromInputStream(new ByteArrayInputStream("line1\nline2".getBytes())));
		assertNull(GameInstance.getStringFromInputStream(new ByteArrayInputStream(new byte[0])));

		// getShopFile looks under shop/ for the id with a .png suffix and returns null until that
		// file exists.
		assertNull(game.getShopFile("12"));
		File shop = new File(game.getShopDir(), "shop/12.png");
		shop.getParentFile().mkdirs();
		Files.write(shop.toPath(), new byte[] { 1 });
		assertEquals(shop, game.getShopFile("12"));
		// The path lies in an app_photo directory, the name Android's getDir gives a directory
		// called photo.
		assertTrue(game.getUserSpacePath("photo", "me.png").matches("file:/.*/app_photo/me\\.png"));

		assertEquals("", game.getInstallReferrerEnc());
		// The enc parameter of the referrer is URL-decoded, so %20 becomes a space.
		new ZenteFenInstallReferrer().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=site&enc=AB%2012"));
		assertEquals("AB 12", game.getInstallReferrerEnc());

		List<Message> got = new ArrayList<Message>();
		// The message is copied because Android recycles a Message once it has been dispatched.
		game.setMessageProcessor(msg -> got.add(Message.obtain(msg)));
		GameInstance.postMessage(5, 1, 2, "o");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, got.get(0).what);
		assertEquals("o", got.get(0).obj);

		// Each map type round-trips on its own, but the two give different encodings of the same
		// text.
		Base64Coder.setMapType(true);
		String game64 = Base64Coder.encodeString("麻將 16.5.1");
		assertEquals("麻將 16.5.1", Base64Coder.decodeString(game64));
		Base64Coder.setMapType(false);
		assertNotEquals(game64, Base64Coder.encodeString("麻將 16.5.1"));
		assertEquals("麻將 16.5.1", Base64Coder.decodeString(Base64Coder.encodeString("麻將 16.5.1")));
	}
}
