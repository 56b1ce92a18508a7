/*
 * Pairs a state code with the request it answers and, optionally, a follow-up request; subclasses
 * add the parsed payload and must be able to copy themselves for another request through
 * withRequest.
 */
package com.pingan.frame.http;

/**
 * 所有 HttpResponse 的基类
 */
public abstract class BaseHttpResponse {
    private int stateCode;
    private BaseHttpRequest request;
    /**
     * Set only through the three-argument constructor and never changed, so whether a chain
     * continues is fixed when the response is built.
     */
    private BaseHttpRequest nextRequest;

    /**
     * Leaves nextRequest null, so a response built this way ends any chain.
     */
    public BaseHttpResponse(int stateCode, BaseHttpRequest request) {
        this.stateCode = stateCode;
        this.request = request;
    }
    public BaseHttpResponse(int stateCode,BaseHttpRequest request,BaseHttpRequest nextRequest){
        this.stateCode=stateCode;
        this.request=request;
        this.nextRequest=nextRequest;
    }
    /**
     * A non-null next request makes HttpThread run it straight away, before any finish callback,
     * and report the last response of the chain.
     */
    public BaseHttpRequest getNextRequest() {
        return nextRequest;
    }

    /**
     * Called when one response is handed to a request's extra listeners, so each gets a response
     * that names its own request.
     */
    public abstract BaseHttpResponse withRequest(BaseHttpRequest request);

    @Override
    public String toString() {
        // Throws NullPointerException when request is null.
        return "mStateCode:"+stateCode + "  url:"+request.getUrl();
    }

    public int getStateCode() {
        return stateCode;
    }

    public BaseHttpRequest getRequest() {
        return request;
    }
}
