/*
 * Builds the "more" menu: a focus layout of tiles that open other screens, plus an account tile
 * that opens the login screen. The fragment registers with UserManager in onCreateView and
 * unregisters in onDestroyView. Login-state changes rewrite the account label and show or hide the
 * private-password tile, but only while the fragment is visible. Changes made while it is hidden
 * are picked up when it is shown again. Focus placement follows enterDirection on show and is
 * reset on hide, and key presses that reach the layout's edge go to the hosting TVCloudActivity.
 */
package com.cyvolio.cloud;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.cloud.action.login.LoginActivity;
import com.cyvolio.cloud.appreport.AppReportActivity;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.manager.UserManager.LoginState;
import com.cyvolio.cloud.manager.UserManager.LoginStateListener;
import com.cyvolio.cloud.provider.stats.HaboReporter;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.Settings;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.widget.FocusParentLayout;
import com.cyvolio.cloud.widget.FocusParentLayout.FocusListener;
import com.cyvolio.cloud.widget.focus.FocusEvents.KeyEndType;
import com.cyvolio.cloud.widget.focus.FocusFragment;
import com.cyvolio.tvcloud.R;

public class MoreFragment extends FocusFragment implements OnClickListener, LoginStateListener {

	private View contentView;
	private TextView accountText;
	private TVCloudActivity activity;
	private FocusParentLayout focusLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentName = "MoreFragment";
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtil.logDebug("MoreFragment", "onCreateView");
		
		contentView = inflater.inflate(R.layout.fragment_more, null);

		focusLayout = (FocusParentLayout) contentView.findViewById(R.id.fpl_fm_contain);
		
		// IDs missing from the layout are skipped by the null check below, but FrameLayout1 is
		// cast and used without a check, so it must exist.
		int[] ids = {
			R.id.imageView_Setting,
			R.id.imageView_History,
			R.id.imageView_Favorite,
			R.id.imageView_About,
			R.id.imageView_private2,
			R.id.mult_screen,
			R.id.app_recommend,
                        R.id.app_report
		};
		
		for( int i = 0; i < ids.length; i++ ) {
			View v = focusLayout.findViewById(ids[i]);
			if (v != null) {
				v.setOnClickListener(this);
			}
		}
		((FrameLayout)focusLayout.findViewById(R.id.FrameLayout1)).setOnClickListener(this);

		// Pairs with removeStateListener in onDestroyView; refreshLoginState runs right away so
		// the label is correct before any change event arrives.
		UserManager.getInstance().addStateListener(this);
		this.refreshLoginState();

		// showVersion reads package info through activity, so this assignment has to come before
		// it.
		activity = (TVCloudActivity) getActivity();
		
		focusLayout.setFocusListener(new FocusListener() {
			
			@Override
			public void onFocusTarget(KeyEndType keyEndType) {
				activity.onKeyEndEvent(keyEndType);
			}
		});
		
		showVersion();
		// Replaces the text refreshLoginState just wrote while an automatic login is still
		// running.
		if (UserManager.getInstance().getLoginState() == LoginState.LOGINING) {
			accountText.setText("自动登录中..");
		}

		return contentView;
	}

	public void showVersion() {
		try {
			PackageManager manager = activity.getPackageManager();
			// Flag 0 asks for no extra package data; any failure is printed and the version label
			// is left as it was.
			PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
			String version = info.versionName;
			((TextView) focusLayout.findViewById(R.id.tv_version)).setText(version);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		FocusParentLayout sv = focusLayout;
		if(hidden) {
			updateFocusState();
			if(sv != null) {
				// Resetting on hide means the next show starts from the position set by
				// enterDirection, not from the old focus.
				sv.resetFocus();
			}
		}else {
			// Login changes that arrive while hidden are skipped by onChange, so the account is
			// read again on every show.
			refreshAccount();
			if(enterDirection == EnterDirection.ENTER_FLAGMENT_LEFT){ 
				sv.requestRightFocus();
			}else if(enterDirection == EnterDirection.ENTER_FLAGMENT_RIGHT) {
				sv.requestLeftFocus();
			}else{
				sv.resetScroll();
			}
			updateFocusState();
		}
	}
	
	@Override
	public void clearFocus() {
		LogUtil.logError("MoreFragment", "ClearFocus");
		if (focusLayout != null) {
			focusLayout.clearFocusInternal();
		}
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		
		// Both entry directions take the same action here: focus goes to the layout as a whole.
		if(enterDirection == EnterDirection.ENTER_FLAGMENT_LEFT){ 
			focusLayout.requestFocus();
		}else if(enterDirection == EnterDirection.ENTER_FLAGMENT_RIGHT) {
			focusLayout.requestFocus();
		}
		updateFocusState();
		LogUtil.logDebug("HotplayFragment", "onViewCreated  ==" + enterDirection);
	}

	@Override
	public void onResume() {
	    super.onResume();
	    LogUtil.logDebug("onResume", "onResume");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LogUtil.logDebug("onDestroyView", "onDestroyView");
		UserManager.getInstance().removeStateListener(this);
	}

	@Override
	public void onClick(View v) {
		
		LogUtil.logDebug("mzh", "id:"+v.getId());
		switch( v.getId()) {
		case R.id.imageView_Setting:
			LogUtil.logDebug("MoreFragment", "onClick setting");
			startActivity(new Intent(getActivity(), SettingItemActivity.class));
			break;
		case R.id.imageView_History:
			HaboReporter.getInstance().reportHotplayHistory();
			startActivity(new Intent(getActivity(), PlayerHistoryActivity.class));
			break;
		case R.id.imageView_Favorite:
			HaboReporter.getInstance().reportHotplayPrivate();
        	startActivity(new Intent(getActivity(), FavoriteActivity.class));
        	break;
		case R.id.imageView_About:
			LogUtil.logDebug("MoreFragment", "onClick about");
			startActivity(new Intent(getActivity(), AboutActivity.class));
			break;
		case R.id.imageView_private2 :
			LogUtil.logDebug("MoreFragment", "onClick private");
            // The private-password tile is hidden unless logged in, so this screen is only reached
            // by a logged-in user.
            startActivityForResult(new Intent(getActivity(), SettingPrivatePwdActivity.class), Settings.REQUEST_CODE_PRIVATE_PWD_SETTING);
            break;
		case R.id.FrameLayout1:
			LogUtil.logDebug("MoreFragment", "onClick account");
			// While a login is in progress, a toast is shown instead of opening a second login
			// screen.
			if (UserManager.getInstance().getLoginState() == LoginState.LOGINING) {
				ToastUtil.showToast(getActivity(), "正在登录", Toast.LENGTH_SHORT);
			} else {
                startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		case R.id.mult_screen :
			LogUtil.logDebug("MoreFragment", "onClick screen");
			startActivity(new Intent(getActivity(), MulScreenSetActivity.class));
			break;
		case R.id.app_recommend :
			LogUtil.logDebug("MoreFragment", "onclick");
			startActivity(new Intent(getActivity(), AppRecommendActivity.class));
			break;
                case R.id.app_report :
			LogUtil.logDebug("MoreFragment", "onclick");
			startActivity(new Intent(getActivity(), AppReportActivity.class));
			break;
		default:
			LogUtil.logDebug("MoreFragment", "onClick event v " + v);
			break;
		}
	}
	

	/**
	 * Always returns true. It sets the account tile's background and text and shows the
	 * private-password tile only when the state is LOGINED.
	 */
	public boolean refreshLoginState() {

		LoginState loginState = UserManager.getInstance().getLoginState();
		LogUtil.logDebug("MoreFragment", "login state " + loginState+",mContentView="+focusLayout.findFocus());
		accountText = (TextView) focusLayout.findViewById(R.id.textView1);
		FrameLayout frame = (FrameLayout) focusLayout.findViewById(R.id.FrameLayout1);
		if (loginState == LoginState.LOGINED) {
			FrameLayout frame2 = (FrameLayout) focusLayout.findViewById(R.id.imageView_private2);
			frame2.setVisibility(View.VISIBLE);
			frame.setBackgroundResource(R.drawable.more_btn_account_logined);
			
			String account = UserManager.getInstance().getSavedAccount();
			String nick = UserManager.getInstance().getMemberInfo()._nickname;
			LogUtil.logDebug("MoreFragment",
					"login account " + account + ", nick " + nick + ", image " + UserManager.getInstance().getMemberInfo().head_image_url);
			// A non-empty nickname is shown in place of the saved account; a null or empty
			// nickname leaves the saved account on the tile.
			if (nick != null && nick.length() != 0) {
				account = nick;
			}
			accountText.setText(account);
		} else {
			FrameLayout frame2 = (FrameLayout) focusLayout.findViewById(R.id.imageView_private2);
			frame2.setVisibility(View.GONE);
			accountText.setText("请登录");
		}

		return true;
	}

	public void refreshAccount() {
		
		this.refreshLoginState();
	}


	@Override
	public void onChange(LoginState oldState, LoginState newState, Object data) {
		
		LogUtil.logDebug("MoreFragment", "onChange and currentstate=" + newState.toString());
		// isVisible() is false while the fragment is hidden, so those changes wait for
		// refreshAccount in onHiddenChanged. Focus is restored after the tile visibility may have
		// changed.
		if (isVisible()) {
			refreshLoginState();
			focusLayout.restoreFocus();
		}
	}

}
