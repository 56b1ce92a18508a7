/*
 * Wraps a list of movieid and submovieid pairs. toJSONString serializes it with Gson, using the
 * field names as keys, as {"movieid_list":[...]}.
 */
package com.cyvolio.cloud.model;

import com.google.xlgson.Gson;

import java.util.ArrayList;

/**
 * 信息列表的 请求 数据
 * 
 */
public class InfoListReques {

	public ArrayList<InfoListRequesNode> movieid_list;

	public InfoListReques(ArrayList<InfoListRequesNode> movieid_list) {
		this.movieid_list = movieid_list;
	}

	public String toJSONString() {
		return new Gson().toJson(this);
	}

}
