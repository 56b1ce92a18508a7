/*
 * Two static entry points turn an XML byte array into either channel classification data or a
 * program list. Each call builds its own namespace-aware SAX parser with external general and
 * parameter entities turned off. It then attaches a fresh handler, parses synchronously and
 * returns what the handler collected, so no state carries over between calls. Errors from parser
 * setup and from the parse itself reach the caller as the declared exceptions.
 */
package com.cyvolio.cloud.channelxml;

import com.cyvolio.cloud.model.ChannelClassfyInfo;
import com.cyvolio.cloud.model.ChannelPgmInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ChannelXmlParser {
	public static ChannelClassfyInfo parseChannelClassify(byte[] listXmlBuffer)
			throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// The handlers match on localName, which SAX fills only when namespaces are processed.
		factory.setNamespaceAware(true);
		SAXParser parser = factory.newSAXParser();
		XMLReader xmlReader = parser.getXMLReader();
		// 禁止解析外部实体
		xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	ChannelClassifyXmlHandler xmlhandler = new ChannelClassifyXmlHandler();
		xmlReader.setContentHandler(xmlhandler);
		ByteArrayInputStream xmlBuffer = new ByteArrayInputStream(listXmlBuffer);
		// With only a byte stream and no encoding given, the parser detects the encoding from the
		// document itself.
		InputSource inputSource = new InputSource(xmlBuffer);

		// parse returns only after the whole document has been read, so the handler's result is
		// complete here. Malformed XML throws SAXException instead.
		xmlReader.parse(inputSource);
		return xmlhandler.getClassifyInfo();
	}
	
	public static ArrayList<ChannelPgmInfo> parseChannelPrograms(byte[] listXmlBuffer)
			throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// The handlers match on localName, which SAX fills only when namespaces are processed.
		factory.setNamespaceAware(true);
		SAXParser parser = factory.newSAXParser();
		XMLReader xmlReader = parser.getXMLReader();
		// 禁止解析外部实体
		xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		ChannelPgmXmlHandler xmlhandler = new ChannelPgmXmlHandler();
		
		xmlReader.setContentHandler(xmlhandler);
		ByteArrayInputStream xmlBuffer = new ByteArrayInputStream(listXmlBuffer);
		InputSource inputSource = new InputSource(xmlBuffer);

		xmlReader.parse(inputSource);
		return xmlhandler.getPgmList();
		
	}
}
