package com.cyvolio.cloud.subtitle.parser;

import com.cyvolio.cloud.caption.database.SccCaptionParser;

/** 类：SCC字幕检查，检查通过的字幕存入字幕库 */
public class SccSubtitleChecker extends SccCaptionParser {
}
