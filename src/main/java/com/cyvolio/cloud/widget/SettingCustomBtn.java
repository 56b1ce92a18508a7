/*
 * Settings row made of a radio image and a label. Checking it shows the green radio and a
 * highlight text colour, and the background reflects centre or enter presses made while the row is
 * focused.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.tvcloud.R;

public class SettingCustomBtn extends LinearLayout {

	public SettingCustomBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.setting_custom_item, this);
		// Only this constructor inflates the layout and binds radioImage and label, so setChecked
		// and setText depend on it.
		radioImage = (ImageView) findViewById(R.id.imageView1_radio);
		label = (TextView) findViewById(R.id.textView1);
		
	}
	
	public SettingCustomBtn(Context context) {
		super(context);
	}
	
	public void setChecked(boolean check) {
		checked = check;
		// Unchecking hides the radio with INVISIBLE rather than GONE, so the row keeps its layout
		// space.
		if (checked) {
			radioImage.setVisibility(View.VISIBLE);
			radioImage.setImageResource(R.drawable.radio_click_green);
			label.setTextColor(Color.parseColor("#43e5ff"));
		} else {
			radioImage.setVisibility(View.INVISIBLE);
			label.setTextColor(Color.parseColor("#ffffff"));
		}
	}
	
	public boolean isChecked() {
		return checked;
	}
	public void setText(String t) {
		label.setText(t);
	}
	
	public ImageView radioImage;
	public TextView label;
	private boolean checked;
	
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogUtil.logDebug("SettingCustomBtn", "onKeyDown:" + keyCode + ",id:" + getId());
		// A key-down while focused shows the pressed background; the event is still passed on to
		// the base class.
		if (isFocused() && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
			setBackgroundResource(R.drawable.setting_item_btn_sel);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		LogUtil.logDebug("SettingCustomBtn", "onKeyUp:" + keyCode + ",id:" + getId());
		// Releasing the key restores the focus background, or clears the background with 0 if
		// focus has moved away.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
			if (isFocused()) {
				setBackgroundResource(R.drawable.setting_item_btn_focus);
			} else {
				setBackgroundResource(0);
			}
		}
		return super.onKeyUp(keyCode, event);
	}
}
