/*
 * Computes a keyed MD5 HMAC and renders it as lowercase hex. hmacMd5 follows the standard HMAC
 * construction over a 64-byte block. hmacMd5Hex derives its key from an embedded string,
 * hex-encodes that key, uses the hex text as the HMAC key, then hex-encodes the digest and falls
 * back to a fixed run of zeros on failure.
 */
package app.util2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HmacUtils {
	/**
	 * Maps a nibble 0–15 to its lowercase hex character, for example 10 to 'a'.
	 */
	public static final char[] hexDigits = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Returns MD5((K xor opad) || MD5((K xor ipad) || data)), where K is the key padded with zeros
	 * to 64 bytes; the result has 16 bytes, or is null if the outer digest fails.
	 */
	public static byte[] hmacMd5(byte[] key, byte[] data)
			throws NoSuchAlgorithmException {
		byte[] ipad = new byte[64];
		byte[] opad = new byte[64];
		for (int i = 0; i < 64; i++) {
			ipad[i] = 0x36;
			opad[i] = 0x5c;
		}
		byte[] actualKey = new byte[64];
		byte[] keyArr = key;
		// A key longer than the 64-byte block is first replaced by its 16-byte MD5 digest and then
		// padded like any short key; for example, a 10-byte key fills bytes 0–9 and bytes 10–63
		// stay 0.
		if (key.length > 64) {
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(key);
				keyArr = md.digest();
			} catch (Exception e) {
				LogUtils.logError(e);
				keyArr = null;
			}
		}
		for (int i = 0; i < keyArr.length; i++) {
			actualKey[i] = keyArr[i];
		}
		if (keyArr.length < 64) {
			for (int i = keyArr.length; i < 64; i++) {
				actualKey[i] = 0;
			}
		}
		byte[] kIpad = new byte[64];
		for (int i = 0; i < 64; i++) {
			kIpad[i] = (byte) (actualKey[i] ^ ipad[i]);
		}
		// The inner message is the 64 bytes of K xor 0x36 followed by data; the outer message
		// below is K xor 0x5c followed by the 16-byte inner digest.
		byte[] b_data = new byte[64 + data.length];
		for (int i = 0; i < 64; i++) {
			b_data[i] = kIpad[i];
		}
		for (int i = 0; i < data.length; i++) {
			b_data[i + 64] = data[i];
		}
		byte[] istrDig = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(b_data);
			istrDig = md.digest();
		} catch (Exception e) {
			LogUtils.logError(e);
			istrDig = null;
		}
		byte[] kOpad = new byte[64];
		for (int i = 0; i < 64; i++) {
			kOpad[i] = (byte) (actualKey[i] ^ opad[i]);
		}
		byte[] o_data = new byte[64 + istrDig.length];
		for (int i = 0; i < 64; i++) {
			o_data[i] = kOpad[i];
		}
		for (int i = 0; i < istrDig.length; i++) {
			o_data[i + 64] = istrDig[i];
		}
		byte[] result = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(o_data);
			result = md.digest();
		} catch (Exception e) {
			LogUtils.logError(e);
		}

		return result;
	}

	/**
	 * 计算16进制类型的hmac
	 */
	public static String hmacMd5Hex(String input) {
		byte key[] = "QrMgt8GGYI6T52ZY5AnhtxkLzb8egpFn".getBytes();
		// Adds each index 0–31 to the matching key byte, wrapping within the byte range, so the
		// effective key differs from the literal.
		for (byte i = 0; i < 32; i++) {
			key[i] += i;
		}
		String utdid = null;
		try {
			if (key == null) {
				utdid = "";
			}
			char[] tmp_cs = new char[key.length * 2];
			int k = 0;
			for (int i = 0; i < key.length; i++) {
				byte mByte = key[i];
				// Masking with 0xF0 and 0xF removes the sign extension from the byte; for example,
				// byte -81 (0xAF) gives nibbles 10 and 15, written "af".
				tmp_cs[k++] = hexDigits[(mByte & 0xF0) >>> 4];
				tmp_cs[k++] = hexDigits[mByte & 0xF];
			}
			utdid = new String(tmp_cs);
		} catch (Exception e) {
		}

		try {
			// The HMAC key is the hex text of the derived key, not its raw bytes.
			byte[] hmac = hmacMd5(utdid.getBytes(), input.getBytes());
			if (hmac == null) {
				// A null digest and any exception both produce this fixed all-zero string instead
				// of a hex digest.
				return "0000000000000000";
			}

			char[] tmp_cs = new char[hmac.length * 2];
			int k = 0;
			for (int i = 0; i < hmac.length; i++) {
				byte mByte = hmac[i];
				tmp_cs[k++] = hexDigits[(mByte & 0xF0) >>> 4];
				tmp_cs[k++] = hexDigits[mByte & 0xF];
			}
			return new String(tmp_cs);
		} catch (Exception e) {
			LogUtils.logDebug("", e);
		}

		return "0000000000000000";
	}
}
