/*
 * Ties the shared SimpleMediaPlayer to this view's surface: construction hands it the holder,
 * surface creation builds the underlying MediaPlayer and surface destruction releases it. Because
 * the player is a singleton, each instance sets its holder on the same object and the last one
 * constructed wins.
 */
package com.cyvolio.cloud.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cyvolio.cloud.util.LogUtil;

public class CustomerVideoView extends SurfaceView {
	private final String tag = "CustomerVideoView";
	private SurfaceCallback callback = new SurfaceCallback();
	private SimpleMediaPlayer mediaPlayer;
	private Context context;

	public CustomerVideoView(Context context) {
		super(context);
		initVideoView(context);
	}

	public CustomerVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initVideoView(context);
	}

	public CustomerVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initVideoView(context);
	}

	private void initVideoView(Context context) {
		LogUtil.logInfo(tag, "initVideoView ... init");
		this.context = context;
		getHolder().addCallback(callback);
		if (null == mediaPlayer) {
			mediaPlayer = SimpleMediaPlayer.getInstance();
		}

		// The holder is only stored now; it reaches the player when applyDisplay runs during
		// playVideo.
		mediaPlayer.setSurfaceHolder(getHolder());
	}

	class SurfaceCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {

			LogUtil.logDebug("mzh", "surfaceCreated ... ");
			try {
				// Exceptions are printed so a failure does not escape the surface callback.
				mediaPlayer.initPlayer();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			LogUtil.logDebug("mzh", "surfaceChanged ... ");
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {

			LogUtil.logDebug("mzh", "surfaceDestroyed ... ");
			// After this the player is null until the next surfaceCreated, so playback may only be
			// started while the surface exists.
			mediaPlayer.release();
		}

	}
}
