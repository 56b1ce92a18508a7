/*
 * Shows a settings screen of ten custom radio buttons in three groups (resolution, screen,
 * subtitle), each group backed by an int stored through PrefsHelper. onCreate checks the stored
 * choice in each group, then gives every button its label and its click and focus listeners, and
 * onStart moves focus to the first resolution button. A click reports to HaboReporter, unchecks
 * the whole group, checks the pressed button and writes that button's int back under the group's
 * key. Focus changes only restyle a button's background, label colour and radio image.
 */
package com.cyvolio.cloud;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.analytics.agent.Analytics;
import com.cyvolio.cloud.provider.stats.HaboReporter;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.PrefsHelper;
import com.cyvolio.cloud.widget.SettingCustomBtn;
import com.cyvolio.tvcloud.R;

public class SettingItemActivity extends Activity implements
		View.OnClickListener, View.OnFocusChangeListener {

	private String TAG=SettingItemActivity.class.getName();
	
	/**
	 * Created in onCreate before initRadioGroup; every init and click handler reads or writes the
	 * stored choices through it.
	 */
	private PrefsHelper sharePrefence;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_item);
		sharePrefence = PrefsHelper.from(this);
		// Needs setContentView and sharePrefence already done, since it looks buttons up by id and
		// reads stored values.
		initRadioGroup();

		// viewIds and labels are parallel arrays: labels[i] becomes the text of viewIds[i], so
		// both must keep the same length and order.
		int viewIds[] = { R.id.radioResolution1, R.id.radioResolution2,
				R.id.radioResolution3, R.id.radioResolution4,
				R.id.radioScreen1, R.id.radioScreen2, R.id.radioScreen3,
				R.id.radioScreen4, R.id.radioSubtitle1, R.id.radioSubtitle2 };
		String labels[] = { "标清", "高清", "超清", "智能超清", "4:3", "16:9", "满屏", "原始",
				"开启", "关闭" };

		for (int i = 0; i < viewIds.length; ++i) {
			SettingCustomBtn radio = (SettingCustomBtn) findViewById(viewIds[i]);
			radio.setOnFocusChangeListener(this);
			radio.setOnClickListener(this);
			radio.setText(labels[i]);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		SettingCustomBtn resRadio1 = (SettingCustomBtn) findViewById(R.id.radioResolution1);
		// requestFocus returns false when the view cannot take focus; the result is only logged.
		boolean bret = resRadio1.requestFocus();
		LogUtil.logDebug("SettingItemActivity", "onStart bret:" + bret);
	}

	void initRadioGroup() {
		initResolution();
		initScreen();
		initSubtitle();
	}

	/**
	 * Maps stored 0..3 to radioResolution1..4 in order; with nothing stored, the default 1 checks
	 * radioResolution2. Any other value leaves every resolution button unchecked.
	 */
	void initResolution() {
		int resolution = sharePrefence.getInt(
				"setting_resolution", 1);
		SettingCustomBtn r = null;
		if (resolution == 0) {
			r = (SettingCustomBtn) findViewById(R.id.radioResolution1);
		} else if (resolution == 1) {
			r = (SettingCustomBtn) findViewById(R.id.radioResolution2);

		} else if (resolution == 2) {
			r = (SettingCustomBtn) findViewById(R.id.radioResolution3);
		} else if (resolution == 3) {
			r = (SettingCustomBtn) findViewById(R.id.radioResolution4);
		}
		if (null != r) {
			r.setChecked(true);
			LogUtil.logDebug("SettingItemActivity", "init resolution, value " + resolution + ", id " + r.getId());
		}
	}

	/**
	 * The mapping runs in reverse: stored 3 checks radioScreen1, and stored 0 (the default) checks
	 * radioScreen4, matching what onScreenClick writes. Values outside 0..3 check nothing.
	 */
	void initScreen() {
		int screen = sharePrefence.getInt(
				"setting_screen", 0);
		SettingCustomBtn r = null;
		if (screen == 3) {
			r = (SettingCustomBtn) findViewById(R.id.radioScreen1);
		} else if (screen == 2) {
			r = (SettingCustomBtn) findViewById(R.id.radioScreen2);

		} else if (screen == 1) {
			r = (SettingCustomBtn) findViewById(R.id.radioScreen3);
		} else if (screen == 0) {
			r = (SettingCustomBtn) findViewById(R.id.radioScreen4);
		}
		if (null != r) {
			r.setChecked(true);
			LogUtil.logDebug("SettingItemActivity", "init screen, value " + screen + ", id " + r.getId());
		}
	}

	/**
	 * Stored 1 (the default) checks radioSubtitle1 and stored 0 checks radioSubtitle2; any other
	 * value checks neither.
	 */
	void initSubtitle() {
		int autoSubtitle = sharePrefence.getInt(
				"setting_autosubtitle", 1);

		SettingCustomBtn r = null;
		if (autoSubtitle == 0) {
			r = (SettingCustomBtn) findViewById(R.id.radioSubtitle2);
		}

		if (autoSubtitle == 1) {
			r = (SettingCustomBtn) findViewById(R.id.radioSubtitle1);
		}
		if (null != r) {
			r.setChecked(true);
			LogUtil.logDebug("SettingItemActivity", "init subtitle, value " + autoSubtitle + ", id " + r.getId());
		}
	}

	/**
	 * Casts without a check, so it must only be attached to SettingCustomBtn views; onCreate
	 * attaches it to the ten buttons alone.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		SettingCustomBtn r = (SettingCustomBtn) v;

		LogUtil.logDebug("SettingCustomBtn:", "onFocusChanged gainFocus:"
				+ hasFocus + ",id:" + r.getId());
		// Focused: focus background and white label, plus the white radio image when checked.
		// Unfocused: background cleared and the green radio image set, and a checked button also
		// gets its label recoloured.
		if (hasFocus) {
			r.setBackgroundResource(R.drawable.setting_item_btn_focus);
			r.label.setTextColor(Color.parseColor("#ffffff"));
			if (true == r.isChecked()) {
				r.radioImage.setImageResource(R.drawable.radio_click_white);
			}
		} else {
			r.setBackgroundResource(0);

			if (true == r.isChecked()) {
				r.label.setTextColor(Color.parseColor("#43e5ff"));
				r.radioImage.setImageResource(R.drawable.radio_click_green);
			} else {
				r.radioImage.setImageResource(R.drawable.radio_click_green);
			}
		}
	}

	public void onClick(View v) {
		LogUtil.logDebug("SettingItemActivity", "onClick " + v.getId());

        // Reported on every click before dispatch, whichever group the button belongs to.
        HaboReporter.getInstance().reportSetting();
		// An id outside the three groups matches no case, so nothing changes.
		switch (v.getId()) {
		case R.id.radioResolution1:
		case R.id.radioResolution2:
		case R.id.radioResolution3:
		case R.id.radioResolution4:
			onResolutionClick(v);
			break;
		case R.id.radioScreen1:
		case R.id.radioScreen2:
		case R.id.radioScreen3:
		case R.id.radioScreen4:
			onScreenClick(v);
			break;
		case R.id.radioSubtitle1:
		case R.id.radioSubtitle2:
			onSubtitleClick(v);
			break;
		}
	}

	/**
	 * Clears all four buttons first so only the clicked one stays checked, then stores its index:
	 * radioResolution3 writes 2, which initResolution maps back to radioResolution3 on the next
	 * launch.
	 */
	private void onResolutionClick(View v) {
		int[] ids = { R.id.radioResolution1, R.id.radioResolution2,
				R.id.radioResolution3, R.id.radioResolution4 };
		for (int i = 0; i < ids.length; ++i) {
			SettingCustomBtn r = (SettingCustomBtn) findViewById(ids[i]);
			r.setChecked(false);
		}
		SettingCustomBtn r = (SettingCustomBtn) v;
		r.setChecked(true);
		switch (v.getId()) {
		case R.id.radioResolution1:
			sharePrefence.putInt(
					"setting_resolution", 0);
			break;
		case R.id.radioResolution2:
			sharePrefence.putInt(
					"setting_resolution", 1);
			break;
		case R.id.radioResolution3:
			sharePrefence.putInt(
					"setting_resolution", 2);
			break;
		case R.id.radioResolution4:
			sharePrefence.putInt(
					"setting_resolution", 3);
			break;
		}
	}

	/**
	 * Same pattern as onResolutionClick but with the reversed numbering, e.g. radioScreen2 writes
	 * 2 and radioScreen1 writes 3, as initScreen expects.
	 */
	private void onScreenClick(View v) {
		int[] ids = { R.id.radioScreen1, R.id.radioScreen2, R.id.radioScreen3,
				R.id.radioScreen4 };
		for (int i = 0; i < ids.length; ++i) {
			SettingCustomBtn r = (SettingCustomBtn) findViewById(ids[i]);
			r.setChecked(false);
		}
		SettingCustomBtn r = (SettingCustomBtn) v;
		r.setChecked(true);
		switch (v.getId()) {
		case R.id.radioScreen1:
			sharePrefence.putInt(
					"setting_screen", 3);
			break;
		case R.id.radioScreen2:
			sharePrefence.putInt(
					"setting_screen", 2);
			break;
		case R.id.radioScreen3:
			sharePrefence.putInt(
					"setting_screen", 1);
			break;
		case R.id.radioScreen4:
			sharePrefence.putInt(
					"setting_screen", 0);
			break;
		}
	}

	/**
	 * radioSubtitle1 stores 1 and radioSubtitle2 stores 0, mirroring initSubtitle.
	 */
	private void onSubtitleClick(View v) {
		int[] ids = { R.id.radioSubtitle1, R.id.radioSubtitle2 };
		for (int i = 0; i < ids.length; ++i) {
			SettingCustomBtn r = (SettingCustomBtn) findViewById(ids[i]);
			r.setChecked(false);
		}
		SettingCustomBtn r = (SettingCustomBtn) v;
		r.setChecked(true);
		switch (v.getId()) {
		case R.id.radioSubtitle1:
			sharePrefence.putInt(
					"setting_autosubtitle", 1);
			break;
		case R.id.radioSubtitle2:
			sharePrefence.putInt(
					"setting_autosubtitle", 0);
			break;
		}
		
	}
	
	public void onResume() {
		super.onResume();
		// beginPage and endPage are paired across onResume and onPause under the same page name.
		Analytics.beginPage("SettingItemActivity");
		Analytics.onResume(this);
	}

	public void onPause() {
		super.onPause();
		Analytics.endPage("SettingItemActivity");
		Analytics.onPause(this);
	}
}
