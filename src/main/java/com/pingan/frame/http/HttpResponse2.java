package com.pingan.frame.http;

/**
 * 所有 HttpResponse 的基类
 */
public abstract class HttpResponse2 {
    private int stateCode;
    private HttpRequest2 request;
    private HttpRequest2 nextRequest;

    public HttpResponse2(int stateCode, HttpRequest2 request) {
        this.stateCode = stateCode;
        this.request = request;
    }
    public HttpResponse2(int stateCode,HttpRequest2 request,HttpRequest2 nextRequest){
        this.stateCode=stateCode;
        this.request=request;
        this.nextRequest=nextRequest;
    }
    /**
     * A non-null next request makes HttpThread run it straight away, before any finish callback,
     * and report the last response of the chain.
     */
    public HttpRequest2 getNextRequest() {
        return nextRequest;
    }

    /**
     * Called when one response is handed to a request's extra listeners, so each gets a response
     * that names its own request.
     */
    public abstract HttpResponse2 withRequest(HttpRequest2 request);

    @Override
    public String toString() {
        // Throws NullPointerException when request is null.
        return "mStateCode:"+stateCode + "  url:"+request.getUrl();
    }

    public int getStateCode() {
        return stateCode;
    }

    public HttpRequest2 getRequest() {
        return request;
    }
}
