/*
 * Shows a single centered text view holding the app name and the version name, built in code
 * without a layout resource.
 */
package com.cyvolio.cloud;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.cyvolio.cloud.appinfo.DeviceInfo;

/**
 * The about screen that MoreFragment opens: the app's name and version.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setText(DeviceInfo.getAppName(this) + "\n" + DeviceInfo.getVersionName(this));
		setContentView(text);
	}
}
