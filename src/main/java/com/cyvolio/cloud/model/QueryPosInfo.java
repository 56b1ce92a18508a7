/*
 * Holds a movie id, a sub-movie id and a platform; toString gives text only for the "web" platform
 * and null for any other platform.
 */
package com.cyvolio.cloud.model;

public class QueryPosInfo {
	public String movieId;
	public String platform;
	public String subMovieId;	

	private QueryPosInfo() {
	};

	public QueryPosInfo(String platform) {
		this.platform = platform;
	}

	@Override
	public String toString() {
		if (platform.equals("web")) {
			return "QueryPosInfo:[movieid:" + movieId + ",submovieid:"
					+ subMovieId + "]";
		} else {
			return null;
		}
	}
}
