/*
 * Shows either a sign-in screen or, for a signed-in user, an account screen with a logout action,
 * and drives password and QR-code sign-in through the UserManager singleton. The activity
 * registers as a login-state listener in onCreate and unregisters in onDestroy. onChange reacts to
 * the resulting state by saving credentials or session, tearing down the QR flow and finishing. A
 * QrCodeThread reports progress to loginHandler, which stores the QR id, draws the image and signs
 * in by session once the code is scanned. Re-check mode is started with a forget_passwd extra; in
 * it, every sign-in first logs out, and logoutCallback then performs the stored sign-in.
 */
package com.cyvolio.cloud.action.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.agent.Analytics;
import com.cyvolio.cloud.XlShareApplication;
import com.cyvolio.cloud.box.BoxUtil;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.manager.UserManager.LoginState;
import com.cyvolio.cloud.manager.UserManager.LoginStateListener;
import com.cyvolio.cloud.qrlogin.QrCodeApi;
import com.cyvolio.cloud.remote.RemoteManager;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.PrefsHelper;
import com.cyvolio.cloud.util.Settings;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.widget.CommonHeaderView;
import com.cyvolio.cloud.widget.LogoutFocusLayout;
import com.cyvolio.tvcloud.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener,
		LoginStateListener {
	public static final String TAG = LoginActivity.class.getName();

	private EditText mEditUsername;
	private EditText mEditPassword;
	private RelativeLayout mBtnLogin;
	private String mAccount;
	private String mPassword;
	private View rootView;
	private PrefsHelper sharePrefence;
	private XlShareApplication application;
	/**
	 * Selects the password-only path. When true, the username watcher and QR thread are skipped
	 * and the login button calls checkPrivatePwd instead of initLogin.
	 */
	private boolean mIsForgetPwdUI = false;
	/**
	 * User id captured on entry in re-check mode. onChange compares it with the id that signs in
	 * afterwards.
	 */
	private long mUserid = 0;
	/**
	 * Set when the activity starts with a forget_passwd extra. It changes the title, sends every
	 * sign-in through a logout first, and selects the private-password result path in onChange.
	 */
	private boolean mIsCheckLogin = false;
	/**
	 * These mCheck fields hold a pending sign-in while logout runs: either a session from a QR
	 * scan or a typed username and password. logoutCallback uses them and then clears them.
	 */
	private String mCheckSessionid = "";
	private long mCheckUserid = 0;
	private String mCheckUsername = "";
	private String mCheckPwd = "";
	/**
	 * Tells onChange whether the completed sign-in came from a session. If so, onChange saves the
	 * session instead of the typed credentials.
	 */
	private boolean mIsSessionLogin = false;

	private ImageView qrimg;
	private TextView qrlbl03;

	/**
	 * QR id delivered by handler message 1. DelUUID sends it for deletion once sign-in succeeds.
	 */
	private String current_uuid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		sharePrefence = PrefsHelper.from(this);
		application = (XlShareApplication) getApplication();

		// Only the presence of the extra matters; its value is never read.
		if (getIntent().getStringExtra("forget_passwd") != null) {
			mUserid = UserManager.getInstance().getUserId();
			mIsCheckLogin = true;
		}

		LoginState mLoginState = UserManager.getInstance().getLoginState();
		LogUtil.logDebug("LoginActivity", "login state now " + mLoginState);

		// If the state is neither COMMON nor LOGINED and re-check mode is off, no content view is
		// set, and only the listener registered below reacts to the outcome.
		if (mLoginState == LoginState.COMMON || mIsCheckLogin) {

			
			rootView = LayoutInflater.from(this).inflate(
					R.layout.login_new, null);
			setContentView(rootView);


			if (mIsCheckLogin) {
				CommonHeaderView mCommonHeaderView = (CommonHeaderView) findViewById(R.id.title);
				mCommonHeaderView.setTitle(getString(R.string.forget_tip));
			}
			
			sharePrefence = PrefsHelper.from(this);
			// Last username typed on this screen, saved by initLogin. initView falls back to it
			// when no saved account exists.
			mAccountOld = sharePrefence.getString("login_username_default", null);

			qrimg = (ImageView) rootView.findViewById(R.id.qrimg);
			qrlbl03 = (TextView) rootView.findViewById(R.id.qrlbl03);

	        // Only this branch assigns loginText, which is why logoutCallback null-checks it.
	        loginText = (TextView)findViewById(R.id.tv_btn_login);
	        
			initView();
		} else if (mLoginState == LoginState.LOGINED) {
			String account = UserManager.getInstance().getSavedAccount();
			// The nickname is shown when non-empty, otherwise the account name.
			String nickname = UserManager.getInstance().getMemberInfo()._nickname;

			rootView = LayoutInflater.from(this).inflate(
					R.layout.logout, null);
	        RelativeLayout _layout_xl_logout = (RelativeLayout) rootView
	                .findViewById(R.id.LayoutMainAccount_left);
			((TextView) _layout_xl_logout.findViewWithTag("ACCOUNT_TEXT"))
					.setText((nickname.length() != 0) ? nickname : account);

			ImageView vipIcon = (ImageView) _layout_xl_logout
					.findViewWithTag("VIP_ICON");
			TextView vipInfo = (TextView) _layout_xl_logout
					.findViewWithTag("VIP_INFO");
			vipInfo.setVisibility(View.VISIBLE);

			if (UserManager.getInstance().getMemberInfo().isVip) {
				vipIcon.setVisibility(View.VISIBLE);
				String exprie_def = UserManager.getInstance().getMemberInfo().expire_date;
				// The first eight characters are split 4-2-2 with dashes, so 12345678 is shown as
				// 1234-56-78. Shorter values get the unknown label instead.
				if (exprie_def.length() >= 8) {
					exprie_def = "会员有效期：" + exprie_def.substring(0, 4) + "-" + exprie_def.substring(4, 6) + "-" + exprie_def.substring(6);
				} else {
					exprie_def = "会员有效期：未知";
				}

				vipInfo.setText(exprie_def);
			} else {
				vipIcon.setVisibility(View.GONE);
				vipInfo.setText("         免费体验中         ");
			}
			rootView.findViewById(R.id.layout_logout).setOnClickListener(
					logoutClickListener);

			setContentView(rootView);
			LogoutFocusLayout mLayout = (LogoutFocusLayout) rootView
					.findViewById(R.id.btn_exit_layout);
			mLayout.requestFocus();
		} else {
			LogUtil.logDebug("LoginActivity", "logining now ...");
		}

		// Registered in every branch, including the one with no layout; onDestroy removes it.
		UserManager.getInstance().addStateListener(this);
	}

	private TextView loginText;
	private boolean isExitState = false;

	/**
	 * Interrupts and drops the thread only while it is still running; a finished thread stays
	 * referenced. Whether startLogin stops on interrupt is up to QrCodeApi.
	 */
	public void StopQRThread() {
		if (mQRThread != null) {
			if (mQRThread.isAlive()) {
				LogUtil.logDebug("LoginActivity", "interrupt mQRThread");
				mQRThread.interrupt();
				mQRThread = null;
			}
		}
	}

	/**
	 * Sends the delete off the UI thread with the current user id and session. current_uuid is
	 * read when the thread runs, and failures are only printed.
	 */
	public void DelUUID() {

		new Thread() {

			@Override
			public void run() {
				long userno = UserManager.getInstance().getUserId();
				String sessionid = UserManager.getInstance().getSessionId();
				try {
					QrCodeApi.deleteQrCode(current_uuid, userno, sessionid);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * Binds the box in the background only when BoxUtil holds a non-empty active key and version
	 * and boxIsBindOk is 0. The bind name is boxUserName, or the member nickname when that is
	 * empty.
	 */
	public void BoxBind() {

		new Thread() {

			@Override
			public void run() {

				if (BoxUtil.boxBindActiveKey != null
						&& !BoxUtil.boxBindActiveKey.equals("")) {
					if (BoxUtil.boxIsBindOk == 0) {
						if (BoxUtil.boxVersion != null
								&& !BoxUtil.boxVersion.equals("")) {
							String name = "";
							if (BoxUtil.boxUserName != null
									&& !BoxUtil.boxUserName.equals("")) {
								name = BoxUtil.boxUserName;
							} else {
								name = UserManager.getInstance().getMemberInfo()._nickname;
							}
							BoxUtil.bindBox(name, BoxUtil.boxBindActiveKey,
									BoxUtil.boxVersion);
						}
					}
				}
			}
		}.start();

	}

	/**
	 * Sets the exit flag before logging out. logoutCallback, reached through onChange or message
	 * 5002, then finishes the activity.
	 */
	protected View.OnClickListener logoutClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			isExitState = true;
			UserManager.getInstance().logout(true, false);
		}
	};

	public QrCodeThread mQRThread = null;

	/**
	 * Created on the thread that constructs the activity, so messages posted from QrCodeThread are
	 * processed on the UI thread and may touch views.
	 */
	public Handler loginHandler = new Handler() {
		public void handleMessage(Message msg) {
			LogUtil.logDebug("loginhandler", "loginhandler:msg:" + msg.what);
			switch (msg.what) {

			// Message 1 carries the QR id string, 2 the QR bitmap and 3 a scan notice. Message 4
			// carries a JSON object with userno and sessionid, 5 to 8 mark failures, and 5002
			// routes to logoutCallback.
			case 1: {
				current_uuid = (String) msg.obj;

			}
				break;

			case 2: {
				LogUtil.logInfo("LoginActivity", "got png msg");
				Bitmap pic = null;
				pic = (Bitmap) msg.obj;

				if (pic != null) {

					qrimg.setImageBitmap(pic);
					qrlbl03.setText("扫一扫，快速登录");

				}
			}
				break;
			case 3: {
				qrlbl03.setText("二维码已在移动端被扫描");

			}
				break;

			// In normal mode this signs in with the scanned session at once. In re-check mode it
			// stores the session and logs out, and logoutCallback signs in after the logout
			// completes.
			case 4: {
				JSONObject data = (JSONObject) msg.obj;
				long _userno = 0;
				String _sessionid = "";
				try {
					_userno = data.getInt("userno");
					_sessionid = data.getString("sessionid");

					if (!mIsCheckLogin) { // login
						UserManager.getInstance().loginWithUid(
								_sessionid, _userno, Settings.businessType);
						mIsSessionLogin = true;
						LogUtil.logDebug("login", "uid:" + _userno
								+ ",islogin:"
								+ UserManager.getInstance().isLogined());
					} else {

						mCheckSessionid = _sessionid;
						mCheckUserid = _userno;

						UserManager.getInstance().logout(false, false);

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
				break;

			case 5:
			case 6:
			case 7:
			case 8:
				qrimg.setImageResource(R.drawable.qrimg_fail);
				qrlbl03.setText("二维码获取失败");

				break;

			case 5002:
				LogUtil.logDebug("LoginActivity", "logout callback");
				logoutCallback();
				break;

			default:
				break;

			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs QrCodeApi.startLogin on its own thread, passing the handler that should receive
	 * progress. Any exception is printed and ends the thread.
	 */
	public class QrCodeThread extends Thread {

		private Handler handler;

		public QrCodeThread(Handler hl) {
			handler = hl;
		}

		@Override
		public void run() {
			try {
				QrCodeApi.startLogin(handler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills the username from the saved account, or else from the last typed name. Focus goes to
	 * the username only when it is empty, otherwise to the password. Unless in password-only mode,
	 * it also starts the QR thread, so the code is fetched as soon as the form shows.
	 */
	private void initView() {
		// Init Views
		mEditUsername = (EditText) rootView
				.findViewById(R.id.editTextLoginUsername);
		mEditPassword = (EditText) rootView
				.findViewById(R.id.editTextLoginPassword);
		LogUtil.logDebug(TAG, "mEditUsername=" + mEditUsername);

		mAccount = UserManager.getInstance().getSavedAccount();
		mPassword = UserManager.getInstance().getSavedPassword();

		mBtnLogin = (RelativeLayout) rootView
				.findViewById(R.id.RelativeLayoutLoginButton);

		if (mAccount != null && mAccount.length() > 0 && !mIsForgetPwdUI) {
			mEditUsername.setText(mAccount);
		} else if (mAccountOld != null && mAccountOld.length() > 0
				&& !mIsForgetPwdUI) {
			mEditUsername.setText(mAccountOld);
		}
		
		if (mEditUsername.getText().length() == 0 && !mIsForgetPwdUI)
			mEditUsername.requestFocus();
		else
			mEditPassword.requestFocus();

		// 输入框不自动显示
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// onTextChanged keeps the latest text, and afterTextChanged enforces the limits. Over 50
		// characters clears the field with a toast. From 41 to 50, the character just before the
		// cursor is removed, so typing a 41st character at the end deletes it again.
		if (!mIsForgetPwdUI)
			mEditUsername.addTextChangedListener(new TextWatcher() {
				private int selStart;
				private int selEnd;
				private int maxLength = 40;
				private CharSequence lastText;

				@Override
				public void onTextChanged(CharSequence text, int start,
						int lengthBefore, int lengthAfter) {
					lastText = text;
				}

				@Override
				public void beforeTextChanged(CharSequence text, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					s.length();
					selStart = mEditUsername.getSelectionStart();
					selEnd = mEditUsername.getSelectionEnd();
					if (lastText != null && lastText.length() > 50) {
						ToastUtil
								.showToast(LoginActivity.this, "用户名不能超过40个字符", Toast.LENGTH_SHORT);
						mEditUsername.setText("");
					} else if (lastText != null
							&& lastText.length() > this.maxLength) {
						s.delete(selStart - 1, selEnd);
						int tempSelection = selStart;
						mEditUsername.setText(s);
						mEditUsername.setSelection(tempSelection);
					}
				}
			});
		// 密码输入框监听
		mEditPassword.addTextChangedListener(new TextWatcher() {
			// Same scheme for the password with a 16-character limit. Over 18 characters clears
			// the field; 17 or 18 drops the character before the cursor.
			private int selStart;
			private int selEnd;
			private int maxLength = 16;
			private CharSequence lastText;

			@Override
			public void onTextChanged(CharSequence text, int start,
					int lengthBefore, int lengthAfter) {
				lastText = text;
			}

			@Override
			public void beforeTextChanged(CharSequence text, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				s.length();
				selStart = mEditPassword.getSelectionStart();
				selEnd = mEditPassword.getSelectionEnd();
				if (lastText != null && lastText.length() > 18) {
					ToastUtil.showToast(LoginActivity.this, "密码不能超过16个字符",
							Toast.LENGTH_SHORT);
					mEditPassword.setText("");
				} else if (lastText != null
						&& lastText.length() > this.maxLength) {
					s.delete(selStart - 1, selEnd);
					int tempSelection = selStart;
					mEditPassword.setText(s);
					mEditPassword.setSelection(tempSelection);
				}
			}

		});

		mBtnLogin.setOnClickListener(this);

		if (!mIsForgetPwdUI) {
			mQRThread = new QrCodeThread(loginHandler);
			mQRThread.start();
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.RelativeLayoutLoginButton:
			if (!mIsForgetPwdUI) {
				initLogin();
			} else {
				checkPrivatePwd();
			}
			break;
		}
	}

	private void finishActivity() {

		this.finish();
	}

	/**
	 * Back finishes the activity explicitly and still passes the key on to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishActivity();
		}
		return super.onKeyDown(keyCode, event);
	}

	private String mAccountOld;

	/**
	 * Checks the username first, then the password, showing a toast and focusing the empty field.
	 * The username is stored as the default before the password check, so it is remembered even
	 * when sign-in does not go ahead. With a network, it turns off QR login in Settings and shows
	 * a progress label. It then either signs in directly or, in re-check mode, stores the
	 * credentials and logs out first.
	 */
	private void initLogin() {
		if (mEditUsername.getText().length() < 1
				|| mEditUsername.getText().equals(" ")) {
			Toast toast = Toast.makeText(this, getResources().getString(
					R.string.please_enter_account), Toast.LENGTH_SHORT);
			toast.show();
			mEditUsername.requestFocus();
		} else {
			sharePrefence.putString("login_username_default", mEditUsername
					.getText().toString());
			if (mEditPassword.getText().length() < 1) {
				ToastUtil.showToast(LoginActivity.this, getResources()
						.getString(R.string.please_enter_passwd),
						Toast.LENGTH_SHORT);
				mEditPassword.requestFocus();
			} else {
				ToastUtil.checkNetwork(LoginActivity.this);
				boolean connFlag = ToastUtil.isNetworkAvailable(LoginActivity.this);
				if (connFlag) {
					Settings.qrLoginEnabled = false;
					loginText.setText("登录中...");
					if (!mIsCheckLogin) {
						UserManager.getInstance().login(
								mEditUsername.getText().toString().trim(),
								mEditPassword.getText().toString().trim());
						mIsSessionLogin = false;
					} else {
						mCheckUsername = mEditUsername.getText().toString()
								.trim();
						mCheckPwd = mEditPassword.getText().toString().trim();
						UserManager.getInstance().logout(false, false);
					}

				} else {
					ToastUtil.showToast(LoginActivity.this, "无网络连接",
							1000);
				}
			}
		}
	}

	/**
	 * Succeeds only when already signed in and the trimmed input equals the saved password loaded
	 * in initView. It then clears the private-password preference and setting, stores cancel value
	 * 1, and returns RESULT_FIRST_USER with private_input_mode 10002. A mismatch clears the field.
	 */
	private void checkPrivatePwd() {
		if (mEditPassword.getText().length() < 1) {
			ToastUtil.showToast(LoginActivity.this, getResources().getString(
					R.string.please_enter_passwd), Toast.LENGTH_SHORT);
			mEditPassword.requestFocus();
		} else {
			LogUtil.logDebug(
					"LJD",
					"check private password");
			boolean connFlag = ToastUtil.isNetworkAvailable(LoginActivity.this);
			if (connFlag) {
				LoginState state = UserManager.getInstance().getLoginState();
				if (state == LoginState.LOGINED
						&& mEditPassword.getText().toString().trim()
								.equals(mPassword)) {
					sharePrefence.putString(ToastUtil.getPrivatePwdKey(), null);
					application.settings.put("yunbo_cancel_private_pwd",
							1);
					application.settings.put(ToastUtil.getPrivatePwdSettingKey(), null);

					Intent intent = new Intent();
					intent.putExtra("private_input_mode", 10002);
					setResult(Activity.RESULT_FIRST_USER, intent);
					finishActivity();

				} else {
					ToastUtil.showToast(LoginActivity.this, "您的密码错误",
							Toast.LENGTH_LONG);
					mEditPassword.setText("");
					mEditPassword.requestFocus();
				}
			} else {
				ToastUtil.showToast(LoginActivity.this, "无网络连接", 1000);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UserManager.getInstance().removeStateListener(this);
	}

	/**
	 * Static guard for other screens. It returns true when signed in; otherwise it opens this
	 * activity with a playback tip and a slide animation and returns false.
	 */
	public static boolean checkOperateLoginState(Activity activity) {
		if (!UserManager.getInstance().isLogined()) {
			Intent intent = new Intent(activity, LoginActivity.class);
			intent.putExtra("login_tips", "登录后即可播放");
			activity.startActivity(intent);
			activity.overridePendingTransition(
					R.anim.translate_between_interface_top_in,
					R.anim.translate_between_interface_top_out);
			return false;
		}
		return true;

	}

	/**
	 * Runs after a logout completes. In normal mode it restores the button label and closes only
	 * when the logout came from the exit action. In re-check mode it performs the stored sign-in,
	 * preferring a session over credentials. It then clears what it used, so a later callback does
	 * not repeat the sign-in.
	 */
	public void logoutCallback() {
		if (!mIsCheckLogin) {
			LogUtil.logDebug("logout", "logoutCallback()");
			if (loginText != null) {
				loginText.setText("登录");
			}
			if (isExitState)
				finishActivity();
		} else {
			if (!mCheckSessionid.equals("") && mCheckUserid != 0) {
				UserManager.getInstance().loginWithUid(
						mCheckSessionid, mCheckUserid, Settings.businessType);
				mIsSessionLogin = true;
				LogUtil.logDebug(
						"login",
						"logoutCallback uid:" + mCheckUserid + ",islogin:"
								+ UserManager.getInstance().isLogined());
				mCheckSessionid = "";
				mCheckUserid = 0;

			} else {
				if (!mCheckUsername.equals("") && !mCheckPwd.equals("")) {
					UserManager.getInstance().login(mCheckUsername,
							mCheckPwd);
					mIsSessionLogin = false;
					mCheckUsername = "";
					mCheckPwd = "";
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.pageStart("LoginActivity");
		Analytics.resume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		Analytics.pageEnd("LoginActivity");
		Analytics.pause(this);
	}

	/**
	 * On LOGINED, saves either the typed username and password (resetting the saved session to 0
	 * and empty) or, after a session sign-in, the current user id and session. Any other state
	 * goes to logoutCallback.
	 */
	@Override
	public void onChange(LoginState pre, LoginState currentState, Object value) {
		LogUtil.logDebug(TAG, "currentState" + currentState + " mEditUsername="
				+ mEditUsername + " isSessionlogin:"
				+ RemoteManager.getInstance().loggingIn);
		if (currentState == LoginState.LOGINED) {// 登录成功自动返回
			final String username = mEditUsername != null ? mEditUsername.getText().toString().trim() : "";
			final String pwd = mEditPassword != null ? mEditPassword.getText().toString().trim() : "";

			if (!mIsSessionLogin && username != null && username != "" && pwd != null && pwd != "") {
				UserManager.getInstance().saveCredentials(true, true, username, pwd);
				UserManager.getInstance().saveSession(0, "");
			} else {
				if (mIsSessionLogin) {
					LogUtil.logDebug("sessionLogin",
							"session login");
					UserManager.getInstance().saveSession(UserManager.getInstance().getUserId(),
							UserManager.getInstance().getSessionId());
				}
			}
			// The re-check result is decided only while RemoteManager is not signing in; otherwise
			// the plain success path below runs. If the same user id signed in again, the private
			// password is cleared and 10002 is returned. A different user gets cancel value 2 and
			// a result without data. Both paths delete the QR id, cancel QR requests and stop the
			// QR thread before finishing.
			if (mIsCheckLogin && !RemoteManager.getInstance().loggingIn) {
				LogUtil.logDebug("checkLogin", "checkLogin mUserid=" + mUserid);
				if (mUserid != 0
						&& mUserid == UserManager.getInstance().getUserId()) {
					LogUtil.logDebug("checkLogin",
							"checkLogin userid equals,userid:"
									+ UserManager.getInstance().getUserId());
					String key = ToastUtil.getPrivatePwdKey();
					sharePrefence.putString(key, null);
					ToastUtil.clearPrivatePwd(key);
					application.settings.put(
							"yunbo_cancel_private_pwd", 1);
					application.settings.put(ToastUtil.getPrivatePwdSettingKey(), null);

					Intent intent = new Intent();
					intent.putExtra("private_input_mode", 10002);
					setResult(Activity.RESULT_FIRST_USER, intent);
					DelUUID();
					QrCodeApi.cancelAll();
					StopQRThread();
					finishActivity();
				} else {
					application.settings.put(
							"yunbo_cancel_private_pwd", 2);
					application.settings.put(ToastUtil.getPrivatePwdSettingKey(), null);

					setResult(Activity.RESULT_FIRST_USER, null);
					DelUUID();
					QrCodeApi.cancelAll();
					StopQRThread();
					finishActivity();
				}

			} else {

				// Plain sign-in: shows success, returns RESULT_CANCELED and cleans up the QR flow.
				// It then starts box binding before finishing.
				ToastUtil.showToast(this, "登录成功", Toast.LENGTH_LONG);

				setResult(Activity.RESULT_CANCELED);

				DelUUID();
				QrCodeApi.cancelAll();
				StopQRThread();

				BoxBind();

				finishActivity();

			}
		} else {
			logoutCallback();
		}
	}

}
