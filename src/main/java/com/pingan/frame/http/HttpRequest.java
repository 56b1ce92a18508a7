/*
 * Abstract HTTP request task that holds a url, a GET or POST method, a priority level, a
 * main-thread Handler, extra headers, caller data, post parameters and a listener. It adapts
 * itself to BaseHttpRequest by forwarding each base hook to an abstract method a subclass
 * supplies: onPreExecute in both forms, onDoingExecute, onPostExecute and createErrorResponse.
 * getCallback wraps the listener into a callback-package progress listener. The object is mutable
 * through its setters, carries isExecute and isResponse flags, and keeps a list of same requests
 * filled through addSameRequest.
 */
package com.pingan.frame.http;

import android.os.Handler;

import com.pingan.frame.callback.HttpConnectionConfigurer;
import com.pingan.frame.callback.HttpFinishListener;
import com.pingan.frame.http.listener.HttpListener;
import com.pingan.frame.http.listener.HttpProgressListener;
import com.pingan.frame.http.listener.HttpSimpleListener;
import com.pingan.frame.http.listener.HttpWriteParamCallback;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 连接任务
 * <p/>
 *
 */
public abstract class HttpRequest extends BaseHttpRequest {

    /**
     * ===========================连接请求类型==========================
     */

    /**
     * 是行为请求
     */
    public static final int REQUEST_TYPE_ACTION = 1;
    /**
     * 下载文件
     */
    public static final int REQUEST_TYPE_DOWNLOAD = 2;

    /**
     * 上传
     */
    public static final int REQUEST_TYPE_UPLOAD = 3;

    /**
     * 连接方法为get请求
     */
    public static final String REQUEST_METHOD_GET = "GET";

    /**
     * 连接方法为post请求
     */
    public static final String REQUEST_METHOD_POST = "POST";

    /**
     * 一级类别，顶级别，同样类别的会放最顶端
     */
    public static final int FIRST_LEVEL_TOP = 1;

    /**
     * 一级类别，立刻，不会管顺序，立刻执行
     */
    public static final int FIRST_LEVEL_SOON = 3;

    /**
     * 一级类别，清除所有的顶级列表，然后放列表头
     */
    public static final int FIRST_LEVEL_CLEAR_TOP = 4;

    /**
     * 不管是什么类型，均会放大池子的最尾部
     */
    public static final int FIRST_LEVEL_BOTTOM = 2;

    /**
     * url地址
     */
    protected String mUrl;

    /**
     * 一级类别
     */
    protected int mFirstLevel = FIRST_LEVEL_TOP;

    /**
     * get与post请求
     */
    protected String mRequestMethod;

    /**
     * 返回主线层Handler
     */
    private Handler mHandler;

    /**
     * 是否已经处理了结果
     */
    private boolean isResponse = false;

    /**
     * 是否已经执行了该线程
     */
    private boolean isExecute = false;


    /**
     * 额外的头部信息集合
     */
    private HashMap<String, Object> mHeaderMap;

    /**
     * 创建保存数据的数组
     */
    private Object[] mObArrary;

    /**
     * 创建父线程连接监听器
     */
    protected HttpSimpleListener mHttpListener = null;

    /**
     * 创建相同的连接任务
     */
    private List<HttpRequest> mSameRequestList = new ArrayList<HttpRequest>();

    /**
     * url连接参数
     */
    private Object mPostURLParam;

    /**
     * 连接中间响应，如默认请求头部信息获取
     *
     * @param urlConnection 连接对象
     * @throws Exception 连接前异常
     */
    public abstract void onPreExecute(HttpURLConnection urlConnection)
            throws Exception;

    /**
     * 在编写完连接参数后，再进行请求操作(会收集第一级的请求)
     *
     * @return 请求
     * @throws Exception 中间响应时的有关请求参数时的异常
     */
    public abstract HttpResponse onPreExecute() throws Exception;

    /**
     * 连接
     *
     * @param urlConnection 连接对象
     * @return 在连接返回状态码不为200，即HTTP_OK时的错误编码数
     * @throws Exception 中间响应时的有关连接参数时的异常
     */
    public abstract HttpResponse onDoingExecute(HttpURLConnection urlConnection)
            throws Exception;

    /**
     * 连接结束有关数据
     *
     * @param isCancel 是否已经取消通知主线程
     */
    public abstract void onPostExecute(boolean isCancel);


    /**
     * 创建错误的返回包
     *
     * @param stateCode 错误标识
     */
    public abstract HttpResponse createErrorResponse(int stateCode,
                                                     HttpRequest httpRequest);

    /**
     * 连接超时时间
     *
     * @return
     */
    public abstract long getConnectTimeout();

    /**
     * 读取数据的超时时间
     *
     * @return
     */
    public abstract long getReadTimeout();

    /**
     * 请求头部信息
     *
     * @return 返回头部信息
     * @throws Exception 异常对象
     */
    public abstract Object getParamData() throws Exception;

    /**
     * 请求类型
     *
     * @return 若为行为请求，则返回REQUEST_TYPE_ACTION
     * 若为下载请求，则返回REQUEST_TYPE_DOWNLOAD
     * 若为上传请求，则返回REQUEST_TYPE_UPLOAD
     */
    public abstract int getRequestType();

    /**
     * <p/>
     * 返回该任务的一级类型 <br>
     * 一级类型 FIRST_LEVEL_TOP 为最起码优先级 <br>
     * 若是类型相同，但优先级高，则会替代后者,一般用于
     *
     * @return 一级类型 FIRST_LEVEL_TOP 为最起码优先级
     */
    public abstract int getFirstLevel();

    /**
     * 初始化请求任务
     *
     * @param url           访问地址
     * @param firstLevel    一级类别
     * @param mainHandler   主线程任务，为null，则表示没有回调数据
     * @param requestMethod 该请求的类型
     * @param headerMap     额外的头部信息集合
     */
    public HttpRequest(String url, int firstLevel, Handler mainHandler,
                       String requestMethod, HashMap<String, Object> headerMap) {
        // The url and method go both to BaseHttpRequest and into this class's own fields; later
        // setters such as setUrl and setRequestMethod change only the fields kept here.
        super(url, requestMethod);
        mUrl = url;

        mFirstLevel = firstLevel;

        mHandler = mainHandler;

        mRequestMethod = requestMethod;

        mHeaderMap = headerMap;
    }

    /**
     * 初始化请求任务,默认请求头部信息为null
     *
     * @param url           访问地址
     * @param mainHandler   主线程任务，为null，则表示没有回调数据
     * @param requestMethod 该请求的类型
     */
    public HttpRequest(String url, Handler mainHandler, String requestMethod) {
        // Unlike the five-argument constructor, this one leaves mFirstLevel at its FIRST_LEVEL_TOP
        // default and starts with no extra headers.
        super(url, requestMethod);
        mUrl = url;
        mHandler = mainHandler;
        mRequestMethod = requestMethod;
        mHeaderMap = null;
    }

    /**
     * 初始化请求任务，默认直接进入请求结束response为null的情况
     *
     * @param url           访问地址
     * @param requestMethod 该请求的类型
     */
    public HttpRequest(String url, String requestMethod) {
        // Only url and method are set; mFirstLevel keeps its FIRST_LEVEL_TOP default.
        super(url, requestMethod);
        mUrl = url;
        mHandler = null;
        mRequestMethod = requestMethod;
        mHeaderMap = null;
    }

    /**
     * 初始化请求任务
     *
     * @param url           访问地址
     * @param mainHandler   主线程任务，为null，则表示没有回调数据
     * @param requestMethod 该请求的类型
     * @param headerMap     额外的头部信息集合
     */
    public HttpRequest(String url, Handler mainHandler, String requestMethod,
                       HashMap<String, Object> headerMap) {
        // Same as the five-argument form except that mFirstLevel keeps its FIRST_LEVEL_TOP
        // default.
        super(url, requestMethod);
        mUrl = url;

        mHandler = mainHandler;

        mRequestMethod = requestMethod;

        mHeaderMap = headerMap;
    }

    /**
     * 重新设置url地址
     *
     * @param url 链接地址，可以为null，如request的url为完整链接，而其头部信息可为null
     */
    public void setUrl(String url) {
        // Only mUrl changes, which is what getUrl and isComplete read; the url given to the
        // BaseHttpRequest constructor is not updated here.
        mUrl = url;
    }

    /**
     * 设置头部信息
     */
    public void setHeaderMap(HashMap<String, Object> headerMap) {
        mHeaderMap = headerMap;
    }

    /**
     * 获取头部信息
     */
    public HashMap<String, Object> getHeaderMap() {
        // Returns the stored map itself, so edits by the caller also show up in later getHeaders
        // calls.
        return mHeaderMap;
    }

    /**
     * 设置需要保存的数据，规则详情看get
     */
    public void setData(Object... obs) {
        // A varargs call keeps the array as given; setData() with no arguments stores an empty
        // array, not null.
        mObArrary = obs;
    }

    /**
     * 获取需要保存的数据，若唯一一个参数，则直接传递，否则传递数组
     *
     * @return 为null则表示没有设置数据，可通过setData(Object..obs)，设置
     */
    public Object getData() {
        if (mObArrary != null) {
            // Example: setData("id") makes getData return "id"; setData("id", 7) returns the
            // two-element array; setData() returns the zero-length array, because only length 1 is
            // unwrapped.
            if (mObArrary.length == 1) {
                return mObArrary[0];
            }

            return mObArrary;
        }

        return null;
    }

    /**
     * 是否已经处理了结果
     *
     * @return
     */
    public boolean isResponse() {
        return isResponse;
    }

    /**
     * 设置该请求是否已经执行过response并结束
     *
     * @param isRecall
     */
    public void setResponse(boolean isRecall) {
        isResponse = isRecall;
    }

    /**
     * 是否已经执行
     *
     * @return
     */
    public boolean isExecute() {
        return isExecute;
    }

    /**
     * 设置是否已经执行过了
     *
     * @param isEexcute
     */
    public void setExecute(boolean isEexcute) {
        this.isExecute = isEexcute;
    }

    /**
     * 获取该连接的地址
     *
     * @return
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * 获取线程的任务
     *
     * @return
     */
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * 获取该任务的连接监听器
     *
     * @return
     */
    @SuppressWarnings("unchecked")
    public HttpSimpleListener getHttpListener() {
        return mHttpListener;
    }

    /**
     * 设置url连接参数数据,请传递String或HashMap<String,String />
     *
     * @param params 参数
     */
    public void setPostUrlParamData(String params) {
        this.mPostURLParam = params;
    }

    /**
     * 设置url连接参数数据,请传递String或HashMap<String,String />
     *
     * @param params 参数
     */
    public void setPostUrlParamData(HashMap<String, String> params) {
        this.mPostURLParam = params;
    }

    /**
     * 获取URL参数
     */
    public Object getPostUrlParamData() {
        return mPostURLParam;
    }

    /**
     * 链接信息是否完善
     *
     * @return true则是连接信息完善 而false，则需要先检测链接信息
     */
    public boolean isComplete() {
        // Both checks must pass: HttpHelper.hasProtocol must accept mUrl, and the method must
        // equal "GET" or "POST" exactly, so "get" or a null method yields false; isValid reports
        // this same result.
        if (HttpHelper.hasProtocol(mUrl)
                && (REQUEST_METHOD_GET.equals(mRequestMethod) || REQUEST_METHOD_POST.equals(mRequestMethod))) {
            return true;
        }

        return false;
    }

    /**
     * 设置连接监听器
     *
     * @param httpListener
     */
    public void setHttpListener(HttpSimpleListener httpListener) {
        mHttpListener = httpListener;
    }

    /**
     * 是否是与该请求相同的请求
     *
     * @param reqeust 请求
     * @return
     */
    public boolean isRepeatRequest(HttpRequest reqeust) {
        // The base version treats no other request as a repeat, whatever the argument.
        return false;
    }

    /**
     * 获取请求方式
     *
     * @return
     */
    public String getRequestMethod() {
        return mRequestMethod;
    }

    /**
     * 设置请求方式
     *
     * @param requestMethod
     */
    public void setRequestMethod(String requestMethod) {
        mRequestMethod = requestMethod;
    }

    /**
     * 设置结果主线程
     *
     * @param handler
     */
    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    /**
     * 增加相同任务 注意，再请求执行过程中，不要继续添加
     *
     * @param httpRequest
     */
    protected void addSameRequest(HttpRequest httpRequest) {
        // The list is a plain ArrayList with no locking, so adding while another thread iterates
        // it can throw ConcurrentModificationException.
        mSameRequestList.add(httpRequest);
    }

    /**
     * 获取相同任务 注意，在请求执行过程中，不要操作该变量
     *
     * @return
     */
    protected List<HttpRequest> getSameRequestList() {
        return mSameRequestList;
    }

    /*
     * BaseHttpRequest 的各步骤交给本类对应的方法，HttpDispatcher 与 HttpThread 由此执行 http.* 一代的请求
     */

    @Override
    public HttpResponse getCachedResponse() throws Exception {
        // getCachedResponse is answered by the no-argument onPreExecute, and its HttpResponse is
        // returned unchanged, null included.
        return onPreExecute();
    }

    @Override
    public void configureConnection(HttpURLConnection connection) throws Exception {
        // configureConnection runs the onPreExecute overload that takes a connection, so whatever
        // a subclass sets on the connection there is applied through this hook.
        onPreExecute(connection);
    }

    @Override
    public HttpResponse parseResponse(HttpURLConnection connection) throws Exception {
        // parseResponse is answered by onDoingExecute on the same connection.
        return onDoingExecute(connection);
    }

    @Override
    public void onFinish(boolean success) {
        // The boolean from BaseHttpRequest is passed through to onPostExecute unchanged.
        onPostExecute(success);
    }

    @Override
    public HttpResponse buildResponse(int stateCode, BaseHttpRequest request) {
        // The cast assumes the request handed in is an HttpRequest; any other BaseHttpRequest
        // makes it throw ClassCastException.
        return createErrorResponse(stateCode, (HttpRequest) request);
    }

    @Override
    public boolean isValid() {
        return isComplete();
    }

    @Override
    public int getRetryCount() {
        // A fixed value of 1 is reported for every request of this type.
        return 1;
    }

    @Override
    public String getMethod() {
        return mRequestMethod;
    }

    @Override
    public HashMap<String, Object> getHeaders() {
        // This is the same live map that getHeaderMap returns, and it is null when no headers were
        // given.
        return mHeaderMap;
    }

    @Override
    public Object getResult() {
        // Hands back whatever setPostUrlParamData stored: a String, a HashMap, or null if it was
        // never set.
        return mPostURLParam;
    }

    @Override
    public Object getRawParams() throws Exception {
        // getParamData runs once per call; an HttpWriteParamCallback result is wrapped so the
        // caller gets an HttpConnectionConfigurer whose configure writes the params to the
        // connection, while any other value, null included, is returned as is.
        final Object paramData = getParamData();
        if (paramData instanceof HttpWriteParamCallback) {
            return new HttpConnectionConfigurer() {
                @Override
                public void configure(HttpURLConnection conn) throws Exception {
                    ((HttpWriteParamCallback) paramData).writeParam(conn);
                }
            };
        }
        return paramData;
    }

    @Override
    public HttpFinishListener getCallback() {
        // The listener is captured now, so a later setHttpListener does not change an adapter
        // already returned; with no listener there is no callback at all.
        final HttpSimpleListener listener = mHttpListener;
        if (listener == null) {
            return null;
        }
        // The fully qualified name keeps the callback-package HttpProgressListener apart from the
        // listener-package one imported above, which the adapter checks below.
        return new com.pingan.frame.callback.HttpProgressListener() {
            @Override
            public void onHttpBegin(BaseHttpRequest request) {
                // onHttpBegin reaches the listener only if it is an HttpListener; otherwise the
                // begin event is dropped.
                if (listener instanceof HttpListener) {
                    ((HttpListener) listener).onHttpBegin((HttpRequest) request);
                }
            }

            @Override
            public void onHttpFinish(BaseHttpResponse response) {
                // Every HttpSimpleListener gets onHttpFinish, and the cast requires the response
                // to be an HttpResponse.
                listener.onHttpFinish((HttpResponse) response);
            }

            @Override
            public void onProgress(BaseHttpRequest request, float progress, long completeSize, long totalSize) {
                // Progress is forwarded with the same values only to listeners implementing the
                // listener-package HttpProgressListener; others get no progress events.
                if (listener instanceof HttpProgressListener) {
                    ((HttpProgressListener) listener).onProgress((HttpRequest) request, progress, completeSize,
                            totalSize);
                }
            }
        };
    }

}
