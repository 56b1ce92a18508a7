/*
 * One movieid and submovieid pair, serialized by Gson as one element of
 * InfoListReques.movieid_list.
 */
package com.cyvolio.cloud.model;

/**
 * 信息列表 请求 数据中的一项
 * 
 */
public class InfoListRequesNode {
	public String movieid;
	public String submovieid;

	public InfoListRequesNode(String movieid, String submovieid) {
		this.movieid = movieid;
		this.submovieid = submovieid;
	}

}
