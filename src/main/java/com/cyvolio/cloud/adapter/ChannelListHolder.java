/*
 * Caches one channel row's number and name views for reuse by ChannelListAdapter.
 */
package com.cyvolio.cloud.adapter;

import android.widget.TextView;

/*
 * 频道列表条目容器
 */
class ChannelListHolder {
	TextView idText;// 频道编号
	TextView nameText;// 频道名
}
