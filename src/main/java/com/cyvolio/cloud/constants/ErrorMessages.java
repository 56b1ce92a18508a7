/*
 * Maps a return code to an error prompt: -1 and -3 get their own texts, and every other code gets
 * the network-error prompt.
 */
package com.cyvolio.cloud.constants;

public class ErrorMessages {
	
	public static String getErrorMessage(int retcode) {
		String errPrompt = "网络错误,";
		switch (retcode) {
		case -20100:
			errPrompt = errPrompt + "";
			break;
		case -1:
			errPrompt = "请求参数错误,";
			break;
		case -3:
			errPrompt = "session验证不通过,";
			break;
		default:
			errPrompt = "网络错误,";
			break;
		}
		return errPrompt;
	}

}
