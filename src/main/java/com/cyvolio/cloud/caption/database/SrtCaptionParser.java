/*
 * Delegates to the inherited SRT loader and returns its result as this format's acceptance check.
 */
package com.cyvolio.cloud.caption.database;

import android.content.Context;

import com.cyvolio.cloud.database2.SubtitleFileLoader;

/** 类：SRT字幕解析，按块读入时间与文字并存入字幕库 */
public class SrtCaptionParser extends SubtitleFileLoader {

	/**
	 * Returns false when the file holds no SRT block, so files of other formats are refused.
	 */
	@Override
	public boolean check(String filename, String charset, Context context) {
		return loadSrtFile(filename, charset, context);
	}
}
