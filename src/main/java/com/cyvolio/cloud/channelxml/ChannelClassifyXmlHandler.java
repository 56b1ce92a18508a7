/*
 * Builds one ChannelClassfyInfo from SAX events: the header element's classes attribute becomes
 * classify, and each channel element starts a new ChannelInfo filled from its attributes. Text
 * inside a url element is buffered and added to that channel's urls when the url element ends, and
 * the channel is appended to channels at its own end tag. The state lives in fields and is never
 * reset, so one handler serves one parse.
 */
package com.cyvolio.cloud.channelxml;

import com.cyvolio.cloud.model.ChannelClassfyInfo;
import com.cyvolio.cloud.model.ChannelInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// XML 频道分类信息解析类
public class ChannelClassifyXmlHandler extends DefaultHandler {
	private ChannelClassfyInfo classifyInfo = new ChannelClassfyInfo();
	private ChannelInfo channelInfo;
	final int urlMarker = 5;
	/**
	 * Nonzero only between a url start tag and its end tag. It is set to urlMarker on start and
	 * back to 0 on end, and it decides whether characters() keeps text.
	 */
	int inUrlElement = 0;
	private StringBuilder urlBuffer = new StringBuilder();
	public ChannelClassifyXmlHandler() {

	}

	/**
	 * 获取解析到的频道分类信息
	 * 
	 * @return 频道分类信息
	 */
	public ChannelClassfyInfo getClassifyInfo() {
		return classifyInfo;
	}

	/**
	 * Text chunks inside a url element are collected until its end tag, because a SAX parser may
	 * split one text node into several chunks.
	 */
	public void characters(char ch[], int start, int length)
			throws SAXException {
		String contents = String.valueOf(ch, start, length);
		if (inUrlElement != 0) {
			urlBuffer.append(contents);

		}
	}

	public void endDocument() throws SAXException {
		super.endDocument();
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if ("channel".equals(localName)) {
			// A channel with no uname attribute, or an empty one, falls back to its name.
			if (channelInfo.uname == null || "".equals(channelInfo.uname)){
				channelInfo.uname = channelInfo.name;
			}
			classifyInfo.channels.add(channelInfo);

		} else if ("url".equals(localName)) {
			if (inUrlElement != 0 && urlBuffer.length() > 0) {
				// Every square bracket is removed wherever it sits, so "[ab]c]" becomes "abc". An
				// empty url element adds nothing. Url elements must sit inside a channel, because
				// their text goes to the current channelInfo.
				channelInfo.urls.add(urlBuffer.toString().replace("[", "").replace("]", ""));
			}
			inUrlElement = 0;
		}
	}

	@Override
	public void startDocument() throws SAXException {
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (localName.equals("header")) {
			int attrCount = attributes.getLength();
			for (int i = 0; i < attrCount; i++) {
				if (attributes.getLocalName(i).equals("classes")) {
					classifyInfo.classify = attributes.getValue(i);
				}
			}
		} else if ("channel".equals(localName)) {
			channelInfo = new ChannelInfo();
			int attrCount = attributes.getLength();
			for (int i = 0; i < attrCount; i++) {
				if (attributes.getLocalName(i).equals("name")) {
					channelInfo.name = attributes.getValue(i);
				} else if (attributes.getLocalName(i).equals("class")) {
					// A non-numeric class or id value throws NumberFormatException out of the
					// parse.
					channelInfo.classfyId = Integer.parseInt(attributes
							.getValue(i));
				} else if (attributes.getLocalName(i).equals("id")) {
					channelInfo.id = Integer.parseInt(attributes.getValue(i));
				}else if (attributes.getLocalName(i).equals("uname")) {
					channelInfo.uname = attributes.getValue(i); 
				}
			}
		}

		if ("url".equals(localName)) {
			urlBuffer.setLength(0);
			inUrlElement = urlMarker;
		}
	}

}
