/*
 * Holds the result of one upload: state 0 with the stored key, hash and download URL read from the
 * server's JSON, or only a state code on failure. The download URL is the host plus "/" plus the
 * key, or just the key when the host is null.
 */
package com.pingan.frame.http.upload;

import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUploadResponse extends HttpResponse {
	public static final String KEY_FILE_NAME = "key";
	public static final String KEY_HASH = "hash";
	private String mFileName = "";
	private String mHash = "";
	private String mDownloadUrl = "";
	private String mImageLocalPath = "";

	protected HttpUploadResponse(int stateCode, HttpRequest httpRequest) {
		super(stateCode, httpRequest);
	}

	/**
	 * Used only by createSameResponse; the local image path is not copied and stays empty.
	 */
	private HttpUploadResponse(int stateCode, HttpRequest httpRequest, String fileName, String hash, String downloadUrl) {
		super(stateCode, httpRequest);
		mFileName = fileName;
		mHash = hash;
		mDownloadUrl = downloadUrl;
	}

	/**
	 * Fields are filled in the order key, URL, local path, hash. A missing key is printed and
	 * leaves the later fields at their empty defaults; e.g. host h and key k give h/k.
	 */
	protected HttpUploadResponse(int stateCode, HttpRequest httpRequest, String imageLocalPath, JSONObject jsonObject,
			String hostUrl) {
		super(stateCode, httpRequest);
		try {
			mFileName = jsonObject.getString(KEY_FILE_NAME);
			if (hostUrl != null) {
				mDownloadUrl = hostUrl + "/" + mFileName;
			} else {
				mDownloadUrl = mFileName;
			}
			mImageLocalPath = imageLocalPath;
			mHash = jsonObject.getString(KEY_HASH);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected HttpUploadResponse(int stateCode, HttpRequest httpRequest, JSONObject jsonObject, String hostUrl) {
		super(stateCode, httpRequest);
		try {
			mFileName = jsonObject.getString(KEY_FILE_NAME);
			if (hostUrl != null) {
				mDownloadUrl = hostUrl + "/" + mFileName;
			} else {
				mDownloadUrl = mFileName;
			}
			mHash = jsonObject.getString(KEY_HASH);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		// Only state 0 prints the details; any other code gives the fixed failure text.
		if (getStateCode() == 0) {
			return "文件上传成功     文件名称:" + mFileName + "  mHash:" + mHash + "  文件地址:" + mDownloadUrl + "  mImageLocalPath:"
					+ mImageLocalPath;
		} else {
			return "文件上传失败";
		}
	}

	public String getFileName() {
		return mFileName;
	}

	public String getHash() {
		return mHash;
	}

	public String getDownloadUrl() {
		return mDownloadUrl;
	}

	@Override
	public HttpResponse createSameResponse(HttpRequest httpRequest) {
		return new HttpUploadResponse(getStateCode(), httpRequest, getFileName(), mHash, mDownloadUrl);
	}

	public String getImageLocalPath() {
		return mImageLocalPath;
	}
}
