/*
 * Drives the overlays of a cycle-playback view: it slides the channel list and the bottom menu in
 * and out, shows channel info, a waiting spinner with download speed, and a default or error
 * background. initViews looks up every child view from cycleView, and most methods dereference
 * those fields, so it must run before them. Timed hiding and reloading work by posting numbered
 * delayed messages to cycleView.focusController, and each scheduler removes its pending message
 * first, so every call restarts the countdown. The flags channelListShown and menuShown change
 * inside animation callbacks, so they lag the visible motion. reportPlay requests program data at
 * most once a minute, and the caller passes the parsed result to onProgramResult.
 */
package com.cyvolio.cloud.model;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.cloud.adapter.CycleChannelAdapter;
import com.cyvolio.cloud.manager.CloudDataRepository;
import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.HotplayController;
import com.cyvolio.cloud.view.CycleMediaPlayer;
import com.cyvolio.cloud.view.SettingItemView;
import com.cyvolio.cloud.widget.CycleChannelInfoView;
import com.cyvolio.cloud.widget.HotplayCycleView;
import com.cyvolio.cloud.widget.MySmoothScrollListView;
import com.cyvolio.tvcloud.R;

import java.text.NumberFormat;

@SuppressLint("NewApi")
public class CycleChannelController {
	private Activity activity;
	public View channelLayout;
	private HotplayCycleView cycleView;
	public MySmoothScrollListView channelList;
	/**
	 * Becomes false only when the hide animation ends and true only when the show animation ends,
	 * so it is stale while a slide is running.
	 */
	public boolean channelListShown = false;
	public View menuView;
	/** 标清 */
	public SettingItemView source1Item;
	/** 高清 */
	public SettingItemView source2Item;
	/*自动播放  点播项目*/
	public TextView clickPlayText;
	public CycleChannelInfoView channelInfoView;
	public SurfaceView surfaceView;
	
	/**
	 * Unlike channelListShown, it turns false at the start of the hide animation and true only at
	 * the end of the show animation.
	 */
	public boolean menuShown = false;
	/**
	 * Time in ms of the last program request; the starting value of -1 lets the first reportPlay
	 * call through.
	 */
	private long lastReportTime = -1;
	public RelativeLayout volumeLayout;
	public ImageView volumeIcon;
	public TextView volumeText;
	public ProgressBar volumeProgress;
	private RelativeLayout waitingLayout;
	private TextView speedText;
	public CycleMediaPlayer mediaView;
	public ImageView defaultBgImage;
	public ImageView posterImage = null;
	
	ClassLogger logger = new ClassLogger(HotplayCycleView.class);
	
	/**
	 * Only stores references; the views are looked up later in initViews.
	 */
	public CycleChannelController(Activity activity, HotplayCycleView cycleView) {
		this.activity = activity;
		this.cycleView = cycleView;
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void initViews() {
		//查找电视剧ll容器
		channelLayout = cycleView.findViewById(R.id.rl_channel);
		menuView = cycleView.findViewById(R.id.menu);
		// Parks the menu far below the visible area until showMenu slides it up.
		menuView.setY(3000);
		source1Item = (SettingItemView) cycleView.findViewById(R.id.image_source1);
		source2Item = (SettingItemView) cycleView.findViewById(R.id.image_source2);
		
		//点击播放项目
		clickPlayText = (TextView) cycleView.findViewById(R.id.click_play);
		//查找电视剧选集list
		channelList = (MySmoothScrollListView) cycleView.findViewById(R.id.sc_lv);
		
		//绑定系统的surfaceView控件
		surfaceView = (SurfaceView) cycleView.findViewById(R.id.surfaceView1);
		surfaceView.requestFocus();
		// The player must exist before it is registered as the surface holder's callback just
		// below.
		initMedia("");
		//绑定surfaceview的回调方法
		surfaceView.getHolder().addCallback(mediaView);
		//设置surfaceView的类型
		surfaceView.getHolder().setType(
				SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		volumeLayout = (RelativeLayout) cycleView
				.findViewById(R.id.adjust_gnr);
		volumeIcon = (ImageView) cycleView.findViewById(R.id.iv_vol_icon);
		volumeText = (TextView) cycleView.findViewById(R.id.vol_value);
		volumeProgress = (ProgressBar) cycleView.findViewById(R.id.adjustPorgressBarVol);
		//获取当前系统的音量
		cycleView.playbackController.initVolume(activity);
		
		//更新频道列表的频道信息
		channelInfoView = (CycleChannelInfoView) cycleView.findViewById(R.id.channel_info);
		waitingLayout = (RelativeLayout) cycleView.findViewById(R.id.waitting);
		speedText = (TextView) cycleView.findViewById(R.id.play_speed_gnr);
		
		// Uses source1Item, source2Item and clickPlayText, so it must stay after their lookups.
		bindSourceClicks();

		posterImage = (ImageView) cycleView.findViewById(R.id.iv_poster);
		//默认背景图
		defaultBgImage = (ImageView) cycleView.findViewById(R.id.iv_default_bg);
	}

	public void initMedia(String playUrl) {
		logger.logDebug("initMedia url:" + playUrl);
		// Each call replaces mediaView with a new player bound to the surface view held by
		// cycleView.cycleViewHolder.
		mediaView = new CycleMediaPlayer(cycleView.cycleViewHolder.surfaceView, activity, playUrl, cycleView);
	}
	
	private void bindSourceClicks() {
		source1Item.setOnClickListener(cycleView.remoteController);
		source2Item.setOnClickListener(cycleView.remoteController);
		clickPlayText.setOnClickListener(cycleView.remoteController);

    }
	
	public boolean isVolumeShown() {
		return volumeLayout.isShown();
	}
	
	public void setVolumeVisibility(int visibility) {
		// Outside full screen the call is ignored, and the panel keeps whatever visibility it had.
		if (cycleView.isFullScreen()) {
			volumeLayout.setVisibility(visibility);
		}
	}
	
	//隐藏电视剧选集列表
	public void hideChannelList(boolean animated) {
		// Moves left by its own width so its right edge lands at x = 0; before layout the width is
		// 0, and the panel does not move.
		ViewPropertyAnimator animator = channelLayout.animate()
				.x(-channelLayout.getWidth());
		// With animated false the duration is 0, but channelListShown still changes in
		// onAnimationEnd rather than at once.
		animator.setDuration(animated ? 200 : 0);
		animator.setListener(new AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						//隐藏的时候把 channelListShown false
						channelListShown = false;
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
		});
		animator.start();
	}
	
	public void showChannelList() {
		if (!cycleView.isFullScreen())
			return;
		if(menuShown) {
			hideMenu();
		}
		//设置电视剧当前的下标
		channelList.selectedPosition = cycleView.getCurrentChannelIndex();
		// Posting runs the slide later from the view's message queue; the panel is made visible
		// first so it is drawn while it slides in from its hidden offset.
		channelLayout.post(new Runnable() {
			@Override
			public void run() {
				channelLayout.setVisibility(View.VISIBLE);
				ViewPropertyAnimator animator = channelLayout.animate().x(0);
				animator.setDuration(200);
				animator.setListener(new AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
						// 使电视剧列表滚动到当前话数位置上
						channelList.setSelection(cycleView.getCurrentChannelIndex());
						// Focus moves to the list as soon as the slide begins, not when it
						// finishes.
						channelList.requestFocus();
						// 设置集数文本颜色
						((CycleChannelAdapter) channelList.getAdapter()).notifyDataSetChanged();
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// 打开电视剧列表
						channelListShown = true;
						// 重置电视剧列表计时工作者
						scheduleHide();
						// Program data refreshes each time the list opens, subject to the
						// one-minute limit in reportPlay.
						reportPlay();
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
				animator.start();
			}
		});
	}
	public void scheduleHide() {
		// Removing pending message 2 first makes each call restart the 8-second countdown instead
		// of queueing a second message.
		cycleView.focusController.removeMessages(2);
		cycleView.focusController.sendEmptyMessageDelayed(2, 8000);
	}
	
	public void hideMenuAnimated(int duration) {
		// The target top is the surface height plus the menu height, one full menu height below
		// the surface's bottom edge.
		ViewPropertyAnimator animator = menuView.animate().y(
				surfaceView.getHeight() + menuView.getHeight());
		animator.setDuration(duration);
		animator.setListener(new AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
						// Cleared at the start, so code checking menuShown treats the menu as
						// closed while it is still sliding.
						menuShown = false;
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						surfaceView.requestFocus();
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
		animator.start();
	}
	
	public void hideMenu() {
		hideMenuAnimated(200);
	}
	
	//更新标清按钮和高清按钮的背景图
	public void updateSourceButtons() {
		// Any quality other than "normal", null included, marks the second item as selected; the
		// literal-first equals avoids a null dereference.
		if ("normal".equals(cycleView.playQuality)) {
			source1Item.setBackgroundResource(R.drawable.channel_setting_sel_selector);
			source2Item.setBackgroundResource(R.drawable.channel_setting_noselect_selector);
		} else {
			source1Item.setBackgroundResource(R.drawable.channel_setting_noselect_selector);
			source2Item.setBackgroundResource(R.drawable.channel_setting_sel_selector);
		}
	}
	
	public void hideChannelInfo() {
		if (channelInfoView != null) {
			channelInfoView.setVisibility(View.GONE);
		}
	}

	//点击显示电视剧的列表项的时候
	public void showChannelInfo() {
		if (!cycleView.isFullScreen()) {
			return;
		}
		if (menuShown) {
			hideMenu();
		}

		// Called before the panel updates; because reportPlay is rate-limited, repeated shows
		// within a minute send no request.
		reportPlay();
		
		//显示选集列表信息
		if (channelInfoView != null) {
			channelInfoView.setVisibility(View.VISIBLE);
			channelInfoView.setChannelInfo(cycleView.currentChannel,cycleView.getCurrentChannelIndex());
			// Restarts the 8-second timer for message 5 on every show, including refreshes from
			// onProgramResult.
			scheduleChannelInfoHide();
		}
	}
	
	public void scheduleChannelInfoHide() {
		cycleView.focusController.removeMessages(5);
		cycleView.focusController.sendEmptyMessageDelayed(5, 8000);
	}
	
	public void showMenu() {
		if (!cycleView.isFullScreen()) {
			return;
		}

		// The info panel and the channel list close first, so the menu is the only overlay left.
		hideChannelInfo();
		updateSourceButtons();
		if (channelListShown) {
			hideChannelList(true);
		}

		reportPlay();
		
		setProgramName(cycleView.currentChannel);

		// 显示电视剧上面的那一排
		ViewPropertyAnimator animator = menuView.animate().y(
				surfaceView.getHeight() - menuView.getHeight());
		animator.setDuration(200);
		animator.setListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// menuShown becomes true only after the slide, so the hide timer and the focus
				// request follow the visible menu.
				menuShown = true;
				// 重置暂停计时工作者
				scheduleMenuHide();
				//请求节目类型的Item 获取焦点
				requestSourceFocus();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		animator.start();
	}
	
	
	private void reportPlay() {
		//间隔一定的时间请求轮播节目信息
		long now = System.currentTimeMillis();
		// For example, a call 30 s after the last request is skipped and one 61 s after sends a
		// new request.
		if ((now - lastReportTime) > 60000) {
			// The timestamp moves only when a request is sent, so a missing cycleChannelInfo
			// leaves the next call eligible.
			if(cycleView != null && cycleView.cycleChannelInfo != null){
				CloudDataRepository.getInstance().requestCycleProgramResult(cycleView.focusController, HotplayController.buildLiveInfoUrl(cycleView.cycleChannelInfo.playUrl));
				lastReportTime = now;
			}
		}
	}
	
	//重置暂停计时工作者
	public void scheduleMenuHide() {
		// Restarts the 8-second timer for message 3 by clearing any pending one first.
		cycleView.focusController.removeMessages(3);
		cycleView.focusController.sendEmptyMessageDelayed(3, 8000);
	}
	
	public void requestSourceFocus() {
		// Follows the same rule as updateSourceButtons: "normal" focuses the first item, and
		// anything else focuses the second.
		if ("normal".equals(cycleView.playQuality)) {
			source1Item.requestFocus();
		} else {
			source2Item.requestFocus();
		}
	}
	
	public void showWaiting() {
		// Each show also restarts a 1-second timer for message 6.
		waitingLayout.setVisibility(View.VISIBLE);
		scheduleWaitingHide();
	}
	
	public void scheduleWaitingHide() {
		cycleView.focusController.removeMessages(6);
		cycleView.focusController
				.sendEmptyMessageDelayed(6, 1000);
	}
	
	public void cancelWaitingHide() {
		cycleView.focusController.removeMessages(6);
	}
	
	public void updateSpeed(long speed) {
		// The text changes only while the waiting layout is visible, and the value is formatted as
		// bytes per second (mode 1).
		if (waitingLayout.getVisibility() == View.VISIBLE) {
			speedText.setText(formatSpeed(speed, 1));
		}
	}
	
	public void adjustSpeedTextSize() {
		ProgressBar progressBar = (ProgressBar) waitingLayout
				.findViewById(R.id.progressbar);
		// Full screen uses the larger progress size and shows the speed text; windowed mode uses
		// the smaller size and hides the text.
		if (cycleView.isFullScreen()) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressBar
					.getLayoutParams();
			params.width = activity.getResources().getDimensionPixelSize(
					R.dimen.cycle_channel_progress_width);
			// Height copies width so the spinner stays square.
			params.height = params.width;
			speedText.setVisibility(View.VISIBLE);
		} else {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressBar
					.getLayoutParams();
			params.width = activity.getResources().getDimensionPixelSize(
					R.dimen.cycle_not_full_screen_progress_width);
			params.height = params.width;
			speedText.setVisibility(View.GONE);
		}
	}
	
	public void hideWaiting() {
		waitingLayout.setVisibility(View.GONE);
		// Cancelling here keeps a pending message 6 from firing after the layout is already
		// hidden.
		cancelWaitingHide();
	}
	
	//显示默认图
	public void showDefaultBg(final boolean show, final boolean isError) {
		if (defaultBgImage != null) {
			// View.post runs the change on the UI thread, so callers on other threads can use this
			// method.
			defaultBgImage.post(new Runnable() {
				@Override
				public void run() {
					if(show) {
						defaultBgImage.setVisibility(View.VISIBLE);
						// isError only chooses the image when showing; hiding ignores it.
						if(isError) {
							defaultBgImage.setImageResource(R.drawable.icon_cycle_error);
						}
						else {
							defaultBgImage.setImageResource(R.drawable.bg_cycleplay_default);
						}
					}
					else {
						defaultBgImage.setVisibility(View.GONE);
					}
				}
			});
		}
	}
	
	public void play(String url) {
		// The saved channel is the one playing: switching reads it back as the current channel.
		cycleView.playbackController.saveChannelId();
		showChannelInfo();
		// Restarts the 200 ms timer for message 4 before the new URL reaches the player.
		scheduleReload();
		// The retry count is reset to 2 for each new URL, before playUrl runs.
		mediaView.retryCount = 2;
		mediaView.playUrl(url);
	}
	
	public void scheduleReload() {
		cycleView.focusController.removeMessages(4);
		Message msg = cycleView.focusController.obtainMessage(4);
		cycleView.focusController.sendMessageDelayed(msg, 200);
	}
	
	public void onProgramResult(CycleProgramResult result) {
		if (result == null) {
			return;
		}
		//先把每个频道的节目都重置
		for (int i = 0; i < cycleView.cycleChannelInfo.channels.size(); i++) {
			cycleView.cycleChannelInfo.channels.get(i).mCycleProgram = new CycleProgram();
		}
		//找到对应的章节
		for (int i = 0; i < cycleView.cycleChannelInfo.channels.size(); i++) {
			// Each channel takes the first node whose channelId matches, and later duplicates are
			// ignored; the nested loop costs channels times nodes.
			for (int j = 0; j < result.nodes.size(); j++) {
				if (cycleView.cycleChannelInfo.channels.get(i).id == result.nodes.get(j).channelId) {
					cycleView.cycleChannelInfo.channels.get(i).mCycleProgram = result.nodes.get(j);
					break;
				}
			}
		}
		int channelIndex = cycleView.getCurrentChannelIndex();
		// Re-read by index so currentChannel points at the channel object just updated.
		cycleView.currentChannel = cycleView.cycleChannelInfo.channels.get(channelIndex);
		((CycleChannelAdapter) channelList.getAdapter()).notifyDataSetChanged();
		// The info panel refreshes only when it is already shown, and this also restarts its hide
		// timer.
		if (channelInfoView != null	&& channelInfoView.getVisibility() == View.VISIBLE) {
			showChannelInfo();
		}
		if(menuShown){
			setProgramName(cycleView.currentChannel);
		}
	}

	//点播模式下设置节目名称
	public void setProgramName(ChannelInfo channelInfo){
		// A null channel, program or name shows the fallback text instead.
		if(channelInfo!=null && channelInfo.mCycleProgram!=null && channelInfo.mCycleProgram.name!=null){
			clickPlayText.setText(channelInfo.mCycleProgram.name);
		}else{
			clickPlayText.setText("暂无点播影片");
		}
	}
	
	/**
	 * 将所给的速度格式化为“xxKB/s”或“xx.xxMB/s”
	 * 
	 * @param speed
	 *            ：要格式化的原速度
	 * @param speedLongInfoMode
	 *            ：原速度的单位，0为KB/s，1为B/s，其他值按0处理
	 * @return 格式化后的速度文本
	 */
	protected static String formatSpeed(long speed, int speedLongInfoMode) {
		// Converts the input to KB/s; any mode other than 0 or 1 sets speed to 0, which yields
		// "0KB/s".
		switch (speedLongInfoMode) {
		case 0:
			break;
		case 1:
			// Integer division truncates: for example, 1500 B/s becomes 1 KB/s.
			speed /= 1024;
			break;
		default:
			speed = 0;
			break;
		}

		String temp = "";
		// The comparison is strict, so exactly 1024 KB/s prints as "1024KB/s", while 1536 KB/s
		// prints as "1.5MB/s".
		if (speed > 1024) {
			float fSpeed = (float) speed / 1024;

			// The default locale sets the decimal separator and digit grouping; 1100/1024 =
			// 1.0742… is cut to two fraction digits, 1.07.
			NumberFormat format = NumberFormat.getNumberInstance();
			format.setMaximumFractionDigits(2);
			temp = format.format(fSpeed);
			if (fSpeed > 5) {
				temp = "0KB/s";
			} else {
				temp += "MB/s";
			}
		} else {
			temp += speed + "KB/s";
		}
		return temp;
	}
}
