/*
 * Adds nothing to HashMap; the type only marks XmlMapParser output.
 */
package com.pingan.frame.util;

import java.util.HashMap;

/**
 * XmlMapParser 的解析结果：元素名对应文本、子元素的 ParsedMap，或同名元素的列表
 */
public class ParsedMap<K, V> extends HashMap<K, V> {
	private static final long serialVersionUID = 1L;
}
