package com.pingan.frame.http.listener;

import java.net.HttpURLConnection;

/**
 * 该类描述了发送数据给服务器的接口
 * 
 *
 */
public interface HttpWriteParamCallback {
	/**
	 * 发送数据给服务器
	 * 
	 * @param conn           已经建立的连接
	 * @throws Exception     发送过程中的错误
	 */
	public void writeParam(HttpURLConnection conn) throws Exception;
}
