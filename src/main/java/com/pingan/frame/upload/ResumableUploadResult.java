/*
 * Carries the outcome of a resumable upload step. Intermediate results hand back the request
 * prepared for the next step, while the final one holds the file name, hash and download URL
 * parsed from the server's JSON; withRequest copies those values onto another request.
 */
package com.pingan.frame.upload;

import com.pingan.frame.http.BaseHttpRequest;
import com.pingan.frame.http.BaseHttpResponse;
import com.pingan.frame.http.upload.UploadResult;

import org.json.JSONException;
import org.json.JSONObject;

public class ResumableUploadResult extends BaseHttpResponse implements UploadResult {

	private String fileName = "";

	private String hash = "";

	
	/**
	 * 文件的路径
	 */
	private String fileUrl = "";
	
	protected ResumableUploadResult(int stateCode,
			BaseHttpRequest httpRequest2) {
		super(stateCode, httpRequest2);
	}
	
	
	public ResumableUploadResult(int stateCode, BaseHttpRequest httpRequest2,
			BaseHttpRequest curHttpRequest) {
		super(stateCode, httpRequest2, curHttpRequest);
	}

	/**
	 * 带所有参数的构造函数
	 */
	private ResumableUploadResult(int stateCode, BaseHttpRequest httpRequest2,
			String fileName, String hash, String fileUrl) {
		super(stateCode, httpRequest2);
		this.fileName = fileName;
		this.hash = hash;
		this.fileUrl = fileUrl;
	}

	protected ResumableUploadResult(int stateCode, BaseHttpRequest httpRequest2,
			JSONObject json,String etc) {
		super(stateCode, httpRequest2);
		try {
			fileName = json.getString("key");
			if (etc!=null) {
				fileUrl = new StringBuilder(etc).append("/").append(fileName).toString();
			}else {
				fileUrl = fileName;
			}
			
			hash = json.getString("hash");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public String toString() {
		return "文件已经上传     文件名称:" + fileName + "  mHash:" + hash + "  文件地址:"
				+ fileUrl;
	}

	public String getFileName() {
		return fileName;
	}

	@Override
	public String getDownloadUrl() {
		return fileUrl;
	}

	@Override
	public BaseHttpResponse withRequest(BaseHttpRequest httpRequest2) {
		// Keeps the state code and parsed values but binds them to the given request.
		return new ResumableUploadResult(getStateCode(), httpRequest2,
				getFileName(), hash, fileUrl);
	}

}
