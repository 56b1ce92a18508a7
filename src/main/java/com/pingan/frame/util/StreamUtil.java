/*
 * Reads a stream fully into a UTF-8 string, and compares values with byte arrays taken by content.
 */
package com.pingan.frame.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * 流与字符串的工具
 */
public class StreamUtil {

	/**
	 * 把流按 UTF-8 读成字符串并关闭它；流为null时返回null
	 */
	public static String readString(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// Bytes are decoded only once all are read, so a character split across two 1024-byte
			// reads still decodes whole.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 两者都为null或内容相同(字节数组按内容比较)时为true
	 */
	public static boolean isEqual(Object a, Object b) {
		// Other arrays, such as int[], fall through to equals and compare by identity.
		if (a instanceof byte[] && b instanceof byte[]) {
			return Arrays.equals((byte[]) a, (byte[]) b);
		}
		return a == null ? b == null : a.equals(b);
	}
}
