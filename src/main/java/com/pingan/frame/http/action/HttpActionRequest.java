/*
 * Defines an interface-call request whose reply is turned into an HttpActionResponse; it reports
 * type 1, level 2 and 40-second timeouts to the base request flow, and carries either a JSON
 * object or a string map as its parameter. onDoingExecute reads the whole body as a string and
 * tries JSON first, then XML through XmlMapParser, then keeps the raw text. As a result, any
 * non-empty body gets state code 0. Errors raised by the base flow come back through
 * createErrorResponse, and isComplete rejects an empty URL.
 */
package com.pingan.frame.http.action;

import android.text.TextUtils;

import com.pingan.frame.xml.XmlMapParser;
import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;
import com.pingan.frame.util.AppFluxLog;
import com.pingan.frame.util.AppLog;
import com.pingan.frame.util.ParsedMap;
import com.pingan.frame.util.StreamUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 接口动作请求类
 * 
 * 
 */
public class HttpActionRequest extends HttpRequest {
    @SuppressWarnings("unused")
    private final String TAG = "HttpActionRequest";
    /** 请求发送的对象 */
    private Object mParamData;

    public HttpActionRequest(String url, String requestMethod) {
        super(url, requestMethod);
    }

    @Override
    public int getRequestType() {
        return 1;
    }

    @Override
    public int getFirstLevel() {
        return 2;
    }

    /**
     * 设置访问服务器时的访问延迟时间
     * 
     */
    @Override
    public long getReadTimeout() {
        // 40 * 1000 = 40000, the same value the connect timeout below returns.
        return 40 * 1000;
    }

    @Override
    public long getConnectTimeout() {
        return 40 * 1000;
    }

    @Override
    public void onPreExecute(HttpURLConnection httpsUrlCon) throws Exception {

    }

    /**
     * 设置访问方式要用到的JSONObject对象
     * 
     * 
     */
    public void setParamData(JSONObject jsonObject) {
        // Only one parameter object is held, so calling either overload replaces what the other
        // set.
        this.mParamData = jsonObject;
    }

    /**
     * 设置访问方式要用到的HashMap对象
     * 
     * 
     */
    public void setParamData(HashMap<String, String> hashMap) {
        this.mParamData = hashMap;
    }

    @Override
    public Object getParamData() {
        // Returns the JSONObject or HashMap set last, or null if neither setter was called;
        // callers must check its runtime type.
        return mParamData;
    }

    @Override
    public HttpResponse onPreExecute() throws Exception {
        // No response is produced before the connection; HttpBitmapRequest, by contrast, returns a
        // response here when it finds a cached image.
        return null;
    }

    @Override
    public HttpResponse onDoingExecute(HttpURLConnection httpsUrlCon) throws Exception {
        InputStream is = httpsUrlCon.getInputStream();
        // HttpURLConnection.getContentLength gives -1 when the server sends no length, so the
        // logged downlink can be -1.
        long uplink = httpsUrlCon.getContentLength(); // 下行流量
        // The whole body is held in memory as one string before any parsing.
        String dataStr = StreamUtil.readString(is);
        AppLog.i(TAG, "httpFrame  onDoingExecute  dataStr:" + dataStr);
        HttpActionResponse actionTaskResponse = null;
        AppFluxLog
                .i("AppFluxLog", "上行:" + "未知" + "      下行:" + uplink + "   时间:"
                        + AppFluxLog.LOG_TIME_FORMAT.format(new Date(System.currentTimeMillis())) + "   url:"
                        + mUrl);
        // An empty body still gives a state-0 response, just with no data, so getResponseData can
        // be null on success.
        if (TextUtils.isEmpty(dataStr)) {
            AppLog.e(TAG, "httpFrame  threadName:" + Thread.currentThread().getName() + "  服务器没有任何数据返回");
            actionTaskResponse = new HttpActionResponse(0, this);
        } else {
            try {
                // 尝试解析成json数据
                JSONObject jsonObject = new JSONObject(dataStr);
                actionTaskResponse = new HttpActionResponse(0, this, jsonObject);
            } catch (Exception e1) {
                AppLog.w(TAG, "httpFrame  threadName:" + Thread.currentThread().getName() + "  服务器返回的不是json数据");
                e1.printStackTrace();
                try {
                    // 尝试解析成xml数据
                    XmlMapParser xmlData = new XmlMapParser();
                    // getBytes uses the platform default charset, which is UTF-8 on Android.
                    xmlData.parse(dataStr.getBytes());
                    ParsedMap<String, Object> dataMap = xmlData.getResult();
                    // A null parser result leaves actionTaskResponse null, so the raw-string
                    // fallback below still applies.
                    if (dataMap != null) {
                        actionTaskResponse = new HttpActionResponse(0, this, dataMap);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    AppLog.w(TAG, "httpFrame  threadName:" + Thread.currentThread().getName() + "  服务器返回的不是XML数据");
                }
                // Reached when neither parser produced data, so the response data may be a
                // JSONObject, a ParsedMap or a String.
                if (actionTaskResponse == null) {
                    actionTaskResponse = new HttpActionResponse(0, this, dataStr);
                }
            }
        }
        return actionTaskResponse;
    }

    @Override
    public void onPostExecute(boolean success) {

    }

    @Override
    public HttpResponse createErrorResponse(int codeType, HttpRequest httpTask) {
        // Error responses carry the code passed in by the base flow and no data.
        return new HttpActionResponse(codeType, httpTask);
    }

    @Override
    public boolean isComplete() {
        if (StreamUtil.isEmpty(getUrl())) {
            AppLog.e(TAG, "httpFrame 访问的地址不能为空");
            return false;
        }
        return true;
    }

}
