/*
 * Wraps one MediaPlayer at a time for the cycle view: every start() releases the old player and
 * builds a new one, but only once a surface holder is known, either from surfaceCreated or from a
 * surface that already exists. Preparation is asynchronous. onPrepared starts playback and clears
 * the waiting view and the background, buffering info toggles the waiting view, and errors retry
 * through start() until retryCount runs out. Addresses can be given at any time; one stored
 * without a surface plays when the surface appears.
 */
package com.cyvolio.cloud.view;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.widget.HotplayCycleView;

/**
 * 轮播频道的播放器：在轮播界面的SurfaceView上播放直播流，缓冲时显示等待，
 * 出错时按retryCount重试，重试用完显示错误背景图。
 */
public class CycleMediaPlayer implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
	private ClassLogger logger = new ClassLogger(CycleMediaPlayer.class);

	/** 出错后还可重试的次数 */
	public int retryCount = 2;

	private SurfaceView surfaceView;
	private HotplayCycleView cycleView;
	private SurfaceHolder holder;
	private MediaPlayer player;
	/**
	 * The address to play; start() does nothing while it is null or empty.
	 */
	private String url;

	public CycleMediaPlayer(SurfaceView surfaceView, Activity activity, String playUrl, HotplayCycleView cycleView) {
		this.surfaceView = surfaceView;
		this.url = playUrl;
		this.cycleView = cycleView;
	}

	/**
	 * Plays the address now, or as soon as the surface is created.
	 */
	public void playUrl(String playUrl) {
		url = playUrl;
		start();
	}

	public void initMedia(String playUrl) {
		playUrl(playUrl);
	}

	/** 切换清晰度：播放新的流地址 */
	public void setPlayUrl(String playUrl) {
		playUrl(playUrl);
	}

	/**
	 * Continues a paused player, or starts the current address again when none is playing.
	 */
	public void resume() {
		// After the retries are used up the player has been released to null, so resume() also
		// tries the stored address again from scratch.
		if (player == null) {
			start();
		} else if (!player.isPlaying()) {
			player.start();
		}
	}

	private void start() {
		// Releasing first keeps a single native player; a retry from onError passes through here
		// too and discards the failed player.
		release();
		// The surface may exist before this player was added as its callback.
		Surface surface = surfaceView.getHolder().getSurface();
		if (holder == null && surface != null && surface.isValid()) {
			holder = surfaceView.getHolder();
		}
		// Without a holder the address stays stored, and surfaceCreated calls start() again.
		if (holder == null || url == null || url.equals("")) {
			return;
		}
		logger.logDebug("play:" + url);
		cycleView.cycleViewHolder.showWaiting();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnErrorListener(this);
		player.setOnInfoListener(this);
		try {
			player.setDisplay(holder);
			player.setDataSource(url);
			// prepareAsync returns at once; the outcome arrives later through the onPrepared or
			// onError listeners set above.
			player.prepareAsync();
		} catch (Exception e) {
			logger.logError("play failed:" + e);
			// A setup failure counts as a player error and uses up a retry; the recursion through
			// start() ends once retryCount reaches 0.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		cycleView.cycleViewHolder.hideWaiting();
		cycleView.cycleViewHolder.showDefaultBg(false, false);
	}

	/**
	 * Retries the same address while retries are left; then the error background is shown.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		logger.logError("error what=" + what + ",extra=" + extra + ",retry left=" + retryCount);
		if (retryCount > 0) {
			// With the initial value of 2, an address is tried three times in all before the error
			// background shows.
			retryCount--;
			start();
		} else {
			release();
			cycleView.cycleViewHolder.hideWaiting();
			cycleView.cycleViewHolder.showDefaultBg(true, true);
		}
		// Returning true marks the error as handled, so MediaPlayer does not go on to call a
		// completion listener.
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			cycleView.cycleViewHolder.showWaiting();
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			cycleView.cycleViewHolder.hideWaiting();
		}
		// Only the two buffering codes change the view; every other info code is left unhandled.
		return false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The holder given here replaces any holder that start() found earlier.
		this.holder = holder;
		start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The player cannot draw without its surface, so it is released with it; the next
		// surfaceCreated plays the stored address again.
		release();
		this.holder = null;
	}
}
