/*
 * Delegates to the inherited ASS loader, whose result doubles as this format's acceptance check.
 */
package com.cyvolio.cloud.caption.database;

import android.content.Context;

import com.cyvolio.cloud.database2.SubtitleFileLoader;

/** 类：SSA/ASS字幕解析，读取[Events]中的Dialogue行并存入字幕库 */
public class SsaCaptionParser extends SubtitleFileLoader {

	/**
	 * Returns false when no Dialogue line is found, so files of other formats are refused.
	 */
	@Override
	public boolean check(String filename, String charset, Context context) {
		return loadAssFile(filename, charset, context);
	}
}
