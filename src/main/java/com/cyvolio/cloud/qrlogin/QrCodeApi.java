/*
 * Runs a QR-code login against one HTTPS service. startLogin requests a uuid, downloads the code
 * image and polls whether the code was authorized, reporting each step to a Handler as a Message
 * whose what value marks the step. Progress is kept in the static state and the failure reason in
 * the static errorCode, which the finally block sends unless success or an earlier final report
 * already ended the run. fetchUrl keeps its HttpClient and HttpGet in static fields so cancelAll
 * can abort a request that is still waiting. deleteQrCode asks the service to drop a uuid on a
 * background thread.
 */
package com.cyvolio.cloud.qrlogin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.cyvolio.cloud.box.BoxUtil;
import com.cyvolio.cloud.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class QrCodeApi {

	public static String TAG = "QRServer";
	private static String HOST = "qrcode.example";
	/**
	 * Not reset when a run starts.
	 */
	public static int errorCode = 0;

	public enum LoginState {
		GETTING_UUID,
		GOT_UUID,
		FETCHING_PNG,
		GOT_PNG,
		CHECKING_AUTH,
		SCANNED,
		LOGINED,
		FAILED,
		FINAL_FAILED
	}

	public static LoginState state = LoginState.GETTING_UUID;
	private static HttpGet pendingGet = null;
	private static HttpClient httpClient = null;
	private static HttpsURLConnection con = null;

	/**
	 * Each resource is released in its own try, so a failure on one does not stop the next. A
	 * field is cleared only after its release succeeds, and the request is aborted before its
	 * connection manager is shut down.
	 */
	public static void cancelAll() {
		if (con != null) {
			try {
				LogUtil.logDebug(TAG, "stop auth http connection.");
				con.disconnect();
				con = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (pendingGet != null) {
			try {
				LogUtil.logDebug(TAG, "stop auth http get.");
				pendingGet.abort();
				pendingGet = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (httpClient != null) {
			try {
				LogUtil.logDebug(TAG, "stop auth http httpClient.");
				httpClient.getConnectionManager().shutdown();
				httpClient = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a new client on every call and stores it with the request in the fields cancelAll
	 * reads. Lines are joined without separators, so an empty body returns an empty string, while
	 * a network or protocol failure is thrown to the caller.
	 */
	static public String fetchUrl(String url) throws Exception {
		String result = "";

		LogUtil.logDebug(TAG, "auth_url:" + url);
		SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.DEFAULT_CONTENT_CHARSET);
		HttpProtocolParams.setUseExpectContinue(params, true);
		// Both waits are 3,600,000 ms, which is one hour. A socket timeout of 0 lets a read wait
		// with no limit, so a poll ends only on a response, a failure or an abort.
		ConnManagerParams.setTimeout(params, 3600000L); // 获取连接超时
		HttpConnectionParams.setConnectionTimeout(params, 3600000); // 连接超时
		HttpConnectionParams.setSoTimeout(params, 0);
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schReg.register(new Scheme("https", sf, 443));
		ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(params, schReg);
		httpClient = new DefaultHttpClient(conMgr, params);
		pendingGet = new HttpGet(url);
		HttpResponse res;

		res = httpClient.execute(pendingGet);

		InputStream inputStream = res.getEntity().getContent();
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		String readLine = "";
		while ((readLine = bufferedReader.readLine()) != null) {
			LogUtil.logInfo(TAG, readLine);
			result += readLine;
		}
		LogUtil.logDebug(TAG, "result:" + result);
		return result;

	}

	public static void deleteQrCode(final String uuid, final long userId, final String sessionId) throws Exception {

		// Runs on its own thread, so the method returns at once, and the result is only logged.
		// Because fetchUrl replaces the shared client fields, cancelAll afterwards acts on
		// whichever request stored them last.
		Thread t = new Thread() {
			public void run() {
				List<BasicNameValuePair> nameValuePairs = new LinkedList<BasicNameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("request", "delqr"));
				nameValuePairs.add(new BasicNameValuePair("userid", Long.toString(userId)));
				nameValuePairs.add(new BasicNameValuePair("sessionid", sessionId));
				nameValuePairs.add(new BasicNameValuePair("uuid", uuid));
				String param = URLEncodedUtils.format(nameValuePairs, "UTF-8");

				String url_string = "https://" + HOST + "/qrservice/delqr";
				try {
					URL url = new URL(url_string + "?" + param);
					// Only the path is logged, not the query that holds the session id.
					LogUtil.logInfo(TAG, "del uuid url:" + url_string);
					String str = fetchUrl(url.toString());
					JSONObject obj = new JSONObject(str);
					int ret = obj.getInt("ret");
					if (ret == 200) {
						LogUtil.logInfo(TAG, "ret:" + ret + ", deleted uuid:" + uuid + " succeed.");
					} else {
						LogUtil.logInfo(TAG, "ret:" + ret + ", deleted uuid:" + uuid + " failed.");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
	}

	/**
	 * Blocks the calling thread through every network step. Messages carry what 1 with the uuid, 2
	 * with the bitmap, 3 when scanned, 4 with the login JSON, 8 when the uuid request is refused,
	 * and otherwise errorCode from the finally block.
	 */
	public static void startLogin(final Handler handler) {
		// 1.找二维码服务器请求二维码
		String uuid = null;
		try {
			state = LoginState.GETTING_UUID;
			JSONObject jo = new JSONObject();
			jo.put("deviceid", "");
			jo.put("boxName", "");
			jo.put("key", BoxUtil.boxBindActiveKey);
			jo.put("version", BoxUtil.boxVersion);
			// Base64.DEFAULT breaks its output into lines, and removing the newlines keeps the
			// value in one query parameter.
			String userdata = Base64.encodeToString(jo.toString().getBytes(), Base64.DEFAULT).replace("\n", "");
			List<BasicNameValuePair> nameValuePairs = new LinkedList<BasicNameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("bid", "42"));
			nameValuePairs.add(new BasicNameValuePair("fid", "1"));
			nameValuePairs.add(new BasicNameValuePair("version", "1.0.18"));
			nameValuePairs.add(new BasicNameValuePair("devid", "abcdef123"));
			// userdata is added only when an activation key is present and boxIsBindOk is 0.
			if (!(BoxUtil.boxBindActiveKey == null || BoxUtil.boxBindActiveKey.equals("")) && BoxUtil.boxIsBindOk == 0) {
				nameValuePairs.add(new BasicNameValuePair("userdata", userdata));
			}
			String param = URLEncodedUtils.format(nameValuePairs, "UTF-8");
			String url_str = "https://" + HOST + "/qrservice/genqrcode";
			URL url = new URL(url_str + "?" + param);
			LogUtil.logInfo(TAG, url_str + "?" + param);
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			connection.connect();
			state = LoginState.GETTING_UUID;
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String inputLine = "";
			String result = "";
			while (inputLine != null) {
				inputLine = in.readLine();
				if (inputLine != null && !inputLine.trim().equals("")) {
					LogUtil.logInfo(TAG, "read:" + inputLine);
					result += new String(inputLine);
				}
			}
			JSONObject obj = new JSONObject(result);
			int ret = obj.getInt("ret");
			if (ret == 200) {
				uuid = obj.getString("uuid");
				LogUtil.logInfo(TAG, "ret:" + ret + ", uuid:" + uuid);
				state = LoginState.GOT_UUID;
				Message msg = new Message();
				msg.what = 1;
				msg.obj = uuid;
				handler.sendMessage(msg);
			} else {
				state = LoginState.FINAL_FAILED;
				Message msg = new Message();
				msg.what = 8;
				handler.sendMessage(msg);
				// FINAL_FAILED keeps the finally block from sending a second message.
				return;
			}

			// 2.下载二维码图片
			String img_url = "https://" + HOST + "/qrservice/img/" + uuid;
			URL myFileUrl = new URL(img_url);
			Bitmap bitmap = null;
			LogUtil.logInfo(TAG, "create bitmap https");

			state = LoginState.FETCHING_PNG;
			HttpsURLConnection imgCon = (HttpsURLConnection) myFileUrl.openConnection();

			imgCon.setConnectTimeout(10000);
			imgCon.setDoInput(true);
			InputStream is = imgCon.getInputStream();
			// decodeStream returns null for bytes it cannot decode, and that null is still sent as
			// the message object.
			bitmap = BitmapFactory.decodeStream(is);
			Message msg = new Message();
			msg.what = 2;
			msg.obj = bitmap;
			handler.sendMessage(msg);
			state = LoginState.GOT_PNG;

			int checkTimes = 5;
			int authRet = 0;
			// 3.轮询是否登录
			while (authRet != 200 && (checkTimes--) > 0) {
				result = fetchUrl("https://" + HOST + "/qrservice/isauth?uuid=" + uuid);
				if (result == null || result.equals("")) {
					continue;
				}

				obj = new JSONObject(result);
				authRet = obj.getInt("ret");
				if (authRet == 200) {
					state = LoginState.LOGINED;
					// 4.登录成功，把登录信息发给 handler
					JSONObject info = obj.getJSONObject("authinfo");
					String nickname = info.getString("nickname");
					String username = info.getString("username");
					String sessionid = info.getString("sessionid");
					String newuserno = info.getString("usernewno");
					String userno = info.getString("userno");
					String isvip = info.getString("isvip");
					LogUtil.logInfo(TAG, "nickname:" + nickname + ", username:" + username
							+ ", isvip:" + isvip + ", userno:" + userno);
					msg = new Message();
					msg.what = 4;
					JSONObject data = new JSONObject();
					data.put("nickname", nickname);
					data.put("username", username);
					data.put("sessionid", sessionid);
					data.put("usernewno", newuserno);
					data.put("userno", userno);
					msg.obj = data;
					handler.sendMessage(msg);
				} else if (authRet == 201) {
					// 已扫码，通知 handler
					state = LoginState.SCANNED;
					LogUtil.logInfo(TAG, "login scanned");
					msg = new Message();
					msg.what = 3;
					handler.sendMessage(msg);
				} else if (authRet == 401) {
					// Failure codes set FAILED, but only a 200 ends the loop early, so polling
					// continues until the tries run out.
					state = LoginState.FAILED;
					errorCode = 5;
					LogUtil.logInfo(TAG, "auth failed");
				} else if (authRet == 402) {
					state = LoginState.FAILED;
					errorCode = 6;
					LogUtil.logInfo(TAG, "uuid not existed");
				} else if (authRet == 403) {
					state = LoginState.FAILED;
					errorCode = 7;
					LogUtil.logInfo(TAG, "param error");
				} else if (authRet == 500) {
					state = LoginState.FAILED;
					errorCode = 8;
					LogUtil.logInfo(TAG, "internal error");
				}
			}
			// A run that ends without a 200 and without a recognised failure code, for example
			// while still SCANNED, is marked FAILED with errorCode 8.
			if (authRet != 200 && state != LoginState.FAILED) {
				state = LoginState.FAILED;
				errorCode = 8;
			}
		} catch (ConnectException e1) {
			// Exceptions only set errorCode. The finally block reports it unless state is LOGINED
			// or FINAL_FAILED, which have already sent their message.
			errorCode = 8;
			System.out.println("ConnectException");
			System.out.println(e1);
			e1.printStackTrace();
		} catch (IOException e1) {
			errorCode = 8;
			System.out.println("IOException");
			System.out.println(e1);
			e1.printStackTrace();
		} catch (Exception e1) {
			errorCode = 8;
			System.out.println("IOException");
			System.out.println(e1);
			e1.printStackTrace();
		} finally {
			// state is a shared static, so it holds whatever the last step set.
			if (state != LoginState.LOGINED && state != LoginState.FINAL_FAILED) {
				Message msg = new Message();
				msg.what = errorCode;
				handler.sendMessage(msg);
				LogUtil.logInfo(TAG, "qrserver login end");
			}
		}
	}

}
