/*
 * Stand-in for com.google.xlgson.Gson, a renamed copy of gson that no registry serves: hands each
 * call on to gson (com.google.code.gson), and reports malformed JSON as this package's
 * JsonSyntaxException, which the callers catch.
 */
package com.google.xlgson;

import java.io.Reader;

public class Gson {
	private final com.google.gson.Gson gson = new com.google.gson.Gson();

	public <T> T fromJson(String json, Class<T> classOfT) throws JsonSyntaxException {
		try {
			return gson.fromJson(json, classOfT);
		} catch (com.google.gson.JsonSyntaxException e) {
			throw new JsonSyntaxException(e);
		}
	}

	public <T> T fromJson(Reader json, Class<T> classOfT) throws JsonSyntaxException {
		try {
			// Gson's JsonIOException from the reader escapes unwrapped here, unlike xlgson, which
			// throws its own.
			return gson.fromJson(json, classOfT);
		} catch (com.google.gson.JsonSyntaxException e) {
			throw new JsonSyntaxException(e);
		}
	}

	public String toJson(Object src) {
		return gson.toJson(src);
	}
}
