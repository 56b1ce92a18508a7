package com.cyvolio.cloud.subtitle.parser;

import com.cyvolio.cloud.caption.database.XmlCaptionParser;

/** 类：XML字幕检查，检查通过的字幕存入字幕库 */
public class XmlSubtitleChecker extends XmlCaptionParser {
}
