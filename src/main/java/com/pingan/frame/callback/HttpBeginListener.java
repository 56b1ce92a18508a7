package com.pingan.frame.callback;

import com.pingan.frame.http.BaseHttpRequest;

/**
 * 请求开始通知
 * 
 *
 */
public interface HttpBeginListener extends HttpFinishListener{
   /**
    * 请求开始时回调
    */
	public void onHttpBegin(BaseHttpRequest httpRequest2);
}
