/*
 * Holds two enums naming query kinds and post kinds, including deletes.
 */
package com.cyvolio.cloud.manager.data;

public class BaseDataManager {

	public enum QueryType {
		QUERY_PLAY, QUERY_COLLECT
	}

	public enum PostType {
		POST_PLAY, POST_COLLECT, POST_DELETE_PLAY, POST_DELETE_COLLECT
	}

}
