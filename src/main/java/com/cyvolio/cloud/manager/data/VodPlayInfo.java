/*
 * Mutable holder for one video-on-demand item: source identifiers, file details, play addresses
 * per quality with subtitle and flag markers, statistics info, playback tuning values and UI state
 * flags. The constructor fills buffer sizes and thread count from global state, and toString
 * prints a subset of the fields for logging.
 */
package com.cyvolio.cloud.manager.data;

import com.cyvolio.cloud.XlShareApplication;
import com.cyvolio.cloud.util.Settings;

public class VodPlayInfo {

	public String title;
	public int downloadState; // 是否下载过该任务
	public int bufferPrimary; // 主缓存
	public int bufferSecondary; // 次缓存
	public int threadCount; // 线程个数

	/**
	 * Each flag is false by default and set false again in the constructor.
	 */
	public boolean isCollected = false;
	public boolean isPlayed = false;
	public boolean isFinished = false;
	public boolean isLoading = false;
	public boolean isSelected = false;
	public boolean isChecked = false;
	public boolean isDownloading = false;
	public boolean isMarkedForDelete = false;

	/** 原始的url **/
	public String originUrl;
	public String cid;
	public String gcid;
	/**
	 * fileSize is kept separately from normalSize and highSize, which give the size of each
	 * quality's file.
	 */
	public long fileSize;
	public String fileName; // 文件名

	// ------------------点播的地址 start-----------------------------
	public String normalVodUrl; // 普清点播地址
	public long normalSize; // 普清文件大小
	public String highVodUrl; // 高清点播地址
	public long highSize; // 高清文件大小
	public String localPath;
	// 三种清晰度（普清spec 225536、高清282880、超清356608）的点播地址、字幕和fp标记
	public String sdUrl, hdUrl, fullHdUrl;
	public String sdBackupUrl; // 普清备用地址
	public boolean sdHasSubtitle, hdHasSubtitle, fullHdHasSubtitle;
	public boolean sdFpFlag, hdFpFlag, fullHdFpFlag;
	public int linkType; // 链接类型
	public String sourceInfo; // 来源信息（统计用）
	public String referInfo; // 引用页信息（统计用）

	// ------------------点播的地址 end------------------------------

	public VodPlayInfo() {
		// Buffer sizes are read from Settings once, here. Later changes there do not reach
		// existing instances.
		bufferPrimary = Settings.counterP;
		bufferSecondary = Settings.counterO;
		// One thread when XlShareApplication.ready is true, otherwise four; read once per
		// instance, like the buffer sizes.
		threadCount = XlShareApplication.ready ? 1 : 4;
		isCollected = false;
		isPlayed = false;
		isFinished = false;
		isLoading = false;
		isSelected = false;
		isChecked = false;
		isDownloading = false;
		isMarkedForDelete = false;
	}

	/**
	 * Labels differ from field names, e.g. downloadState prints as is_down and originUrl as
	 * orin_url; title, buffers, flags and the per-quality addresses are left out. Each segment
	 * starts with a space.
	 */
	@Override
	public String toString() {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(" normal_vod_url = " + normalVodUrl);
		stringBuffer.append(" normal_size = " + normalSize);
		stringBuffer.append(" high_vod_url = " + highVodUrl);
		stringBuffer.append(" high_size = " + highSize);
		stringBuffer.append(" orin_url = " + originUrl);
		stringBuffer.append(" cid = " + cid);
		stringBuffer.append(" gcid = " + gcid);
		stringBuffer.append(" file_size = " + fileSize);
		stringBuffer.append(" file_name = " + fileName);
		stringBuffer.append(" is_down = " + downloadState);
		return stringBuffer.toString();
	}

}
