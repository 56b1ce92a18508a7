/*
 * Derives how the UI behaves from device facts kept in Settings; here, whether list animations are
 * turned off.
 */
package com.cyvolio.cloud.util;

/**
 * Facts about the device that decide how the UI behaves.
 */
public class SystemUtil {

	/**
	 * List animations are left out on devices that are not high-performance (Settings
	 * .highPerformance, set once by the application at start).
	 */
	public static boolean isAnimationDisabled() {
		return !Settings.highPerformance;
	}
}
