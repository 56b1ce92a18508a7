/*
 * Holds a user id, device code, session and business type parsed from a JSON request.
 */
package com.cyvolio.cloud.remote.engine.json.req;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class LoginReqJson {
	public String version;

	public String command;

	public long userid;

	public String devicecode;

	public String sessiondid;

	public int business_type;

	/**
	 * Null, empty or malformed input gives null. A userid or business_type that is not numeric,
	 * such as "userid":"abc", also gives null, while "userid":"42" parses to 42.
	 */
	public static LoginReqJson fromJson(String jsonString) {
		if (null == jsonString || jsonString.length() == 0) {
			return null;
		}

		LoginReqJson loginReqJson = null;
		Gson gson = new Gson();

		try {
			loginReqJson = gson.fromJson(jsonString, LoginReqJson.class);
			if (loginReqJson == null) {
				return loginReqJson;
			}
		}
		catch (JsonSyntaxException ex) {
			ex.printStackTrace();
			return null;
		}

		return loginReqJson;
	}
};
