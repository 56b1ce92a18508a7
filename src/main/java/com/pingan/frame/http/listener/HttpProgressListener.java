package com.pingan.frame.http.listener;

import com.pingan.frame.http.HttpRequest;

/**
 * 该类描述了简单的进度监听器接口<br>
 * <ul>
 * <li>1.该接口可以监听网络请求结果</li>
 * <li>2.该接口可以监听网络请求进度</li>
 * </ul>
 * 
 * @see HttpRequest
 *
 */
public interface HttpProgressListener extends HttpListener{
	   /**
     * 下载进度百分比
     * @param httpRequest 下载或者上传使用httpTask,其它使用httpRequest
     * @param progress
     * @param downloadLength
     * @param totalLength
     */
    public void onProgress(HttpRequest httpRequest,float progress,long downloadLength,long totalLength);
}
