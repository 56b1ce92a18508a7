/*
 * Runs one network fetch off the caller's thread and reports the outcome by broadcast through the
 * owner's context. The request type picks the source: 2 reads all bytes from the stream at the
 * address, 4 builds a BackListJson from the address and extra value, and 5 builds an EpgListJson
 * from the address. Each result is wrapped in a ChannelList, stored as a Serializable in a Bundle
 * and sent under an action of its own. Any exception is sent instead under the shared exception
 * action.
 */
package com.example.videoplayerinterface;

import android.content.Intent;
import android.os.Bundle;

import java.io.InputStream;

final class ChannelDataThread extends Thread {

	private QiPoInterface owner;
	private int requestType;
	private String address;
	private int extra;

	/**
	 * The extra value is read only by request type 4; types 2 and 5 ignore it.
	 */
	public ChannelDataThread(QiPoInterface owner, int requestType, String address, int extra) {
		super();

		this.owner = owner;
		this.requestType = requestType;
		this.address = address;
		this.extra = extra;
	}

	@Override
	public final void run() {
		// Request types other than 2, 4 and 5 match no case, so the thread ends without sending
		// any broadcast.
		switch (requestType) {
		case 2:
			try {
				InputStream inputStream = GetChannelStream.GetStream(address);
				ChannelList channelList = new ChannelList();

				channelList.setData(QiPoInterface.readAllBytes(inputStream));

				Intent intent = new Intent("com.qipo.video.channel");
				Bundle bundle = new Bundle();

				bundle.putSerializable("channellist", channelList);

				intent.putExtras(bundle);
				owner.context.sendBroadcast(intent);
			} catch (Exception e) {
				Intent intent = new Intent("com.qipo.video.exception");

				// The message is sent under "info" as a char array, not a String, so receivers
				// must read it that way; with no message the broadcast carries no info extra at
				// all.
				if (e.getMessage() != null) {
					intent.putExtra("info", e.getMessage().toCharArray());
				}

				owner.context.sendBroadcast(intent);

				e.printStackTrace();
			}
			break;
		case 4:
			try {
				BackListJson backListJson = null;
				ChannelList channelList;

				backListJson = new BackListJson(address, extra);
				channelList = new ChannelList();

				channelList.setData(backListJson.getList());

				Intent intent = new Intent("com.qipo.video.backlist");
				Bundle bundle = new Bundle();

				bundle.putSerializable("backlist", channelList);

				intent.putExtras(bundle);
				owner.context.sendBroadcast(intent);
			} catch (Exception e) {
				Intent intent = new Intent("com.qipo.video.exception");

				if (e.getMessage() != null) {
					intent.putExtra("info", e.getMessage().toCharArray());
				}

				owner.context.sendBroadcast(intent);
				e.printStackTrace();
			}
			break;
		case 5:
			try {
				EpgListJson epgListJson = null;
				ChannelList channelList;

				epgListJson = new EpgListJson(address);
				channelList = new ChannelList();

				channelList.setData(epgListJson.getList());

				Intent intent = new Intent("com.qipo.video.epglist");
				Bundle bundle = new Bundle();

				bundle.putSerializable("epglist", channelList);

				intent.putExtras(bundle);
				owner.context.sendBroadcast(intent);
			} catch (Exception e) {
				Intent intent = new Intent("com.qipo.video.exception");

				if (e.getMessage() != null)
					intent.putExtra("info", e.getMessage().toCharArray());

				owner.context.sendBroadcast(intent);
				e.printStackTrace();
			}
			break;
		}
	}
}
