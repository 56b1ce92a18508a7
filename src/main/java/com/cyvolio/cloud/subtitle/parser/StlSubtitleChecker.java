package com.cyvolio.cloud.subtitle.parser;

import com.cyvolio.cloud.caption.database.StlCaptionParser;

/** 类：STL字幕检查，检查通过的字幕存入字幕库 */
public class StlSubtitleChecker extends StlCaptionParser {
}
