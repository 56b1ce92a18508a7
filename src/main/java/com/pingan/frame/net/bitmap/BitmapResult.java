/*
 * Carries a downloaded image as the response to a bitmap request: the state code, the decoded
 * Bitmap and, when a copy was saved, its file path. toString reports success only for state code
 * 0.
 */
package com.pingan.frame.net.bitmap;

import android.graphics.Bitmap;

import com.pingan.frame.http.BaseHttpRequest;
import com.pingan.frame.http.BaseHttpResponse;

/**
 * Bitmap请求对象返回的默认响应实现类。
 * 
 */
public class BitmapResult extends BaseHttpResponse {

	/**
	 * 下载的图片对象。
	 */
	private Bitmap bitmap;

	/**
	 * Null when no copy was saved, as for images decoded from in-memory bytes.
	 */
	private String filePath;

	protected BitmapResult(int stateCode, BaseHttpRequest request) {
		super(stateCode, request);
	}

	protected BitmapResult(int stateCode, BaseHttpRequest request, Bitmap bitmap,
			String filePath) {
		super(stateCode, request);
		this.bitmap = bitmap;
		this.filePath = filePath;
	}

	public Bitmap getBitmap() {
		return this.bitmap;
	}

	public String getFilePath() {
		return filePath;
	}

	@Override
	public String toString() {
		if (getStateCode() == 0) {
			return "图片下载成功     保存到地址:" + filePath;
		}
		return "图片下载失败";
	}

	@Override
	public BaseHttpResponse withRequest(BaseHttpRequest request) {
		// Rebinds the same bitmap, path and state code to another request.
		return new BitmapResult(getStateCode(), request, bitmap, filePath);
	}
}
