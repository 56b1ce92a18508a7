/*
 * Holds one subtitle cue: start and end times plus text, which starts empty rather than null.
 */
package com.cyvolio.cloud.database2;

public class CaptionCue {
	public CaptionTime start;
	public CaptionTime end;

	public String content;

	public CaptionCue() {
		this.content = "";
	}

	/**
	 * Reads both times, so start and end must be set before calling.
	 */
	@Override
	public String toString() {
		return "Caption [start=" + this.start.millis + ", end=" + this.end.millis + ", content=" + this.content + "]";
	}
}
