/*
 * Keeps one shared ChannelManager that saves and lists favourite channels through a HistoryDao
 * built from the first getInstance Context; later Contexts are ignored.
 */
package com.cyvolio.cloud.manager;

import android.content.Context;

import com.cyvolio.cloud.database.HistoryDao;
import com.cyvolio.cloud.model.ChannelInfo;

import java.util.ArrayList;

/**
 * 频道管理者
 */
public class ChannelManager {
	
	private static ChannelManager instance;	
	
	private HistoryDao channelDao;
	private ChannelManager(Context context) {
		if (channelDao == null)
			channelDao = new HistoryDao(context);
	}
	
	/**
	 * synchronized so two first calls cannot create two instances.
	 */
	public static synchronized ChannelManager getInstance(Context context) {
		if(null == instance) {
			instance = new ChannelManager(context);
		}
		return instance;
	}
	
	public void saveChannel(ChannelInfo channelInfo) {
		channelDao.saveFavChannel(channelInfo);
	}
	
	public ArrayList<ChannelInfo> loadChannels() {
		return channelDao.queryFavChannels();
	}

}
