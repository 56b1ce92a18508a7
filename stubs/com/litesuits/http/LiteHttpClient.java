/*
 * Stand-in for the lite-http client (com.litesuits.http.LiteHttpClient, which no registry serves).
 * CloudRecordApi only takes the shared instance and sends no request through it, so the stand-in
 * holds nothing more than that instance.
 */
package com.litesuits.http;

import android.content.Context;

public class LiteHttpClient {
	private static LiteHttpClient instance;

	private LiteHttpClient() {
	}

	public static synchronized LiteHttpClient getInstance(Context context) {
		if (instance == null) {
			instance = new LiteHttpClient();
		}
		return instance;
	}
}
