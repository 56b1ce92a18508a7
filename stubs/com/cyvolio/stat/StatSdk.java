/*
 * Stand-in for the statistics SDK (com.cyvolio.stat.StatSdk, outside code that no registry
 * serves). It records nothing: init hands back a handle, and the other calls return at once.
 */
package com.cyvolio.stat;

import android.content.Context;

import java.util.ArrayList;

public class StatSdk {
	public static Object init(Context context, StatParams.InitParams params) {
		return new StatSdk();
	}

	public static void traceEvent(Object instance, String event) {
	}

	public static void startDownloadHeartbeat(Object instance, int seqId, ArrayList<String> ext, boolean auto) {
	}

	public static void startOnlineHeartbeat(Object instance, int seqId, ArrayList<String> ext, boolean auto) {
	}

	public static void startPlayHeartbeat(Object instance, int seqId, ArrayList<String> ext, boolean auto) {
	}

	public static void endDownloadHeartbeat(Object instance, int seqId, ArrayList<String> ext) {
	}

	public static void endOnlineHeartbeat(Object instance, int seqId, ArrayList<String> ext) {
	}

	public static void endPlayHeartbeat(Object instance, int seqId, ArrayList<String> ext) {
	}

	public static void setUserId(Object instance, long userId) {
	}

	public static void release(Object instance) {
	}
}
