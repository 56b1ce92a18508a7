package com.pingan.frame.http.upload;

/**
 * 上传请求的结果
 */
public interface UploadResult {

	/**
	 * 上传后文件的访问地址
	 */
	public String getDownloadUrl();
}
