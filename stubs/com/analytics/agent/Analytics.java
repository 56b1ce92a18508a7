/*
 * Stand-in for the analytics agent SDK (com.analytics.agent.Analytics, outside code that no
 * registry serves). It records nothing: every call returns at once. The screens call the page and
 * session calls under three sets of names (onPageStart/beginPage/pageStart, ...), all kept here.
 */
package com.analytics.agent;

import android.content.Context;

public class Analytics {
	public static void setDebugMode(boolean debug) {
	}

	public static void setCrashReportEnabled(boolean enabled) {
	}

	public static void initialize(Context context) {
	}

	public static void onPageStart(String pageName) {
	}

	public static void onPageEnd(String pageName) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void beginPage(String pageName) {
	}

	public static void endPage(String pageName) {
	}

	public static void pageStart(String pageName) {
	}

	public static void pageEnd(String pageName) {
	}

	public static void resume(Context context) {
	}

	public static void pause(Context context) {
	}
}
