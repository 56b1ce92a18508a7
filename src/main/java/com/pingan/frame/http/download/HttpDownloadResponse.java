/*
 * Carries the result of a download: a state code and, for successful downloads, the local file
 * path. createSameResponse copies both for another request.
 */
package com.pingan.frame.http.download;

import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;

public class HttpDownloadResponse extends HttpResponse {
	
	/**
	 * the file's path
	 */
	private String mFilePath;
    
	
    protected HttpDownloadResponse(int state, HttpRequest request) {
    	super(state, request);
    }
    
    protected HttpDownloadResponse(int state, HttpRequest request, String filePath) {
        super(state, request);
        mFilePath = filePath;
    }
    
    public String getFilePath() {
    	return mFilePath;
    }
    
    public String toString() {
        // State 0 means success. Any other code prints a generic failure message without the path.
        return (getStateCode() == 0)? "文件下载成功     保存到地址:" + mFilePath : "文件下载失败";
    }

	@Override
	public HttpResponse createSameResponse(HttpRequest request) {
		// Keeps this response's state and path but attaches them to the given request.
		return new HttpDownloadResponse(getStateCode(), request, this.mFilePath);
	}
}
