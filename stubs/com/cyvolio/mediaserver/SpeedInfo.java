/*
 * Stand-in for the local media server's speed sample (com.cyvolio.mediaserver.SpeedInfo, which no
 * registry serves). The plain MediaServer stand-in reports none.
 */
package com.cyvolio.mediaserver;

public class SpeedInfo {
	private int speed;
	private long downloadedSize;
	private int peerCount;

	public int getSpeed() {
		return speed;
	}

	public long getDownloadedSize() {
		return downloadedSize;
	}

	public int getPeerCount() {
		return peerCount;
	}
}
