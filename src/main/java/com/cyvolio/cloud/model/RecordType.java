/*
 * Maps record kinds to the integer codes 0, 1 and 2 and back.
 */
package com.cyvolio.cloud.model;

//请求的记录类型
public enum RecordType {
	//分享的code为0
	SHARED(0),
	//历史记录code为1
	PLAYED(1),
	//我喜欢的code为2
	LIKED(2);
	private final int code;

	public int getCode() {
		return code;
	}

	private RecordType(int code) {
		this.code = code;
	}

	/**
	 * Codes other than 1 and 2, such as 5 or -1, fall back to SHARED.
	 */
	public static RecordType fromCode(int code) {
		switch (code) {
		case 1:
			return PLAYED;
		case 2:
			return LIKED;
		case 0:
		default:
			return SHARED;
		}
	}
}
