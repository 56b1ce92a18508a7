/*
 * Lists subtitle choices in the shared popup menu: a cancel-all entry first, then one entry per
 * caption from the CaptionLoader, with the current caption checked and focused. Picking an entry
 * sets dismissed, passes the chosen caption to the listener and closes the menu, and the dismiss
 * listener then reports whether a pick happened. setCaptionManager must be called before show,
 * because addItems reads from it.
 */
package com.cyvolio.cloud.player.menu;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.cyvolio.cloud.manager.CaptionLoader;
import com.cyvolio.cloud.model.VideoCaption;
import com.cyvolio.cloud.widget.SelectView;
import com.cyvolio.tvcloud.R;

import java.util.ArrayList;

public class CaptionMenu extends BasePopupMenu {

	public interface CaptionMenuListener {
		public void onCaptionSelected(VideoCaption caption);
		public void onDismissed(boolean userSelected);
	}
	
	public String tag = CaptionMenu.class.getName();
	private CaptionLoader captionManager;
	private CaptionMenuListener callback;
	private Resources resources;
	
	public CaptionMenu(Context context, LayoutInflater inflater, View anchor, CaptionMenuListener callback) {
		super(context, inflater, anchor);
		this.callback = callback;
		resources = context.getResources();
		// Registered in the constructor so it is in place before the first show creates the popup;
		// dismissed is true only if an entry was picked since the last show.
		setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				if (CaptionMenu.this.callback != null)
				{
					CaptionMenu.this.callback.onDismissed(CaptionMenu.this.dismissed);
				}
			}
			
		});
	}
	
	public void setCaptionManager(CaptionLoader captionManager) {
		this.captionManager = captionManager;
	}
	
	@Override
	public void addItems(LinearLayout itemList) {
		VideoCaption currentCaption = captionManager.getCurrentCaption();
		ArrayList<VideoCaption> captionList = captionManager.getCaptionList();
		int width = (int) resources.getDimension(R.dimen.select_item_width);
		int height = (int) resources.getDimension(R.dimen.select_item_height);
		// One LayoutParams instance is shared by every entry, so all entries get the same size and
		// right margin.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
		int marginRight = (int) resources.getDimension(R.dimen.select_item_marginRight);
		layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, marginRight, layoutParams.bottomMargin);

		SelectView option = (SelectView) inflater.inflate(R.layout.select_caption_option, null);
		option.setTextResource(R.string.cancel_all_caption);
		// Stands for no caption: selecting it hands the listener a caption whose scid is empty.
		VideoCaption cancelCaption = new VideoCaption();
		cancelCaption.scid = "";
		if (currentCaption == null) {
			option.setChecked(true);
		}
		option.setTag(cancelCaption);
		option.setOnSelectListener(optionClickListener);
		option.setLayoutParams(layoutParams);
		itemList.addView(option);
	
		for (int i = 0; i < captionList.size(); i++) {
			option = (SelectView) inflater.inflate(R.layout.select_caption_option, null);
			VideoCaption caption = captionList.get(i);
			option.setTag(caption);
			option.setText(caption.sname);
			if (currentCaption != null) {
				// Matches on scid; when a current caption exists but no caption in the list
				// matches it, no entry is checked.
				if (caption.scid.equals(currentCaption.scid)) {
					option.setChecked(true);
					option.requestFocus();
				}
			}
			option.setOnSelectListener(optionClickListener);
			option.setLayoutParams(layoutParams);
			itemList.addView(option);
		}
	}

	private SelectView.OnSelectListener optionClickListener = new SelectView.OnSelectListener() {
		@Override
		public void onSelected(View v) {
			dismissed = true;
			if (callback != null) {
				callback.onCaptionSelected((VideoCaption) v.getTag());
			}
			dismiss();
		}
	};
	
}
