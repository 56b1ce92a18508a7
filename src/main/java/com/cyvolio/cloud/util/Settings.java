package com.cyvolio.cloud.util;

/**
 * The app's global values (Settings2) and the login screen's choice of sign-in.
 */
public class Settings extends Settings2 {

	/** Whether sign-in waits for the QR code; cleared once the user signs in with a password. */
	public static boolean qrLoginEnabled = true;
}
