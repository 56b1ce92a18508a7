package com.cyvolio.cloud.util;

/**
 * Player settings that the playback report reads.
 */
public class AppSettings {

	/** True when playback fills the screen; reported as screen type 0, else 1. */
	public static boolean screenFlag = false;
}
