/*
 * Preview tile that overlays a thumbnail and play icon on a video view. Focus toggles the two
 * images, clicks start, pause or resume the shared SimpleMediaPlayer, and player events return
 * through playerHandler. startedByClick, paused and videoEnded are read and written by the focus,
 * click and handler paths alike.
 */
package com.cyvolio.cloud.media;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvolio.tvcloud.R;

public class HomeSurfaceViewPreference extends RelativeLayout {

	private CustomerVideoView videoView;
	private ImageView thumbnail, playIcon;

	/**
	 * 播放状态回调监听
	 */
	private Handler playerHandler = new Handler() {
		// The no-argument Handler uses the constructing thread's Looper, so messages arrive there;
		// only PREPARE and COMPLETION change state, the rest just log.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BasicMediaPlayer.VIDEO_PREPARE:
				Log.d("mzh", "video prepared");
				onBufferEnd();
				break;
			case BasicMediaPlayer.VIDEO_COMPLETION:
				// refreshPlayIcon reads videoEnded before it is cleared below; with false it shows
				// the play icon and clears startedByClick and paused.
				refreshPlayIcon();
				HomeSurfaceViewPreference.this.videoEnded = false;
				Log.d("mzh", "video completion ");
				break;
			case BasicMediaPlayer.VIDEO_ERROR:
				Log.d("mzh", "video error ");
				break;
			case BasicMediaPlayer.VIDEO_INFO:
				Log.d("mzh", "video info");
				break;
			case BasicMediaPlayer.VIDEO_SEEK:
				Log.d("mzh", "video seek");
				break;
			case BasicMediaPlayer.VIDEO_SIZE:
				Log.d("mzh", "video size ");
				break;
			}
		}
	};
	/**
	 * Marks playback started from this view, so losing focus stops it.
	 */
	private boolean startedByClick = false;
	/**
	 * Needed because isPlaying() is false while paused, and onClick must still resume rather than
	 * restart.
	 */
	private boolean paused = false;

	public HomeSurfaceViewPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public HomeSurfaceViewPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void onBufferEnd() {
		Log.d("mzh", "buffer end.");
	}

	protected void initViews(Context context) {
		LayoutInflater.from(getContext()).inflate(R.layout.yunbo_intro_video_layout, this, true);
		videoView = (CustomerVideoView) findViewById(R.id.surfaceView);
		thumbnail = (ImageView) findViewById(R.id.img);
		playIcon = (ImageView) findViewById(R.id.click_img);
		// Each instance replaces the singleton's handler, so the most recently built tile receives
		// all events.
		SimpleMediaPlayer.getInstance().setHandler(playerHandler);
		setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					thumbnail.setVisibility(View.GONE);
					playIcon.setVisibility(View.VISIBLE);
				} else {
					thumbnail.setVisibility(View.VISIBLE);
					playIcon.setVisibility(View.GONE);
					if (startedByClick) {
						SimpleMediaPlayer.getInstance().stop();
						startedByClick = false;
						paused = false;
						// stop() sends no VIDEO_COMPLETION, so the flag is cleared here to let
						// onClick start playback again.
						videoEnded = false;
					}
				}
			}
		});
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Order matters: playing pauses, paused resumes, and only otherwise does a fresh
				// start happen, unless videoEnded is set.
				if (SimpleMediaPlayer.getInstance().isPlaying() || paused) {
					Log.d("mzh", "is playing click.");
					if (paused) {
						SimpleMediaPlayer.getInstance().start();
						paused = false;
					} else {
						SimpleMediaPlayer.getInstance().pause();
						paused = true;
					}
				} else if (!videoEnded) {
					thumbnail.setVisibility(View.GONE);
					playIcon.setVisibility(View.GONE);
					// playVideo resets and prepares asynchronously; the actual start comes later
					// from onPrepared.
					SimpleMediaPlayer.getInstance().playVideo();
					startedByClick = true;
				}
			}
		});
	}

	private void refreshPlayIcon() {
		if (videoEnded) {
			playIcon.setVisibility(View.GONE);
		} else {
			playIcon.setVisibility(View.VISIBLE);
		}
		startedByClick = false;
		paused = false;
	}

	/**
	 * While true it blocks a fresh start in onClick and hides the play icon in refreshPlayIcon.
	 */
	protected boolean videoEnded = false;
}
