/*
 * Groups TaskStateInfo, a plain result record whose constructor copies page totals, current page,
 * result code, message and token into public fields for TaskStateListener.onResult.
 */
package com.cyvolio.cloud.manager.data;

public class TaskStateEvent {
	public static class TaskStateInfo {
		public int page_all;
		public int page_current;
		public int resultCode;
		public String message;
		public String token;

		public TaskStateInfo(int page_all, int page_current, int resultCode,
				String message, String token) {
			super();
			this.resultCode = resultCode;
			this.page_all = page_all;
			this.page_current = page_current;
			this.message = message;
			this.token = token;
		}
	}
}
