/*
 * Plain holder that pairs an integer status code with a JSON payload.
 */
package com.cyvolio.cloud.util;

import org.json.JSONObject;

public class ApiResponse {
	public int code;
	public JSONObject data;
	
	public ApiResponse()
	{
		
	}
	
	public ApiResponse(int code, JSONObject data)
	{
		this.code = code;
		this.data = data;
	}
}
