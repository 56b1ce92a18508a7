package com.cyvolio.cloud.subtitle.parser;

import com.cyvolio.cloud.caption.database.SrtCaptionParser;

/** 类：SRT字幕检查，检查通过的字幕存入字幕库 */
public class SrtSubtitleChecker extends SrtCaptionParser {
}
