/*
 * Holds the outcome of an interface request: the state code and request go to the base response,
 * and the parsed reply body (a JSON object, an XML map or raw text) is kept as data, which
 * toString shows only for state code 0.
 */
package com.pingan.frame.net.action;

import com.pingan.frame.http.BaseHttpRequest;
import com.pingan.frame.http.BaseHttpResponse;

/**
 * 接口请求的响应最终实现类。
 */
public class ActionResult extends BaseHttpResponse {

	/**
	 * 解析后的响应数据。
	 */
	private Object data;

	protected ActionResult(int stateCode, BaseHttpRequest request) {
		super(stateCode, request);
	}

	protected ActionResult(int stateCode, BaseHttpRequest request, Object data) {
		super(stateCode, request);
		this.data = data;
	}

	@Override
	public BaseHttpResponse withRequest(BaseHttpRequest request) {
		return null;
	}

	public Object getData() {
		return data;
	}

	@Override
	public String toString() {
		if (getStateCode() == 0) {
			return "接口请求成功     接口返回数据为:" + data;
		}
		return "接口请求失败";
	}
}
