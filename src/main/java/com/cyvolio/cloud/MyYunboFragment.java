/*
 * Shows the signed-in user's cloud-play list as a focusable grid on a TV-style screen, or a
 * not-logged-in panel, a private-password entry view, a loading bar or an empty tip instead. The
 * entries live in the VodSpaceData object held by VodPlayManager. queryData either renders cached
 * entries or asks the manager for a page, with mMainHandler as the callback whose reply drives
 * updateGrid and showUI. showUserUI chooses the top-level panel from the login and password state,
 * and showUI then applies the grid, loading or empty state recorded in mUiState. Enter, leave and
 * hide callbacks start and stop the auto-refresh thread, whose messages and delete results can
 * reload the list through refreshList.
 */
package com.cyvolio.cloud;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.cloud.action.login.LoginActivity;
import com.cyvolio.cloud.action.passwd.PasswdAuthChecker;
import com.cyvolio.cloud.action.passwd.PasswdInputView;
import com.cyvolio.cloud.action.vodplay.VodBtListActivity;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.manager.UserManager.LoginState;
import com.cyvolio.cloud.manager.VodPlayManager;
import com.cyvolio.cloud.manager.data.VodPlayData;
import com.cyvolio.cloud.model.VodGridAdapter;
import com.cyvolio.cloud.player.PlaybackLauncher;
import com.cyvolio.cloud.provider.stats.HaboReporter;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.service.UserUpdateThread;
import com.cyvolio.cloud.taskinfo.DownloadTaskInfo;
import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.LoginStateHandler;
import com.cyvolio.cloud.util.PrefsHelper;
import com.cyvolio.cloud.util.Settings;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.widget.FocusGridView;
import com.cyvolio.cloud.widget.FocusParentLayout;
import com.cyvolio.cloud.widget.focus.FocusEvents;
import com.cyvolio.cloud.widget.focus.FocusFragment;
import com.cyvolio.tvcloud.R;

public class MyYunboFragment extends FocusFragment {
	String                 tag              = MyYunboFragment.class.getSimpleName();

	// 界面控制
	private FocusGridView mGridView = null;
	private RelativeLayout noLoginLayout;
	private FocusParentLayout mNoLoginFocusLayout;
	private ProgressBar loadingBar;
	private LinearLayout emptyTipLayout;
	private PasswdInputView passwordView;

	// 逻辑相关
	private TVCloudActivity         mainActivity = null;
	private VodPlayData.VodSpaceData                 mVodSpaceData;
	private VodGridAdapter                 mGridAdapter = null;
	private VodPlayManager                    mVodManager;
	private final int PAGE_SIZE = 12;
	/**
	 * Number of entries in the list the last time updateGrid ran, reset to 0 whenever the list is
	 * cleared. It is passed as the second argument of requestVod, so a request made right after a
	 * clear passes 0.
	 */
	private int mItemCount = 0;;
	/// 显示历史记录状态
	enum UiState {
		SHOW_UNKNOW,
		SHOW_LIST,
		SHOW_LOADING,
		SHOW_EMPTY_TIP,
		SHOW_ERROR_TIP
	}
	/**
	 * Auto-refresh thread that posts to mRefreshHandler; it is null while stopped, and
	 * startAutoRefresh creates a new one only when this is null.
	 */
	private UserUpdateThread mUserUpdateThread;
	private UiState mUiState = UiState.SHOW_UNKNOW;

	// fragment荧屏切换状态
	private boolean mIsPaused = false;
	/**
	 * True from onEnterFragment or a successful password entry until onLeaveFragment; the
	 * session-expired toast in handleFailure is shown only while this is true.
	 */
	private boolean mIsEntered = false;

	/**
	 * Set when the login state changes while the fragment is visible. It is used once, by
	 * showUI(SHOW_LIST) or the not-logged-in branch of showUserUI, to move focus to the right
	 * edge, and is then cleared.
	 */
	private boolean mIsDirectLogin = false;
	/**
	 * While needsAuth returns true, the grid stays hidden, the password view is shown and key
	 * events go to it through dispatchKey.
	 */
	private PasswdAuthChecker mPasswdManager = new PasswdAuthChecker();
	private PlaybackLauncher mPlayMangager = null;
	private float mCheckScale  = 1.05f;

    private final StatisticsReporter.ModuleId mSpaceType = StatisticsReporter.ModuleId.CloudSpace;

	// 页面聚焦项保持
	private final boolean KEEP_FOCUS = true;
	private View mRootView;

	private final int                       loginFlagLeft = 1;
	private final int                       loginFlagRight = 2;

	/**
	 * When hidden, stops auto-refresh and disables grid selection. When shown, onEnterFragment
	 * runs first so that panel visibility is current, and focus is then placed by enterState: on
	 * the visible grid at the left or right edge (or its position reset), or on the no-login
	 * layout. If a password is still needed, the activity is told to select this tab instead.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		logger.logDebug("onHiddenChanged hidden = "+hidden+" state==" + enterState + " isPasswedManager:" +
				mPasswdManager.needsAuth(getActivity().getApplication()));
		if (hidden) {
			resetEnterState();
			onLeaveFragment();
			mGridView.setSelectionEnabled(false);
		} else {
			mGridView.setSelectionEnabled(true);
			onEnterFragment();
			if (!mPasswdManager.needsAuth(getActivity().getApplication())){
				if (mGridView != null && mGridView.getVisibility() == View.VISIBLE) {
					if (enterState == EnterDirection.ENTER_FLAGMENT_LEFT) {
						mGridView.requestLeftFocus();
					} else if (enterState == EnterDirection.ENTER_FLAGMENT_RIGHT) {
						mGridView.requestRightFocus();
					} else {
						mGridView.resetPosition();
					}
				} else {
					if (enterState == EnterDirection.ENTER_FLAGMENT_LEFT) {
						mNoLoginFocusLayout.requestLeftFocus();
					} else if (enterState == EnterDirection.ENTER_FLAGMENT_RIGHT) {
						mNoLoginFocusLayout.requestRightFocus();
					}
				}
				// Clears the direction once it has been used, so a later show with no direction
				// resets the grid position instead of reusing an old edge.
				resetEnterState();
			}else{
				mainActivity.setSelectedView(TVCloudActivity.TAB_INDEX_MYYUNBO);
			}
		}
	}
	/**
	 * While a private password is pending, focus is left with the password view; otherwise the
	 * internal focus of whichever of the grid or the no-login layout is visible is cleared.
	 */
	@Override
	public void clearFocus() {
		LogUtil.logError("MyYunboFragment", "ClearFocus");
		if (mPasswdManager != null && getActivity() != null && mPasswdManager.needsAuth(getActivity().getApplication())){
			LogUtil.logError("MyYunboFragment", "ClearFragmentFocus mPasswdManager is need password");
		}else{
			LogUtil.logError("MyYunboFragment", "ClearFragmentFocus mPasswdManager is not need password");
			if (mGridView != null && mGridView.getVisibility() == View.VISIBLE) {
				mGridView.clearFocusInternal();
			}
			if (mNoLoginFocusLayout != null && mNoLoginFocusLayout.getVisibility() == View.VISIBLE){
				mNoLoginFocusLayout.clearFocusInternal();
			}
		}
	}
	private Dialog                         mAlertDialog;
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Entering from either side gives focus to the root view; the direction is then reset, so
		// the value logged below is already the reset one.
		if (enterState == EnterDirection.ENTER_FLAGMENT_LEFT) {
			mRootView.requestFocus();
		} else if (enterState == EnterDirection.ENTER_FLAGMENT_RIGHT) {
			mRootView.requestFocus();
		}
		resetEnterState();
		LogUtil.logDebug(tag, "onViewCreated  ==" + enterState);
	}

	/**
	 * Reuses one Dialog instance but inflates fresh content on every call, so each call replaces
	 * the earlier message and buttons. Cancel only dismisses; retry reloads the list through
	 * reloadHistoryList and shows the loading bar before dismissing.
	 */
	public void showRetryDialog(String message) {
		if (mAlertDialog == null){
			mAlertDialog = new Dialog(getActivity(),R.style.alertdialog);
		}
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_alert_with_button, null);

		TextView btnRed = (TextView) view.findViewById(R.id.btn_red);
		btnRed.setText("取消");
		TextView btnGreen = (TextView) view.findViewById(R.id.btn_green);
		btnGreen.setText("重试");

		TextView content = (TextView) view.findViewById(R.id.dialog_content);
		content.setText(message);
		btnRed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAlertDialog.dismiss();
			}
		});
		btnGreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadHistoryList();
				loadingBar.setVisibility(View.VISIBLE);
				mAlertDialog.dismiss();
			}
		});

		mAlertDialog.setContentView(view);
		mAlertDialog.show();
	}

	private ClassLogger logger = new ClassLogger(MyYunboFragment.class);

	/**
	 * 登录状态切换
	 * @param currentState
	 */
	public void onLoginStateChange(LoginState lastState, LoginState currentState, boolean bIsCurFragment){
		logger.logDebug("fragment visible:" + isVisible() + " isLayout" + isInLayout() + " isResumed" + isResumed() + " isHidden" + isHidden());
		if (isVisible()) {
			mIsDirectLogin = true;
		}
		if (currentState == LoginState.LOGINED) {
			LogUtil.logDebug(tag, "onLoginStateChange currentState:" + currentState + "  login,bIsCurFragment:" + bIsCurFragment);
			if (bIsCurFragment) {
				queryData();

				startAutoRefresh();
			}
		} else if (lastState == LoginState.LOGINED) {
			LogUtil.logDebug(tag, "onLoginStateChange currentState:" + currentState + " logout");
			clearVodData();

			if (bIsCurFragment) {
				showUserUI();

				stopAutoRefresh();
			}
		}
	}
    /**
     * 处理http返回的错误
     * @param what
     * @param arg1
     */
    private void handleFailure(int what, int arg1) {
		LogUtil.logDebug(tag, "handleFailure msg.what" + what + "arg1:" + arg1 );
    	if (arg1 == 0) {
    		return;
    	}
		loadingBar.setVisibility(View.GONE);
    	switch (what) {
    	case 1000:
    		switch (arg1) {
    		case 1:
    			if (mIsEntered) {
    				ToastUtil.show(getActivity(), "抱歉,获取云播列表失败(Session过期),重新登录中...", Toast.LENGTH_SHORT);
    			}
    			LoginStateHandler.sendKickoutBroadcast();
    			break;
    		case 4:
    			ToastUtil.show(getActivity(), "抱歉,获取云播列表失败(登录IP过多)", Toast.LENGTH_SHORT);
    			break;
    		case -20002:
    			showRetryDialog("获取云播列表失败(网络超时)");
    			break;
    		case -20100:
    			showRetryDialog("获取云播列表失败(网络异常)");
    			break;
    		
    		default:
    			showRetryDialog("抱歉,获取云播列表失败(错误码:"+arg1+")");
    		}
    	break;
    	default:break;
    	}
    }
    
    /**
     * Records the state and shows the grid only for SHOW_LIST and the empty tip only for
     * SHOW_EMPTY_TIP. Loading cancels any toast, hides the no-login panel and shows the bar. List
     * hides the bar, closes the retry dialog, uses up mIsDirectLogin, and reapplies the grid's
     * current selection and focuses that child view. Empty hands focus to this tab's image in the
     * activity and clears the grid's focus and position.
     */
    private void showUI(UiState ui_state){
		LogUtil.logDebug(tag, "showUI ui_state:" + ui_state + ",GetEnterFragmentState:"+
				getIndexState() + " isdirectloginorout:" + mIsDirectLogin);
    	mUiState = ui_state;
    	if (mGridView != null) {
    		mGridView.setVisibility(ui_state == UiState.SHOW_LIST ? View.VISIBLE : View.GONE);
    	}
    	if (emptyTipLayout != null){
    		emptyTipLayout.setVisibility(ui_state == UiState.SHOW_EMPTY_TIP ? View.VISIBLE : View.GONE);
    	}
		if (ui_state == UiState.SHOW_LOADING) {
			LogUtil.logDebug(tag, "showUI ui_state:" + ui_state + ",SHOW_LOADING,getActivity:" + getActivity()
					+ " isenter:" + mIsEntered + " isvisible:" + isVisible());
			ToastUtil.cancel();
			noLoginLayout.setVisibility(View.GONE);
			loadingBar.setVisibility(View.VISIBLE);
    	}else if (ui_state == UiState.SHOW_LIST) {
    		loadingBar.setVisibility(View.GONE);
			if (mAlertDialog != null && mAlertDialog.isShowing()){
				mAlertDialog.dismiss();
			}
    		if (mIsDirectLogin){
    			mGridView.requestRightFocus();
				mIsDirectLogin = false;
    		}
			View itemView = null;
			if (mGridView != null) {
				LogUtil.logDebug(tag,"current pos:" + mGridView.getSelectedItemPosition());
				mGridView.setCurrentPosition(mGridView.getSelectedItemPosition());
				mGridView.setSelection(mGridView.getSelectedItemPosition());
			    itemView = mGridView.getChildAt(mGridView.getSelectedItemPosition());
			}
    		if (itemView != null){
				itemView.requestFocus();
			}
		} else if (ui_state == UiState.SHOW_EMPTY_TIP){
        	logger.logDebug("showUI state is SHOW_EMPTY_TIP and show login view");
        	loadingBar.setVisibility(View.GONE);
			mainActivity.RequestImageViewFocus(TVCloudActivity.TAB_INDEX_MYYUNBO);
        	mGridView.clearFocusInternal();
        	mGridView.resetPosition();
			mGridView.clearFocus();
        } else if (ui_state == UiState.SHOW_ERROR_TIP){
			loadingBar.setVisibility(View.GONE);
		}
		LogUtil.logDebug(tag,"showUI mGridView Visibility:"+mGridView.getVisibility() + ",ui_state:"+mUiState);
    }
    
    /**
     * A list size of 0 switches to the empty tip. Otherwise the adapter is built from
     * mVodSpaceData only the first time, and later calls set the same adapter again so the grid
     * rebuilds from the current list. The callers switch to SHOW_LIST themselves.
     */
    private void updateGrid() {
    	mItemCount = mVodSpaceData.list.size();
		if (mItemCount==0){
			showUI(UiState.SHOW_EMPTY_TIP);
			LogUtil.logDebug(tag, "mVodSpaceData.list = null");
		} else {
			if (mGridAdapter == null) {
				mGridAdapter = new VodGridAdapter(mVodSpaceData, false, true, mGridView);
				LogUtil.logDebug(tag, "notifyDataChanged22 mGridView w:" + mGridView.getWidth() + ",h:" + mGridView.getHeight() + ",size:" + mVodSpaceData.list.size());
				mGridView.setAdapter(mGridAdapter);
			} else {
				LogUtil.logDebug(tag, "notifyDataChanged22 mGridView w:" + mGridView.getWidth() + ",h:" + mGridView.getHeight() + " obj = " + mGridView + ",size:" + mVodSpaceData.list.size());
				mGridView.setAdapter(mGridAdapter);
			}
		}
    }
	@Override  
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Turns on the options menu so that onCreateOptionsMenu adds its two entries.
		setHasOptionsMenu(true);
		LogUtil.logDebug(tag, "onCreate");
		fragmentName = "MyYunboFragment";
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtil.logDebug(tag,"onResume22");
		XlShareApplication application = (XlShareApplication) getActivity().getApplication();
		// A non-null "yunbo_cancel_private_pwd" setting causes the panels to be re-evaluated and
		// data to be queried. The setting is then put back to null so this happens only once.
		// Otherwise the existing adapter is refreshed and the panels are reapplied.
		if (application.settings.get("yunbo_cancel_private_pwd") != null) {
			LogUtil.logDebug("myYunBo", "myYunboFragment cancel private pwd.");
			showUserUI();
			queryData();
			application.settings.put("yunbo_cancel_private_pwd", null);
		} else {
			if (mGridAdapter != null) {
				LogUtil.logDebug(tag, "notifyDataSetChanged33");
				mGridAdapter.notifyDataSetChanged();
				showUserUI();
			}
			if (mIsPaused && mIsEntered) {
				mIsPaused = false;
			}
		}

	}
	
	@Override
	public void onPause() {
		super.onPause();
		LogUtil.logDebug(tag,"onPause");
		mIsPaused = true;
	}

	@Override
	public void onDestroy() {
		// Stops and drops the auto-refresh thread before the base class tears the fragment down.
		stopAutoRefresh();
		super.onDestroy();
	}
	
	/**
	 * Reads "index" from the fragment arguments, with 0 as the default; only the options-menu
	 * toast uses it.
	 */
	public int getIndex() {
		return getArguments().getInt("index", 0);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.logDebug(tag,"onCreateView isLogined = " + UserManager.getInstance().isLogined());
		// Order matters: initViews sets mainActivity, the manager, the data and the empty tip, and
		// initPasswordView needs mainActivity. initEvents finds the grid, the loading bar and the
		// no-login layout, which queryData's loading state and showUserUI both touch.
		mRootView = inflater.inflate(R.layout.fragment_myyunbo, null);
		initViews(mRootView);
		initPasswordView(mRootView,inflater);
		initEvents(mRootView);
    	if (UserManager.getInstance().isLogined()
				&& !mPasswdManager.needsAuth(getActivity().getApplication())) {
			LogUtil.logDebug(tag,"QueryData 1111");
    		queryData();
    	}
    	showUserUI();
		return mRootView;
	}
	
	/**
	 * Registers mDeleteHandler with the manager so that list operation results arrive on it as
	 * what 1007.
	 */
	private boolean initViews(View rootView) {
		mainActivity = (TVCloudActivity)getActivity();
		mVodManager = VodPlayManager.getInstance();
		mVodSpaceData = mVodManager.getVodSpaceData();
		emptyTipLayout = (LinearLayout)rootView.findViewById(R.id.norecord_show);
		mPlayMangager = new PlaybackLauncher(getActivity());
		
		mVodManager.setListHandler(mDeleteHandler);
		return true;
	}
	
	private boolean initEvents(View rootView) {
		initNoLoginView(rootView);
		initGridView(rootView);
		return true;
	}
	
	/**
	 * The saved password is read only to log whether one exists. A correct password marks the
	 * checker verified, switches to this tab, marks the fragment entered and loads the list.
	 * Forgot-password starts LoginActivity for a result with the "forget_passwd" extra.
	 */
	private boolean initPasswordView(View rootView,LayoutInflater inflater) {
		String savedPasswd = PrefsHelper.from(getActivity()).getString(ToastUtil.getPasswdKey(), null);
		LogUtil.logDebug(tag, "password set:" + (savedPasswd != null));
		RelativeLayout inputPasswordLayout = (RelativeLayout) rootView.findViewById(R.id.myyunbo_inputpwd);
		passwordView = new PasswdInputView(mainActivity, inflater, 10002, inputPasswordLayout);
		passwordView.setListener(new PasswdInputView.PasswdInputListener() {
			@Override
			public void onPasswdResult(int ret_code) {
				mPasswdManager.markVerified();
				mainActivity.switchTabs(TVCloudActivity.TAB_INDEX_MYYUNBO, false);
				mIsEntered = true;
				mIsPaused = false;
				queryData();
				showUserUI();
			}

			@Override
			public void onForgetPasswd() {
				Intent intent = new Intent(mainActivity, LoginActivity.class);
				intent.putExtra("forget_passwd", "det_without_passwd");
				mainActivity.startActivityForResult(intent, Settings.REQUEST_CODE_FORGET_PASSWD);
				if(isVisible()){
					mainActivity.setTabFocusNotSelect(TVCloudActivity.TAB_INDEX_MYYUNBO);
				}
			}
		});
		return true;
	}
	
	/**
	 * Clicking layout_me opens LoginActivity with a login hint, unless a login is already in
	 * progress, in which case only a toast is shown. Focus that runs off an edge of the no-login
	 * layout is passed to the activity.
	 */
	private boolean initNoLoginView(View rootView) {
		noLoginLayout = (RelativeLayout)rootView.findViewById(R.id.myyunbo_nologin);
		mNoLoginFocusLayout = (FocusParentLayout)rootView.findViewById(R.id.nologin_right_layout);
		rootView.findViewById(R.id.layout_me).setOnClickListener(new View.OnClickListener() {
			
			@Override 
			public void onClick(View v) {
				ImageView imageView = (ImageView) v.findViewById(R.id.nologin_right_img);
				Intent intent = new Intent(mainActivity,LoginActivity.class);
				intent.putExtra("login_tips", "云点播需要登录才能使用");
				if(UserManager.getInstance().getLoginState() == LoginState.LOGINING){
					ToastUtil.show(getActivity(), "正在登录", Toast.LENGTH_SHORT);
				}else{
					mainActivity.startActivity(intent);
					LogUtil.logDebug(tag,"onClick onChange LoginState::" + UserManager.getInstance().isLogined());
				}
			}
		});
        mNoLoginFocusLayout.setFocusListener(new FocusParentLayout.FocusListener() {           
            @Override
            public void onFocusTarget(FocusEvents.KeyEndType type) {
            	mainActivity.onKeyEndEvent(type);
            }
        });
		return true;
	}

	/**
	 * 布局模式：1 记录不少于10条，2 少于10条，0 其他。
	 */
	public int getLayoutMode(){
   		if (mVodSpaceData != null && mVodSpaceData.list != null && mGridAdapter != null && mGridAdapter.isRecordMode()
				&& mVodSpaceData.list.size()>=10){
   			return 1;
   		}else if (mVodSpaceData != null && mVodSpaceData.list != null && mGridAdapter != null && mGridAdapter.isRecordMode()
   				&& mVodSpaceData.list.size()<10){
   			return 2;
   		}
		return 0;
	}
	
	/**
	 * Saves credentials using the stored account value with an empty final argument, then logs
	 * out. The last action tile of the grid calls this.
	 */
	private void refreshLoginState() {

		String password = UserManager.getInstance().getSavedAccount();
		UserManager.getInstance().saveCredentials(true, false, password, "");
		UserManager.getInstance().logout(true,false);
	}

	/**
	 * Wires the grid's clicks, edge focus and selection marquee. Clicks are resolved by layout
	 * mode. In mode 1, index 9 opens the full list, 10 opens the records list and 11 logs out. In
	 * mode 2 with, for example, 6 items, index 4 opens the records list and 5 logs out. Any other
	 * index is a video entry.
	 */
	private boolean initGridView(View rootView) {
		if (mNoLoginFocusLayout != null){
			mNoLoginFocusLayout.clearFocus();
		}

		loadingBar = (ProgressBar)rootView.findViewById(R.id.progressbar_loading);
        mGridView = (FocusGridView)rootView.findViewById(R.id.gridview_myyunbo);
        mGridView.setOnItemClickListener(new EmptyItemClickListener()
		{
            @Override
			public void onItemClick(AdapterView<?> parent, final View view, int index, long id) {
				LogUtil.logDebug(tag, "onItemClick index:" + index);
				if (index <= mGridAdapter.getCount()) {
					LogUtil.logDebug(tag, "onItemClick index:" + index);
					DownloadTaskInfo vod = mGridAdapter.getVodItem(index);
					if (vod == null) {
						LogUtil.logDebug(tag, "onItemClick none");
					}
					mGridAdapter.setSelectedIndex(index);
					if (getLayoutMode() == 1 && index >= 9) {
						if (index == 9) {
							Intent intent = new Intent(getActivity(), VodAllListActivity.class);
							intent.putExtra("ac_foulder_id", 0);
							intent.putExtra("ac_foulder_name", "我的云播");
							HaboReporter.getInstance().reportGetYunboAll();
							startActivity(intent);
						} else if (index == 10) {
							Intent intent = new Intent(getActivity(), VodShoucangListActivity.class);
							intent.putExtra("ac_foulder_id", 0);
							intent.putExtra("ac_foulder_name", "云播记录");
							//收藏页统计
							HaboReporter.getInstance().reportGetYunboPrivate();
							startActivity(intent);
						} else if (index == 11) {
							refreshLoginState();
						}
					} else if (getLayoutMode() == 2 && index >= mGridAdapter.getCount() - 2) {
						if (index == mGridAdapter.getCount() - 2) {
							Intent intent = new Intent(getActivity(), VodShoucangListActivity.class);
							intent.putExtra("ac_foulder_id", 0);
							intent.putExtra("ac_foulder_name", "云播记录");
							startActivity(intent);
						} else if (index == mGridAdapter.getCount() - 1) {
							refreshLoginState();
						}
					} else {
						LogUtil.logDebug(tag, "onItemClick vod.is_bt vod:" + vod);
						// A missing entry is ignored here. A paused entry opens the BT task list,
						// an entry with source type 2 opens a folder list keyed by its
						// lastModified value, and any other entry is played through
						// PlaybackLauncher.
						if (vod == null) {
							return;
						}
						if (vod.paused) {
							// 进入bt任务状态界面
							Intent intent = new Intent(getActivity(), VodBtListActivity.class);
							intent.putExtra("ac_bt_orin_url", vod.srcUrl);
							intent.putExtra("ac_bt_infohash", vod.thumbUrl);
							intent.putExtra("ac_bt_name", vod.fileName);
							startActivity(intent);
						} else if (vod.sourceType == 2) {
							Intent intent = new Intent(getActivity(), VodShoucangListActivity.class);
							intent.putExtra("ac_foulder_id", vod.lastModified);
							intent.putExtra("ac_foulder_name", vod.fileName);
							startActivity(intent);
						} else {
							// 播放文件
							mPlayMangager.playSingleMovie(vod, mSpaceType.getValue());
						}
					}
                }
            }
        });
        mGridView.setFocusListener(new FocusParentLayout.FocusListener() {           
            @Override
            public void onFocusTarget(FocusEvents.KeyEndType type) {            	
				mainActivity.onKeyEndEvent(type);
            }
        });
		getActivity().getIntent().getBooleanExtra("hasCoverFlow", false);
		mGridView.setAdapter(mGridAdapter);
		mGridView.setSelected(true);
		// Makes the selected item's time label scroll as a marquee and returns the previously
		// selected label to end-ellipsis; previousView lives in this listener only.
		mGridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			private View previousView = null;
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long row) {
				LogUtil.logDebug(tag, "onItemSelected view = " + view + " position = " + position);
				if (previousView != null) {
					TextView record_time = (TextView) previousView.findViewById(R.id.item_time);
					record_time.setEllipsize(TextUtils.TruncateAt.END);
					record_time.setMarqueeRepeatLimit(0);
				}
				if (view != null) {
					TextView record_time = (TextView) view.findViewById(R.id.item_time);
					record_time.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					record_time.setMarqueeRepeatLimit(10000);
					previousView = view;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		return true;
	};
	
	/**
	 * Empties the shared list in place, has the manager drop its saved object, and drops the
	 * adapter so that the next updateGrid builds a new one.
	 */
	private boolean clearVodData() {
		if (mVodSpaceData != null && mVodSpaceData.list != null) {
			mVodSpaceData.list.clear();
			mItemCount = 0;
		}
		if(mVodManager != null)
		{
			mVodManager.clearSavedVodSpaceObject();
		}
		mGridAdapter = null;
		return true;
	}

	/**
	 * A non-empty cached list only sets SHOW_LIST and rebuilds the grid; showUserUI later applies
	 * that state. An empty or missing list shows loading, keeps the tab focused but not selected
	 * when visible, and requests a page with mMainHandler as callback, using offset mItemCount.
	 */
	private boolean queryData() {
    	LogUtil.logDebug(tag, "QueryData  mVodSpaceData:" + mVodSpaceData);
		if (mVodSpaceData != null && mVodSpaceData.list != null && mVodSpaceData.list.size() != 0){
			mUiState = UiState.SHOW_LIST;
			LogUtil.logDebug(tag, "QueryData not need,size:" + mVodSpaceData.list.size());
			updateGrid();
		} else {
			if (isVisible()) {
				mainActivity.setTabFocusNotSelect(TVCloudActivity.TAB_INDEX_MYYUNBO);
			}
			showUI(UiState.SHOW_LOADING);
			LogUtil.logDebug(tag,"QueryData  state:"+UiState.SHOW_LOADING);
			mVodManager.requestVod(13, mItemCount, "kongjian" ,
					"create", 0, mMainHandler);
		}
		return true;
	}
	
	/**
	 * After the clear, the check below is always true, so every call shows loading and re-requests
	 * the list from offset 0. The retry dialog uses this path.
	 */
	public void reloadHistoryList() {
		LogUtil.logDebug(tag,"reQuestHistoryList mVodSpaceData" + mVodSpaceData);
		mainActivity.switchTabs(TVCloudActivity.TAB_INDEX_MYYUNBO, false);
    	if(mVodSpaceData != null && mVodSpaceData.list != null){
    		mVodSpaceData.list.clear();
    		mItemCount = 0;
    	}
		if (mVodSpaceData == null || mVodSpaceData.list == null || mVodSpaceData.list.size() == 0) {
			showUI(UiState.SHOW_LOADING);
			mVodManager.requestVod(13, mItemCount,"kongjian" ,
					"create", 0, mMainHandler);
		}
	}
	/**
	 * Like reloadHistoryList but silent: it tells the adapter the list is now empty and
	 * re-requests without switching tabs or showing loading. The refresh and delete handlers use
	 * this.
	 */
	public void refreshList(){
		LogUtil.logDebug(tag,"refreshList mVodSpaceData" + mVodSpaceData);

		if(mVodSpaceData != null && mVodSpaceData.list != null){
			mVodSpaceData.list.clear();
			mItemCount = 0;
			if (mGridAdapter != null) {
				mGridAdapter.notifyDataSetChanged();
			}
		}
		if (mVodSpaceData == null || mVodSpaceData.list == null || mVodSpaceData.list.size() == 0) {
			mVodManager.requestVod(13, mItemCount,"kongjian" ,
					"create", 0, mMainHandler);
		}

	}

	/**
	 * Picks the panel: no-login when signed out, the password view when a private password is
	 * pending, and otherwise the grid panel with mUiState reapplied. Because of that last step, a
	 * pending load or empty tip is restored rather than a bare grid.
	 */
	private boolean showUserUI() {
		if (!UserManager.getInstance().isLogined()) {
			LogUtil.logDebug(tag,"ShowUserUI nologin");
			passwordView.setVisibility(View.GONE);
			noLoginLayout.setVisibility(View.VISIBLE);
			emptyTipLayout.setVisibility(View.GONE);
			mGridView.setVisibility(View.GONE);
			if(mIsDirectLogin){
				mNoLoginFocusLayout.requestRightFocus();
				mIsDirectLogin = false;
			}
		} else if (mPasswdManager.needsAuth(getActivity().getApplication())) {
			LogUtil.logDebug(tag,"ShowUserUI login need private password");
			passwordView.setVisibility(View.VISIBLE);
			passwordView.switchToYunboMode();
			noLoginLayout.setVisibility(View.GONE);
			emptyTipLayout.setVisibility(View.GONE);
			mGridView.setVisibility(View.GONE);
		} else {
			LogUtil.logDebug(tag,"ShowUserUI login");
			passwordView.setVisibility(View.GONE);
			noLoginLayout.setVisibility(View.GONE);
			emptyTipLayout.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
			showUI(mUiState);
		}
		return true;
	}

	public void onLeaveFragment() {
		LogUtil.logDebug(tag,"onLeaveFragment");
		stopAutoRefresh();
		mIsEntered = false;
		mIsPaused = false;
	}

	/**
	 * After this the field is null, so the next startAutoRefresh creates a new thread.
	 */
	private void stopAutoRefresh() {
		if (mUserUpdateThread != null) {
			LogUtil.logDebug(tag,"stop AutoRefreshThread");
			mUserUpdateThread.stopThread();
			mUserUpdateThread = null;
		}
	}

	private void startAutoRefresh() {
		if (mUserUpdateThread == null) {
			LogUtil.logDebug(tag,"new AutoRefreshThread");
			mUserUpdateThread = new UserUpdateThread(mRefreshHandler);
			mUserUpdateThread.start();
		} else if (!mUserUpdateThread.isAlive()) {
			mUserUpdateThread.start();
		}
	}
	/**
	 * Marks the fragment entered, and loads data and starts auto-refresh only when signed in with
	 * no password pending; the panels are re-evaluated in every case.
	 */
	public void onEnterFragment() {
		mIsEntered = true;
		mIsPaused = false;
		LogUtil.logDebug(tag,"OnEnterFragment");
		if (UserManager.getInstance().isLogined()
				&& mPasswdManager != null && !mPasswdManager.needsAuth(getActivity().getApplication())) {
			LogUtil.logDebug(tag,"OnEnterFragment QueryData");
			queryData();
			startAutoRefresh();
		}
		showUserUI();
	}	
    @Override  
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add("Menu 1a").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add("Menu 1b").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }
	/**
	 * 处理键盘事件
	 * @param keyCode
	 * @param event
	 * @param view
     * @return
     */
	public boolean dispatchKey(int keyCode, KeyEvent event, View view) {
		if (mPasswdManager != null && getActivity() != null && mPasswdManager.needsAuth(getActivity().getApplication())) {
			return passwordView.onKeyNavigate(keyCode, event, view);
		} else {
			return false;
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    Toast.makeText(getActivity(), "index is" + getIndex() + " && menu text is " + item.getTitle(), 1000).show();
	    return super.onOptionsItemSelected(item);
	} 
	
	/**
	 * Created on the looper of the thread that constructs the fragment, as are the other handlers.
	 * A nonzero arg1 is sent to handleFailure. In the success branch arg1 is 0, so totalCount is 0
	 * and the list size decides: an empty list shows the empty tip, and otherwise the grid is
	 * rebuilt and shown. Each success also starts auto-refresh and reloads mVodSpaceData from the
	 * manager.
	 */
	private Handler mMainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LogUtil.logDebug(tag, "handleMessage msg=" + msg);
			if (msg.arg1 != 0) {
				handleFailure(msg.what, msg.arg1);
			} else {
				switch (msg.what) {
					case 1000:
						int totalCount = msg.arg1;
						int errorCode = msg.arg2;
						startAutoRefresh();

						mVodSpaceData = mVodManager.getVodSpaceData();
						if (mVodSpaceData == null) {
							LogUtil.logDebug(tag, "handleMessage mVodSpaceData=null------------");
						} else {
							LogUtil.logDebug(tag, "handleMessage mVodSpaceData="
									+ mVodSpaceData.list.size() + ",total count:" + mVodSpaceData.record_num);
						}
						if (totalCount == -20100) {
							if (mVodSpaceData != null) {
								showUI(UiState.SHOW_LIST);
							} else {
								showUI(UiState.SHOW_ERROR_TIP);
							}
						} else if (totalCount == 0) {
							if (mVodSpaceData.list.size() == 0) {
								showUI(UiState.SHOW_EMPTY_TIP);
							} else {
								updateGrid();
								showUI(UiState.SHOW_LIST);
							}
						} else {
							if (mVodSpaceData != null) {
								updateGrid();
								showUI(UiState.SHOW_LIST);
							} else {
								showUI(UiState.SHOW_ERROR_TIP);
							}
						}
					break;
				}
			}
		}
	};

	/**
	 * On what 5002, switches to this tab and stops auto-refresh.
	 */
	private Handler logoutHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
				case 5002:
					LogUtil.logDebug("LoginActivity", "logout callback");
					mainActivity.switchTabs(TVCloudActivity.TAB_INDEX_MYYUNBO, false);
					stopAutoRefresh();
					break;
				default:
					break;
			}
		}
	};
	/**
	 * A successful delete (what 1007, arg1 0) reloads the list only while no refresh thread is
	 * alive, leaving the reload to that thread otherwise.
	 */
	private Handler mDeleteHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case 1007:
					int result = msg.arg1;
					if (result == 0 && (mUserUpdateThread == null|| !mUserUpdateThread.isAlive())) {
						LogUtil.logDebug(tag, "operation handler,record delete");
						refreshList();
					}
					break;
			}
		}
	};
	
	/**
	 * Reloads the list only for what 1052 with arg1 1 and arg2 equal to -1, 1 or 3; other values
	 * are ignored.
	 */
	private Handler mRefreshHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1052:
				if (msg.arg1 == 1) {
					if (msg.arg2 == -1
							|| msg.arg2 == 1
							|| msg.arg2 == 3) {
						LogUtil.logDebug(tag, "MVOD_AUTO_REFRESH,arg1:" + msg.arg1);
						refreshList();
					}
				}
				break;
			}
		}
	};
}
