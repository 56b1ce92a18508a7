/*
 * Walks the document event by event: it opens a cue at each p element, adds text and line breaks
 * while the cue is open, and saves the cue at the matching end tag. Only one cue is open at a
 * time, so nested elements such as span contribute just their text. Text outside any p element is
 * ignored because no cue is open there. The cues are stored in one batch through CaptionStore
 * after the whole file has parsed.
 */
package com.cyvolio.cloud.caption.database;

import android.content.Context;
import android.util.Xml;

import com.cyvolio.cloud.database2.CaptionCue;
import com.cyvolio.cloud.database2.CaptionStore;
import com.cyvolio.cloud.database2.CaptionTime;
import com.cyvolio.cloud.database2.ExistenceChecker;
import com.cyvolio.cloud.util.LogUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * 类：XML(TTML/DFXP)字幕解析。每个带begin/end的&lt;p&gt;为一条字幕，&lt;br/&gt;为换行。
 */
public class XmlCaptionParser implements ExistenceChecker {
	public static final String TAG = XmlCaptionParser.class.getName();

	/**
	 * Times are clock values such as "00:00:01.500". A malformed document or time refuses the
	 * whole file, and nothing is stored.
	 */
	@Override
	public boolean check(String filename, String charset, Context context) {
		ArrayList<CaptionCue> captions = new ArrayList<CaptionCue>();
		InputStream in = null;
		try {
			in = new FileInputStream(filename);
			XmlPullParser parser = Xml.newPullParser();
			// A non-null charset is used as the input encoding instead of letting the parser
			// detect it.
			parser.setInput(in, charset);
			CaptionCue cue = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// Attributes are read with no namespace, so begin and end must be unprefixed.
				if (event == XmlPullParser.START_TAG && "p".equals(parser.getName())) {
					cue = new CaptionCue();
					cue.start = new CaptionTime("h:mm:ss.ms", parser.getAttributeValue(null, "begin"));
					cue.end = new CaptionTime("h:mm:ss.ms", parser.getAttributeValue(null, "end"));
				} else if (cue != null && event == XmlPullParser.START_TAG && "br".equals(parser.getName())) {
					cue.content += "<br />";
				} else if (cue != null && event == XmlPullParser.TEXT) {
					// Runs of white space, including newlines from the file's indentation,
					// collapse to one space.
					cue.content += parser.getText().replaceAll("\\s+", " ");
				} else if (cue != null && event == XmlPullParser.END_TAG && "p".equals(parser.getName())) {
					// White space around a line break is dropped, as in TTML rendering.
					cue.content = cue.content.replaceAll("\\s*<br />\\s*", "<br />").trim();
					captions.add(cue);
					// Reset so that text between paragraphs is not added to the finished cue.
					cue = null;
				}
			}
		} catch (Exception e) {
			LogUtil.logWarn(TAG, "invalid xml caption:" + e);
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return new CaptionStore(context, filename).batchAdd("caption", captions);
	}
}
