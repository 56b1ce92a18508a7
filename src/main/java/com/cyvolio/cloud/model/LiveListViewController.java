/*
 * Shows and hides the overlays of the live-channel screen: the class and channel lists, a bottom
 * menu of screen and source items, a channel info view and a waiting indicator. The views are
 * public fields that stay null until they are set from outside this class. State is split between
 * this class (classIndex, channelIndex, listReady) and the activity (mCurScreen, mCurSource,
 * temporary indices, handler). Each slide lasts 100 ms, and its end listener updates listReady or
 * visibility, so these lag the motion. Auto-hide is timed through message 6 on the activity's
 * handler.
 */
package com.cyvolio.cloud.model;

import android.animation.Animator;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.cloud.LiveListActivity;
import com.cyvolio.cloud.animation.AnimatorEndListener;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.view.SettingItemView;
import com.cyvolio.cloud.widget.ChannelInfoView;
import com.cyvolio.tvcloud.R;

public class LiveListViewController {
	public LiveListActivity activity;
	public RelativeLayout channelLayout = null;
	public RelativeLayout containerLayout;
	public ProgressBar loadingBar;
	public SurfaceView surfaceView = null;
	public ListView classListView = null;// 分类列表
	public ListView channelListView = null;// 频道列表
	/**
	 * True while the lists are usable: it becomes true when the show slide ends and false when the
	 * hide slide ends.
	 */
	public boolean listReady = true;
	public RelativeLayout menuLayout = null;
	public ChannelInfoView channelInfoView = null;
	public LinearLayout waitingLayout;
	public TextView speedText;
	// 分类临时变量，根据光标所处位置来使用
	public int classIndex = 0;
	// 频道临时变量，根据光标所处位置来使用
	public int channelIndex = 0;
	public SettingItemView screenItem0;
	public SettingItemView screenItem1;
	public SettingItemView sourceItem0;
	public SettingItemView sourceItem1;
	public SettingItemView sourceItem2;
	public SettingItemView sourceItem3;
	public RelativeLayout topLayout;
	public ImageView logoImage;
	public TextView titleText;

	public LiveListViewController(final LiveListActivity activity) {
		this.activity = activity;
	}

	public void showChannelList() {
		LogUtil.logDebug("LiveListActivity", "setChannelVisible");
		// All three views become visible before the slide, so they are drawn while moving in.
		channelLayout.setVisibility(View.VISIBLE);
		classListView.setVisibility(View.VISIBLE);
		channelListView.setVisibility(View.VISIBLE);
		if (menuLayout.getVisibility() == View.VISIBLE) {
			hideMenu();
		}
		hideChannelInfo();
		ViewPropertyAnimator animator = channelLayout.animate().x(0)
				.setDuration(100);
		animator.setListener(new AnimatorEndListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				classListView.setSelection(classIndex);
				channelListView.setSelectionFromTop(channelIndex, 0);
				channelListView.requestFocus(channelIndex);
				// On the first class with mPreNum under 7, focus moves by synthetic key-down
				// events: seven DPAD_UP presses reach the top, then channelIndex DPAD_DOWN presses
				// follow. For example, channelIndex 3 sends 7 ups and then 3 downs.
				if (classIndex == 0 && LiveListActivity.mPreNum < 7) {
					KeyEvent tempKey = new KeyEvent(KeyEvent.ACTION_DOWN,
							KeyEvent.KEYCODE_DPAD_UP);
					for (int ii = 0; ii < 7; ii++) {
						channelListView.dispatchKeyEvent(tempKey);
					}
					tempKey = new KeyEvent(KeyEvent.ACTION_DOWN,
							KeyEvent.KEYCODE_DPAD_DOWN);
					for (int ii = 0; ii < channelIndex; ii++) {
						channelListView.dispatchKeyEvent(tempKey);
					}
				}
				// listReady becomes true only after the selection is restored, and the adapters
				// are refreshed last.
				listReady = true;
				activity.claAdapter.notifyDataSetChanged();
				activity.chaAdapter.notifyDataSetChanged();
			}
		});
		animator.start();
		// Called right away, not after the slide ends.
		activity.reSetHander();
	}

	public void hideChannelList() {
		ViewPropertyAnimator animator = channelLayout
				.animate()
				.x(-(activity.getResources().getDimension(R.dimen.channel_rl_width)+20))
				.setDuration(100);
		animator.setListener(new AnimatorEndListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				listReady = false;
			}
		});
		// A value of -1 means nothing is pending; otherwise the temporary class and channel
		// indices are committed and the marker resets to -1 before the slide starts.
		if (activity.mTempChannelIndex != -1) {
			classIndex = activity.mTempClasIndex;
			channelIndex = activity.mTempChannelIndex;
			activity.mTempChannelIndex = -1;
			channelListView.setSelection(channelIndex);
			channelListView.requestFocus(channelIndex);
		}
		animator.start();
	}

	public void showMenu() {
		hideChannelList();
		hideChannelInfo();
		// Falls through on purpose. 1 URL hides items 1–3, 2 hides 2–3, 3 hides item 3, and 4 or
		// more hides none. Items 1–3 are made visible first.
		sourceItem1.setVisibility(View.VISIBLE);
		sourceItem2.setVisibility(View.VISIBLE);
		sourceItem3.setVisibility(View.VISIBLE);
		// A size of 0 matches no case, so all items stay visible, the same as for 4 or more.
		switch (activity.curChannelInfo.urls.size()) {
		case 1:
			sourceItem1.setVisibility(View.GONE);
		case 2:
			sourceItem2.setVisibility(View.GONE);
		case 3:
			sourceItem3.setVisibility(View.GONE);
		}
		// With true, the fallback is sourceItem0 and never channelLayout, so a source item always
		// gets the focus.
		currentSourceView(true).requestFocus();

		ViewPropertyAnimator animator = menuLayout
				.animate()
				.y((int) activity.getResources().getDimension(
						R.dimen.channel_menu_margin_top)).setDuration(100);
		animator.setListener(new AnimatorEndListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				activity.requstFocus();
				menuLayout.setVisibility(View.VISIBLE);
			}
		});
		animator.start();
	}

	public void hideMenu() {
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		// The target is the full display height, so the menu's top edge sits at the screen's
		// bottom before the menu is set to GONE.
		ViewPropertyAnimator animator = menuLayout.animate().y(metric.heightPixels)
				.setDuration(100);
		animator.setListener(new AnimatorEndListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				menuLayout.setVisibility(View.GONE);
			}
		});
		animator.start();
	}

	public void restoreChannelState() {
		// Acts only when the lists are hidden and the menu is not showing.
		if (!listReady && menuLayout.getVisibility() != View.VISIBLE) {
			activity.initCurChaInfo();
			scheduleAutoHide();
		}
	}

	public void scheduleAutoHide() {
		// Removing message 6 first makes each call restart the 5-second countdown.
		activity.handler.removeMessages(6);
		Message msg = activity.handler
				.obtainMessage(6);
		activity.handler.sendMessageDelayed(msg, 5000);
	}

	public void hideChannelInfo() {
		channelInfoView.setVisibility(View.GONE);
	}

	public void showWaiting() {
		// The check skips both the log and the set when the layout is already visible.
		if (waitingLayout.getVisibility() != View.VISIBLE) {
			LogUtil.logDebug("LiveListActivity",
					"showWaiting,setVisibility View.VISIBLE");
			waitingLayout.setVisibility(View.VISIBLE);
		}
	}

	public void hideWaiting() {
		LogUtil.logDebug("LiveListActivity",
				"unShowWaiting,setVisibility View.GONE");
		waitingLayout.setVisibility(View.GONE);
	}

	public void showSpeed(int speed) {
		if (waitingLayout.getVisibility() == View.VISIBLE) {
			// Integer division by 8 and then by 1024; for example, 819200 gives "100KB/S", and any
			// value under 8192 gives "0KB/S".
			String sp = (speed / 8) / 1024 + "KB/S";
			speedText.setText(sp);
		}
	}

	public View screenItemView() {
		View item = null;
		// Screen mode 0 maps to the first item, and 1 or any other value maps to the second.
		switch (activity.mCurScreen) {
		case 0:
			item = screenItem0;
			break;
		case 1:
			item = screenItem1;
			break;
		default:
			item = screenItem1;
		}
		return item;
	}

	public View currentSourceView(boolean requireFocus) {
		View item = null;
		switch (activity.mCurSource) {
		case 0:
			item = sourceItem0;
			break;
		case 1:
			item = sourceItem1;
			break;
		case 2:
			item = sourceItem2;
			break;
		case 3:
			item = sourceItem3;
			break;
		default:
			// An unknown source returns sourceItem0 when a focus target is needed and
			// channelLayout otherwise.
			item = requireFocus ? sourceItem0 : channelLayout;
		}
		return item;
	}

	public void updateFocusBackgrounds() {
		// The selected item gets caption_nofocus_bg2 and the other gets caption_nofocus; a screen
		// mode other than 0 or 1 leaves both unchanged.
		switch (activity.mCurScreen) {
		case 0:
			screenItem0.setBackgroundResource(R.drawable.caption_nofocus_bg2);
			screenItem1.setBackgroundResource(R.drawable.caption_nofocus);
			break;
		case 1:
			screenItem1.setBackgroundResource(R.drawable.caption_nofocus_bg2);
			screenItem0.setBackgroundResource(R.drawable.caption_nofocus);
			break;
		}
		switch (activity.mCurSource) {
		case 0:
			sourceItem0.setBackgroundResource(R.drawable.caption_nofocus_bg2);
			sourceItem1.setBackgroundResource(R.drawable.caption_nofocus);
			sourceItem2.setBackgroundResource(R.drawable.caption_nofocus);
			sourceItem3.setBackgroundResource(R.drawable.caption_nofocus);
			break;
		case 1:
			sourceItem1.setBackgroundResource(R.drawable.caption_nofocus_bg2);
			sourceItem0.setBackgroundResource(R.drawable.caption_nofocus);
			sourceItem2.setBackgroundResource(R.drawable.caption_nofocus);
			sourceItem3.setBackgroundResource(R.drawable.caption_nofocus);
			break;
		case 2:
			sourceItem2.setBackgroundResource(R.drawable.caption_nofocus_bg2);
			sourceItem1.setBackgroundResource(R.drawable.caption_nofocus);
			sourceItem0.setBackgroundResource(R.drawable.caption_nofocus);
			sourceItem3.setBackgroundResource(R.drawable.caption_nofocus);
			break;
		case 3:
			sourceItem3.setBackgroundResource(R.drawable.caption_nofocus_bg2);
			sourceItem1.setBackgroundResource(R.drawable.caption_nofocus);
			sourceItem2.setBackgroundResource(R.drawable.caption_nofocus);
			sourceItem0.setBackgroundResource(R.drawable.caption_nofocus);
			break;
		// An unknown source marks all four items as not selected.
		default:
			sourceItem3.setBackgroundResource(R.drawable.caption_nofocus);
			sourceItem1.setBackgroundResource(R.drawable.caption_nofocus);
			sourceItem2.setBackgroundResource(R.drawable.caption_nofocus);
			sourceItem0.setBackgroundResource(R.drawable.caption_nofocus);
		}
	}
}
