/*
 * Shows the four display-ratio choices as rows inside BasePopupMenu's popup. addItems inflates one
 * row per ratio value, labels it from RATIO_NAMES, and marks the row equal to selectedRatio with
 * the check icon, highlight colour and a focus request. One shared focus listener swaps
 * backgrounds, check icons and colours as focus moves. A click sets the inherited dismissed flag,
 * reports the ratio to the listener and closes the popup, and the dismiss listener passes that
 * flag on through onMenuDismissed.
 */
package com.cyvolio.cloud.player.menu;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.tvcloud.R;

public class ResolutionRatioMenu extends BasePopupMenu {
	
	public String TAG = ResolutionRatioMenu.class.getName();
	/**
	 * Compared against each row's ratio value; it must be set before addItems runs for the right
	 * row to be marked, and it defaults to 0.
	 */
	private int selectedRatio;
	private RatioSelectListener listener;
	/**
	 * Indexed directly by ratio value, so every entry in ratioValues must lie in 0..3.
	 */
	public static int[] RATIO_NAMES = { R.string.tv_orig_screen, R.string.tv_full_screen,R.string.tv_screen_ratio_16_9, R.string.tv_screen_ratio_4_3 };
	private int[] ratioValues = { 0, 1, 2, 3 };
	private Resources resources;
	
	public ResolutionRatioMenu(Context context,LayoutInflater inflater, View anchorView,ResolutionRatioMenu.RatioSelectListener listener) {
		
		super(context,inflater, anchorView);
		this.listener = listener;
		resources = context.getResources();
		// Passes on the inherited dismissed flag, which an item click sets to true just before it
		// dismisses the popup.
		setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				if (ResolutionRatioMenu.this.listener != null) {
					ResolutionRatioMenu.this.listener.onMenuDismissed(dismissed);
				}
			} 
		});
	}
	
	public void setSelectedRatio(int selectedRatio) {
		this.selectedRatio = selectedRatio;
	}

	public int getSelectedRatio() {
		return selectedRatio;
	}

	@Override
	public void addItems(LinearLayout parent) {
		
		int width = (int) resources.getDimension(R.dimen.select_item_width1);
		int heigh = (int) resources.getDimension(R.dimen.select_item_height1);
		
		// One LayoutParams object with a right margin is shared by every row, so all rows get the
		// same size and spacing.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,heigh);
		int rightMargin = (int)resources.getDimension(R.dimen.select_item_marginRight);
		lp.setMargins(lp.leftMargin, lp.topMargin, rightMargin, lp.bottomMargin);
		
		for (int i = 0; i < ratioValues.length; i++) {
			
			int ratio = ratioValues[i];
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.select_resolution_ratio_option,null);
			ImageView selectImage = (ImageView)layout.findViewById(R.id.img_select);
			TextView tagName = (TextView)layout.findViewById(R.id.tag_name);
			RatioViewHolder holder = new RatioViewHolder();
			holder.checkIcon = selectImage;
			holder.labelView = tagName;
			holder.ratioIndex = ratio;
			layout.setTag(holder);
			
			holder.labelView.setText(RATIO_NAMES[ratio]);
			layout.setBackgroundResource(R.drawable.caption_nofocus);
			layout.setOnFocusChangeListener(focusListener);
			
			// Only the row for the current ratio starts with the check icon and highlight colour,
			// and it asks for focus so the popup opens on it.
			if (ratio == selectedRatio) {
				
				holder.labelView.setTextColor(resources.getColor(R.color.player_item_select));
				holder.checkIcon.setImageResource(R.drawable.select_nofocus);
				holder.checkIcon.setVisibility(ImageView.VISIBLE);
				layout.requestFocus();
			} else {
				
				holder.labelView.setTextColor(resources.getColor(R.color.player_item_noraml));
				holder.checkIcon.setVisibility(ImageView.GONE);
			}
			
			layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The clicked row shows the pressed background, and outside is always false
					// for choices made from this menu.
					v.setBackgroundResource(R.drawable.caption_clicked);
					dismissed = true;
					if (ResolutionRatioMenu.this.listener != null) {
						ResolutionRatioMenu.this.listener.onRatioSelected(((RatioViewHolder)v.getTag()).ratioIndex,false);
						LogUtil.logDebug(TAG, "select ratio:" + ((RatioViewHolder)v.getTag()).ratioIndex);
					}
					ResolutionRatioMenu.this.dismiss();
				}
			});
			
			layout.setLayoutParams(lp);
			parent.addView(layout);
		}
	}
	
	/**
	 * When focused, the selected row switches to the focus check icon and other rows keep the icon
	 * hidden; either way the label reverts to the normal colour. When focus leaves, the selected
	 * row gets its check icon and highlight colour back.
	 */
	private OnFocusChangeListener focusListener = new OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			
			RatioViewHolder holder = (RatioViewHolder) v.getTag();
			ImageView checkIcon = holder.checkIcon;
			TextView labelView = holder.labelView;
			int ratio = holder.ratioIndex;
			
			if (hasFocus) {
				if (selectedRatio == ratio) {
					checkIcon.setImageResource(R.drawable.select_focus);
				} else {
					checkIcon.setVisibility(ImageView.GONE);
				}
				v.setBackgroundResource(R.drawable.caption_selected);
				labelView.setTextColor(resources.getColor(R.color.player_item_noraml));
			} else {
				
				v.setBackgroundResource(R.drawable.caption_nofocus);
				if (selectedRatio == ratio) {
					checkIcon.setImageResource(R.drawable.select_nofocus);
					labelView.setTextColor(resources.getColor(R.color.player_item_select));
				} else {
					checkIcon.setVisibility(ImageView.GONE);
					labelView.setTextColor(resources.getColor(R.color.player_item_noraml));
				}
			}
		}
	};
	
	class RatioViewHolder {
		public ImageView checkIcon;
		public TextView labelView;
		public int ratioIndex;
	}
	
	/**
	 * outside tells the listener whether the ratio change came from somewhere other than this
	 * menu; this class only ever passes false.
	 */
	public interface RatioSelectListener {
		/**切换画面比例*/
		void onRatioSelected(int ratio,boolean outside);
		void onMenuDismissed(boolean dismissed);
	}
}
