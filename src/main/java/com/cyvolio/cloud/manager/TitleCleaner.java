/*
 * Strips bracketed promotional tags and configured filter strings from movie titles; title must
 * not be null.
 */
package com.cyvolio.cloud.manager;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class TitleCleaner {
	//去除影片标题前的广告元素
	//通过enabled来启用或关闭标题过滤
	//titleFilters中的每一项都会从标题中去除
	private static Set<String> titleFilters = new HashSet<String>();
	private static boolean enabled = true;

	/**
	 * 去除影片标题前的广告元素
	 * 
	 * @param title
	 * @return
	 */
	public static String cleanTitle(String title){
		if (!enabled)
			return title;
		// Only titles over 15 chars lose their first 【…】 or […] group, kept if over 8 chars
		// remain: 20 chars minus a 6-char tag leaves 14.
		if (title.length()>15){
			String t = Pattern.compile("(?:【.*?】|\\[.*?\\])").matcher(title).replaceFirst("");
			if (t.length()>8){
				title = t;
			}
		}
		if (titleFilters!=null){
			for(String titleFilter:titleFilters){
				title = title.replace(titleFilter, "");
			}
		}
		if (title.startsWith(".")){
			// The regex "." matches any character, but the title starts with '.', so that dot is
			// what goes.
			title = title.replaceFirst(".", "");
		}
		return title;
	}
}
