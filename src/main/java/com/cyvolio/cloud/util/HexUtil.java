/*
 * Converts bytes to uppercase ASCII hex, writing two output bytes for each input byte.
 */
package com.cyvolio.cloud.util;

public class HexUtil {
	final static byte[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public static byte[] toHexBytes(byte b) {
		byte[] buf = new byte[2];
		// Masking before the shift keeps the index in 0..15 despite sign extension: byte 0xAB
		// gives 0xA0>>4 = 10 ('A'), and its low nibble gives 11 ('B').
		int value = ((b & 0xf0) >> 4);
		int l = b & 0x0f;
		try {
			buf[0] = hexDigits[value];
			buf[1] = hexDigits[l];
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return buf;
	}

	public static byte[] bytesToHex(byte[] b, int len) {
		if (b == null || len <= 0)
			return null;

		byte[] b2 = new byte[len * 2];
		for (int i = 0; i < len; i++) {
			try {
				byte[] b3 = toHexBytes(b[i]);
				b2[i * 2] = b3[0];
				b2[i * 2 + 1] = b3[1];
			} catch (RuntimeException e) {
				e.printStackTrace();
				// If len exceeds b.length, the index error lands here and the partly filled array
				// is returned.
				return b2;
			}

		}
		return b2;
	}

}
