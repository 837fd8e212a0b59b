/*
 * Encodes and decodes Base64 with a static, switchable alphabet. setMapType swaps the character
 * map that encode reads and rebuilds the reverse lookup that decode uses. The alphabet is
 * process-wide state, so a caller that switches it, as GSDeviceInfo does, has to switch it back
 * afterwards. Otherwise every other use of the class works with the wrong alphabet.
 */
package com.zentefen.ToolBox;

import java.nio.charset.Charset;

/**
 * Base64 with two alphabets: the standard one, and the game's own for stored values
 * (setMapType(true)). What one alphabet encodes only the same alphabet decodes.
 */
public class Base64Coder {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String STANDARD_MAP = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	private static final String GAME_MAP = "QWERTYUIOPASDFGHJKLZXCVBNMqwertyuiopasdfghjklzxcvbnm9876543210-_";

	/**
	 * The current alphabet, indexed by 6-bit value.
	 */
	private static char[] map = STANDARD_MAP.toCharArray();
	/**
	 * Maps each ASCII char to its 6-bit value, or to -1 for chars outside the current alphabet.
	 */
	private static byte[] reverse = reverseOf(map);

	/**
	 * true: the game's alphabet; false: the standard one.
	 */
	public static synchronized void setMapType(boolean gameMap) {
		map = (gameMap ? GAME_MAP : STANDARD_MAP).toCharArray();
		reverse = reverseOf(map);
	}

	public static String encodeString(String s) {
		return new String(encode(s.getBytes(UTF8)));
	}

	public static String decodeString(String s) {
		return new String(decode(s), UTF8);
	}

	public static synchronized char[] encode(byte[] in) {
		// Every 3 input bytes, rounded up, become 4 chars, e.g. 4 bytes give (4+2)/3*4 = 8.
		char[] out = new char[(in.length + 2) / 3 * 4];
		int o = 0;
		for (int i = 0; i < in.length; i += 3) {
			int b0 = in[i] & 0xff;
			int b1 = i + 1 < in.length ? in[i + 1] & 0xff : 0;
			int b2 = i + 2 < in.length ? in[i + 2] & 0xff : 0;
			// The first char takes the top 6 bits of b0; the second takes b0's low 2 bits and b1's
			// top 4.
			out[o++] = map[b0 >>> 2];
			out[o++] = map[((b0 & 3) << 4) | (b1 >>> 4)];
			// One trailing byte ends in two '=' and two trailing bytes in one.
			out[o++] = i + 1 < in.length ? map[((b1 & 0xf) << 2) | (b2 >>> 6)] : '=';
			out[o++] = i + 2 < in.length ? map[b2 & 0x3f] : '=';
		}
		return out;
	}

	/**
	 * Throws IllegalArgumentException for text that is not Base64 in the current alphabet.
	 */
	public static synchronized byte[] decode(String s) {
		int length = s.length();
		// Strips the padding before the data chars are counted.
		while (length > 0 && s.charAt(length - 1) == '=') {
			length--;
		}
		// The length must be a multiple of 4 with at most two '=', e.g. "QQ==" passes, while "QQ"
		// and "Q===" throw.
		if (s.length() % 4 != 0 || s.length() - length > 2) {
			throw new IllegalArgumentException("not Base64: " + s);
		}
		// Each data char carries 6 bits, e.g. 4 data chars give 3 bytes and 2 give 1.
		byte[] out = new byte[length * 3 / 4];
		int bits = 0;
		int count = 0;
		int o = 0;
		for (int i = 0; i < length; i++) {
			char c = s.charAt(i);
			// Chars from 128 up are never in the alphabet, and an '=' inside the data also fails
			// here.
			int v = c < 128 ? reverse[c] : -1;
			if (v < 0) {
				throw new IllegalArgumentException("not Base64: " + s);
			}
			// A byte is emitted whenever 8 bits are pending; the leftover bits of the last char
			// are dropped.
			bits = (bits << 6) | v;
			count += 6;
			if (count >= 8) {
				count -= 8;
				out[o++] = (byte) (bits >>> count);
			}
		}
		return out;
	}

	private static byte[] reverseOf(char[] alphabet) {
		byte[] r = new byte[128];
		java.util.Arrays.fill(r, (byte) -1);
		for (int i = 0; i < alphabet.length; i++) {
			// Each alphabet char must be below 128 to fit the table.
			r[alphabet[i]] = (byte) i;
		}
		return r;
	}
}
