/*
 * Stand-in for the sign-in SDK's response handler (com.cyvolio.sdk.net.HttpResponseHandler, which
 * no registry serves): how the SDK's HTTP client reports a request's outcome.
 */
package com.cyvolio.sdk.net;

import org.apache.http.Header;

public abstract class HttpResponseHandler {
	/** The request could not be made or got no answer. */
	public abstract void onFailure(Throwable error);

	/** The server answered with an error. */
	public abstract void onError(int errorCode, String errorDesc);

	public abstract void onSuccess(int responseCode, Header[] headers, String result);
}
