package com.cyvolio.cloud.channelxml;

import com.cyvolio.cloud.model.ChannelPgmInfo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ChannelPgmXmlHandler extends DefaultHandler {
	private ArrayList<ChannelPgmInfo> pgmList = new ArrayList<ChannelPgmInfo>();
	private ChannelPgmInfo currentPgm;
	private StringBuilder epgText = new StringBuilder();
	final int epgMarker = 5;
	int inEpgElement = 0;
	public ChannelPgmXmlHandler() {
	}

	/**
	 * 获取解析到的节目列表
	 * 
	 * @return 节目列表
	 */
	public ArrayList<ChannelPgmInfo> getPgmList() {
		return pgmList;
	}

	/**
	 * All text chunks inside an epg element are collected and parsed when the element ends. The
	 * program is added to the list at that point, so an epg with no text is never added.
	 */
	public void characters(char ch[], int start, int length)
			throws SAXException {
		if (inEpgElement != 0) {
			epgText.append(ch, start, length);
		}
	}

	public void endDocument() throws SAXException {
		super.endDocument();
	}
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if ("epg".equals(localName)){
			//epg结束
			if (inEpgElement != 0 && epgText.length() > 0) {
				String contents = epgText.toString();
				// The text is expected to start with a time field: characters 0 to 4, then a
				// separator, then the name from index 6. For example, "20:30 News" gives startTime
				// "20:30" and name "News". Any hyphen in the time field is removed. Text shorter than
				// 6 characters gives an empty name.
				currentPgm.startTime = contents.substring(0, Math.min(5, contents.length())).replace("-", "").trim();
				currentPgm.name = contents.length() > 6 ? contents.substring(6).trim() : "";
				pgmList.add(currentPgm);
			}
			inEpgElement = 0;
		}
	}

	@Override
	public void startDocument() throws SAXException {
	}
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if ("epg".equals(localName)){
			currentPgm = new ChannelPgmInfo();
			epgText.setLength(0);
			inEpgElement = epgMarker;
		}
	}

}
