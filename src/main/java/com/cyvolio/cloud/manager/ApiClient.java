/*
 * Sends HTTP GET and POST requests to the media service and returns each successful body paired
 * with its Last-Modified header. It also builds the query strings and URLs those requests use.
 * Every public fetch method goes through getUrl, postBody or getWithIfModifiedSince into
 * executeRequest. executeRequest adds a fixed header set, maps each network or decoding failure to
 * an ErrorCodedException with its own code, and reports a 304 as a CodedException. saveObject and
 * loadObject are a separate pair that serialize an object to a named file in the app's private
 * files directory and read it back.
 */
package com.cyvolio.cloud.manager;

import android.content.Context;
import android.text.TextUtils;

import com.cyvolio.cloud.XlShareApplication;
import com.cyvolio.cloud.appinfo.DeviceInfo;
import com.cyvolio.cloud.constants.CategoryLabels;
import com.cyvolio.cloud.model.CodedException;
import com.cyvolio.cloud.model.ErrorCodedException;
import com.cyvolio.cloud.model.StringPair;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.Settings;
import com.cyvolio.cloud.util.TimeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.MessageFormat;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class ApiClient {

	
	/**
	 * Conditional GET: passing the Last-Modified value from an earlier StringPair makes an
	 * unchanged resource come back as a CodedException with code 304 instead of a body.
	 */
	private static final StringPair getWithIfModifiedSince(String url, boolean useCookie,
			String IfModifiedSince) throws ErrorCodedException, CodedException {
		return executeRequest(url, useCookie, IfModifiedSince, false, null);
	}

	private static final StringPair getUrl(String url, boolean useCookie)
			throws ErrorCodedException, CodedException {
		return executeRequest(url, useCookie, null, false, null);
	}

	private static final StringPair postBody(String url, boolean useCookie, String postData)
			throws ErrorCodedException, CodedException {
		return executeRequest(url, useCookie, null, true, postData);
	}

	/**
	 * 
	 * @param url
	 * @param useCookie
	 * @param IfModifiedSince
	 * @param postOrGet
	 *            true:post, false:get
	 * @param postData
	 * @return
	 * @throws ErrorCodedException
	 * @throws CodedException
	 * @note 请求发送、接收网络响应，但只处理返回头部 Last-Modified，再将response转换成字符串，并于Last-Modified
	 *       封装为StringPair对象返回
	 */
	private static final StringPair executeRequest(String url, boolean useCookie,
			String IfModifiedSince, boolean postOrGet, String postData)
			throws ErrorCodedException, CodedException {
		// postOrGet picks the method. true builds a POST whose body is postData when it is not
		// null, using StringEntity's default charset since none is named. false builds a GET and
		// ignores postData.
		HttpUriRequest httpRequest;
		if (postOrGet) {
			httpRequest = new HttpPost(url);
			HttpPost httpPost = (HttpPost) httpRequest;
			if (postData != null) {
				try {
					httpPost.setEntity(new StringEntity(postData));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					// Code 1024 is also thrown below for a null body, so the code alone does not
					// tell these two causes apart.
					throw new ErrorCodedException(1024,
							"UnsupportedEncodingException");
				}
			}
		} else {
			httpRequest = new HttpGet(url);
		}
		if (useCookie) {
			// The Cookie header reads client=<CategoryLabels.androidTvType>;version=<app version
			// name>. Every public method in this class passes useCookie as true.
			StringBuffer buf = new StringBuffer();
			buf.append("client=").append(CategoryLabels.androidTvType).append(";")
					.append("version=").append(DeviceInfo.getVersionName(XlShareApplication.instance));
			httpRequest.setHeader("Cookie", buf.toString());
		}

		httpRequest.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;");
		httpRequest.setHeader("Accept-Language", "zh-cn");
		httpRequest.setHeader("User-Agent",
				"Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.0.3) Gecko/2008092417 Firefox/3.0.3");
		httpRequest.setHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.3");
		httpRequest.setHeader("Keep-Alive", "300");
		httpRequest.setHeader("Connection", "Keep-Alive");
		httpRequest.setHeader("Cache-Control", "no-cache");
		// Sent only when the caller gave a non-empty value, so null or "" yields a plain request.
		if (!TextUtils.isEmpty(IfModifiedSince))
			httpRequest.addHeader("If-Modified-Since", IfModifiedSince);

		HttpResponse httpResponse = null;
		BasicHttpParams httpParams = new BasicHttpParams();
		// 设置超时
		int timeoutConnection = 20 * 1000;
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		int timeoutSocket = 20 * 1000;
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

		// Each call builds its own client, so nothing in the client's state carries over between
		// requests.
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		try {
			httpResponse = httpClient.execute(httpRequest);
			//server time sync
			if (XlShareApplication.startDate == null || XlShareApplication.lastUpdateTime == 0) {
				Header[] headers = httpResponse.getAllHeaders();
				TimeUtil.syncServerTime(headers);
			}
			LogUtil.logDebug("httpClientRequest", "request:" + url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new ErrorCodedException(1038,
					"HC_EXECUTE_MalformedURLException");
		} catch (BindException e) {
			e.printStackTrace();
			throw new ErrorCodedException(1039,
					"HC_EXECUTE_BindException");
		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw new ErrorCodedException(1040,
					"HC_EXECUTE_UnknownHostException");
		} catch (NoRouteToHostException e) {
			e.printStackTrace();
			throw new ErrorCodedException(1041,
					"HC_EXECUTE_NoRouteToHostException");
		} catch (PortUnreachableException e) {
			e.printStackTrace();
			throw new ErrorCodedException(1042,
					"HC_EXECUTE_PortUnreachableException");
		} catch (ConnectException e) {
			e.printStackTrace();
			throw new ErrorCodedException(1043,
					"HC_EXECUTE_ConnectException");
		} catch (HttpRetryException e) {
			e.printStackTrace();
			throw new ErrorCodedException(1044,
					"HC_EXECUTE_HttpRetryException");
		} catch (ProtocolException e) {
			e.printStackTrace();
			throw new ErrorCodedException(1045,
					"HC_EXECUTE_ProtocolException");
		} catch (UnknownServiceException e) {
			e.printStackTrace();
			throw new ErrorCodedException(1046,
					"HC_EXECUTE_UnknownServiceException");
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			throw new ErrorCodedException(1047,
					"HC_EXECUTE_SocketTimeoutException");
		} catch (SocketException e) {
			e.printStackTrace();
			throw new ErrorCodedException(1048,
					"HC_EXECUTE_SocketException");
		} catch (IOException e) {
			e.printStackTrace();
			throw new ErrorCodedException(1049,
					"HC_EXECUTE_IOException");
		} catch (Exception e) {
			e.printStackTrace();
			throw new ErrorCodedException(1050,
					"HC_EXECUTE_Exception");
		}
		
		// Only 200 and 304 are handled. For example, a 404 ends as ErrorCodedException(404, "HTTP
		// response code：404"), so a thrown code is either a fixed 10xx value or an HTTP status.
		int responseCode = httpResponse.getStatusLine().getStatusCode();
		LogUtil.logDebug("MediaLibEngine", "response_code=" + responseCode);
		// A 304 is reported as an exception rather than a result, so callers of
		// getUrlWithModifiedSince must catch CodedException to learn that their copy is still
		// current.
		if (responseCode == HttpStatus.SC_NOT_MODIFIED) {
			throw new CodedException("HttpStatus.SC_NOT_MODIFIED",
					HttpStatus.SC_NOT_MODIFIED);
		} else if (responseCode == HttpStatus.SC_OK) //
		{
			String strResult = null;
			try {
				// utf-8 is the fallback charset EntityUtils applies when the response declares
				// none.
				strResult = EntityUtils.toString(httpResponse.getEntity(),
						"utf-8");
			} catch (ParseException e) {
				e.printStackTrace();
				throw new ErrorCodedException(1057,
						"HC_toString_ParseException");
			} catch (UnsupportedCharsetException e) {
				e.printStackTrace();
				throw new ErrorCodedException(
						1058,
						"HC_toString_UnsupportedCharsetException");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				throw new ErrorCodedException(
						1059,
						"HC_toString_IllegalArgumentException");
			} catch (ConnectException e) {
				e.printStackTrace();
				throw new ErrorCodedException(1051,
						"HC_toString_ConnectException");
			} catch (HttpRetryException e) {
				e.printStackTrace();
				throw new ErrorCodedException(1052,
						"HC_toString_HttpRetryException");
			} catch (ProtocolException e) {
				e.printStackTrace();
				throw new ErrorCodedException(1053,
						"HC_toString_ProtocolException");
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				throw new ErrorCodedException(
						1054,
						"HC_toString_SocketTimeoutException");
			} catch (SocketException e) {
				e.printStackTrace();
				throw new ErrorCodedException(1055,
						"HC_toString_SocketException");
			} catch (IOException e) {
				e.printStackTrace();
				throw new ErrorCodedException(1056,
						"HC_toString_IOException");
			}
			if (strResult == null) {
				LogUtil.logDebug("MediaLibEngine", "strResult==null");
				throw new ErrorCodedException(1024, "STATUS_EXCEPTION");
			} else {
				Header lastModifiedHeader = httpResponse
						.getFirstHeader("Last-Modified");
				// Stays "" when the header is missing. That "" can be passed back as
				// IfModifiedSince, because empty values are skipped when building the request.
				String lastModified = "";
				if (lastModifiedHeader != null) {
					lastModified = lastModifiedHeader.getValue();
					if (lastModified != null) {
						LogUtil.logDebug("MediaLibEngine", "IfModifiedSince = " + lastModified);
					}
				} else {
					LogUtil.logDebug("MediaLibEngine", "IfModifiedSince 为空");
				}
				return new StringPair(strResult, lastModified);
			}
		} else {
			throw new ErrorCodedException(responseCode, "HTTP response code："
					+ String.valueOf(responseCode));
		}
	}

	/**
	 * Builds a host-relative path. The second filter is named school for lessonType, play_time for
	 * vmovieType and area otherwise. For example, type "x", area "a", year "y", genres "g", sort
	 * "s" gives /tv/list?type=x&area=a&year=y&genres=g&sort=s. Values are inserted without URL
	 * encoding, and type must not be null.
	 */
	public static String buildListUrl(String type, String area, String year, String genres,
			String sort) {
		String listApi = null;
		if (type.equals(CategoryLabels.lessonType)) {
			listApi = MessageFormat
					.format("/tv/list?type={0}&school={1}&year={2}&genres={3}&sort={4}",
							type, area, year, genres, sort);
		}else if (type.equals(CategoryLabels.vmovieType)) {
			listApi = MessageFormat
					.format("/tv/list?type={0}&play_time={1}&year={2}&genres={3}&sort={4}",
							type, area, year, genres, sort);
		}else {
			listApi = MessageFormat
					.format("/tv/list?type={0}&area={1}&year={2}&genres={3}&sort={4}",
							type, area, year, genres, sort);
		}
		return listApi;
	}

	/**
	 * Both query builders fill the same eleven parameters. This one takes userid and sessionid
	 * from UserManager's current state and sends devicetype "tv". buildPhoneQuery takes them as
	 * arguments and sends "phone". The result has no leading ? or &.
	 */
	public static String buildCommonQuery() {
		String query = MessageFormat
				.format("userid={0}&sessionid={1}&bussinessid={2}&logintype={3}&devicetype={4}&deviceversion={5}&productname={6}&productversion={7}&obj={8}&callback={9}&mediaver={10}",
						String.valueOf(UserManager.getInstance().getUserId()),
						UserManager.getInstance().getSessionId(), String.valueOf(Settings.businessType),
						"client", "tv", "xiaomi", "xlyy",
						DeviceInfo.getVersionName(XlShareApplication.instance),
						"client", "client", "1");		
		return query;
	}

	public static String buildPhoneQuery(long userid, String sessionid) {
		String query = MessageFormat
				.format("userid={0}&sessionid={1}&bussinessid={2}&logintype={3}&devicetype={4}&deviceversion={5}&productname={6}&productversion={7}&obj={8}&callback={9}&mediaver={10}",
						String.valueOf(userid),
						sessionid, String.valueOf(Settings.businessType),
						"client", "phone", "nexus4", "xlyy",
						DeviceInfo.getVersionName(XlShareApplication.instance),
						"client", "client", "1");		
		return query;
	}

	public static StringPair getUrlWithModifiedSince(String url, String ifModifiedSince)
			throws ErrorCodedException, CodedException {
		return getWithIfModifiedSince(url, true, ifModifiedSince);

	}

	/**
	 * Fetches the app configuration JSON from a fixed absolute URL with the usual cookie and
	 * headers.
	 */
	public static StringPair fetchAppConfig() throws ErrorCodedException,
			CodedException {
		String appConfigUrl = "http://static.streaming.example/tv/config/appConfig_1.8.json";
		return fetchUrl(appConfigUrl);
	}

	/**
	 * fetchUrl, fetchResponse and fetchRaw behave the same: a cookie-bearing GET of the given
	 * absolute URL.
	 */
	public static StringPair fetchUrl(String url) throws ErrorCodedException,
			CodedException {
		return getUrl(url, true);
	}

	public static String buildSpecialTopicUrl(String playID) {
		return MessageFormat
				.format("http://static.streaming.example/tv/topic/getSpecialTopicDetail_{0}.json",
						playID);
	}

	/**
	 * maxPage fills the pagesize parameter, not a page count.
	 */
	public static String buildPageUrl(String type, String currentPage,
			String maxPage) {
		return MessageFormat
				.format("http://media.streaming.example/tv/list?type={0}&page={1}&pagesize={2}",
						type, currentPage, maxPage);
	}
	
	public static StringPair fetchResponse(String url)
			throws ErrorCodedException, CodedException {
		return getUrl(url, true);
	}
	
	public static StringPair fetchRaw(String url) throws ErrorCodedException,
			CodedException {
		return getUrl(url, true);
	}
	

	public static StringPair fetchMovieInfo(String movieid)
			throws ErrorCodedException, CodedException {
		// movieid is appended as given, with no URL encoding.
		String movieInfoUrl = "http://media.streaming.example/tv/info?movieid="
				+ movieid;
		return getUrl(movieInfoUrl, true);
	}

	public static StringPair fetchMovieSublist(String movieid)
			throws ErrorCodedException, CodedException {
		String url = "http://media.streaming.example/tv/sublist?movieid=" + movieid;
		return getUrl(url, true);
	}
	
	public static StringPair fetchPlaySources(String movieid,String submovieid)
			throws ErrorCodedException, CodedException {
		String url = MessageFormat.format("http://media.streaming.example/tv/play_source_list?movieid={0}&submovieid={1}",movieid,submovieid);
		return getUrl(url, true);
	}
	
	public static StringPair fetchCrackedUrl(String site,
			String vod_url, String flag) throws ErrorCodedException,
			CodedException {
		// site, vod_url and flag fill site, url and hd as given. The full request URL is logged
		// before sending.
		String url = MessageFormat.format(
				"http://media.streaming.example/tv/vodurl?site={0}&url={1}&hd={2}",
				site, vod_url, flag);
		LogUtil.logDebug("crackurl", "crakurl:" + url 
				+ ",url:" + vod_url);
		return getUrl(url, true);
	}
	
	public static StringPair fetchKankanMapping(String mediaUrl)
			throws ErrorCodedException, CodedException {
		String url = MessageFormat.format(
				"http://media.streaming.example/tv/kankan_mapping?url={0}", mediaUrl);
		LogUtil.logDebug("mapping", "mapping url:" + url);
		return getUrl(url, true);
	}

	public static StringPair fetchRelations(String movieId, int size)
			throws ErrorCodedException, CodedException {
		String url = MessageFormat.format(
				"http://media.streaming.example/tv/relations?movieid={0}&size={1}",
				movieId, size);
		return getUrl(url, true);
	}

	/**
	 * Posts postData as the body. The reply comes back like a GET's, as body plus Last-Modified.
	 */
	public static StringPair fetchInfoList(String postData)
			throws ErrorCodedException, CodedException {
		String url = "http://media.streaming.example/tv/infolist";
		return postBody(url, true, postData);
	}
	
	//播放错误反馈接口
	public static StringPair reportDeadLink(String postData)
			throws ErrorCodedException, CodedException {
		// Same POST handling as fetchInfoList, but sent to a separate report host.
		String url = "http://tv.report.streaming.example/report/deadlink";
		return postBody(url, true, postData);
	}

	/**
	 * 以object 序列化的方式保存
	 * 
	 * @param context
	 * @param name
	 * @param obj
	 */
	public static void saveObject(final Context context, final String name, final Object obj) {	
		// Writes obj with Java serialization to name inside getFilesDir(), replacing any existing
		// file. obj and everything it references must be Serializable. Any failure is only
		// printed, so the caller gets no sign the write failed.
		ObjectOutputStream objOutputStream = null;
		try {
			File file = new File(context.getFilesDir(), name);
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			objOutputStream = new ObjectOutputStream(fileOutputStream);
			objOutputStream.writeObject(obj);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (objOutputStream != null) {
				try {
					// Closing the ObjectOutputStream flushes it and closes the FileOutputStream
					// beneath it.
					objOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 以反序列化的方式取出
	 * 
	 * @param context
	 * @param name
	 * @return
	 */
	public static Object loadObject(final Context context, final String name) {
		// Returns null when the file is missing or unreadable, as every exception is caught.
		// openFileInput reads from the same getFilesDir() directory saveObject writes to, so the
		// same name round-trips.
		Object obj = null;
		ObjectInputStream objInputStream = null;
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = context.openFileInput(name);
			objInputStream = new ObjectInputStream(fileInputStream);
			obj = objInputStream.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fileInputStream != null) fileInputStream.close();
				if (objInputStream != null) objInputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return obj;
	}
}
