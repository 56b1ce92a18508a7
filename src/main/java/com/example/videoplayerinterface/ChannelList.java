/*
 * Holds one byte array as a Serializable object, set and read through plain accessors that store
 * and return the same reference.
 */
package com.example.videoplayerinterface;

import java.io.Serializable;

/**
 * One list that the interface loaded (channels, programme guide or back list), as the raw XML
 * bytes, so that it can travel as a Serializable broadcast extra.
 */
public class ChannelList implements Serializable {
	private static final long serialVersionUID = 1L;

	private byte[] data;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
