package com.pingan.frame.callback;

import com.pingan.frame.http.BaseHttpResponse;

/**
 * http请求最后通知回调
 * 
 *
 */
public interface HttpFinishListener {
	/**
	 * http请求结束    注意:这里只表示http请求返回了
	 * 并不表示http返回的一定是正常数据
	 */
	public void onHttpFinish(BaseHttpResponse httpResponse2);
	
}
