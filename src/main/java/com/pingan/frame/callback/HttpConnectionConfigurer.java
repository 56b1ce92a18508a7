/*
 * Hook that receives an HttpURLConnection to configure; ImageUploadRequest uses it to stream its
 * body.
 */
package com.pingan.frame.callback;

import java.net.HttpURLConnection;

public interface HttpConnectionConfigurer {

	// 配置connection的信息   这里不能关闭conn
	public void configure(HttpURLConnection conn) throws Exception;

}
