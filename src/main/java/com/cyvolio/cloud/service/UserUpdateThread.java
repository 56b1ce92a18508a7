/*
 * Runs a background loop that holds a long-lived HTTP connection open to receive user-update
 * notices and passes the successful ones to a UI Handler. Each pass first asks a fixed server for
 * a host through a retried Apache HttpClient GET. It then builds the update URL from that host and
 * the user and peer ids, opens an HttpURLConnection and reads the stream chunk by chunk. Both
 * kinds of request carry a cookie built once from the user session. stopThread clears the running
 * flag, interrupts the thread and drops the handler.
 */
package com.cyvolio.cloud.service;

import android.os.Handler;
import android.os.Message;

import com.cyvolio.cloud.XlShareApplication;
import com.cyvolio.cloud.appinfo.DeviceInfo;
import com.cyvolio.cloud.constants.CategoryLabels;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UserUpdateThread extends Thread {
	public static final String TAG = UserUpdateThread.class.getName();
	
	private UserManager userManager = null;
    /**
     * Built on first use by buildCookie and reused afterwards, so a later change of session id
     * does not change it.
     */
    private String cookie = null;
    private String baseUrl = "http://tvmc.vod.example";
    /**
     * Set in the constructor and again at the start of run; stopThread clears it, which ends both
     * the outer loop and the read loop.
     */
    private boolean running = false;
    private Handler handler = null;
    
    /**
     * Total number of attempts requestJson makes, counting the first one.
     */
    private final int maxRetries = 3;

	public UserUpdateThread(Handler uiHandler) {
		userManager = UserManager.getInstance();
        running = true;
        if (uiHandler != null) {
        	handler = uiHandler;
        }
	}
	
	@Override
	public void run() {
		// Each read fills at most 1024 bytes, and processResponse parses each chunk as one whole
		// JSON object.
		byte[] buf = new byte[1024];
		int ret = -1;
        
        running = true;
        
        String host = null;
        String url = null;
        
        URL urlObj = null;
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        
		// host and url are kept across passes and reset to null only after an IOException, so a
		// new host is looked up only after a connection or read fails.
		while (running) {
			if (host == null) {
				host = fetchHost();
			}
			
			LogUtil.logDebug(TAG, "host:" + host);
			
			// fetchHost returns null when the user id is 0 or the lookup fails, so the loop waits
			// 3 seconds and tries again.
			if (host == null) {
				sleepBeforeRetry();
				continue;
			}
			
			if (url == null) {
				url = buildUpdateUrl(host);
			}
			
			LogUtil.logDebug(TAG, "url:" + url);
			
			if (url == null) {
				sleepBeforeRetry();
				continue;
			}
			
			try {
				urlObj = new URL(url);
			
				connection = (HttpURLConnection) urlObj.openConnection();
				setupConnection(connection);
				connection.connect();
				
				inputStream = connection.getInputStream();
				
				ret = -1;
				// read returns -1 at end of stream, which ends this pass; the outer loop then
				// reconnects to the same url without waiting.
				while (running && (ret = inputStream.read(buf)) > 0) {
					processResponse(buf, ret);
				}
				LogUtil.logDebug(TAG, "ret:" + ret);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
				LogUtil.logDebug(TAG, "io exception:"
						+ ex.toString());
				host = null;
				url = null;
				sleepBeforeRetry();
			} catch (Exception e) {
				LogUtil.logDebug(TAG, "interrupt exception:"
						+ e.toString());
			} finally {
				// The stream and connection are released after every pass, so each pass opens a
				// fresh connection.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						LogUtil.logDebug(TAG, "close error");
					}
					inputStream = null;
				}
				if (connection != null) {
					connection.disconnect();
					connection = null;
				}
			}
		}
		
		if (inputStream != null) {
			try {
				inputStream.close();
				connection.disconnect();
			} catch (IOException e) {
				LogUtil.logDebug(TAG, "close error");
			}
		}
	}
	
	/**
	 * An interrupt, such as the one from stopThread, cuts the 3-second wait short; the exception
	 * is swallowed and the caller's running check decides whether to go on.
	 */
	private void sleepBeforeRetry() {
		try {
			sleep(3000);
		} catch (InterruptedException e1) {
		}
		LogUtil.logDebug(TAG, "sleep");
	}
	
	/**
	 * Requires an integer "result" and treats "op_type" as optional, leaving it at -1 when
	 * missing. Only result == 1 with a handler still set sends a message: what 1052, arg1 the
	 * result and arg2 the type. A chunk that does not parse is printed and dropped.
	 */
	private void processResponse(byte[] buf, int len) {
		LogUtil.logDebug(TAG, "processBuf len:" + len);
		if (len < 0) {
			return;
		}
		
		try {
			String rtnBody = new String(buf, 0, len);
			LogUtil.logDebug(TAG, "rtn body:" + rtnBody);
			
			JSONObject rtnJson = new JSONObject(rtnBody);
			int result = rtnJson.getInt("result");
			int type = -1;
			
			try {
				type = rtnJson.getInt("op_type");
			} catch (JSONException e) {
			}
			
			LogUtil.logDebug(TAG, "result:" + result + ",type:" + type);
			
			if (result != 1 || handler == null) {// do nothing if result is not good
				return;
			}
			
			Message msg = handler.obtainMessage();
			msg.what = 1052;
	        msg.arg1 = result;
	        msg.arg2 = type;
	        handler.sendMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * After the handler is cleared, processResponse finds it null and sends nothing further.
	 */
	public void stopThread() {
		running = false;
		this.interrupt();
		handler = null;
		LogUtil.logDebug(TAG, "stop run thread");
	}
	
	/**
	 * Returns null without any request when the user id is 0. Otherwise it calls get_host with the
	 * user id and returns the "host" string, or null if the call fails or the key is missing.
	 */
	private String fetchHost() {
		String ret = null;
		
		if (userManager.getUserId() == 0) {
			return ret;
		}
		
		StringBuffer url = new StringBuffer(baseUrl);
		url.append("/get_host?");
		url.append("userid=").append(userManager.getUserId());
		
		JSONObject json = requestJson(url.toString());
		if (json == null) {
			return ret;
		}
		
		try {
			ret = json.getString("host");
		} catch (JSONException e) {
		}
		
		return ret;
	}
	
	private String buildUpdateUrl(String host) {
		String ret = null;
		
		if (host == null) {
			return ret;
		}
		
		StringBuffer url = new StringBuffer();
		url.append("http://").append(host).append("/get_user_update?")
            .append("userid=").append(userManager.getUserId())
            .append("&peerid=").append(userManager.getPeerId());
        
        ret = url.toString();
        
        return ret;
	}
	
	private String buildCookie() {
		// Rebuilt only while cookie is null or empty; it joins userid, sid, client and version
		// with semicolons.
		if (cookie == null || cookie.equals("")) {
			StringBuffer strBuf = new StringBuffer();
	        strBuf.append("userid=").append(userManager.getUserId()).append(";")
	              .append("sid=").append(userManager.getSessionId()).append(";")
	              .append("client=").append(CategoryLabels.androidTvType).append(";")
	              .append("version=").append(DeviceInfo.getVersionName(XlShareApplication.instance));
	        
	        cookie = strBuf.toString();
		}
		
		return cookie;
	}
	
	private void setupConnection(HttpURLConnection connection) throws ProtocolException {
		connection.setRequestMethod("GET");
		connection.addRequestProperty("Cookie", buildCookie());
		connection.addRequestProperty("Connection", "keep-alive");
		connection.setUseCaches(false);
		// Both timeouts are one hour (1*60*60*1000 ms), so a quiet long-lived stream is not
		// dropped after a short wait.
		connection.setReadTimeout(1*60*60*1000);
		connection.setConnectTimeout(1*60*60*1000);
	}
	
	/**
	 * Runs the same HttpGet up to maxRetries times and stops at the first non-null body; for
	 * example, two failures and then a success log try times 3. An empty body or one that is not
	 * JSON gives null.
	 */
	private JSONObject requestJson(String url) {
        if (url == null || "".equals(url)) {
            return null;
        }

        HttpGet httpRequest = new HttpGet(url);
        int tryTimes = maxRetries;
        String rtn = null;
        do {
        	rtn = executeRequest(httpRequest);
        	tryTimes--;
        } while(rtn == null && tryTimes > 0);
        
        LogUtil.logDebug(TAG, "try times:" + (maxRetries - tryTimes) + ",rtn:" + rtn);
        
        if (rtn == null || rtn.equals("")) {
            return null;
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(rtn);
        } catch (JSONException ex) {
        }
        
        return jsonObject;
    }
	
	/**
	 * Used only for the log line in executeRequest; callers see just the body or null.
	 */
	private enum RequestResult {
        E_OK, // 正常返回
        E_PROTOCOL, // 协议错误
        E_IO, // IO错误
        E_SVR
        // 服务器的返回错误
    }
	
	/**
	 * Each call creates a new DefaultHttpClient with 3-second connect and socket timeouts and adds
	 * its headers to the given request, so retries of the same HttpGet add them again. Returns the
	 * UTF-8 body only on HTTP 200; any other status, protocol error or IO error returns null and
	 * logs the RequestResult.
	 */
	private String executeRequest(HttpUriRequest httpRequest) {
        RequestResult res_code = RequestResult.E_OK;
        String res_content = null;
        httpRequest.addHeader("Cookie", buildCookie());
        httpRequest.addHeader("Referer", "http://vod.example");
        httpRequest.addHeader("Accept", "application/json");
        httpRequest.addHeader("Accept-Charset", "GBK,utf-8");
        httpRequest.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConn = 3000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConn);
        int timeoutSocket = 3000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpResponse response = null;

        try {
            response = httpclient.execute(httpRequest);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                res_content = EntityUtils.toString(response.getEntity(), "UTF-8");
            } else {
                res_code = RequestResult.E_SVR;
            }
        } catch (ClientProtocolException e) {
            res_code = RequestResult.E_PROTOCOL;
        } catch (IOException e) {
            res_code = RequestResult.E_IO;
        }

        if (res_code != RequestResult.E_OK) {
        	LogUtil.logDebug(TAG, "executeHttpRequest url = " + httpRequest.getURI() + " --> res_code = " + res_code);
        }

        return res_content;
    }
}
