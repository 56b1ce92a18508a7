/*
 * Holds a result code, message and command, and converts these or any object to and from JSON,
 * creating a new Gson for each call.
 */
package com.cyvolio.cloud.remote.engine.json;

import com.google.gson.Gson;

public class BaseJson {
	public int rtn;
	public String msg;

	public String command;

	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	/**
	 * This always yields a BaseJson; JSON keys it lacks are ignored, and missing keys leave 0 or
	 * null.
	 */
	public static BaseJson fromJson(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, BaseJson.class);
	}

	public static String toJson(Object obj) {
		Gson gson = new Gson();
		return gson.toJson(obj);
	}

	public static <T> T fromJson(String json, Class<T> clazz) {
		Gson gson = new Gson();
		return gson.fromJson(json, clazz);
	}
};
