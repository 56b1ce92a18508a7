/*
 * Abstract response carrying a state code, the request it answers and an optional follow-up
 * request. Each constructor passes these to BaseHttpResponse and also keeps typed copies here for
 * the getters. withRequest lets the base type obtain an equivalent response for another request
 * through the subclass's createSameResponse.
 */
package com.pingan.frame.http;

/**
 * 返回包信息
 * <p/>
 *
 */
public abstract class HttpResponse extends BaseHttpResponse {

    /**
     * 连接网络错误
     */
    public static final int STATE_FAILED = 1;
    /**
     * 连接成功
     */
    public static final int STATE_SUCCESS = 0;


    /**
     * 返回状态不对
     */
    public static final int STATE_HTTP_FALSE = 2;

    /**
     * 读取异常
     */
    public static final int STATE_READ_FALSE = 3;

    /**
     * 内存不够
     */
    public static final int STATE_MEMORY_NOT_ENOUGH = 4;

    /**
     * 创建请求出错
     */
    public static final int STATE_CREATE_REQUEST_ERROR = 5;

    /**
     * 网络状态
     */
    public static final int STATE_NETWORK_ENABLE = 101;


    /**
     * 状态码
     */
    private int mStateCode;

    /**
     * 请求
     */
    private HttpRequest mHttpTask;

    /**
     * 退出后所需要调用的任务
     */
    private HttpRequest mHttpContinueTask;

    public HttpResponse(int stateCode, HttpRequest httpRequest) {
        super(stateCode, httpRequest);
        mStateCode = stateCode;
        mHttpTask = httpRequest;
    }

    /**
     * Only this constructor sets a continue request; with the two-argument one,
     * getHttpContinueRequest returns null.
     */
    public HttpResponse(int stateCode, HttpRequest httpRequest, HttpRequest httpContinueTask) {
        super(stateCode, httpRequest, httpContinueTask);
        mStateCode = stateCode;
        mHttpTask = httpRequest;
        mHttpContinueTask = httpContinueTask;
    }

    /**
     * 获取请求结束后，在子线程中继续调用的请求方法
     *
     * @return
     */
    public HttpRequest getHttpContinueRequest() {
        return mHttpContinueTask;
    }


    @Override
    public String toString() {
        // Requires a non-null request; for example, state 3 prints as "mStateCode:3  url:"
        // followed by that request's getUrl.
        return "mStateCode:" + mStateCode + "  url:" + mHttpTask.getUrl();
    }

    /**
     * 获取状态码
     *
     * @return
     */
    public int getStateCode() {
        return mStateCode;
    }

    /**
     * 创建本请求相同的返回包
     */
    public abstract HttpResponse createSameResponse(HttpRequest httpRequest);

    @Override
    public BaseHttpResponse withRequest(BaseHttpRequest request) {
        // Because of the cast, the base type can only ask for a copy made for an HttpRequest.
        return createSameResponse((HttpRequest) request);
    }

    /**
     * 获取请求任务
     *
     * @return
     */
    public HttpRequest getHttpRequest() {
        return mHttpTask;
    }

}
