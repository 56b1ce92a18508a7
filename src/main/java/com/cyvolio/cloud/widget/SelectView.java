/*
 * Selectable caption row made of a focusable label and a check icon. The background, icon and text
 * colour follow focus and the selected flag, and clicking the label notifies an OnSelectListener.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.tvcloud.R;

public class SelectView extends RelativeLayout {

	public SelectView(Context context) {
		super(context);
		// Set before initViews, because the focus listener attached there reads colours from it.
		resources = context.getResources();
		initViews();
	}

	public SelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		resources = context.getResources();
		initViews();
	}

	public SelectView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		resources = context.getResources();
		initViews();
	}
	

	public void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.select_view, this,
				true);
		this.setBackgroundResource(R.drawable.caption_nofocus);
		checkIcon = (ImageView) findViewById(R.id.select);
		label = (TextView) findViewById(R.id.content);

		selected = false;

		// The label, not the icon, takes focus and clicks, which is why the listeners below are
		// attached to the label.
		checkIcon.setFocusable(false);
		checkIcon.setClickable(false);
		label.setFocusable(true);
		label.setClickable(true);
		this.setFocusable(true);
		this.setClickable(true);

		label.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus shows the focused check icon only when selected. Losing focus
				// keeps a selected row's icon but swaps in the unfocused image and the selected
				// text colour.
				if (hasFocus) {
					setBackgroundResource(R.drawable.caption_selected);
					if (selected) {
						checkIcon.setImageResource(R.drawable.select_focus);
						checkIcon.setVisibility(View.VISIBLE);
						label.setTextColor(resources.getColor(R.color.player_item_noraml));
					} else {
						checkIcon.setVisibility(View.GONE);
						label.setTextColor(resources.getColor(R.color.player_item_noraml));
					}
				} else {
					setBackgroundResource(R.drawable.caption_nofocus);
					if (selected) {
						checkIcon.setImageResource(R.drawable.select_nofocus);
						label.setTextColor(resources.getColor(R.color.player_item_select));
					} else {
						checkIcon.setVisibility(View.GONE);
						label.setTextColor(resources.getColor(R.color.player_item_noraml));
					}
				}

			}
		});

		label.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The clicked background stays until the label's next focus change replaces it.
				setBackgroundResource(R.drawable.caption_clicked);
				if (listener != null) {
					listener.onSelected(SelectView.this);
				}
			}
		});
	}
	
	public void setOnSelectListener(OnSelectListener l) {
		listener = l;
	}

	public void setChecked(boolean check) {
		selected = check;
		// Only true updates the views at once. False just clears the flag, and the icon and colour
		// change on the label's next focus change.
		if (selected) {
			checkIcon.setImageResource(R.drawable.select_nofocus);
			checkIcon.setVisibility(VISIBLE);
			label.setTextColor(resources.getColor(R.color.player_item_select));
		}
	}

	public void setText(String t) {
		label.setText(t);
	}

	public void setTextResource(int resId) {
		label.setText(resId);
	}

	private ImageView checkIcon;
	private TextView label;
	private OnSelectListener listener;
	private boolean selected = false;
	private Resources resources;

	public interface OnSelectListener {
		public void onSelected(View v);
	}
}
