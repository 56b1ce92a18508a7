/*
 * Package-private contract for handing out HttpRequest objects, marking one finished, and passing
 * an HttpThread to wait.
 */
package com.pingan.frame.http;

interface HttpThreadListener
{

	HttpRequest getHttpRequest();

	void finishHttpRequest(HttpRequest httpRequest);

	void requestWait(HttpThread httpThread);

}
