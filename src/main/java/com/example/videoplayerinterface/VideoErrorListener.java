/*
 * On a player error, sets the view's state to -1, calls hidePlayer with -1 and passes what and
 * extra to the event handler as event 281.
 */
package com.example.videoplayerinterface;

import android.media.MediaPlayer;

final class VideoErrorListener implements MediaPlayer.OnErrorListener {
	
	private VideoView videoView;
	
	VideoErrorListener(VideoView videoView) {
		this.videoView = videoView;
	}

	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra) {
		videoView.state = -1;
		videoView.hidePlayer(-1);
		videoView.eventHandler.callBackErrorAndInfo(281, what, extra);
		// Returning true marks the error handled, so MediaPlayer does not go on to call the
		// completion listener.
		return true;
	}
}
