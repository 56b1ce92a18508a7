/*
 * Fetches a programme guide in its constructor, reading the whole HTTP body into a byte array that
 * getList returns.
 */
package com.example.videoplayerinterface;

import java.io.IOException;

/**
 * The programme guide at an address, loaded when made.
 */
final class EpgListJson {
	private final byte[] list;

	EpgListJson(String address) throws IOException {
		list = QiPoInterface.readAllBytes(GetChannelStream.GetStream(address));
	}

	byte[] getList() {
		return list;
	}
}
