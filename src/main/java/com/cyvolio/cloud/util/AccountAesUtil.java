/*
 * Encrypts and decrypts account strings with AES under key bytes built from
 * DownloadEngine.getAccountKey(), and carries the ciphertext as uppercase hex. Both string methods
 * rebuild the key the same way, so a value round-trips only while the account key is unchanged.
 */
package com.cyvolio.cloud.util;

import com.cyvolio.cloud.service.DownloadEngine;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AccountAesUtil {

    public static String encryptString(String text) throws Exception {
        byte[] raw = ToastUtil.toKeyBytes(DownloadEngine.getAccountKey().getBytes("utf-8"));
        // The clear text becomes bytes in the platform default charset, and decryptString rebuilds
        // the string with that same default.
        byte[] encryptResult = aesEncrypt(raw, text.getBytes()); 
        return bytesToHex(encryptResult);
    }
    
    public static String decryptString(String hexText) throws Exception {
        byte[] raw = ToastUtil.toKeyBytes(DownloadEngine.getAccountKey().getBytes("utf-8"));
        byte[] decryptResult = aesDecrypt(raw, hexToBytes(hexText)); 
        return new String(decryptResult);
    }
    public static byte[] aesEncrypt(byte[] raw, byte[] clear) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		// Plain "AES" leaves the mode and padding to the provider's default, and aesDecrypt relies
		// on that same default.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = cipher.doFinal(clear);
		return encrypted;
	}

	public static byte[] aesDecrypt(byte[] raw, byte[] encrypted)
			throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] decrypted = cipher.doFinal(encrypted);
		return decrypted;
	}

	/**
	 * Each pair of hex digits becomes one byte, in either letter case; "0AFF" gives {10, -1}
	 * because 255 wraps to -1 in byteValue(), and len / 2 drops an odd trailing digit.
	 */
	public static byte[] hexToBytes(String hex) {
		int len = hex.length();
		byte result[] = new byte[len / 2];

		for (int pos = 0, i = 0; i < len / 2; ++i) {
			result[i] = Integer.valueOf(hex.substring(pos, pos + 2), 16).byteValue();
			pos += 2;
		}
		return result;
	}

	public static String bytesToHex(byte[] bytes) {
		if (bytes != null) {
			StringBuffer sb = new StringBuffer(bytes.length * 2);
			for (int i = 0; i < bytes.length; i++) {
				byteToHex(sb, bytes[i]);
			}
			return sb.toString();
		}
		return "";
	}

	private static void byteToHex(StringBuffer sb, byte value) {
		final String HEX = "0123456789ABCDEF";
		// Masking with 0x0f after the shift removes the copied sign bits, so byte -1 writes "FF".
		sb.append(HEX.charAt((value >> 4) & 0x0f)).append(HEX.charAt(
				value & 0x0f));
	}

}
