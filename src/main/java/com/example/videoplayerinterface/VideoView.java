/*
 * Wraps one MediaPlayer at a time for QiPoInterface. play releases any old player, makes a new one
 * wired to the listener classes, sets the source and display and prepares it asynchronously. The
 * listeners report back through eventHandler. release resets and frees the player and returns
 * state to idle, and hidePlayer toggles the surface's visibility by result code.
 */
package com.example.videoplayerinterface;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * The player behind QiPoInterface: a MediaPlayer shown on the interface's SurfaceView. Its events
 * reach the interface (eventHandler) through the listener classes beside it. state: 0 idle, 1
 * preparing, 2 prepared, 3 playing, 5 finished, -1 error.
 */
final class VideoView {
	int state = 0;
	int videoWidth;
	int videoHeight;
	SurfaceHolder surfaceHolder;
	QiPoInterface eventHandler;

	private Context context;
	private SurfaceView surfaceView;
	private MediaPlayer mediaPlayer;

	VideoView(Context context, SurfaceView surfaceView, QiPoInterface eventHandler) {
		this.context = context;
		this.surfaceView = surfaceView;
		this.eventHandler = eventHandler;
		// A surface callback is registered once, when the view is made, and stays for every player
		// created later.
		surfaceView.getHolder().addCallback(new VideoSurfaceCallback(this));
	}

	/**
	 * Drops the current player and prepares url on a new one; the prepared listener starts it. A
	 * source that cannot be set is reported as error event 281.
	 */
	void play(String url) {
		// Releasing first means at most one MediaPlayer ever exists; hidePlayer(1) then makes the
		// surface visible for the new one.
		release();
		hidePlayer(1);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new VideoPreparedListener(this));
		mediaPlayer.setOnCompletionListener(new VideoCompletionListener(this));
		mediaPlayer.setOnErrorListener(new VideoErrorListener(this));
		mediaPlayer.setOnInfoListener(new VideoInfoListener(this));
		mediaPlayer.setOnVideoSizeChangedListener(new VideoSizeChangeListener(this));
		try {
			mediaPlayer.setDataSource(context, Uri.parse(url));
			// A holder stored in surfaceHolder is preferred; until one is set, the surface view's
			// own holder is used.
			mediaPlayer.setDisplay(surfaceHolder != null ? surfaceHolder : surfaceView.getHolder());
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// The state becomes preparing only after source and display are set; a failure before
			// that goes to the error path.
			state = 1;
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			state = -1;
			hidePlayer(-1);
			eventHandler.callBackErrorAndInfo(281, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/** Shows the picture, or hides it once playback has failed (-1) or finished (5). */
	void hidePlayer(int code) {
		surfaceView.setVisibility(code == -1 || code == 5 ? View.INVISIBLE : View.VISIBLE);
	}

	/** Whether an HDMI display is connected, from the sticky HDMI_PLUGGED broadcast. */
	boolean isHDMIPlugin() {
		// A null receiver registers nothing and only returns the last sticky broadcast, or null
		// when none was sent.
		Intent plugged = context.registerReceiver(null, new IntentFilter("android.intent.action.HDMI_PLUGGED"));
		return plugged != null && plugged.getBooleanExtra("state", false);
	}

	void start() {
		// Without a player this does nothing, and the state stays as it was.
		if (mediaPlayer != null) {
			mediaPlayer.start();
			state = 3;
		}
	}

	int getCurrentPosition() {
		return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
	}

	void release() {
		if (mediaPlayer != null) {
			// The player is reset before it is released, and the reference is dropped so later
			// calls see no player.
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// The state is set to idle even when there was no player to free.
		state = 0;
	}
}
