/*
 * Downloads one day's back list in the constructor: it adds a day parameter to the address and
 * reads the whole HTTP body into bytes.
 */
package com.example.videoplayerinterface;

import java.io.IOException;

/**
 * The back list (programmes that can be played again) at an address for one day, loaded when
 * made; day 0 is today.
 */
final class BackListJson {
	private final byte[] list;

	BackListJson(String address, int day) throws IOException {
		// An address without a query gets "?day=2", one that already has a query gets "&day=2".
		String url = address + (address.indexOf('?') < 0 ? "?" : "&") + "day=" + day;
		list = QiPoInterface.readAllBytes(GetChannelStream.GetStream(url));
	}

	byte[] getList() {
		return list;
	}
}
