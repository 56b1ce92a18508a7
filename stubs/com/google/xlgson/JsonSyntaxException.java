/*
 * Stand-in for com.google.xlgson.JsonSyntaxException (a renamed copy of gson's, which no registry
 * serves): carries gson's own exception as its cause.
 */
package com.google.xlgson;

/**
 * In gson this class extends JsonParseException; this one extends RuntimeException directly.
 */
public class JsonSyntaxException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JsonSyntaxException(Throwable cause) {
		super(cause);
	}
}
