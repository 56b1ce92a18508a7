/*
 * Wraps the player's system-level calls: audio focus request and release, a screen-bright wake
 * lock, and dismissing a dialog without letting exceptions escape. Audio focus requests and
 * releases share the static audioFocusListener. The instance's wake lock is created lazily by
 * keepScreenOn and released by releaseWakeLock.
 */
package com.cyvolio.cloud.player.assistant;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.ToastUtil;

public class PlaybackSystemHelper {
	private static long startTime = System.currentTimeMillis();
	private static long lastTime = System.currentTimeMillis();
	private static ClassLogger logger = new ClassLogger(PlaybackSystemHelper.class);

	/**
	 * The same instance is passed to requestAudioFocus and abandonAudioFocus, since AudioManager
	 * matches a release to the listener that requested focus.
	 */
	public static final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {

			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				break;
			}
		}

	};

	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	private ContentResolver resolver = null;

	public void dismissDialog(Dialog dialog) {
		if (dialog == null)
			return;

		try {
			dialog.dismiss();
			ToastUtil.print("PlayerActivity", "Dismiss dialog At create kankan task ready");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void requestAudioFocus(Context context) {
		// Sends the pause command broadcast first, then requests lasting focus on the music
		// stream.
		context.sendBroadcast(new Intent("com.android.music.musicservicecommand.pause"));
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int input = audioManager
				.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		// A refused request is only logged with its result code, and the headsetowner setting is
		// written either way.
		if (input != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			ToastUtil.print("PlayerActivity", "request audio focus fail. " + input);
		Settings.System.putString(context.getContentResolver(), "headsetowner", "PlayerActivity");

	}

	/**
	 * <p>
	 * RealeaseAudioFocus
	 * </p>
	 */
	public void abandonAudioFocus(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (am != null) {
			ToastUtil.print("PlayerActivity", "Abandon audio focus  start ");
			am.abandonAudioFocus(audioFocusListener);
			// Clears the "headsetowner" setting that requestAudioFocus set.
			Settings.System.putString(context.getContentResolver(), "headsetowner", "");
			ToastUtil.print("PlayerActivity", "Abandon audio focus end");
		}
	}

	public void initWakeLock(Context context) {
		powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Each call makes a new lock and replaces the held reference.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Lock");
	}

	public void keepScreenOn(Context context) {
		LogUtil.logDebug("PlayerActivity", "keepScreenLightOn");
		if (powerManager == null) {
			initWakeLock(context);
		}
		// Acquired with no timeout; wake locks are reference counted by default, so each call
		// needs its own releaseWakeLock before the screen can dim.
		wakeLock.acquire();
	}

	public void releaseWakeLock() {
		LogUtil.logDebug("PlayerActivity", "keepScreenLightOff");
		// A null powerManager means keepScreenOn never ran, so there is no lock to release.
		if (powerManager != null) {
			try {
				wakeLock.release();
			} catch (java.lang.RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

}
