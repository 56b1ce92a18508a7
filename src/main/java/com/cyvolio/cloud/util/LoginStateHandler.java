/*
 * Reacts to login state changes from UserManager: it first passes loadingView to
 * ToastUtil.dismiss, then reports the outcome only when the change came with a LoginOption whose
 * autoLoginFlag is set. A change to LOGINED shows a short toast; any other target state shows a
 * dialog whose button runs retryListener and which a touch outside cannot dismiss.
 * sendKickoutBroadcast works on its own and broadcasts the kickout action through the application
 * instance.
 */
package com.cyvolio.cloud.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.cyvolio.cloud.XlShareApplication;
import com.cyvolio.cloud.manager.UserManager.LoginOption;
import com.cyvolio.cloud.manager.UserManager.LoginState;
import com.cyvolio.cloud.view.CustomAlertDialog;
import com.cyvolio.cloud.view.CustomAlertDialog.Builder;
import com.cyvolio.cloud.view.ProgressBarDialog;

public class LoginStateHandler implements
		com.cyvolio.cloud.manager.UserManager.LoginStateListener {

	public static void sendKickoutBroadcast() {
		Intent i = new Intent("com.cyvolio.cloud.ACTION_KICKOUT");
		XlShareApplication.instance.sendBroadcast(i);
	}

	private Activity activity;

	private ProgressBarDialog loadingView;

	private CustomAlertDialog dialog;

	private DialogInterface.OnClickListener retryListener;

	@Override
	public void onChange(LoginState from, LoginState to, Object param2) {
		ToastUtil.dismiss(loadingView);
		boolean retry = false;
		if (param2 != null) {
			if (param2 instanceof LoginOption) {
				LoginOption option = (LoginOption) param2;
				retry = option.autoLoginFlag;
			}
		}
		// Changes without that flag, including a null or non-LoginOption param2, end here after
		// the dismiss.
		if (!retry)
			return;

		if (to == LoginState.LOGINED) {
			ToastUtil.showToast(activity, "重新登录成功", Toast.LENGTH_SHORT);
		} else {
			Builder b = new Builder(activity);
			b.setMessage("重新登录失败,是否重试");
			b.setPositiveButton("重新登录", retryListener);
			dialog = b.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}
}
