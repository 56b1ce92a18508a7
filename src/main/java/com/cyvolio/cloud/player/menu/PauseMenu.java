/*
 * Shows a bottom-anchored popup bar of playback options (episode, pause, next, resolution,
 * caption, ratio) and forwards each choice to a PauseMenuListener. The popup is built on the first
 * show(), which then binds the click handlers. setMenuOptions and setResolutionIndex only store
 * values; every show() reapplies them to visibility, clickability, drawables and focus. Each
 * option click records the clicked view and a by-click flag, calls the listener, then dismisses
 * after a short delay. The dismiss callback passes that flag to the listener, and the remembered
 * view decides which option gets focus on the next show().
 */
package com.cyvolio.cloud.player.menu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvolio.cloud.SystemPlayActivity;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.tvcloud.R;

/**
 * 暂停菜单，所有选项在同一个PopupWindow里面
 */
public class PauseMenu  {
	
	private Resources resources;
	private PopupWindow popupWindow = null;
	private PauseMenuListener listener;
	/**
	 * Option clicked last; show() puts focus back on it, and null means the pause button gets
	 * focus. It is cleared by the menu key, by clearCurrentView, and by a dismissal not caused by
	 * a click when a listener is set.
	 */
	private View currentView = null;
	
	/**
	 * These four flags are written only by setMenuOptions and read only by show(), so changing
	 * them while the popup is open has no effect until it is shown again.
	 */
	private boolean episodeVisible = true;
	private boolean nextEnabled = true;
	private boolean captionVisible = true;
	private boolean resolutionEnabled = true;
	/**
	 * Set true by every option click, reset to false at the start of show(), and passed to
	 * onMenuDismissed.
	 */
	private boolean dismissedByClick = false;
	
	private Button pauseButton;
	private TextView captionView;
	private TextView episodeButton;
	private TextView resolutionView;
	private TextView ratioView;
	private Button nextButton;
	private int resolutionIndex;
	/**
	 * The layout's own colours and background for the resolution option, captured once in
	 * createPopup so that show() can undo the disabled styling.
	 */
	private ColorStateList resolutionTextColors;
	private Drawable resolutionBackground;
	private View anchorView;
	protected LayoutInflater inflater;
	private Context context;
	
	/**
	 * Handles only MENU key-down; other keys return false so D-pad navigation and OK still reach
	 * the views. Clearing currentView makes the next show() start on the pause button.
	 * dismissedByClick is not set here, so after a normal show() the dismissal reports false.
	 */
	public View.OnKeyListener keyListener = new View.OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			
			boolean handled = false;
			if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
				dismissDelayed();
				currentView = null;
				handled = true;
			}
			return handled;
		}
	};
	
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs this object, and
	 * dismissDelayed posts to it.
	 */
	private Handler uiHandler = new Handler();
	
	/**
	 * Builds no views; the popup is created lazily by show().
	 */
	public PauseMenu(Context context,LayoutInflater inflater,View anchorView) {
		
		this.inflater = inflater;
		resources = context.getResources();
		this.anchorView = anchorView;
		this.context = context;
	}
	
	/**
	 * Must run before bindListeners, which attaches click handlers to the views looked up here;
	 * show() calls the two in that order, once.
	 */
	public void createPopup(){
		
		View contentView = inflater.inflate(R.layout.player_menu_window, null);
		popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		
		episodeButton = (TextView) contentView.findViewById(R.id.select_episode_icon);
		pauseButton = (Button) contentView.findViewById(R.id.pause_icon);
		nextButton = (Button) contentView.findViewById(R.id.play_next_icon);
		resolutionView = (TextView) contentView.findViewById(R.id.resolution_icon);
		captionView = (TextView) contentView.findViewById(R.id.caption_icon);
		ratioView = (TextView) contentView.findViewById(R.id.ratio_icon);
		// Captured before show() applies any disabled styling, so these are the layout's defaults.
		resolutionTextColors = resolutionView.getTextColors();
		resolutionBackground = resolutionView.getBackground();
		
		
		//keylistener
		episodeButton.setOnKeyListener(keyListener);
		pauseButton.setOnKeyListener(keyListener);
		nextButton.setOnKeyListener(keyListener);
		captionView.setOnKeyListener(keyListener);
		ratioView.setOnKeyListener(keyListener);
		// When the host is SystemPlayActivity, the ratio option's text is replaced with a fixed
		// label.
		if (context instanceof SystemPlayActivity) {
			ratioView.setText("比例");
		}
		resolutionView.setOnKeyListener(keyListener);
		
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				// Both the callback and the reset of currentView happen only when a listener is
				// set; keeping currentView after a click is what lets show() refocus the clicked
				// option.
				if (listener != null) {
					listener.onMenuDismissed(dismissedByClick);
					if (!dismissedByClick) { //不是通过点击事件取消的菜单
						currentView = null;
					}
				}
			}
		});
	}
	
	/**
	 * Index into ResolutionMenu.RESOLUTION_LABELS, used on the next show(); out-of-range values
	 * fall back to a default label there.
	 */
	public void setResolutionIndex(int index) {
		resolutionIndex = index;
	}
	
	/**播放Index发生变化*/
	public void onPlayIndexChanged(int index) {

	}
	
	//episode为1时隐藏选集，nextEpisode为2时禁用下一集，caption为3时隐藏字幕，definition为false时禁用清晰度
	public void setMenuOptions(int episode,int nextEpisode,int caption,boolean definition) {
		
		// Only the exact codes listed above switch an option off; any other value, for example
		// episode = 0, leaves it on.
		if (episode == 1) {
			episodeVisible = false;
		} else {
			episodeVisible = true;
		}
		
		if (nextEpisode == 2) {
			nextEnabled = false;
		} else {
			nextEnabled = true;
		}
		
		if (caption == 3) {
			captionVisible = false;
		} else {
			captionVisible = true;
		}
		
		if (definition) {
			resolutionEnabled = true;
		} else {
			resolutionEnabled = false;
		}
	}
	
	/**
	 * Makes the next show() focus the pause button.
	 */
	public void clearCurrentView() {
		currentView = null;
	}
	
	public void setListener(PauseMenuListener listener) {
		this.listener = listener;
	}
	
	/**
	 * All six handlers follow the same steps; the null checks skip options whose ids are absent
	 * from the layout.
	 */
	private void bindListeners() {
		
		if (episodeButton != null) {
			
			episodeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// The view and flag are set before the listener call and the 200 ms dismissal,
					// so by the time onDismiss runs it sees a click and keeps currentView.
					currentView = v;
					dismissedByClick = true;
					if (listener != null) {
						listener.onEpisodeSelected();
					}
					dismissDelayed();
				}
			});
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					currentView = v;
					dismissedByClick = true;
					if (listener != null) {
						listener.onPauseClick();
					}
					dismissDelayed();
				}
			});
		}
		
		if (nextButton != null) {
			nextButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					currentView = v;
					dismissedByClick = true;
					if (listener != null) {
						listener.onNextClick();
					}
					dismissDelayed();
				}
			});
		}
		
		if (resolutionView != null) {
			
			resolutionView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					currentView = v;
					dismissedByClick = true;
					if (listener != null) {
						listener.onResolutionClick();
					}
					dismissDelayed();
				}
			});
		}
		
		if (captionView != null) {
			
			captionView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					currentView = v;
					dismissedByClick = true;
					if (listener != null) {
						listener.onCaptionClick();
					}
					dismissDelayed();
					
				}
			});
		}
		
		if (ratioView != null) {
			
			ratioView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					currentView = v;
					dismissedByClick = true;
					if (listener != null) {
						listener.onRatioClick();
					}
					dismissDelayed();
					
				}
			});
		}
		
	}
	
	/**
	 * Returns false until the first show() has created the popup.
	 */
	public boolean isShowing() {

		if (popupWindow != null) {
			return popupWindow.isShowing();
		} else {
			return false;
		}
	}
	
	@SuppressWarnings("deprecation")
	public void show() {
		
		// Creation and binding happen only once; later calls reuse the same popup and handlers.
		if (popupWindow == null) {
			createPopup();
			bindListeners();
		}
		
		// For example, resolutionIndex 1 with at least two labels shows RESOLUTION_LABELS[1]; a
		// negative or too-large index shows the fixed default label.
		if (resolutionIndex >= 0 && resolutionIndex < ResolutionMenu.RESOLUTION_LABELS.length) {
			resolutionView.setText(ResolutionMenu.RESOLUTION_LABELS[resolutionIndex]);
		} else {
			resolutionView.setText("高清");
		}
		
		// Reset on every show, so a back press or outside dismissal reports false rather than the
		// previous click.
		dismissedByClick = false;
		int marginBottom = (int) resources.getDimension(R.dimen.pause_operation_area_marginBottom);
		
		// The bar is placed at the bottom of the anchor's window, raised by the marginBottom
		// dimension.
		popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, marginBottom);
		
		// The next button follows the episode flag: hiding episodes also hides next.
		if (episodeVisible) {//选集
			episodeButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
			// Enabled, next toggles between focus and no-focus drawables as focus moves.
			if (nextEnabled) {//下一集
				nextButton.setFocusable(true);
				nextButton.setClickable(true);
				nextButton.setEnabled(true);
				nextButton.setBackgroundResource(R.drawable.play_next_button_nofocus);
				nextButton.setOnFocusChangeListener(new OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {

						if (hasFocus) {
							v.setBackgroundResource(R.drawable.play_next_button_focus);
						} else {
							v.setBackgroundResource(R.drawable.play_next_button_nofocus);
						}
					}
				});
				
			} else {
				// Disabled, next stays focusable so the D-pad can still land on it, but clicks are
				// ignored and it uses the disabled drawables.
				nextButton.setFocusable(true);
				nextButton.setClickable(false);
				nextButton.setBackgroundResource(R.drawable.play_next_button_disabled);
				nextButton.setOnFocusChangeListener(new OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							v.setBackgroundResource(R.drawable.play_next_button_disable_focus);
						} else {
							v.setBackgroundResource(R.drawable.play_next_button_disabled);
						}
					}
				});
				
			}
		} else {
			
			episodeButton.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
		}
		
		// Disabled resolution likewise stays focusable and enabled but not clickable, with its own
		// focus drawables; enabled, it gets back the layout's clickability, colours and background.
		if (resolutionEnabled) {
			resolutionView.setClickable(true);
			resolutionView.setTextColor(resolutionTextColors);
			resolutionView.setBackgroundDrawable(resolutionBackground);
			// Removes the disabled-state focus listener so its drawables no longer replace the
			// restored background.
			resolutionView.setOnFocusChangeListener(null);
		} else {
			resolutionView.setFocusable(true);
			resolutionView.setClickable(false);
			resolutionView.setEnabled(true);
			resolutionView.setTextColor(resources.getColor(R.color.player_resolution_disable_text_color));
			resolutionView.setBackgroundResource(R.drawable.player_button_disabled);
			resolutionView.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						v.setBackgroundResource(R.drawable.player_button_disabled_focus);
					} else {
						v.setBackgroundResource(R.drawable.player_button_disabled);
					}
				}
			});
		}
		
		if (captionVisible) {//字幕
			captionView.setVisibility(View.VISIBLE);
		} else {
			captionView.setVisibility(View.GONE);
		}
		
		LogUtil.logDebug("currview","currview:" + currentView);
		// Focus goes to the remembered option, or to pause when none is remembered.
		if (currentView == null) {
			pauseButton.requestFocus();
		} else {
			currentView.setFocusable(true);
			currentView.requestFocus();
		}
	}
	
	/**
	 * Dismisses 200 ms after the call on uiHandler's thread; before the first show() the popup is
	 * null and the posted task does nothing.
	 */
	public void dismissDelayed() {
		uiHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		}, 200);
	}
	
	/**
	 * onMenuDismissed receives true only when an option click triggered the dismissal since the
	 * last show().
	 */
	public interface PauseMenuListener {

		void onEpisodeSelected();
		void onPauseClick();
		void onNextClick();
		void onResolutionClick();
		void onCaptionClick();
		void onMenuDismissed(boolean dismissedByClicked);
		void onRatioClick();
	}
}
