/*
 * Builds RSA public keys from modulus and exponent text and encrypts bytes with a JCE Cipher. The
 * algorithm and transformation are static and shared by every caller, and setCipherParams changes
 * them for all later calls.
 */
package com.cyvolio.cloud.util;

import android.text.TextUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RsaUtil {

	private static final String className = RsaUtil.class.getName();
	
	private static String algorithm = "RSA";
	private static String transformation = "RSA/ECB/NoPadding";
	
	/**
	 * A null or empty argument resets that setting to its default.
	 */
	public static void setCipherParams(String algor, String trans) {
		
		if (TextUtils.isEmpty(algor)) {
			algorithm = "RSA";
		} else {
			algorithm = algor;
		}
		
		if (TextUtils.isEmpty(trans)) {
			transformation = "RSA/ECB/NoPadding";
		} else {
			transformation = trans;
		}
	}
	
	public static PublicKey buildPublicKey(String modulus, int modulusRadix, 
										   String exponent, int exponentRadix) 
			throws Exception {
		
		// Each string is parsed in its own radix; for example, "ff" with radix 16 gives 255.
		BigInteger bigModulus = new BigInteger(modulus, modulusRadix);
		BigInteger bigExponent = new BigInteger(exponent, exponentRadix);
		RSAPublicKeySpec keySpec = new RSAPublicKeySpec(bigModulus, bigExponent);
		PublicKey retKey = KeyFactory.getInstance(algorithm).generatePublic(keySpec);
		
		return retKey;
	}
	
	public static byte[] encrypt(PublicKey publicKey, byte[] data) throws Exception {
		
		// Creates a new Cipher on every call. With the default no-padding transformation, input
		// longer than the modulus in bytes fails in doFinal.
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		byte[] ret = cipher.doFinal(data);
		
		return ret;
	}
	
	public static byte[] rsaEncrypt(String modulus, String exponent, int radix, byte[] content) throws Exception {
        
		// Uses the same radix for both the modulus and the exponent.
		PublicKey publicKey = buildPublicKey(modulus, radix, exponent, radix);
		byte[] ret = encrypt(publicKey, content);

		return ret; 
	}
	
}
