/*
 * Stand-in for the app's native key helper com.cyvolio.cloud.utils.NativeTools (a JNI class whose
 * library no registry serves; it holds keys, it decodes no strings of the app). getRsaKey and
 * getVodRsaKey give the hex modulus of the RSA public key (exponent 010001) that EpisodeManager
 * encrypts its play-address requests with: here the stand-in server's own key pair, so that the
 * stand-in can read them. getRabbitKey gives the key that IntentUrlParser appends when it checks
 * the "ck" of a "videoInfo" handed over by another app: here the stand-in's own, not the product's.
 */
package com.cyvolio.cloud.utils;

public class NativeTools {
	private static final String STANDIN_RSA_MODULUS = "B2E37C2384F44727010C7D6F9DFA1F9DD4061D11E57245ACC10B56593A570AD8"
			+ "F7A17BF8ACAA4E0F1246811042ABB5BB13D150574BC021EC62942A723AC61EDC"
			+ "088EDF9AF49AABCF4EE55F0E0CFAC6774D0026B517FA1B37D311CFA9B34D897C"
			+ "BF9A8058D8007C15D8B8671DDB6F4B423D2B2D3A8F23B7B5A8BCF31C97CB2B85";

	public static String getRsaKey() {
		return STANDIN_RSA_MODULUS;
	}

	public static String getVodRsaKey() {
		return STANDIN_RSA_MODULUS;
	}

	public static String getRabbitKey() {
		return "standin-rabbit-key";
	}
}
