/*
 * Stand-in for the analytics SDK's page and session calls (com.analytics.sdk.Analytics, outside
 * code that no registry serves). It records nothing.
 */
package com.analytics.sdk;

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
