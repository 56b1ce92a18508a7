/*
 * One click listener is shared by the menu's items, which it tells apart by view id. The source
 * items call switchClarity on the cycle view's playback controller with a quality name. The
 * programme item reads the current channel's programme and opens its detail page through
 * VideoDetailManager. Clicks on views with other ids are ignored.
 */
package com.cyvolio.cloud.utils;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.cyvolio.cloud.manager.VideoDetailManager;
import com.cyvolio.cloud.model.CycleProgram;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.widget.HotplayCycleView;
import com.cyvolio.tvcloud.R;

/**
 * Answers OK on the live player's menu: the two quality items switch the stream, and the
 * programme item opens the film now on the channel.
 */
public class RemoteController implements View.OnClickListener {

	private Activity activity;
	private HotplayCycleView cycleView;

	public RemoteController(Activity activity, HotplayCycleView cycleView) {
		this.activity = activity;
		this.cycleView = cycleView;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.image_source1) {
			cycleView.playbackController.switchClarity("normal");
		} else if (v.getId() == R.id.image_source2) {
			cycleView.playbackController.switchClarity("hd");
		} else if (v.getId() == R.id.click_play) {
			// A missing channel, a channel without a programme, or an empty movie id all fall back
			// to the toast instead of opening a detail page.
			CycleProgram program = cycleView.currentChannel == null ? null : cycleView.currentChannel.mCycleProgram;
			if (program == null || program.movieId == null || program.movieId.length() == 0) {
				ToastUtil.showToast(activity, "暂无点播影片", Toast.LENGTH_SHORT);
			} else {
				VideoDetailManager.open(activity, new VideoDetailManager.DetailParams(program.movieId));
			}
		}
	}
}
