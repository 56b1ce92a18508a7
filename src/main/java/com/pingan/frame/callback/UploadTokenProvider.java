/*
 * Supplies upload credentials; the upload requests read "jid", "Etc" and "Token" from buildParams
 * and fail when it returns null.
 */
package com.pingan.frame.callback;

import com.pingan.frame.http.BaseHttpRequest;

import java.util.HashMap;

public interface UploadTokenProvider {
	/**
	 * 传入对应的entry bucket
	 */
	public String uploadToken(String bucket, String entry);
	
	public HashMap<String, String> buildParams(BaseHttpRequest request);
}
