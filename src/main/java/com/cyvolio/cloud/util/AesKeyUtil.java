/*
 * Wraps javax.crypto AES key generation, encryption and decryption behind algorithm names held in
 * static fields. configure changes those names for every later call in the process, so data
 * decrypts only under the same settings and key that encrypted it.
 */
package com.cyvolio.cloud.util;

import android.text.TextUtils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 这个类用来加密解密字符串
 *
 */
public class AesKeyUtil {

	private static final String TAG = AesKeyUtil.class.getName();

	private static String keyAlgorithm = "AES";

	private static String cipherTransformation = "AES/ECB/PKCS5Padding";

	private static String prngAlgorithm = "SHA1PRNG";

	public AesKeyUtil() {
	}

	/**
	 * A null or empty argument restores its built-in default rather than keeping the previous
	 * setting.
	 */
	public static void configure(String keyAlgorithm, String cipherTransformation, String prngAlgorithm)
	{
		if (TextUtils.isEmpty(keyAlgorithm)) {
			AesKeyUtil.keyAlgorithm = "AES";
		} else {
			AesKeyUtil.keyAlgorithm = keyAlgorithm;
		}
		
		if (TextUtils.isEmpty(cipherTransformation)) {
			AesKeyUtil.cipherTransformation = "AES/ECB/PKCS5Padding";
		} else {
			AesKeyUtil.cipherTransformation = cipherTransformation;
		}

		if (TextUtils.isEmpty(prngAlgorithm)) {
			AesKeyUtil.prngAlgorithm = "SHA1PRNG";
		} else {
			AesKeyUtil.prngAlgorithm = prngAlgorithm;
		}
	}

	// 产生算法用的key
	public static byte[] generateKey(int keysize, byte[] seed) throws Exception {
		KeyGenerator kgen = KeyGenerator.getInstance(keyAlgorithm);
		SecureRandom sr = SecureRandom.getInstance(prngAlgorithm);
		// The caller's seed is set before the generator produces any output, and keysize is in
		// bits, so 128 yields a 16-byte encoded key.
		sr.setSeed(seed);
		kgen.init(keysize, sr);
		SecretKey skey = kgen.generateKey();
		return skey.getEncoded();
	}

	// 进行加密
	public static byte[] encrypt(byte[] key, byte[] clear) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(key, keyAlgorithm);
		// The transformation is read at call time, so a configure call made between encrypt and
		// decrypt changes how the data is read back.
		Cipher cipher = Cipher.getInstance(cipherTransformation);
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		return cipher.doFinal(clear);
	}

	// 进行解密
	public static byte[] decrypt(byte[] key, byte[] encrypted) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(key, keyAlgorithm);
		Cipher cipher = Cipher.getInstance(cipherTransformation);
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		return cipher.doFinal(encrypted);
	}
}
