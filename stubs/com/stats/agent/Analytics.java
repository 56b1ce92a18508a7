/*
 * Stand-in for the statistics agent's page and session calls (com.stats.agent.Analytics, outside
 * code that no registry serves). It records nothing.
 */
package com.stats.agent;

import android.content.Context;

public class Analytics {
	public static void onPageStart(String pageName) {
	}

	public static void onPageEnd(String pageName) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
