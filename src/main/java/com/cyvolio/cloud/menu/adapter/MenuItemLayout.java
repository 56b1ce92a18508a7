/*
 * Stacks two views vertically for one list row: a content view and a menu bar passed to the
 * constructor. showMainView and hideMainView switch the bar between VISIBLE and GONE. The caller
 * adds the content through setContentView before the bar through attachMainView, and that order
 * puts the bar underneath.
 */
package com.cyvolio.cloud.menu.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

@SuppressLint("ViewConstructor")
public class MenuItemLayout extends LinearLayout {

	private View contentView;
	private View mainView;
	private long itemId;

	public MenuItemLayout(Context context, View mainView) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		this.mainView = mainView;
	}

	public void attachMainView() {
		if (mainView.getParent() == null) {
			addView(mainView);
		}
	}

	/**
	 * Only the first view is added; later calls just replace the reference. The wrapped adapter
	 * therefore has to return the view it was given, or the new one never joins the layout.
	 */
	public void setContentView(View contentView) {
		if (this.contentView == null && contentView.getParent() == null) {
			addView(contentView);
		}
		this.contentView = contentView;
	}

	public View getContentView() {
		return contentView;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	public boolean isMainViewHidden() {
		return this.mainView.getVisibility() == View.GONE;
	}

	public void showMainView() {
		mainView.setVisibility(View.VISIBLE);
	}

	public void hideMainView() {
		mainView.setVisibility(View.GONE);
	}

	public View getMainView() {
		return mainView;
	}

}
