package com.cyvolio.cloud.manager.vod;

import android.os.Handler;

import com.cyvolio.cloud.manager.data.VodPlayData;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.taskinfo.DownloadTaskInfo;

import java.util.List;

/**
 * 任务查询发出请求和回调
 */
public abstract interface TaskQueryListener {

	/**
	 * 请求查询点播列表
	 * 
	 * @param dataType
	 *            类型
	 * @param list
	 *            点播数据
	 * @param handler
	 *            回调
	 * @param reflector
	 *            统计入口
	 */
	public abstract void onDeleteListCallBack(int dataType, List<DownloadTaskInfo> list, Handler handler, StatisticsReporter.ModuleId reflector);
	
	/**
	 * 获取空间信息
	 * 
	 * @param queryType
	 *            类型
	 * @param space
	 *            空间数据集
	 * @param max
	 *            总空间
	 * @param query
	 *            类型
	 * @param otherSpaceMax
	 *            其他类型的空间
	 * @param handler
	 *            回调
	 */
	public abstract void onVodListCallBack(int queryType, VodPlayData.VodSpaceData space, int max, String query, long otherSpaceMax, Handler handler);

	/**
	 * 删除一个
	 * 
	 * @param type
	 *            删除点播的类型
	 */
	public void onStateChanged(int type);

	/**
	 * 提交点播列表到server
	 * 
	 * @param type
	 *            提交类型
	 * @param list
	 *            点播数据
	 * @param from
	 *            从
	 */
	public void onListCached(int type, List<DownloadTaskInfo> list, String from);

	/**
	 * 提交点播播放
	 * 
	 * @param postType
	 *            提交云播状态
	 * @param dataType
	 *            点播数据类型
	 * @param cid
	 *            点播
	 * @param url
	 *            点播地址
	 * @param primaryDate
	 *            时间
	 */
	public abstract void onUrlCallBack(int postType, String dataType, String cid, String url, long primaryDate);
	
	/**
	 * 设置播放的进度
	 * 
	 * @param type
	 *            进度类型
	 * @param messageWhat
	 *            传递的消息
	 */
	public abstract void onProgressChanged(int type, int messageWhat);
}
