/*
 * Turns XML into nested maps. parse reads the root element with a pull parser and stores a map
 * holding the single entry from root name to its value. readElement builds that value recursively,
 * and put merges repeated names into lists. getResult stays null until a parse succeeds. Example:
 * <a><b>1</b><b>2</b><c>x</c></a> gives {a={b=[1, 2], c=x}}.
 */
package com.pingan.frame.xml;

import android.util.Xml;

import com.pingan.frame.util.ParsedMap;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 把XML解析成 ParsedMap：有子元素的元素成为 ParsedMap，没有的成为其文本，同名元素合成列表
 */
public class XmlMapParser {

	private ParsedMap<String, Object> result;

	public void parse(byte[] data) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new ByteArrayInputStream(data), null);
		// Skips the prolog and whitespace to the root start tag; other content before it makes
		// nextTag throw.
		parser.nextTag();
		ParsedMap<String, Object> root = new ParsedMap<String, Object>();
		String name = parser.getName();
		put(root, name, readElement(parser));
		result = root;
	}

	public ParsedMap<String, Object> getResult() {
		return result;
	}

	private Object readElement(XmlPullParser parser) throws Exception {
		ParsedMap<String, Object> children = null;
		StringBuilder text = new StringBuilder();
		int event;
		while ((event = parser.next()) != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.START_TAG) {
				if (children == null) {
					children = new ParsedMap<String, Object>();
				}
				String name = parser.getName();
				put(children, name, readElement(parser));
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new Exception("xml 未结束");
			}
		}
		// Once any child element appears, text beside it is dropped; an empty element such as <d/>
		// gives an empty string.
		return children != null ? children : text.toString().trim();
	}

	@SuppressWarnings("unchecked")
	private void put(ParsedMap<String, Object> map, String name, Object value) {
		Object old = map.get(name);
		if (old == null) {
			map.put(name, value);
		} else if (old instanceof List) {
			((List<Object>) old).add(value);
		} else {
			List<Object> list = new ArrayList<Object>();
			list.add(old);
			list.add(value);
			map.put(name, list);
		}
	}
}
