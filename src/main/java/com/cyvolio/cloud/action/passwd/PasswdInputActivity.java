/*
 * Shows a PasswdInputView full screen for setting or cancelling the private password, as chosen by
 * the "private_input_mode" extra. It reports the outcome to the caller with result code 1. The
 * forgot-password key opens LoginActivity, and a result of 1 from that screen is passed straight
 * back to this activity's caller.
 */
package com.cyvolio.cloud.action.passwd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.a.a.c;
import com.cyvolio.cloud.XlShareApplication;
import com.cyvolio.cloud.action.login.LoginActivity;
import com.cyvolio.cloud.util.Settings;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.ToastUtil;

public class PasswdInputActivity extends Activity {

	private final String TAG = PasswdInputActivity.class.getName();

	private PasswdInputView passwdInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int mode = this.getIntent().getIntExtra("private_input_mode", 0);
		// Mode 0 is the extra's default, so with no mode given the activity closes without showing
		// anything.
		if (mode == 0) {
			finish();
		} else {
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			passwdInput = new PasswdInputView(this, inflater, mode, null);
			passwdInput
					.setListener(new PasswdInputView.PasswdInputListener() {

						@Override
						public void onPasswdResult(int mode) {
							// Only 10000 and 10001 finish the activity here; any other mode, such
							// as 10002, leaves it open.
							switch (mode) {
							case 10000: // new password set
							case 10001: { // password cancelled
								Intent intent = new Intent();
								intent.putExtra("private_input_mode",
										mode);
								
								// Removing the verified status stops it from outliving the
								// password that was just deleted.
								if (mode == 10001) {
									((XlShareApplication) getApplication())
										.settings
										.put(ToastUtil
												.getPasswdStatusKey(), null);
								}
								
								setResult(1, intent);
								finish();
							}
								break;
							}
						}

						@Override
						public void onForgetPasswd() {
							Intent intent = new Intent(PasswdInputActivity.this,
									LoginActivity.class);
							intent.putExtra("forget_passwd", "det_without_passwd");
							startActivityForResult(intent, Settings.REQUEST_CODE_LOGIN);
						}
					});

			setContentView(passwdInput.getRootView());
		}
	}
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtil.logDebug("passinput", "pasinput,requestCode:" + requestCode + ",resultCode:" + resultCode);
		// Only a result of 1 from the login screen closes this one; any other result leaves the
		// input open for another try.
		if (requestCode == Settings.REQUEST_CODE_LOGIN) { //loginactivity的返回
			if (resultCode == 1) {
				setResult(1, data);
				finish();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		c.a(PasswdInputActivity.class.getSimpleName());
		c.b(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		c.b(PasswdInputActivity.class.getSimpleName());
		c.a(this);
	}
}
