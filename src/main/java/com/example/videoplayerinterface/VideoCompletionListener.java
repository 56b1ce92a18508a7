/*
 * When playback ends, sets the view's state to 5, calls hidePlayer with 5 and reports event 280
 * through the view's event handler.
 */
package com.example.videoplayerinterface;

import android.media.MediaPlayer;

final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
	
	private VideoView videoView;
	
	VideoCompletionListener(VideoView videoView) {
		this.videoView = videoView;
	}

	@Override
	public final void onCompletion(MediaPlayer mp) {
		videoView.state = 5;
		videoView.hidePlayer(5);  
		videoView.eventHandler.callback(280);
	}
}
