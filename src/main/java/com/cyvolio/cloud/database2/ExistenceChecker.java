package com.cyvolio.cloud.database2;

import android.content.Context;

/** 接口：检查项目是否存盘 */
public interface ExistenceChecker {
	/**
	 * 检查项目是否在持久存储系统中存在
	 * 
	 * @param tableName
	 *            - 待查询表
	 * @param context
	 *            - 应用程序上下文
	 * @return 项目在持久存储系统中存在返回true, 否则返回false
	 */
	boolean check(String tableName, String condition, Context context);
}
