/*
 * Carries the outcome of a file download: the state code and request go to the base response, plus
 * the local path of the saved or previously recorded file. toString shows that path only for state
 * code 0.
 */
package com.pingan.frame.net.download;

import com.pingan.frame.http.BaseHttpRequest;
import com.pingan.frame.http.BaseHttpResponse;

/**
 * 下载文件请求返回的默认响应实现类。
 */
public class DownloadResult extends BaseHttpResponse {

	/**
	 * 下载文件的保存地址。
	 */
	private String filePath;

	protected DownloadResult(int stateCode, BaseHttpRequest request) {
		super(stateCode, request);
	}

	protected DownloadResult(int stateCode, BaseHttpRequest request, String filePath) {
		super(stateCode, request);
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}

	@Override
	public String toString() {
		if (getStateCode() == 0) {
			return "文件下载成功     保存到地址:" + filePath;
		}
		return "文件下载失败";
	}

	@Override
	public BaseHttpResponse withRequest(BaseHttpRequest request) {
		// Rebinds the same path and state code to another request.
		return new DownloadResult(getStateCode(), request, filePath);
	}
}
