/*
 * Reads the file line by line and skips settings lines, comments and any line without two valid
 * timecodes and text. The remaining lines are collected as cues and stored in one batch through
 * CaptionStore.
 */
package com.cyvolio.cloud.caption.database;

import android.content.Context;

import com.cyvolio.cloud.database2.CaptionCue;
import com.cyvolio.cloud.database2.CaptionStore;
import com.cyvolio.cloud.database2.CaptionTime;
import com.cyvolio.cloud.database2.ExistenceChecker;
import com.cyvolio.cloud.util.LogUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 类：STL(Spruce)字幕解析。每条字幕一行："00:00:01:00 , 00:00:03:00 , 文字|第二行"，
 * 以$开头的设置行和//开头的注释行跳过。
 */
public class StlCaptionParser implements ExistenceChecker {
	public static final String TAG = StlCaptionParser.class.getName();

	/**
	 * Hours may have one or two digits; the last field is a frame count, separated by ':', '.' or
	 * ';'.
	 */
	private static final Pattern TIMECODE = Pattern.compile("(\\d{1,2}):(\\d{2}):(\\d{2})[:.;](\\d{2})");
	/** Spruce STL timecodes count frames at 25 per second. */
	private static final int FRAME_RATE = 25;

	/**
	 * Lines that are not a cue are skipped; a file with no cue line is refused.
	 */
	@Override
	public boolean check(String filename, String charset, Context context) {
		ArrayList<CaptionCue> captions = new ArrayList<CaptionCue>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), charset));
			String line;
			while ((line = reader.readLine()) != null) {
				// A limit of 3 keeps commas inside the text: "a , b , x, y" gives the text " x,
				// y".
				String[] parts = line.split(",", 3);
				if (line.startsWith("$") || line.startsWith("//") || parts.length < 3) {
					continue;
				}
				Matcher start = TIMECODE.matcher(parts[0].trim());
				Matcher end = TIMECODE.matcher(parts[1].trim());
				// matches() requires the whole trimmed field to be a timecode, so a field with
				// extra characters skips the line.
				if (!start.matches() || !end.matches()) {
					continue;
				}
				CaptionCue cue = new CaptionCue();
				// Whole seconds only: 1480 ms becomes 1.
				cue.start = new CaptionTime(toMillis(start) / 1000);
				cue.end = new CaptionTime(toMillis(end) / 1000);
				// ^B, ^I and ^U switch bold, italic and underline; | breaks the line.
				cue.content = parts[2].trim().replaceAll("\\^[BIU]", "").replace("|", "<br />");
				captions.add(cue);
			}
		} catch (IOException e) {
			LogUtil.logWarn(TAG, "read stl caption failed:" + e);
			return false;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Only a read failure returns false before this line; otherwise the store's result is the
		// answer.
		return new CaptionStore(context, filename).batchAdd("caption", captions);
	}

	private int toMillis(Matcher m) {
		int seconds = (Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 60 + Integer.parseInt(m.group(3));
		// Example: "00:00:01:12" gives 1000 + 12 * 1000 / 25 = 1480 ms.
		return seconds * 1000 + Integer.parseInt(m.group(4)) * 1000 / FRAME_RATE;
	}
}
