package com.cyvolio.cloud.subtitle.parser;

import com.cyvolio.cloud.caption.database.SsaCaptionParser;

/** 类：SSA/ASS字幕检查，检查通过的字幕存入字幕库 */
public class AssSubtitleChecker extends SsaCaptionParser {
}
