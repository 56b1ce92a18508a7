/*
 * Builds an upload response from the server's JSON reply: "key" becomes fileName, "hash" the hash,
 * and fileUrl is the key placed behind the Etc prefix. withRequest copies every field through the
 * private constructor, so each listener sees the same file data under its own request.
 */
package com.pingan.frame.upload;

import com.pingan.frame.http.BaseHttpRequest;
import com.pingan.frame.http.BaseHttpResponse;
import com.pingan.frame.http.upload.UploadResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片上传的结果
 */
public class ImageUploadResult extends BaseHttpResponse implements UploadResult {

	private String fileName = "";

	private String hash = "";

	/**
	 * 文件的地址，Etc 前缀加文件名
	 */
	private String fileUrl = "";

	/**
	 * 压缩后图片的本地路径，未指定保存目录时为null
	 */
	private String savedPath;

	protected ImageUploadResult(int stateCode, BaseHttpRequest httpRequest2) {
		super(stateCode, httpRequest2);
	}

	private ImageUploadResult(int stateCode, BaseHttpRequest httpRequest2, String fileName, String hash,
			String fileUrl, String savedPath) {
		super(stateCode, httpRequest2);
		this.fileName = fileName;
		this.hash = hash;
		this.fileUrl = fileUrl;
		this.savedPath = savedPath;
	}

	protected ImageUploadResult(int stateCode, BaseHttpRequest httpRequest2, String savedPath, JSONObject json,
			String etc) {
		this(stateCode, httpRequest2, json, etc);
		this.savedPath = savedPath;
	}

	protected ImageUploadResult(int stateCode, BaseHttpRequest httpRequest2, JSONObject json, String etc) {
		super(stateCode, httpRequest2);
		try {
			fileName = json.getString("key");
			fileUrl = (etc != null) ? etc + "/" + fileName : fileName;
			hash = json.getString("hash");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getFileUrl() {
		return fileUrl;
	}

	@Override
	public String getDownloadUrl() {
		return fileUrl;
	}

	@Override
	public BaseHttpResponse withRequest(BaseHttpRequest httpRequest2) {
		return new ImageUploadResult(getStateCode(), httpRequest2, fileName, hash, fileUrl, savedPath);
	}

	@Override
	public String toString() {
		if (getStateCode() == 0) {
			return "文件上传成功     文件名称:" + fileName + "  mHash:" + hash + "  文件地址:" + fileUrl
					+ "  savedPath:" + savedPath;
		}
		return "文件上传失败";
	}
}
