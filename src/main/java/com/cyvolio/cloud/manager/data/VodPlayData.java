/*
 * Holds VodSpaceData, the video-on-demand list for one space with its record count, maximum and
 * type. It offers a null-tolerant size, an in-place reset, and a clone that copies the list.
 */
package com.cyvolio.cloud.manager.data;

import com.cyvolio.cloud.taskinfo.DownloadTaskInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 点播播放用的数据
 */
public class VodPlayData {

	public static class VodSpaceData implements Serializable, Cloneable {

		private static final long serialVersionUID = 6832766018581631183L;

		public List<DownloadTaskInfo> list; // 点播数据
		public int record_num; // 当前空间的点播个数
		public int record_max; // 当前空间的份数
		public String type;

		/**
		 * The list is stored by reference, so later reset() calls clear the caller's own list too.
		 */
		public VodSpaceData(List<DownloadTaskInfo> list, int num, int max, String type) {
			this.list = list;
			this.record_num = num;
			this.record_max = max;
			this.type = type;
		}

		public int getSizeofAll() {
			return list == null ? 0 : list.size();
		}

		public void reset() {
			if (list != null) {
				list.clear();
			}
			record_num = 0;
			record_max = 0;
			type = null;
		}

		/**
		 * The new ArrayList shares the same DownloadTaskInfo elements, so adding or removing on
		 * one list leaves the other intact while edits to an element show in both. The list must
		 * be non-null here, unlike getSizeofAll and reset.
		 */
		@Override
		public VodSpaceData clone() {
			VodSpaceData space = new VodSpaceData(new ArrayList<DownloadTaskInfo>(), record_num, record_max, type);
			space.list.clear();
			space.list.addAll(list);
			return space;
		}

	}

}
