/*
 * Stand-in for the local media server's speed sample under its short name
 * (com.cyvolio.mediaserver.c, which no registry serves): a() the speed, b() the bytes downloaded,
 * c() the peer count. The plain MediaServer stand-in reports none.
 */
package com.cyvolio.mediaserver;

public class c {
	private int speed;
	private long downloadedBytes;
	private int peerCount;

	public int a() {
		return speed;
	}

	public long b() {
		return downloadedBytes;
	}

	public int c() {
		return peerCount;
	}
}
