/*
 * Wraps one android MediaPlayer and registers itself as every listener, turning each player event
 * into an empty Handler message whose what is one of the VIDEO_ constants. The expected order is
 * setHandler, initPlayer, setSource, then onPrepared picks the music stream and starts playback;
 * release stops, frees and nulls the player. stop, pause, reset, isPlaying and release check for a
 * null player; the other methods and all callbacks assume the player and handler are already set.
 */
package com.cyvolio.cloud.media;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.cyvolio.cloud.util.LogUtil;

import java.io.IOException;

public class BasicMediaPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener {
	protected MediaPlayer player;
	private SurfaceHolder surfaceShow;
	private Handler eventHandler;

	/**
	 * Message codes for the handler; receivers only switch on them, no arguments or objects are
	 * attached.
	 */
	public static final int VIDEO_SIZE = 1234;
	public static final int VIDEO_SEEK = 1235;
	public static final int VIDEO_PREPARE = 1236;
	public static final int VIDEO_INFO = 1237;
	public static final int VIDEO_ERROR = 1238;
	public static final int VIDEO_COMPLETION = 1239;
	public static final int VIDEO_BUFFERING = 1240;

	public void setHandler(Handler handler) {
		eventHandler = handler;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// The message goes out before the size check, so receivers also hear of zero sizes; the
		// check only logs.
		eventHandler.sendEmptyMessage(VIDEO_SIZE);
		if (width == 0 || height == 0) {
			LogUtil.logError("mzh", "invalid video width(" + width + ") or height(" + height + ")");
			return;
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		eventHandler.sendEmptyMessage(VIDEO_SEEK);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		eventHandler.sendEmptyMessage(VIDEO_PREPARE);

		LogUtil.logDebug("mzh", "h:" + mp.getVideoHeight() + "  w:" + mp.getVideoWidth());
		setAudioStream(AudioManager.STREAM_MUSIC);
		// Playback starts here on its own once asynchronous preparation finishes, so callers of
		// setSource never call start.
		start();
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		eventHandler.sendEmptyMessage(VIDEO_INFO);
		// Only VIDEO_INFO is posted; what and extra are dropped, and false leaves the event
		// otherwise unhandled.
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		eventHandler.sendEmptyMessage(VIDEO_ERROR);
		// Returning false tells MediaPlayer the error was not handled, so it then calls
		// onCompletion and the handler also gets VIDEO_COMPLETION.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		eventHandler.sendEmptyMessage(VIDEO_COMPLETION);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// The percent value is not forwarded; each update posts only the bare code.
		eventHandler.sendEmptyMessage(VIDEO_BUFFERING);
	}

	public void setSurfaceHolder(SurfaceHolder sh) {
		LogUtil.logDebug("mzh", "BasicMedia init;");
		this.surfaceShow = sh;
	}

	public void start() {

		player.start();

	}

	public void setSource(String url) {
		try {
			player.setDataSource(url);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Data source errors are printed, not rethrown, and preparation starts either way; its
		// outcome arrives through onPrepared or onError.
		prepare();
	}

	public void applyDisplay() {
		try {
			player.setDisplay(surfaceShow);
		} catch (Exception e) {
			LogUtil.logDebug("mzh", "BasicMedia setdisplay error2;");
			e.printStackTrace();
		}

	}

	public void stop() {
		// Guarded by isPlaying, so a paused or merely prepared player is left in its state.
		if (null != player && player.isPlaying()) {
			player.stop();
		}
	}

	public void pause() {
		if (null != player && player.isPlaying()) {
			player.pause();
		}
	}

	public void prepare() {
		try {
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void reset() {
		if (null != player) {
			// run to idle state
			player.reset();
		}
	}

	public boolean isPlaying() {

		return null == player ? false : player.isPlaying();
	}

	/**
	 * Every listener interface points at this object; protected so a subclass can build the player
	 * differently.
	 */
	protected MediaPlayer createPlayer() {
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);

		mediaPlayer.setOnVideoSizeChangedListener(this);
		return mediaPlayer;
	}

	/**
	 * 初始化播放器
	 */
	public void initPlayer() {
		// The previous reference is overwritten, so an existing player should go through release()
		// first.
		player = createPlayer();
	}

	public void release() {
		if (null != player) {
			try {
				// stop() is invalid in some states, such as right after reset, and throws
				// IllegalStateException; catching it lets release still run.
				player.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			LogUtil.logDebug("mzh", "destroy player;" + player.toString());
			try {
				player.release();
			} catch (IllegalArgumentException e) {
				// do nothing

			}
		}
		// Nulled in every case, so repeated release calls do nothing and the null-checked methods
		// become no-ops.
		player = null;
	}

	public void setAudioStream(int streamtype) {
		player.setAudioStreamType(streamtype);
	}
}
