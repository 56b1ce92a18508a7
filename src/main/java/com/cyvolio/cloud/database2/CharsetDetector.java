/*
 * Guesses a file's text encoding in two ways: detectBomCharset inspects the first bytes for a
 * byte-order mark, and detectCharset asks the cpdetector parsing and jchardet detectors through
 * the library's proxy. Failures during reading or detection are printed and give GBK or null.
 */
package com.cyvolio.cloud.database2;

import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.JChardetFacade;
import info.monitorenter.cpdetector.io.ParsingDetector;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;

public class CharsetDetector {
	public static String detectBomCharset(File file) {
		// GBK is the result when no mark matches, the file is empty or reading fails.
		String bomCharset = "GBK";
		byte[] byReadhead = new byte[3];
		try {
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
			bis.mark(0);
			int readByte = bis.read(byReadhead, 0, 3);
			System.out.println("字节大小：" + readByte);
			if (readByte != -1) {
				// Java bytes are signed, so the mark values appear as negatives; the UTF-16 checks
				// look at two bytes, the UTF-8 check at three.
				if (byReadhead[0] == -1 && byReadhead[1] == -2) {
					bomCharset = "UTF-16LE";
				} else if (byReadhead[0] == -2 && byReadhead[1] == -1) {
					bomCharset = "UTF-16BE";
				} else if (byReadhead[0] == -17 && byReadhead[1] == -69 && byReadhead[2] == -65) {
					bomCharset = "UTF-8";
				}
				bis.reset();
				bis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bomCharset;
	}

	/**
	 * 使用cpdetector开源项目的库探测文件编码
	 * 
	 * @param fileName
	 */
	public static String detectCharset(String fileName) {
		Charset charset = null;
		CodepageDetectorProxy detector = CodepageDetectorProxy.getInstance();
		detector.add(new ParsingDetector(false));
		detector.add(JChardetFacade.getInstance());
		File file = new File(fileName);
		try {
			charset = detector.detectCodepage(file.toURI().toURL());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Null means that detectCodepage threw.
		return (charset != null) ? charset.name() : null;
	}
}
