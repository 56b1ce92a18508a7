/*
 * Stand-in for the page and session statistics SDK that the code calls as com.a.a.c (outside
 * code that no registry serves). It records nothing: every call returns at once.
 */
package com.a.a;

import android.content.Context;

public class c {
	/** Page start. */
	public static void a(String pageName) {
	}

	/** Page end. */
	public static void b(String pageName) {
	}

	/** Session resume. */
	public static void b(Context context) {
	}

	/** Session pause. */
	public static void a(Context context) {
	}

	/** An event. */
	public static void a(Context context, String eventId) {
	}
}
