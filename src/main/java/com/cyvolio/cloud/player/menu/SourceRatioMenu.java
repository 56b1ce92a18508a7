/*
 * Shows a full-screen popup with two rows of choices, display ratios and play sources, and reports
 * the pick through SourceRatioListener. show creates the window on first use, resets userSelected,
 * rebuilds both rows from selectedRatio, selectedSource and sources, and animates the area in.
 * Each item keeps its icon, label and value in a MenuItemTag, so the shared focus listeners and
 * click handlers can restyle it and read its value. A click marks userSelected, calls the listener
 * and closes the window after a delay, and the dismiss listener then reports userSelected. The
 * menu never changes selectedRatio or selectedSource itself, so callers set them before show.
 */
package com.cyvolio.cloud.player.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.cloud.model.PlaySourceListSources;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.tvcloud.R;

import java.util.ArrayList;

public class SourceRatioMenu {

	public interface SourceRatioListener {
		public void onSourceSelected(PlaySourceListSources selectedSource);
		public void onRatioSelected(int ratioIndex, boolean orientationChange);
		public void onDismissed(boolean userSelected);
	}
	
	/**
	 * Per-item data read back from the view tag: ratio items fill ratioIndex and source items fill
	 * source, and the other field keeps its default.
	 */
	class MenuItemTag {
		public ImageView checkIcon;
		public TextView label;
		public PlaySourceListSources source;
		public int ratioIndex;
	}
	
	/**
	 * Indexed by ratio value; for example, ratio 2 labels its item with tv_screen_ratio_16_9.
	 */
	public static int[] optionLabels = new int[] {
		R.string.tv_orig_screen, 
		R.string.tv_full_screen, 
		R.string.tv_screen_ratio_16_9, 
		R.string.tv_screen_ratio_4_3
	};
	
	public String tag = SourceRatioMenu.class.getName();
	
	private View anchor;
	private RelativeLayout moreArea;
	private PopupWindow popup;
	private Animation showAnimation;
	protected LayoutInflater inflater;
	
	private LinearLayout ratioList;
	private LinearLayout sourceList;
	private int selectedRatio;
	private String selectedSource;
	private ArrayList<PlaySourceListSources> sources;
	private Context context;
	private SourceRatioListener callback;
	private Resources resources;
	/**
	 * Reset by show and set by any click, then passed to onDismissed to tell a pick from a plain
	 * close.
	 */
	protected boolean userSelected = false;
	
	public void createWindow() {
		View view = inflater.inflate(R.layout.more_window, null);
		moreArea = (RelativeLayout) view.findViewById(R.id.more_area);
		ratioList = (LinearLayout) view.findViewById(R.id.ratio_item_list);
		sourceList = (LinearLayout) view.findViewById(R.id.source_item_list);
		popup = new PopupWindow(view, -1, -1);
		popup.setFocusable(true);
		popup.setTouchable(true);
		popup.setBackgroundDrawable(new BitmapDrawable());
		showAnimation = AnimationUtils.loadAnimation(context, R.anim.menushow);
		// Runs after popup is assigned, since attachDismissListener does nothing while popup is
		// null.
		attachDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				if (callback != null) {
					callback.onDismissed(userSelected);
				}
			}
			
		});
	}
	
	public SourceRatioMenu(Context context, LayoutInflater inflater, View anchor, SourceRatioListener callback) {
		this.inflater = inflater;
		this.context = context;
		this.anchor = anchor;
		this.callback = callback;
		this.resources = context.getResources();
	}

	/**
	 * Compared with each ratio item's value when items are built and when they gain or lose focus.
	 */
	public void setSelectedRatio(int selectedResolution) {
		this.selectedRatio = selectedResolution;
	}
	
	public int getSelectedRatio() {
		return this.selectedRatio;
	}
	
	/**
	 * Compared with each source's source field when items are built and on every focus change; the
	 * focus listener calls equals on it, so it must be non-null once items can take focus.
	 */
	public void setSelectedSource(String selectedSource) {
		this.selectedSource = selectedSource;
	}
	
	public String getSelectedSource() {
		return this.selectedSource;
	}
	
	/**
	 * Must be set before show, because buildSourceItems iterates over it.
	 */
	public void setSources(ArrayList<PlaySourceListSources> sources) {
		this.sources = sources;
	}
	
	public ArrayList<PlaySourceListSources> getSources() {
		return sources;
	}
	
	public void show() {
		if (popup == null) {
			createWindow();
		}
		userSelected = false;
		// Both rows are cleared before rebuilding, so repeated shows do not stack duplicate items.
		ratioList.removeAllViews();
		sourceList.removeAllViews();
		buildRatioItems();
		buildSourceItems();
		LogUtil.logDebug("MenuWindow", "showAtLocation");
		popup.showAtLocation(anchor, Gravity.TOP, 0, 0);
		moreArea.startAnimation(showAnimation);
	}
	
	private void buildRatioItems() {
		int width = (int) resources.getDimension(R.dimen.select_item_width1);
		int height = (int) resources.getDimension(R.dimen.select_item_height1);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
		int marginRight = (int) resources.getDimension(R.dimen.select_item_marginRight);
		layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, marginRight, layoutParams.bottomMargin);

		ImageView checkIcon;
		TextView label;
		LinearLayout item;
		// ratioValues holds 0 to 3, and each value serves both as the number reported to the
		// listener and as the index into optionLabels.
		for (int i = 0; i < ratioValues.length; i++) {
			int ratioIndex = ratioValues[i];
				item = (LinearLayout) inflater.inflate(
						R.layout.select_resolution_ratio_option, null);
				checkIcon = (ImageView) item.findViewById(R.id.img_select);
				label = (TextView) item.findViewById(R.id.tag_name);
				MenuItemTag tag = new MenuItemTag();
				tag.checkIcon = checkIcon;
				tag.label = label;
				tag.ratioIndex = ratioIndex;
				item.setTag(tag);
				tag.label.setText(optionLabels[ratioIndex]);
				item.setBackgroundResource(R.drawable.caption_nofocus);
				item.setOnFocusChangeListener(ratioFocusListener);
				// The selected ratio starts with the select text colour, a visible unfocused check
				// icon and focus, while the other items hide the icon.
				if (ratioIndex == selectedRatio) {
					tag.label.setTextColor(resources
							.getColor(R.color.player_item_select));
					tag.checkIcon.setImageResource(R.drawable.select_nofocus);
					tag.checkIcon.setVisibility(View.VISIBLE);
					item.requestFocus();
				} else {
					tag.label.setTextColor(resources
							.getColor(R.color.player_item_noraml));
					tag.checkIcon.setVisibility(View.GONE);
				}
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						v.setBackgroundResource(R.drawable.caption_clicked);
						userSelected = true;
						if (callback != null) {
							// Reports the item's ratio with orientationChange false, and leaves
							// the menu's own selectedRatio unchanged.
							callback.onRatioSelected(((MenuItemTag)v.getTag()).ratioIndex, false);
							LogUtil.logDebug(SourceRatioMenu.this.tag, "select ratio:" + ((MenuItemTag)v.getTag()).ratioIndex);
						}
						dismiss();
					}
				});
				item.setLayoutParams(layoutParams);
				ratioList.addView(item);
		}
	}

	private int[] ratioValues = new int[] {
			0,
			1,
			2,
			3
	};

	/**
	 * Shared by every ratio item. On focus, the selected item swaps to the focused check icon
	 * while the others keep the icon hidden, and the label turns to the normal colour. On blur,
	 * the background and the selected item's colours return to their unfocused look.
	 */
	private View.OnFocusChangeListener ratioFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			MenuItemTag tag = (MenuItemTag) v.getTag();
			ImageView checkIcon = tag.checkIcon;
			TextView label = tag.label;
			int ratioIndex = tag.ratioIndex;
			if (hasFocus) {
				if (selectedRatio == ratioIndex) {
					checkIcon.setImageResource(R.drawable.select_focus);
				} else {
					checkIcon.setVisibility(View.GONE);
				}
				v.setBackgroundResource(R.drawable.caption_selected);
				label.setTextColor(resources.getColor(R.color.player_item_noraml));
			} else {
				v.setBackgroundResource(R.drawable.caption_nofocus);
				if (selectedRatio == ratioIndex) {
					checkIcon.setImageResource(R.drawable.select_nofocus);
					label.setTextColor(resources.getColor(R.color.player_item_select));
				} else {
					checkIcon.setVisibility(View.GONE);
					label.setTextColor(resources.getColor(R.color.player_item_noraml));
				}
			}
		}
	};
	
	private void buildSourceItems() {
		int width = (int) resources.getDimension(R.dimen.select_item_width1);
		int height = (int) resources.getDimension(R.dimen.select_item_height1);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
		int marginRight = (int) resources.getDimension(R.dimen.select_item_marginRight);
		layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, marginRight, layoutParams.bottomMargin);

		ImageView checkIcon;
		TextView label;
		LinearLayout item;
		// An empty list leaves the source row empty.
		for (int i = 0; i < sources.size(); i++) {
			PlaySourceListSources source = sources.get(i);
			item = (LinearLayout) inflater.inflate(
					R.layout.select_resolution_ratio_option, null);
			checkIcon = (ImageView) item.findViewById(R.id.img_select);
			label = (TextView) item.findViewById(R.id.tag_name);
			MenuItemTag tag = new MenuItemTag();
			tag.checkIcon = checkIcon;
			tag.label = label;
			tag.source = source;
			item.setTag(tag);
			tag.label.setText(source.source_name);
			item.setBackgroundResource(R.drawable.caption_nofocus);
			item.setOnFocusChangeListener(sourceFocusListener);
			// A null selectedSource matches no item, so no source starts checked or focused.
			if (source.source.equals(selectedSource)) {
				tag.label.setTextColor(resources
						.getColor(R.color.player_item_select));
				tag.checkIcon.setImageResource(R.drawable.select_nofocus);
				tag.checkIcon.setVisibility(View.VISIBLE);
				item.requestFocus();
			} else {
				tag.label.setTextColor(resources
						.getColor(R.color.player_item_noraml));
				tag.checkIcon.setVisibility(View.GONE);
			}
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setBackgroundResource(R.drawable.caption_clicked);
					userSelected = true;
					if (callback != null) {
						MenuItemTag tag = (MenuItemTag) (v.getTag());
						// Passes the whole PlaySourceListSources object, not just its source
						// string, to the listener.
						callback.onSourceSelected(tag.source);
						LogUtil.logDebug(SourceRatioMenu.this.tag, "select source:" + tag.source.source);
					}
					dismiss();
				}
			});
			item.setLayoutParams(layoutParams);
			sourceList.addView(item);
		}
	}

	/**
	 * Same restyling as ratioFocusListener, keyed on the source string instead of the ratio index.
	 */
	private View.OnFocusChangeListener sourceFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			MenuItemTag tag = (MenuItemTag) (v.getTag());
			ImageView checkIcon = tag.checkIcon;
			TextView label = tag.label;
			String source = tag.source.source;
			if (hasFocus) {
				if (selectedSource.equals(source)) {
					checkIcon.setImageResource(R.drawable.select_focus);
				} else {
					checkIcon.setVisibility(View.GONE);
				}
				v.setBackgroundResource(R.drawable.caption_selected);
				label.setTextColor(resources.getColor(R.color.player_item_noraml));
			} else {
				v.setBackgroundResource(R.drawable.caption_nofocus);
				if (selectedSource.equals(source)) {
					checkIcon.setImageResource(R.drawable.select_nofocus);
					label.setTextColor(resources.getColor(R.color.player_item_select));
				} else {
					checkIcon.setVisibility(View.GONE);
					label.setTextColor(resources.getColor(R.color.player_item_noraml));
				}
			}
		}
	};
	
	/**
	 * Posts on the Looper of the thread that built this menu, so that thread must have one.
	 */
	private Handler handler = new Handler();
	public void dismiss() {
		if (popup != null) {
			// Closes 100 ms after the call; the click handlers set the clicked background before
			// calling this.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					popup.dismiss();
				}
			}, 100);
		}
	}

	/**
	 * Has no effect before createWindow has created popup.
	 */
	private void attachDismissListener(PopupWindow.OnDismissListener dismissListener) {
		if (popup != null) {
			popup.setOnDismissListener(dismissListener);
		}
	}
}
