/*
 * Starts playback once the player is prepared, reports event 279 and records the video's width and
 * height on the view. When isHDMIPlugin is true it also sets state 2, calls hidePlayer with 3 and
 * starts through the view's own start method. Otherwise it starts the MediaPlayer directly.
 */
package com.example.videoplayerinterface;

import android.media.MediaPlayer;

final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
	
	private VideoView videoView;
	
	VideoPreparedListener(VideoView videoView) {
		this.videoView = videoView;
	}

	@Override
	public final void onPrepared(MediaPlayer mp) {
		if (videoView.isHDMIPlugin()) {
			videoView.state = 2;
			videoView.hidePlayer(3);
			videoView.eventHandler.callback(279);

			videoView.videoWidth = mp.getVideoWidth();
			videoView.videoHeight = mp.getVideoHeight();

			videoView.start();
		} else {
			mp.start();
			
			videoView.eventHandler.callback(279);
			videoView.videoWidth = mp.getVideoWidth();
			videoView.videoHeight = mp.getVideoHeight();
		}
	}
}
