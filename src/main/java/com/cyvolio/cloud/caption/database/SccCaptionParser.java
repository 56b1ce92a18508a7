/*
 * Reads an SCC file line by line and turns each hex word into characters or CEA-608 control codes,
 * then stores the resulting cues through CaptionStore. Characters go into buffer in pop-on mode
 * and into displayed otherwise. emit() turns whatever is in displayed into a cue running from
 * shownAt to the current time. Because popOn, buffer, displayed, shownAt and captions persist
 * across calls, each instance parses one file only.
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

/**
 * 类：SCC(Scenarist CEA-608)字幕解析。每行是一个时间码和若干4位十六进制字对，
 * 按CEA-608控制码把文字装入缓存，EOC时显示，EDM/下一次EOC时结束。
 */
public class SccCaptionParser implements ExistenceChecker {
	public static final String TAG = SccCaptionParser.class.getName();

	/** CEA-608 characters that differ from ASCII, indexed from 0x20. */
	private static final String BASIC_CHARS = " !\"#$%&'()\u00e1+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\u00e9]\u00ed\u00f3\u00faabcdefghijklmnopqrstuvwxyz\u00e7\u00f7\u00d1\u00f1\u2588";
	/**
	 * Indexed by b2 - 0x30 for the two-byte special characters.
	 */
	private static final String SPECIAL_CHARS = "\u00ae\u00b0\u00bd\u00bf\u2122\u00a2\u00a3\u266a\u00e0 \u00e8\u00e2\u00ea\u00ee\u00f4\u00fb";

	private ArrayList<CaptionCue> captions = new ArrayList<CaptionCue>();
	/** Pop-on text is built off screen and shown by EOC; other modes write to the screen. */
	private boolean popOn = true;
	private StringBuilder buffer = new StringBuilder();
	private StringBuilder displayed = new StringBuilder();
	/**
	 * Time in milliseconds at which the text now in displayed appeared; it becomes the start of
	 * the next emitted cue.
	 */
	private int shownAt;

	/**
	 * The file must start with "Scenarist_SCC V1.0"; any other file is refused. Control codes are
	 * sent twice, and the repeat is ignored.
	 */
	@Override
	public boolean check(String filename, String charset, Context context) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), charset));
			String line = reader.readLine();
			// A leading byte-order mark or surrounding white space does not stop the header from
			// matching.
			if (line == null || !line.trim().replace("\ufeff", "").startsWith("Scenarist_SCC V1.0")) {
				LogUtil.logDebug(TAG, "not a scc file");
				return false;
			}
			// Holds the time of the last data line, so the final emit ends the last cue there.
			int now = 0;
			while ((line = reader.readLine()) != null) {
				String[] words = line.trim().split("\\s+");
				// Blank lines, or a timecode with no words after it, carry no data.
				if (words.length < 2) {
					continue;
				}
				now = parseTimecode(words[0]);
				int lastControl = -1;
				for (int i = 1; i < words.length; i++) {
					// Masking with 0x7f7f drops each byte's parity bit; for example, 9420 becomes
					// 0x1420, so b1 is 0x14 and b2 is 0x20.
					int word = Integer.parseInt(words[i], 16) & 0x7f7f;
					int b1 = word >> 8;
					int b2 = word & 0x7f;
					// A first byte from 0x10 to 0x1f marks a two-byte control or special character
					// instead of two printable characters.
					if (b1 >= 0x10 && b1 <= 0x1f) {
						// After a repeat is skipped, lastControl is reset, so a third identical
						// word in a row is handled again.
						if (word == lastControl) {
							lastControl = -1;
							continue;
						}
						lastControl = word;
						// Masking with 0x17 folds the second channel's codes onto the first: 0x1c
						// & 0x17 is 0x14.
						handleControl(b1 & 0x17, b2, now);
					} else {
						lastControl = -1;
						appendChar(b1, now);
						appendChar(b2, now);
					}
				}
			}
			// Closes any caption still on screen when the file ends.
			emit(now);
		} catch (Exception e) {
			LogUtil.logWarn(TAG, "invalid scc caption:" + e);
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
		// Reached only after a successful parse; the store's result decides the return value.
		return new CaptionStore(context, filename).batchAdd("caption", captions);
	}

	/**
	 * "hh:mm:ss:ff" counts frames at 29.97 per second; drop-frame "hh:mm:ss;ff" is clock time.
	 */
	private int parseTimecode(String timecode) {
		// Any of ':', ';' or '.' separates the fields, so all three timecode styles split into
		// four parts.
		String[] parts = timecode.split("[:;.]");
		int seconds = (Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1])) * 60 + Integer.parseInt(parts[2]);
		int frames = Integer.parseInt(parts[3]);
		if (timecode.indexOf(';') > 0 || timecode.indexOf('.') > 0) {
			// Example: "00:00:01;15" gives 1000 + 15 * 1000 / 30 = 1500 ms.
			return seconds * 1000 + frames * 1000 / 30;
		}
		// Example: "00:00:01:15" gives (1 * 30 + 15) * 1001 / 30 = 1501 ms; the long arithmetic
		// keeps the product from overflowing int on long timecodes.
		return (int) ((seconds * 30L + frames) * 1001 / 30);
	}

	private void handleControl(int b1, int b2, int now) {
		// Chosen before the branches so that BS, mid-row codes and special characters act on the
		// text being built in the current mode.
		StringBuilder target = popOn ? buffer : displayed;
		if ((b1 == 0x14 || b1 == 0x15) && b2 >= 0x20 && b2 <= 0x2f) {
			switch (b2) {
			case 0x20: // RCL
				popOn = true;
				break;
			case 0x25: // RU2-RU4
			case 0x26:
			case 0x27:
			case 0x29: // RDC
				popOn = false;
				break;
			case 0x21: // BS
				if (target.length() > 0) {
					target.setLength(target.length() - 1);
				}
				break;
			case 0x2c: // EDM
				// EDM clears the screen, so the caption shown so far ends now.
				emit(now);
				break;
			case 0x2d: // CR
				// In roll-up or paint-on mode, each carriage return ends the visible text as a cue
				// of its own.
				if (!popOn) {
					emit(now);
				}
				break;
			case 0x2e: // ENM
				buffer.setLength(0);
				break;
			case 0x2f: // EOC
				// The old caption ends when the new one replaces it; buffer then becomes the
				// displayed text, timed from now.
				emit(now);
				displayed.append(buffer);
				buffer.setLength(0);
				shownAt = now;
				break;
			default:
				break;
			}
		} else if (b1 == 0x11 && b2 >= 0x20 && b2 <= 0x2f) { // mid-row code shows as a space
			target.append(' ');
		} else if (b1 == 0x11 && b2 >= 0x30 && b2 <= 0x3f) {
			startText(target, now);
			target.append(SPECIAL_CHARS.charAt(b2 - 0x30));
		} else if (b2 >= 0x40 && target.length() > 0 && !endsWithBreak(target)) { // PAC: next row
			target.append("<br />");
		}
	}

	private void appendChar(int c, int now) {
		// Bytes below 0x20 are padding and add nothing.
		if (c >= 0x20) {
			StringBuilder target = popOn ? buffer : displayed;
			startText(target, now);
			target.append(BASIC_CHARS.charAt(c - 0x20));
		}
	}

	private void startText(StringBuilder target, int now) {
		// Only the first character written straight to the screen sets shownAt; pop-on text gets
		// its time at EOC.
		if (target == displayed && displayed.length() == 0) {
			shownAt = now;
		}
	}

	private boolean endsWithBreak(StringBuilder target) {
		return target.length() >= 6 && target.substring(target.length() - 6).equals("<br />");
	}

	/** Ends the caption on screen, if any, at the given time. */
	private void emit(int now) {
		String text = displayed.toString().trim();
		// A trailing break left by an address code with no text after it is trimmed off.
		if (text.endsWith("<br />")) {
			text = text.substring(0, text.length() - 6).trim();
		}
		if (text.length() > 0) {
			CaptionCue cue = new CaptionCue();
			// Dividing by 1000 truncates, so 1501 ms is passed as 1.
			cue.start = new CaptionTime(shownAt / 1000);
			cue.end = new CaptionTime(now / 1000);
			cue.content = text;
			captions.add(cue);
		}
		// Cleared even when empty, so the next caption starts fresh.
		displayed.setLength(0);
	}
}
