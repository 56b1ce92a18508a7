/*
 * Holds the fixed service addresses and a helper that adds the vendor parameter to an address.
 */
package com.example.videoplayerinterface;

/**
 * The live-TV service's addresses and the vendor that this interface reports as.
 */
final class Contacts {
	static final String CHANNEL_URL = "http://static.video.example/tv/live/channel.xml";
	/**
	 * The address ends in an open parameter; GetEpg appends the URL-encoded channel name to it.
	 */
	static final String EPG_URL = "http://static.video.example/tv/live/epg.xml?uname=";
	static final String VENDOR = "tvcloud";

	/** The address with the vendor added as a parameter. */
	static String getVendorUrl(String url) {
		// A parameter follows '&' when the address already has a query; otherwise '?' starts one.
		return url + (url.indexOf('?') < 0 ? "?" : "&") + "vendor=" + VENDOR;
	}
}
