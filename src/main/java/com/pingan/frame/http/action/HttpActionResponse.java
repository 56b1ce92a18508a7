/*
 * Holds the result of an HttpActionRequest: a state code plus the parsed data, which may be a
 * JSONObject, a ParsedMap, a String or null.
 */
package com.pingan.frame.http.action;

import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;

public class HttpActionResponse extends HttpResponse {

    /** 返回来的数据 */
    private Object mResponseData;

    protected HttpActionResponse(int tipStateCode, HttpRequest httpRequest) {
        super(tipStateCode, httpRequest);
    }

    protected HttpActionResponse(int tipStateCode, HttpRequest httpRequest, Object responseData) {
        super(tipStateCode, httpRequest);
        mResponseData = responseData;
    }

    @Override
    public HttpResponse createSameResponse(HttpRequest httpRequest) {
        // Returns null, so no copy of an action response is made for another request.
        return null;
    }

    public Object getResponseData() {
        return mResponseData;
    }

    @Override
    public String toString() {
        String tipStr;
        // Only code 0 counts as success; the data is printed through string concatenation.
        if (getStateCode() == 0) {
            tipStr = "接口请求成功     接口返回数据为:" + mResponseData;
        } else {
            tipStr = "接口请求失败";
        }
        return tipStr;
    }

}
