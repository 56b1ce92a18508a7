/*
 * Layout that fades its inflated image as the view's focus changes and plays an introduction video
 * when clicked. Each focus change sets the direction and starts a new thread that steps alpha by
 * alphaStep every 16 ms, using integer division of 1000 by 60. Each step posts a message to a
 * Handler that applies the alpha to the image. Gaining focus drives alpha down to 0 and losing it
 * drives alpha up to 255.
 */
package com.cyvolio.cloud.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvolio.cloud.player.PlaybackLauncher;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.tvcloud.R;

public class YunboIntroLayout extends RelativeLayout implements View.OnFocusChangeListener, View.OnClickListener{

	private ImageView introImage;
	private int alpha = 255;
	private final int maxAlpha = 255;
	private boolean fadeIn;
	private boolean fading ;
	private long frameDelay ;
	private PlaybackLauncher introPlayer ;
	private Context context;
	
	int alphaStep = 20;
	
	public YunboIntroLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public YunboIntroLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public YunboIntroLayout(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context){
		this.context = context;
		LayoutInflater.from(getContext()).inflate(R.layout.myyunbo_intro_video_layout, this, true);
		introImage = (ImageView) findViewById(R.id.img);
		alpha = 255;
		//Elapse time
		frameDelay = 1000/60;
		LogUtil.logDebug("mzh", "elapse time:"+frameDelay);
		this.setOnFocusChangeListener(this);
		this.setOnClickListener(this);
		fading  = false;
	}
	
	private Runnable fadeRunnable = new Runnable() {
		
		@Override
		public void run() {
			// The loop ends when updateAlpha clears fading; alpha, fading and fadeIn are shared
			// with the UI thread, which sets them on focus changes.
			while (fading){
				try {
					Thread.sleep(frameDelay);
					updateAlpha();
				} catch (InterruptedException e) {
					LogUtil.logDebug("mzh", "running error.");
					e.printStackTrace();
				}
			}
		}
	};	
	
	/**
	 * Created on the constructing thread, so its messages run on that thread's looper and setAlpha
	 * is not called from the fade thread.
	 */
	private Handler alphaHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			introImage.setAlpha(alpha);
			introImage.invalidate();
		}
		
	};
	
	private void updateAlpha(){

		if(fadeIn){
			// From 255, steps of 20 reach 15 after 12 updates, then the 13th clamps alpha to 0 and
			// stops the loop.
			if (alpha - alphaStep >= 0 ){
				alpha = alpha - alphaStep;
			} else {
				alpha = 0;
				fading = false;
			}
		} else {
			// Rising stops one step early: from 0 the values go 20 up to 220, then 240 would pass
			// 235, so alpha jumps to 255.
			if(alpha + alphaStep <= maxAlpha - alphaStep){
				alpha = alpha + alphaStep ;
			} else {
				alpha = maxAlpha;
				fading = false;
			}
		}
		LogUtil.logDebug("mzh", "updateAlpha :"+alpha);
		alphaHandler.sendMessage(alphaHandler.obtainMessage());
	}
	
	@Override
	public void onFocusChange(View view, boolean isFocused) {
		LogUtil.logDebug("mzh", "is focus "+isFocused);
		if (isFocused){
			fading  = true;
			fadeIn = true;
		} else {
			fading  = true;
			fadeIn = false;
		}
		new Thread(fadeRunnable).start();
	}

	@Override
	public void onClick(View view) {
		LogUtil.logDebug("mzh", "start to play intro video.");
		if (introPlayer == null){
			// The context must be an Activity; the launcher is created on the first click and
			// reused after that.
			introPlayer = new PlaybackLauncher((Activity) context);
		}
		introPlayer.playIntroduction();
	}
}
