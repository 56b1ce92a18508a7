/*
 * Keeps one shared SoundPool with up to ten streams on the system stream; every getInstance call
 * loads the move sound again.
 */
package com.cyvolio.cloud.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.cyvolio.tvcloud.R;

public class SoundPlayer extends SoundPool {
	private static SoundPlayer instance = new SoundPlayer(10, AudioManager.STREAM_SYSTEM, 5);

	private SoundPlayer(int maxStreams, int streamType, int srcQuality) {
		super(maxStreams, streamType, srcQuality);
	}

	public static SoundPlayer getInstance(Context context) {
		instance.load(context, R.raw.move_sound, 1);
		return instance;
	}

	public void playSound() {
		// Plays the sample with id 1 at full volume on both channels, priority 0, no loop and
		// normal rate.
		instance.play(1, 1, 1, 0, 0, 1);
	}

}
