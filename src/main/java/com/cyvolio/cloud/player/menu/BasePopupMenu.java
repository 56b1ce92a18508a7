/*
 * Base for full-screen popup menus whose items are supplied by subclasses through addItems. show
 * builds the popup on first use, then on every call resets dismissed, clears and refills the item
 * row and plays the show animation. dismiss closes the window after a short delay. Subclasses set
 * dismissed to report how the menu closed.
 */
package com.cyvolio.cloud.player.menu;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.tvcloud.R;

public abstract class BasePopupMenu {
	private Context context;
	private View anchor;
	protected boolean dismissed = false;
	private PopupWindow popup;
	private LinearLayout itemList;
	private HorizontalScrollView scrollView;
	private Animation showAnimation;
	protected LayoutInflater inflater;
	private PopupWindow.OnDismissListener dismissListener;
	private Handler handler = new Handler();

	public BasePopupMenu(Context context, LayoutInflater inflater, View anchor) {
		this.inflater = inflater;
		this.context = context;
		this.anchor = anchor;
	}

	public abstract void addItems(LinearLayout itemList);
	
	private void createPopup() {
		View view = inflater.inflate(R.layout.menu_window, null);
		scrollView = (HorizontalScrollView) view.findViewById(R.id.scroll_view);
		itemList = (LinearLayout) view.findViewById(R.id.menu_item_list);
		// -1 is MATCH_PARENT for both width and height, so the window covers its parent.
		popup = new PopupWindow(view, -1, -1);
		popup.setFocusable(true);
		popup.setTouchable(true);
		// PopupWindow needs a non-null background to react to outside touches and the back key.
		popup.setBackgroundDrawable(new BitmapDrawable());
		showAnimation = AnimationUtils.loadAnimation(context, R.anim.menushow);
		// The listener is applied only here, when the popup is created, so setOnDismissListener
		// must run before the first show.
		if (dismissListener != null) {
			popup.setOnDismissListener(dismissListener);
		}
	}

	public void show() {
		if (popup == null) {
			createPopup();
		}
		dismissed = false;
		itemList.removeAllViews();
		addItems(itemList);
		LogUtil.logDebug("MenuWindow", "showAtLocation");
		popup.showAtLocation(anchor, Gravity.TOP, 0, 0);
		scrollView.startAnimation(showAnimation);
	}

	public void dismiss() {
		if (popup != null) {
			// Closes 100 ms after the call; popup is read when the runnable runs on the handler's
			// thread.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					popup.dismiss();
				}
			}, 100);
		}
	}
	
	protected void setOnDismissListener(PopupWindow.OnDismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}
}
