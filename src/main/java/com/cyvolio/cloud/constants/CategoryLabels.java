/*
 * Holds the string keys for content categories and turns one key into the Chinese label shown for
 * it. The keys are public, static and not final.
 */
package com.cyvolio.cloud.constants;

import java.util.HashMap;

public class CategoryLabels {
	public static String androidTvType="android_tv";
	public static String animeType="anime";
	public static String documentaryType="documentary";
	public static String lessonType="lesson";
	public static String movieType="movie";
	public static String teleplayType="teleplay";
	public static String tvType="tv";
	public static String vmovieType="vmovie";
	public static String childType="child";
	public static String channelNameKey="channel_name";
	
	public static HashMap<String,Integer> typeCounts=new HashMap<String,Integer>();
	/**
	 * Matches case-insensitively against the type constants, so "MOVIE" gets the movie label;
	 * null, an unknown key or androidTvType, which has no branch here, falls through to the
	 * default label.
	 */
	public static String getCategoryLabel(String categoryType){
		String categoryLabel="未知"; 
		if(animeType.equalsIgnoreCase(categoryType))  categoryLabel="动漫"; 
		else if(documentaryType.equalsIgnoreCase(categoryType))  categoryLabel="记录片"; 
		else if(lessonType.equalsIgnoreCase(categoryType))  categoryLabel="公开课"; 
		else if(movieType.equalsIgnoreCase(categoryType))  categoryLabel="电影"; 
		else if(teleplayType.equalsIgnoreCase(categoryType))  categoryLabel="电视剧"; 
		else if(tvType.equalsIgnoreCase(categoryType))  categoryLabel="综艺"; 
		else if(vmovieType.equalsIgnoreCase(categoryType))  categoryLabel="微电影"; 
		else if(childType.equalsIgnoreCase(categoryType))  categoryLabel="少儿"; 
		
		return categoryLabel;
	}
}
