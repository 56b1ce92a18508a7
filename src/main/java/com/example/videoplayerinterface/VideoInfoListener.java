/*
 * Forwards every MediaPlayer info notice, with its what and extra codes, to the view's event
 * handler as event 288.
 */
package com.example.videoplayerinterface;

import android.media.MediaPlayer;

final class VideoInfoListener implements MediaPlayer.OnInfoListener {
	
	private VideoView videoView;
	
	VideoInfoListener(VideoView videoView) {
		this.videoView = videoView;
	}

	@Override
	public final boolean onInfo(MediaPlayer mp, int what, int extra) {
		videoView.eventHandler.callBackErrorAndInfo(288, what, extra);
		// Returning true tells MediaPlayer the info was handled.
		return true;
	}
}
