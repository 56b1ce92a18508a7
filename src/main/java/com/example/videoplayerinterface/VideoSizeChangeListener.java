/*
 * Forwards each video size change as event 290, with the new width and height in the two slots
 * that error and info events use for what and extra.
 */
package com.example.videoplayerinterface;

import android.media.MediaPlayer;

final class VideoSizeChangeListener implements MediaPlayer.OnVideoSizeChangedListener {
	
	private VideoView videoView;
	
	VideoSizeChangeListener(VideoView videoView) {
		this.videoView = videoView;
	}

	@Override
	public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		videoView.eventHandler.callBackErrorAndInfo(290, width, height);
	}
}
