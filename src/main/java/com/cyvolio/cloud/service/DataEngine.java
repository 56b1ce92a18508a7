package com.cyvolio.cloud.service;

/**
 * 数据引擎：好友数据的变化通知
 */
public class DataEngine {

	/** 好友列表变化的监听 */
	public interface OnFriendChange {
	}
}
