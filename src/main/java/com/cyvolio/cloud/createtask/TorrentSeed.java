/*
 * Pairs a title with an info hash; toString prints both as "title = ... info_hash = ...".
 */
package com.cyvolio.cloud.createtask;

public class TorrentSeed {
	public String title;
	public String info_hash;

	public TorrentSeed(String title, String info_hash) {
		this.title = title;
		this.info_hash = info_hash;
	}

	@Override
	public String toString() {
		return "title = " + title + " info_hash = " + info_hash;

	}
}
