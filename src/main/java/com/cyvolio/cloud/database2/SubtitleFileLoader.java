/*
 * Loads an ASS-style or SRT-style subtitle file into a local caption database. check reads lines
 * until one matches an ASS dialogue pattern or an SRT timing pattern, closes its streams, and
 * hands the file to loadAssFile or loadSrtFile, which reopen it with the same charset. Each loader
 * clears the shared captions list, fills it with CaptionCue objects, and passes it to batchAdd for
 * table "caption" of a store named after the file path. The boolean returned by batchAdd becomes
 * the loader's result.
 */
package com.cyvolio.cloud.database2;

import android.content.Context;

import com.cyvolio.cloud.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class SubtitleFileLoader implements ExistenceChecker {
	public static final String TAG = SubtitleFileLoader.class.getName();

	/**
	 * Reused across loads; each loader clears it before parsing, so it only holds the cues of the
	 * most recent file.
	 */
	private ArrayList<CaptionCue> captions;

	public SubtitleFileLoader() {
		this.captions = new ArrayList<CaptionCue>();
	}

	/**
	 * Maps fields to the Format line by position: if "Start" is the second format entry, line[1]
	 * is parsed as the start time. The text is always taken from line[9], and line needs at least
	 * as many entries as dialogueFormat.
	 */
	private CaptionCue parseDialogue(String[] line, String[] dialogueFormat, float scaleRetime) {
		CaptionCue caption = new CaptionCue();
		// The lazy match drops each {...} override block on its own, and both real newlines and
		// literal \N become "<br />".
		caption.content = line[9].replaceAll("\\{.*?\\}", "").replace("\n", "<br />").replace("\\N", "<br />");
		int i = 0;

		for (i = 0; i < dialogueFormat.length; i++) {
			LogUtil.logDebug("tag", "dialogueFormat=" + dialogueFormat[i].trim());
			if (dialogueFormat[i].trim().equalsIgnoreCase("Style")) {
				continue;
			} else if (dialogueFormat[i].trim().equalsIgnoreCase("Start")) {
				LogUtil.logDebug("load", "start line[i]=" + line[i]);
				caption.start = new CaptionTime("h:mm:ss.ms", line[i].trim());
			} else if (dialogueFormat[i].trim().equalsIgnoreCase("End")) {
				LogUtil.logDebug("load", "end line[i]=" + line[i]);
				caption.end = new CaptionTime("h:mm:ss.ms", line[i].trim());
			}
		}

		// scaleRetime is a percentage that divides the times; 50 turns 1500 ms into 1500 / 0.5 =
		// 3000 ms, while 100 leaves them unchanged.
		if (scaleRetime != 100) {
			caption.start.millis = (int) (caption.start.millis / (scaleRetime / 100f));
			caption.end.millis = (int) (caption.end.millis / (scaleRetime / 100f));
		}
		return caption;
	}

	@Override
	public boolean check(String filename, String charset, Context context) {

		File subtitleFile = new File(filename);
		InputStream fis;

		try {
			fis = new FileInputStream(subtitleFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return false;
		}
		boolean bRet;
		InputStreamReader isr;
		try {
			isr = new InputStreamReader(fis, charset);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			try {
				fis.close();
			} catch (IOException e) {
			}
			return false;
		}

		String line;

		/* 编译模板 */
		Pattern pattern_ASS;
		Pattern pattern_SRT;
		// The ASS pattern finds lines such as "Dialogue: 0,0:00:01.50,0:00:03.20,..."; the SRT
		// pattern finds "0:00:01.50 --> 0:00:03.20", where the unescaped dot accepts any
		// separator.
		pattern_ASS = Pattern.compile("Dialogue:[\\s]*.*,(\\d:\\d{2}:\\d{2}\\.\\d{2},\\d:\\d{2}:\\d{2}\\.\\d{2})");
		pattern_SRT = Pattern.compile("\\d:\\d{2}:\\d{2}.\\d{2}[\\s]*-->[\\s]*\\d:\\d{2}:\\d{2}.\\d{2}");

		BufferedReader reader = null;
		reader = new BufferedReader(isr);

		// The first line that matches decides the format, and ASS is tested first on that line.
		for (line = readLine(reader); line != null; line = readLine(reader)) {
			if (pattern_ASS.matcher(line).find()) {

				// The loaders open the file again themselves, so these streams are closed before
				// handing over.
				try {
					fis.close();
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				LogUtil.logDebug(TAG, "formatASS loadFileToDBForReal");
				bRet = loadAssFile(filename, charset, context);
				return bRet;
			} else if (pattern_SRT.matcher(line).find()) {

				try {
					fis.close();
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				LogUtil.logDebug(TAG, "formatASS loadFileToDBForOther");
				bRet = loadSrtFile(filename, charset, context);
				return bRet;
			}
			LogUtil.logDebug(TAG, "formatASS load nothing");
		}

		// Reached when no line matched either pattern.
		return false;
	}

	public boolean loadAssFile(String filename, String charset, Context context) {
		String line;
		boolean plus = false;
		boolean ret = false;

		/* 准备打开文件 */
		File assFile = new File(filename);
		InputStream fis = null;
		try {
			fis = new FileInputStream(assFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return ret;
		}
		// The store is named after the full path, so "/x/a.ass" uses a database called
		// "/x/a.ass.db".
		CaptionStore textDb = new CaptionStore(context, filename);

		if (captions.size() != 0) { // reset
			captions.clear();
		}

		CaptionCue caption = new CaptionCue();

		InputStreamReader isr;
		try {
			isr = new InputStreamReader(fis, charset);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return ret;
		}

		BufferedReader reader = new BufferedReader(isr);
		try {
			int lineNo = 1;
			line = readLine(reader);

			while (line != null) {
				if (line.startsWith("[")) {
					if (line.equalsIgnoreCase("[Script info]")) {
						lineNo++;
						line = readLine(reader);
						// Skips every line up to the next section header.
						while (!line.startsWith("[")) {
							lineNo++;
							line = readLine(reader);
						}
						continue;
					}
					// v4
					else if ((line.equalsIgnoreCase("[v4 Styles]")) || (line.equalsIgnoreCase("[v4 Styles+]")) || (line.equalsIgnoreCase("[v4+ Styles]"))) {
						if ((line.contains("+")) && !plus) {
							plus = true;
						}

						lineNo++;

						String styleFormatLine = readLine(reader);
						if (!styleFormatLine.startsWith("Format:")) {
							do {
								lineNo++;
								styleFormatLine = readLine(reader);
							} while (!styleFormatLine.startsWith("Format:"));
						}
						String[] styleFormat = styleFormatLine.split(":")[1].trim().split(",");

						lineNo++;

						line = readLine(reader);

						while (!line.startsWith("[")) {
							if (line.startsWith("Style:")) {
							}
							lineNo++;

							line = readLine(reader);
						}

						continue;
					} else if (line.trim().equalsIgnoreCase("[Events]")) {
						lineNo++;
						String eventFormatLine = readLine(reader);
						if (!eventFormatLine.startsWith("Format:")) {
							do {
								lineNo++;
								eventFormatLine = readLine(reader);
							} while (!eventFormatLine.startsWith("Format:"));
						}
						// Keeps the text after "Format:" split on commas; parseDialogue trims each
						// entry.
						String[] dialogueFormat = eventFormatLine.split(":")[1].trim().split(",");
						lineNo++;

						line = readLine(reader);

						while (!line.startsWith("[")) {
							if (line.startsWith("Dialogue:")) {
								// Limit 2 keeps the colons inside the times, and limit 10 keeps
								// commas in the text, so
								// "0,0:00:01.50,0:00:03.20,Default,,0,0,0,,Hi, there" yields
								// line[9] = "Hi, there".
								String[] lineIz = line.split(":", 2)[1].trim().split(",", 10);
								caption = parseDialogue(lineIz, dialogueFormat, 100f);
								int tempStart = caption.start.millis;
								LogUtil.logDebug("tag", "caption=" + caption.toString());
								captions.add(caption);
							}
							lineNo++;

							line = readLine(reader);
						}

						continue;
					} else if ((line.trim().equalsIgnoreCase("[Fonts]")) || (line.trim().equalsIgnoreCase("[Graphics]"))) {
						line = readLine(reader);
						continue;
					} else { // unknown block
						line = readLine(reader);
						continue;
					}
				}

				line = readLine(reader);
				lineNo++;
			}
		} catch (NullPointerException e) {
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// 将字幕写入本地数据库
		ret = textDb.batchAdd("caption", captions);

		return ret;
	}

	/**
	 * Returns null at end of file or on an IOException, so callers handle both the same way.
	 */
	private String readLine(BufferedReader reader) {
		String line = null;
		try {
			line = reader.readLine();
			if (line != null) {
				line = line.trim();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return line;
	}

	public boolean loadSrtFile(String filename, String charset, Context context) {
		InputStream fis = null;

		File srtFile = new File(filename);
		try {
			fis = new FileInputStream(srtFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return false;
		}

		CaptionCue tmpCaption = new CaptionCue();
		CaptionStore captionTextDb = new CaptionStore(context, filename);

		if (captions.size() != 0) { // reset
			captions.clear();
		}

		InputStreamReader isr = null;
		try {
			isr = new InputStreamReader(fis, charset);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		BufferedReader reader = new BufferedReader(isr);

		try {
			// An empty file throws here and is reported as false by the catch below.
			String line = reader.readLine().trim();

			while (line != null) {
				// A non-blank line is read as the cue number. After it come one timing line, then
				// text lines up to a blank line or the end of the file.
				if (line.trim().length() > 0) {
					String timeLine = reader.readLine().trim();

					String captionLine = reader.readLine();
					captionLine = captionLine.trim();
					// Times are the parts before and after the arrow, e.g. "00:00:01,500 --> 00:00:03,200"
					// gives "00:00:01,500" and "00:00:03,200".
					String timeStart = timeLine.split("-->")[0].trim();
					String timeEnd = timeLine.split("-->")[1].trim();

					tmpCaption.start = new CaptionTime("h:mm:ss.ms", timeStart);
					tmpCaption.end = new CaptionTime("h:mm:ss.ms", timeEnd);
					String sToAdd = "";
					// For example, "Hello", "World", "" gives "Hello<br />World<br />".
					while (captionLine.length() > 0) {
						sToAdd += captionLine + "<br />";
						captionLine = reader.readLine();
						if (captionLine == null)
							break;
						captionLine = captionLine.trim();
					}

					tmpCaption.content = sToAdd.replace("\\N", "<br />");
					captions.add(tmpCaption);

					while (captionLine != null && captionLine.length() > 0) {
						captionLine = reader.readLine().trim();
					}
					// A fresh object for each cue keeps the list entries distinct, since the
					// previous one is already in captions.
					tmpCaption = new CaptionCue();
				}

				line = reader.readLine();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// An empty list makes batchAdd return false, so a file without cues reports failure.
		return captionTextDb.batchAdd("caption", captions);
	}
}
