/*
 * Downloads a file into saveDir and records the saved path under cacheKey so that later requests
 * can reuse it. getCachedResponse returns a recorded file when one exists (but not for
 * BitmapRequest). Otherwise it sets the real request URL: either the download URL with any subPath
 * appended, or a URL-decoded token. parseResponse streams the body into a new file when saveDir
 * has more free space than the reported length; for bitmap requests only, it can read into memory
 * instead. saveFile and saveBytes are the steps subclasses override to turn the data into a
 * result, and configureConnection may add a Range header from the stored record.
 */
package com.pingan.frame.net.download;

import android.content.Context;

import com.pingan.frame.http.BaseHttpRequest;
import com.pingan.frame.http.BaseHttpResponse;
import com.pingan.frame.http.HttpThread;
import com.pingan.frame.http.HttpUtils;
import com.pingan.frame.net.bitmap.BitmapRequest;
import com.pingan.frame.callback.UploadTokenProvider;
import com.pingan.frame.upload.TokenManager;
import com.pingan.frame.util.DownloadFileSaveUtil;
import com.pingan.frame.util.FileUtils;
import com.pingan.frame.util.FluxLogger;
import com.pingan.frame.util.Logger;
import com.pingan.frame.util.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;

/**
 * HTTP文件下载请求对象<br>
 */
public class DownloadRequest extends BaseHttpRequest {
	private final String logTag = "HttpDownloadRequest";

	/**
	 * 下载地址
	 */
	private final String downloadUrl;

	/**
	 * 用于拼接在下载地址之后的子目录参数。如果提供此参数，下载地址和子目录将用“/”拼接成最终请求地址。
	 */
	private final String subPath;

	/**
	 * 本地下载记录的查询键。
	 */
	protected String cacheKey;

	/**
	 * 下载文件保存到本地的地址。
	 */
	private final String saveDir;

	private boolean shouldCache = false;

	/**
	 * 最终下载保存的地址。
	 */
	private String targetFilePath;

	private String customFileName;

	/**
	 * 获取Token对象。
	 */
	private final UploadTokenProvider tokenProvider;

	/**
	 * 需要保存到本地的文件大小。
	 */
	protected long contentLength = -1;

	protected Context context;

	/**
	 * Set in configureConnection to the record stored under cacheKey, or null when there is none.
	 */
	private DownloadFileSaveUtil.DownloadRecord cacheInfo;

	public DownloadRequest(Context context, String url, String saveDir,
			UploadTokenProvider tokenProvider) {
		// The URL starts as null; the real one is set in getCachedResponse from downloadUrl and subPath,
		// or from the token.
		super(null, "GET");
		this.context = context;
		// A null URL or saveDir becomes an empty string, so equals and the emptiness checks never
		// see null. cacheKey starts as the download URL.
		this.saveDir = (saveDir == null) ? "" : saveDir;
		this.downloadUrl = (url == null) ? "" : url;
		// subPath is final and assigned only here as empty, so the request URL is the download URL
		// unchanged.
		this.subPath = "";
		this.tokenProvider = tokenProvider;
		this.cacheKey = this.downloadUrl;
	}

	public String getSubPath() {
		return subPath;
	}

	public String getSaveDir() {
		return saveDir;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	@Override
	public boolean isValid() {
		// Both the URL and saveDir must be non-empty; BitmapRequest overrides this to drop the
		// saveDir check.
		if (StreamUtil.isEmpty(downloadUrl)) {
			Logger.w(logTag, "httpFrame 下载地址不能为空");
			return false;
		}

		if (StreamUtil.isEmpty(saveDir)) {
			Logger.w(logTag, "httpFrame 下载完成后的保存地址不能为空");
			return false;
		}

		return true;
	}

	@Override
	public long getReadTimeout() {
		return 40 * 1000;
	}

	@Override
	public long getConnectTimeout() {
		return 40 * 1000;
	}

	@Override
	public Object getRawParams() {
		return null;
	}

	@Override
	public int getRetryCount() {
		return 2;
	}

	@Override
	public BaseHttpResponse buildResponse(int stateCode, BaseHttpRequest request) {
		return new DownloadResult(stateCode, request);
	}

	@Override
	public BaseHttpResponse getCachedResponse() throws Exception {
		if (this instanceof BitmapRequest) {
			// 图片下载不走这里
		} else {
			String filePath = DownloadFileSaveUtil.loadPath(context, cacheKey);
			// Any recorded path counts as a hit; this code does not check that the file still
			// exists.
			if (filePath != null) {
				Logger.d(logTag,
						"httpFrame  threadName:" + Thread.currentThread().getName()
								+ " 已经找到本地路径的文件无需下载");
				return new DownloadResult(0, this, filePath);
			}
		}

		// A downloadUrl that is not an http URL is replaced by the URL-decoded "Token" value from the
		// token map.
		if (HttpUtils.hasProtocol(this.downloadUrl)) {
			if (subPath != null && subPath.length() > 0) {
				String tempUrl = this.downloadUrl + "/" + this.subPath;
				setUrl(tempUrl);
			} else {
				setUrl(this.downloadUrl);
			}

		} else {
			// fetchToken returns null when the map has no "Token" entry. The one-argument
			// URLDecoder.decode uses the platform default encoding.
			setUrl(URLDecoder.decode(fetchToken()));
		}

		// Returning null reports that no cached result exists, after the URL has been set.
		return null;
	}

	/**
	 * 获取token里面的所有请求过程中需要的内容
	 */
	private HashMap<String, String> fetchTokenMap() throws Exception {
		HashMap<String, String> tokenMap = null;
		// Without a provider, the default token map is used as it is, even if it is null. A
		// provider that returns null causes an exception.
		if (this.tokenProvider == null) {
			tokenMap = TokenManager.getDefaultTokenMap();
		} else {
			tokenMap = this.tokenProvider.buildParams(this);
			if (tokenMap == null) {
				Logger.w(logTag,
						"httpFrame  threadName:" + Thread.currentThread().getName() + "  threadName:"
								+ Thread.currentThread().getName() + " getToken  token 获取失败");
				throw new Exception("httpFrame getToken  token 获取失败");
			}
		}
		return tokenMap;
	}

	private String fetchToken() throws Exception {
		String token = null;
		HashMap<String, String> tokenMap = fetchTokenMap();
		// Here a null map can only come from the default token map, since a null from a provider
		// has already thrown.
		if (tokenMap != null) {
			token = tokenMap.get("Token");
		} else {
			Logger.w(logTag, "httpFrame threadName:" + Thread.currentThread().getName()
					+ " getTokenStr  token 获取失败");
		}

		return token;
	}

	public String getFileNameFromHeader(HttpURLConnection httpConnection) {
		String disposition = httpConnection.getHeaderField("Content-Disposition");
		String entension = "";
		if (disposition != null) {
			// extracts file name from header field
			int index = disposition.indexOf("filename=");
			// Without filename=, the name falls back to the download URL, the same as when the
			// header is missing.
			if (index < 0) {
				entension = getDownloadUrl();
			} else {
				// Takes the value after filename=, quoted or not, so filename="a.pdf" gives a.pdf.
				entension = disposition.substring(index + 9).trim();
				if (entension.startsWith("\"")) {
					int end = entension.indexOf('"', 1);
					// An unclosed quote takes the rest of the value, so filename="a.pdf gives
					// a.pdf.
					entension = entension.substring(1, end < 0 ? entension.length() : end);
				} else if (entension.indexOf(';') >= 0) {
					// An unquoted value stops at the first ';', so filename=a.pdf; size=3 gives
					// a.pdf.
					entension = entension.substring(0, entension.indexOf(';'));
				}
			}
		} else {
			// 从http的连接中获取文件的URL后缀名
			entension = getDownloadUrl();
		}
		// Only the result of FileUtils.getFileExtension on the chosen name is returned, not the
		// full name.
		return FileUtils.getFileExtension(entension);
	}

	@Override
	public BaseHttpResponse parseResponse(HttpURLConnection httpConnection) throws Exception {
		BaseHttpResponse result;
		InputStream in = httpConnection.getInputStream();
		// This stays -1 when the server sends no length, and then any free space of 0 or more
		// passes the check below.
		contentLength = httpConnection.getContentLength();
		byte[] buffer = new byte[1024];
		int len = -1;
		int total = 0;
		String entension = getFileNameFromHeader(httpConnection);

		String memoryPath = saveDir;
		long freeSpace = FileUtils.getFreeSpace(memoryPath);

		// For example, 5,000,000 free bytes and a 2,000,000-byte body go to disk. With only
		// 1,000,000 free bytes, a BitmapRequest buffers in memory and any other download returns
		// state 4.
		if (freeSpace > contentLength) {
			Logger.d(logTag, "httpFrame threadName:" + Thread.currentThread().getName()
					+ " onDoingExecute 手机拥有足够内存，先保存进内存卡中");
			if (customFileName == null || customFileName.trim().equals("")) {
				// Without a custom name, a unique name is generated and the extension appended
				// after a dot, so the name has no dot when the extension is empty.
				targetFilePath = memoryPath + File.separator + FileUtils.generateUniqueName();
				if (entension != null && entension.length() > 0) {
					targetFilePath = targetFilePath + "." + entension;
				}
			} else {
				targetFilePath = memoryPath + File.separator + customFileName;
			}

			File tempFile = new File(targetFilePath);
			// createNewFile returns false when the file already exists, and the stream opened
			// below then overwrites it.
			tempFile.createNewFile();
			FileOutputStream output = null;
			try {
				output = new FileOutputStream(tempFile);

				while ((len = in.read(buffer)) != -1) {
					total = total + len;
					output.write(buffer, 0, len);

					// Progress is sent after each chunk of up to 1024 bytes, with the running
					// total and the header length, which may be -1.
					HttpThread.dispatchProgress(this, total, contentLength);
				}
			} catch (Exception e) {
				// Any read or write error is rethrown as a new Exception with this message, and
				// the finally block still flushes and closes the file.
				throw new Exception("下载失败   IO流处理出错");
			} finally {
				if (output != null) {
					output.flush();
					output.close();
				}
			}

			FluxLogger.log("AppFluxLog", "上行:未知      下行:"
					+ tempFile.length() + "   时间:"
					+ FluxLogger.dateFormat.format(new Date(System.currentTimeMillis())) + "   url:"
					+ url);

			// total is the number of bytes actually read, not the header length.
			result = saveFile(targetFilePath, entension, total);
		} else {
			if (this instanceof BitmapRequest) {
				Logger.d(logTag, "httpFrame threadName:"
						+ Thread.currentThread().getName() + " onDoingExecute 手机内存卡空间不足，只能采用内存");

				ByteArrayOutputStream output2 = new ByteArrayOutputStream();
				while ((len = in.read(buffer)) != -1) {
					total = total + len;

					HttpThread.dispatchProgress(this, total, contentLength);

					output2.write(buffer, 0, len);
				}

				byte[] bytes = output2.toByteArray();

				output2.flush();
				output2.close();

				FluxLogger.log("AppFluxLog", "上行:未知"
						+ "      下行:" + bytes.length + "   时间:"
						+ FluxLogger.dateFormat.format(new Date(System.currentTimeMillis()))
						+ "   url:" + url);

				result = saveBytes(bytes, entension, total);
			} else {
				// State 4 marks a non-image download with too little storage space, reported
				// without reading the body.
				result = new DownloadResult(4, this);
			}
		}
		return result;
	}

	/**
	 * 将下载得到的字节保存到存储介质中
	 */
	protected BaseHttpResponse saveBytes(byte[] bytes, String entension, long total) {
		// Writes the bytes into saveDir through FileUtils, then records and reports that path the
		// same way as a streamed download.
		String savePath = FileUtils.saveFile(saveDir, entension, bytes);
		return saveFile(savePath, entension, total);
	}

	protected BaseHttpResponse saveFile(String path, String entension, long total) {
		// Recording the path under cacheKey lets the next getCachedResponse return it without
		// downloading.
		DownloadFileSaveUtil.save(context, cacheKey, new DownloadFileSaveUtil.DownloadRecord(path));
		
		return new DownloadResult(0, this, path);
	}

	@Override
	public void onFinish(boolean isCanceled) {
		// This record is keyed by the request URL rather than cacheKey and is written only when
		// the request was not canceled.
		if (!isCanceled && shouldCache) {
			DownloadFileSaveUtil.DownloadRecord cache = new DownloadFileSaveUtil.DownloadRecord(targetFilePath, contentLength);
			DownloadFileSaveUtil.save(context, url, cache);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof DownloadRequest) {
			DownloadRequest another = (DownloadRequest) o;
			// Two requests are equal when downloadUrl, subPath and saveDir all match.
			if (!(this.downloadUrl.equals(another.getDownloadUrl())
					&& this.subPath.equals(another.getSubPath())
					&& this.saveDir.equals(another.getSaveDir()))) {
				return false;
			}
		} else {
			// Anything that is not a DownloadRequest, including null, is unequal.
			return false;
		}
		return true;
	}

	@Override
	public void configureConnection(HttpURLConnection conn) throws Exception {
		cacheInfo = DownloadFileSaveUtil.load(context, cacheKey);
		if (cacheInfo != null) {
			// A record with status 300 adds a Range header made of "bytes=" plus actualSize, for
			// example bytes=4096 when actualSize is 4096.
			if (cacheInfo.getStatus() == 300) {
				StringBuilder sb = new StringBuilder();
				sb.append("bytes=").append(cacheInfo.actualSize);
				conn.setRequestProperty("Range", sb.toString());
			}
		}
	}
}
