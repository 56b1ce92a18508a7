/*
 * Checked exception whose getLocalizedMessage returns the text given to the constructor.
 */
package com.cyvolio.cloud.database2;

public class SubtitleException extends Exception {
	private String message;

	public SubtitleException(String meg) {
		super(meg);

		this.message = meg;
	}

	@Override
	public String getLocalizedMessage() {
		return message;
	}
}
