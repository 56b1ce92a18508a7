/*
 * Shows a full-width menu at the bottom of the anchor's window, holding a search button. show
 * builds a new popup each time and focuses the button. A click reports a menu entrance, starts the
 * search activity and dismisses the menu; pressing Menu on the button also dismisses it.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.cyvolio.cloud.SearchActivity;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.tvcloud.R;

public class OptionMenuPopup {

	public Context context;
	private LayoutInflater inflater;
	private PopupWindow popupWindow;
	private View anchor;
	private Resources resources;

	private Button searchButton;
	/**
	 * Set true by show and false by dismiss.
	 */
	public boolean showing = false;
	private Handler handler = new Handler();

	public OptionMenuPopup(Context context, LayoutInflater inflater, View anchor) {
		this.inflater = inflater;
		this.context = context;
		this.anchor = anchor;
		this.resources = context.getResources();
	}

	public void show() {
		View popupView = inflater.inflate(R.layout.tv_option_menu, null);

		popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		// On PopupWindow, a background is what lets outside touches and Back dismiss the window.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		searchButton = (Button) popupView.findViewById(R.id.search_button);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogUtil.logDebug("menu", "click");
				StatisticsReporter.getInstance().reportEntrance(StatisticsReporter.EntranceSource.Menu);
				Intent searchIntent = new Intent(context,SearchActivity.class);
				context.startActivity(searchIntent);
				dismiss();
			}
		});
		searchButton.setOnKeyListener(new View.OnKeyListener() {
			
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				 // Only the key-down of Menu dismisses; any other key returns false and keeps
				 // default handling.
				 if(keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN){
					 dismiss();
					 return true;
				 }
				 return false;
			}
		});
		popupWindow.showAtLocation(this.anchor, Gravity.BOTTOM, 0, 0);
		searchButton.requestFocus();
		showing = true;
	}

	/**
	 * Needs a prior show, since popupWindow stays null until then.
	 */
	public void dismiss() {
		showing = false;
		popupWindow.dismiss();
	}

}
