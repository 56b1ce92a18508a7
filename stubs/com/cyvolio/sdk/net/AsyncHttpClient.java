/*
 * Stand-in for the sign-in SDK's HTTP client (com.cyvolio.sdk.net, which no registry serves), the
 * one that ServiceManager.getHttpClient() hands out. Its requests go to the SDK's own account
 * server, which does not exist here, so every request fails at once through onFailure.
 */
package com.cyvolio.sdk.net;

import org.apache.http.HttpEntity;

import java.io.IOException;

public class AsyncHttpClient {
	/** Posts entity as command cmdId to the account server: here it always fails. */
	public void post(HttpEntity entity, int cmdId, HttpResponseHandler handler) {
		handler.onFailure(new IOException("no account server"));
	}
}
