/*
 * Shows whether a private password is set and opens PasswdInputActivity to turn it on or off. The
 * screen is inflated once and rebuilt from the stored password on every onResume, which also
 * refreshes hasSetPrivatePwd, the flag that onClick and onActivityResult read. When
 * PasswdInputActivity returns result code 1, a toast reports the change, and this activity passes
 * the result on to its caller and finishes.
 */
package com.cyvolio.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.analytics.agent.Analytics;
import com.cyvolio.cloud.action.passwd.PasswdInputActivity;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.PrefsHelper;
import com.cyvolio.cloud.util.Settings;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.tvcloud.R;

public class SettingPrivatePwdActivity extends Activity implements
		View.OnClickListener {

	private String TAG=SettingPrivatePwdActivity.class.getName();
	
	private PrefsHelper sharePrefence;
	/**
	 * Mirrors the stored password state as of the last displayPrivateInfo call; onResume runs it
	 * before any click can arrive.
	 */
	private boolean hasSetPrivatePwd = false;
	private LayoutInflater inflater;
	private View view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharePrefence = PrefsHelper.from(this);
		LogUtil.logDebug("settingPasswd", "settingPasswd onCreate");
	}

	private void displayPrivateInfo() {
		// The layout is inflated only once and reused, yet setContentView still runs on each
		// refresh.
		if (inflater == null || view == null) {
			inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.activity_setting_private_pwd, null);
		}
		String pwd = sharePrefence.getString(ToastUtil.getPrivatePwdKey(),
				null);

		TextView tv = (TextView) view.findViewById(R.id.tv_private_open_close);

		TextView ivBtnView = (TextView) view
				.findViewById(R.id.iv_private_open_close);
		int resid;
		int backid;
		// Only a stored value of exactly four characters counts as set; null or any other length
		// shows the off state.
		if (pwd != null && pwd.length() == 4) {
			// 已开启
			resid = R.string.private_pwd_open;
			backid = R.drawable.private_pwd_close_focus;
			hasSetPrivatePwd = true;
		} else {
			// 已关闭
			resid = R.string.private_pwd_close;
			backid = R.drawable.private_pwd_open_focus;
			hasSetPrivatePwd = false;
		}
		tv.setText(resid);
		ivBtnView.setBackgroundResource(backid);
		// Set again on each refresh, replacing the earlier listener on the same reused view.
		ivBtnView.setOnClickListener(this);
		setContentView(view);
	}

	@Override
	protected void onResume() {
		LogUtil.logDebug("settingPasswd", "settingPasswd onResume");
		super.onResume();
		displayPrivateInfo();
		Analytics.beginPage("SettingPrivatePwdActivity");
		Analytics.onResume(this);
	}

	public void onPause() {
		super.onPause();
		Analytics.endPage("SettingPrivatePwdActivity");
		Analytics.onPause(this);
	}

	public void onClick(View v) {
		TextView ivBtnView = (TextView) view
				.findViewById(R.id.iv_private_open_close);
		// The mode extra selects the flow in PasswdInputActivity: 10001 when a password is set,
		// 10000 when not. Both flows use the same request code.
		if (hasSetPrivatePwd) {
			// 已开启,关闭
			ivBtnView.setBackgroundResource(R.drawable.private_pwd_close_select);
			Intent intent = new Intent();
			intent.putExtra("private_input_mode", 10001);
			intent.setClass(this, PasswdInputActivity.class);
			startActivityForResult(intent, Settings.REQUEST_CODE_PASSWD_INPUT);
		} else {
            ivBtnView.setBackgroundResource(R.drawable.private_pwd_open_select);

			Intent intent = new Intent();
			intent.putExtra("private_input_mode", 10000);
			intent.setClass(this, PasswdInputActivity.class);
			startActivityForResult(intent, Settings.REQUEST_CODE_PASSWD_INPUT);
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		LogUtil.logDebug("return", "onActivityResult settingPwd,requestCode:"
				+ requestCode + ",resultcode:" + resultCode);

		// requestCode is not checked, so any result code of 1 is handled. The message is chosen
		// from hasSetPrivatePwd as it was before the change, and data goes to this activity's
		// caller unchanged.
		if (resultCode == 1) {
			String msg = hasSetPrivatePwd ? "已关闭隐私密码" : "已开启隐私密码";
			ToastUtil.showToast(this, msg, 0);
			setResult(1, data);
			finish();
		}

	}
}
