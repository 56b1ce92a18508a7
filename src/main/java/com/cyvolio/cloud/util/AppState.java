package com.cyvolio.cloud.util;

/**
 * The app's global values (Settings) and the times the kankan player marks on its way to
 * playback.
 */
public class AppState extends Settings {

	/** When the player screen was ready to request playback (ms). */
	public static long readyTime = 0;
	/** When the play request was sent (ms). */
	public static long startTime = 0;
	/** When the player reported prepared (ms). */
	public static long preparedTime = 0;
}
