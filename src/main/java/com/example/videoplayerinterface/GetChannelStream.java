/*
 * Opens an HTTP GET with fixed timeouts and hands back the response body stream, which the caller
 * must close.
 */
package com.example.videoplayerinterface;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class GetChannelStream {

	/**
	 * Opens the body of a GET on address; any answer but 200 throws, with the status in the
	 * message.
	 */
	static InputStream GetStream(String address) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		// The connect wait is 10 s and each read may wait 15 s; past either the call throws an
		// IOException.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(15000);
		// Reading the status code performs the request, so network failures surface here as
		// IOException.
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " from " + address);
		}
		return connection.getInputStream();
	}
}
