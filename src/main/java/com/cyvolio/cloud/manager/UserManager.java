/*
 * Runs one app-wide login session on top of the SDK user task. It starts a password login or a
 * saved-session login on a background thread, or pings the server first when a member record is
 * cached locally. Results come back through the single loginCallback listener, which updates
 * currentMemberInfo and loginState and stores the member record encrypted in shared preferences.
 * It then tells state listeners on the main thread and an optional Handler. Login threads
 * coordinate through lock: they wait while the state is LOGINING, and each login callback ends
 * with notifyAll.
 */
package com.cyvolio.cloud.manager;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.xlgson.Gson;
import com.cyvolio.sdk.net.HttpResponseHandler;
import com.cyvolio.sdk.user.ServiceManager;
import com.cyvolio.sdk.user.UserInfo;
import com.cyvolio.sdk.user.UserInfo.InfoKey;
import com.cyvolio.sdk.user.UserListener;
import com.cyvolio.sdk.user.task.UserTask;
import com.cyvolio.cloud.XlShareApplication;
import com.cyvolio.cloud.model.MemberInfo;
import com.cyvolio.cloud.provider.stats.HaboReporter;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.service.DownloadEngine;
import com.cyvolio.cloud.util.AccountAesUtil;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.PlayRecordCache;
import com.cyvolio.cloud.util.PrefsHelper;
import com.cyvolio.cloud.util.Settings;
import com.cyvolio.cloud.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a UserTask so the SDK can route pingServer and fireEvent through it; getInstance returns
 * the one eager instance.
 */
public class UserManager extends UserTask {
	private String tag = UserManager.class.getName();
	public static final UserManager instance = new UserManager(ServiceManager.getInstance());
	
	/**
	 * Called on the main looper from notifyStateChange with the state captured before the callback
	 * ran, the resulting state, and the result object the SDK handed to the callback.
	 */
	public static interface LoginStateListener {
		public void onChange(LoginState oldState, LoginState newState, Object data);
	}
	
	/**
	 * Receives the error code of every onUserInfoCatched call, including failed ones.
	 */
	public static interface ResultListener{
		public void onResult(int errorCode);
	}
	/**
	 * Changed and iterated only inside runnables posted to mainHandler, so every add, remove and
	 * notification runs on the main looper thread in posting order.
	 */
	private List<LoginStateListener> stateListeners = new ArrayList<LoginStateListener>();
	private List<ResultListener>userInfoListeners = new ArrayList<ResultListener>();
	private PrefsHelper preferences =null;
	/**
	 * Moves to LOGINING inside the login threads, to LOGINED on a successful callback, and back to
	 * COMMON on failure or logout.
	 */
	private LoginState loginState = LoginState.COMMON;
	/**
	 * Keeps one encrypted member JSON per key in the "user_data" preferences, under the key plus
	 * the suffix "user_key"; the key is the account for password logins and businesstype for
	 * session logins.
	 */
	private static class LocalUserStore {
		/**
		 * Returns null when nothing is stored; if decryption throws, the raw stored text is
		 * returned as is.
		 */
		public String getSavedUserInfo (final String account) {
			String stored = XlShareApplication.instance.getSharedPreferences("user_data", 0).getString(account + "user_key", null);
			if (stored == null) {
				return null;
			}
			try {
				return AccountAesUtil.decryptString(stored);
			} catch (Exception e) {
				return stored;
			}
		}
		
		/**
		 * Encryption or write exceptions are printed and not rethrown; callers ignore the returned
		 * value.
		 */
		public boolean saveUserInfo (final String account, final String userInfo) {
		    try {
		    	String encryptedInfo = AccountAesUtil.encryptString(userInfo);
		    	SharedPreferences.Editor editor = XlShareApplication.instance.getSharedPreferences("user_data", 0).edit();
		    	editor.putString(account + "user_key", encryptedInfo);
		    	editor.commit();
		    }catch (Exception e) {
		    	e.printStackTrace();
		    }
			return false;
		}
		
		/**
		 * Clears every entry in "user_data", not only the current account's record.
		 */
		public void clearUserInfo() {
			SharedPreferences.Editor editor = XlShareApplication.instance.getSharedPreferences("user_data", 0).edit();
			editor.clear();
			editor.commit();
		}
	}
	
	private LocalUserStore localStore = new LocalUserStore();
	
	public static UserManager getInstance(){
		return instance;
	}
	
	/**
	 * account and password are set by login and reused by pingServer's fallback and kick-recovery
	 * logins.
	 */
	private String account = null;
	private String password = null;
	private long userId = 0;
	private long requestStartTime;
	/**
	 * May hold a record read from the local store before the server has confirmed it, which is why
	 * getMemberInfo gates it on LOGINED.
	 */
	private MemberInfo currentMemberInfo;
	/**
	 * Login threads wait on this monitor while another login is LOGINING; both login callbacks end
	 * with notifyAll on it.
	 */
	public Object lock = new Object();
	/**
	 * Optional target set by setHandler; it gets what 10000 for login results and what 10001 for
	 * logouts.
	 */
	private Handler handler;
	private Handler mainHandler = new Handler(XlShareApplication.instance.getMainLooper());
	
	public UserManager(final ServiceManager serviceManager) {
		super(serviceManager);
		preferences = PrefsHelper.from(XlShareApplication.instance);
	}

	public boolean isLogined() {
		return (loginState == LoginState.LOGINED);
	}

	public enum LoginState {
		COMMON,
		LOGINING,
		LOGINED
	}
	
	/**
	 * Passed through the SDK as the callback's result object; onUserLogin reads silentFlag to hide
	 * a -418 timeout.
	 */
	public static class LoginOption {
		public final boolean autoLoginFlag;
		public final boolean silentFlag;
		public boolean retryFlag = false;
		public LoginOption(final boolean autoLogin, final boolean silent){
			this.autoLoginFlag = autoLogin;
			this.silentFlag = silent;
		}
	}
	
	/**
	 * 获得当前已经登录的用户信息，如果没有登录，则返回null
	 */
	public synchronized MemberInfo getMemberInfo() {
		// Both callbacks may have loaded currentMemberInfo from the local cache before the server
		// answers, so it stays hidden until the state is LOGINED.
		return (loginState == LoginState.LOGINED) ? currentMemberInfo : null;
	}
	
	/**
	 * Not gated on login state; without member info it falls back to the user id persisted as
	 * "USERID_MD5" by each successful login, or 0 if none was stored.
	 */
	public long getUserId(){
		logDebug("", "getUserId=" + currentMemberInfo);
		return currentMemberInfo != null ? currentMemberInfo.userid :preferences.getLong("USERID_MD5", 0);
	}
	public long getLoggedInUserId() {
		return (isLogined() && currentMemberInfo != null) ? currentMemberInfo.userid : Long.valueOf(0) ;
	}
	/**
	 * Builds a raw cookie header ending in CRLF. The session id is appended straight after the
	 * user id and the current millisecond time straight after the peer id, so user 42 with session
	 * "abc" gives "userid=42abc".
	 */
	public String buildCookieHeader(int mode) {
		final String head = "Cookie: userid="+getInstance().getUserId()+""+getInstance().getSessionId()+"; peerid=";
		return head + DownloadEngine.getInstance().getPeerId() +""+System.currentTimeMillis()+"; mode="+mode+"\r\n";
	}

	/**
	 * Gives "0" rather than null when there is no member info.
	 */
	public String getSessionId() {
		return currentMemberInfo != null ? currentMemberInfo.session_id : new String("0");
	}
	
	@Override
	public String getPeerId() {
		return DownloadEngine.getInstance().getPeerId();
	}
	
	/**
	 * Holds the first argument of loginWithUid. autoLogin passes the stored "USER_SESSION_ID"
	 * there, and onUserSessionidLogin writes it back under that key and uses it as the local store
	 * key.
	 */
	private String businesstype = null;

	/**
	 * When set, the next onUserLogin or onUserSessionidLogin clears it and returns at once,
	 * without changing state, notifying anyone or waking waiting login threads.
	 */
	private boolean skipNextLoginCallback = false;

	private boolean pendingFlag = false;
	/**
	 * Set when autoLogin starts; both login callbacks log the time elapsed since then.
	 */
	long autoLoginStartTime = 0;
	/**
	 * Stays -1 until loginWithUid sets it; the kick-recovery path in pingServer uses it only when
	 * it is positive.
	 */
	private int defaultPeerType = -1;
	/**
	 * Prefers a password login when the "auto_login" preference (default true) is on and both
	 * saved credentials decrypt. Otherwise it falls back to a stored session user id and session
	 * id; if neither is available nothing starts and the state stays unchanged.
	 */
	public void autoLogin (){
		boolean prflogin = preferences.getBoolean("auto_login", true);
		String accountMd5 = getSavedAccount();
		String passwordMd5 = getSavedPassword();
		logDebug("", "isAutoLogin="+prflogin+",mAccount="+accountMd5+",mPassword="+(passwordMd5 != null ? "***" : null));
		autoLoginStartTime = System.currentTimeMillis();
		if(prflogin && accountMd5 != null && passwordMd5 != null) {
			login(accountMd5, passwordMd5);
		}else{
			long uid = preferences.getLong("USER_SESSION_USERID", 0);
			String sessid = preferences.getString("USER_SESSION_ID", null);
			logDebug("", "mUserid="+uid+",mSessionid="+(sessid != null ? "***" : null));
			if(uid != 0 && sessid != null && sessid.length() > 0) {
				loginWithUid(sessid, uid, Settings.businessType);
			}
		}
	}
	
	/**
	 * Passes null as user data, so onUserInfoCatched treats the reply as a password-login one and
	 * caches it under account.
	 */
	public void fetchUserInfo(){
		List<InfoKey> requestKeys = new ArrayList<InfoKey>();
		requestKeys.add(InfoKey.VasType);
		requestKeys.add(InfoKey.JumpKey);
		requestKeys.add(InfoKey.SessionID);
		requestKeys.add(InfoKey.IsVip);
		requestKeys.add(InfoKey.IsSubAccount);
		requestKeys.add(InfoKey.UserID);
		requestKeys.add(InfoKey.UserName);
		requestKeys.add(InfoKey.NickName);
		requestKeys.add(InfoKey.Rank);
		requestKeys.add(InfoKey.PayId);
		requestKeys.add(InfoKey.PayName);
		requestKeys.add(InfoKey.ExpireDate);
		requestKeys.add(InfoKey.vip_level);
		getServiceManager().requestUserInfo(requestKeys, this.loginCallback, null);
	}
	
	@Override
	public boolean pingServer() {
		setTaskState(UserTask.TaskState.TS_DOING);
		JSONObject jsonData = new JSONObject();
        try {
			jsonData.put("protocolVersion", getProtocolVersion());
			jsonData.put("sequenceNo", getSequenceNo());
			jsonData.put("platformVersion", getPlatformVersion());
			jsonData.put("peerID", this.getPeerId());
			jsonData.put("businessType", getServiceManager().getBusinessType());
			jsonData.put("clientVersion", getServiceManager().getClientVersion());
			jsonData.put("isCompressed", 0);
			jsonData.put("cmdID", 11);
			jsonData.put("userID", currentMemberInfo.userid);
			jsonData.put("sessionID", currentMemberInfo.session_id);
			
		} catch (JSONException e1) {
			e1.printStackTrace();
			return false;
		}
        setListener(loginCallback);
        String jsonContent = jsonData.toString();
        logDebug("", "execute jsonContent="+jsonContent);
    	ByteArrayEntity entity = new ByteArrayEntity(jsonContent.getBytes());
    	
    	getServiceManager().getHttpClient().post(entity, 3, new HttpResponseHandler() {
			
			@Override
			public void onFailure(final Throwable error) {
				logDebug("", "ping server onFailure="+error.getMessage());
				ServiceManager.getInstance().userLogin(account, false, password, "", "", "", loginCallback, new LoginOption(false, true));
			}
			
			@Override
			public void onError(final int errorCode, final String errorDesc) {
				logDebug("", "ping server onError errorCode="+errorCode+",errorDesc="+errorDesc);
				ServiceManager.getInstance().userLogin(account, false, password, "", "", "", loginCallback, new LoginOption(false, true));
			}
			
			@Override
			public void onSuccess(final int responseCode, final Header[] headers, final String result) {
				logDebug("", "ping server onSuccess responseCode="+responseCode+",result="+result);
				try {
					JSONObject jsonData;
					jsonData = new JSONObject(result.toString());
					int errorCode = jsonData.getInt("errorCode");
					// A non-zero server error is routed into onError, which again falls back to a
					// silent password login.
					if (errorCode != 0) {
						onError(errorCode, jsonData.optString("errorDesc"));
						return;
					}
					// A non-zero shouldKick means the cached session cannot be kept. It re-logs in
					// by password when both credentials are known, otherwise by session id; for
					// example defaultPeerType -1 leaves the peer type at Settings.businessType.
					int shouldKeep = jsonData.getInt("shouldKick");
					if (shouldKeep != 0) {
						 if(account != null && password != null){
							 ServiceManager.getInstance().userLogin(account, false, password, "", "", "", loginCallback, new LoginOption(false, false));
						 }else{
						 int peerType = Settings.businessType;
						 if(defaultPeerType > 0){
							 peerType = defaultPeerType;
						 }
						 ServiceManager.getInstance().userSessionidLogin(userId, businesstype,peerType, 1, loginCallback, new LoginOption(false, false));
						 }
						return;
					}
					// The session is still valid, so the cached member fields are copied into the
					// SDK's UserInfo to bring it in line before the success event fires.
					getUserInfo().setValue(InfoKey.UserID, Long.toString(currentMemberInfo.userid));
					getUserInfo().setValue(InfoKey.UserName, currentMemberInfo._username);
					getUserInfo().setValue(InfoKey.NickName, currentMemberInfo._nickname);
					getUserInfo().setValue(InfoKey.SessionID, currentMemberInfo.session_id);
					getUserInfo().setValue(InfoKey.JumpKey, currentMemberInfo._jumpkey);
					getUserInfo().setValue(InfoKey.ExpireDate, currentMemberInfo.expire_date);
					getUserInfo().setValue(InfoKey.IsVip, currentMemberInfo.isVip ? 1 : 0);
					getUserInfo().setValue(InfoKey.VasType, currentMemberInfo.vas_type);
					getUserInfo().setValue(InfoKey.PayId, currentMemberInfo.payid);
					getUserInfo().setValue(InfoKey.PayName, currentMemberInfo.payname);
					getUserInfo().setValue(InfoKey.ImgURL, currentMemberInfo.head_image_url);
					getUserInfo().setValue(InfoKey.IsSubAccount, currentMemberInfo.isSonAccount ? 1 : 0);
					getUserInfo().setValue(InfoKey.vip_level, currentMemberInfo.level);
					
					//登录成功，通知登录回调
					Bundle bundle = new Bundle();
					// fireEvent recognises this action and calls onUserLogin with error code 0,
					// which is what finally moves the state to LOGINED for the ping path.
					bundle.putString("action", "userLoginTask");
					bundle.putInt("errorCode", 0);
					bundle.putString("errorDesc", "");
					getServiceManager().dispatchEvent(UserManager.this, bundle);
					getUserInfo().setState(UserInfo.UserState.LS_LOGINED);
					getServiceManager().notifyTaskResult(true, 0);
					
					int isUserInfoChange = jsonData.getInt("msgType");
					// msgType 1 means the account data changed on the server, so the full field
					// set is fetched again.
					if (isUserInfoChange == 1) {
						fetchUserInfo();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onError(-1, e.getMessage());
				}
			}
		});
        
		return true;
	}
	
	private boolean logoutNotify = false;

    /**
     * Zeroing "USER_SESSION_USERID" stops autoLogin from resuming by session later. The notify
     * flag is only kept until notifyLogoutHandler sends it.
     */
    public void logout(boolean kickout, boolean notify){
    	ServiceManager.getInstance().userLogout(loginCallback, kickout);
    	preferences.putLong("USER_SESSION_USERID", 0);
    	logoutNotify = notify;
    }
    
    /**
     * The add runs later on the main looper, so a listener does not hear about state changes whose
     * notifications were posted before it; a listener already present is not added twice.
     */
    public void addStateListener(final LoginStateListener listener) {
    	mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!stateListeners.contains(listener)){
					stateListeners.add(listener);
				}
			}
		});
    }
    
    public void removeStateListener(final LoginStateListener listener) {
    	mainHandler.post(new Runnable() {
			@Override
			public void run() {
				stateListeners.remove(listener);
			}
		});
    }
    
    /**
     * The account is always encrypted and stored; the password is encrypted only when isSave is
     * true, otherwise an empty string replaces it. An encryption error on one value does not stop
     * the other from being written.
     */
    public void saveCredentials(boolean isSave,boolean autoLogin,String account,String password){
    	preferences.putBoolean("auto_login", autoLogin);
    	try {
    		String accountMd5 = AccountAesUtil.encryptString(account);
    		preferences.putString("ACCOUNT_MD5", accountMd5);
    	}catch (Exception e) {
        	e.printStackTrace();
        }
    	try{
    		String passwordMd5 = isSave ? AccountAesUtil.encryptString(password) : "";
        	preferences.putString("PASSWORD_MD5", passwordMd5);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public LoginState getLoginState() {
    	return loginState;
    }

    
    /**
     * Returns null when nothing is saved or decryption throws; getSavedPassword below works the
     * same way.
     */
    public String getSavedAccount() {
    	String mAccount = null;
    	String accountMd5 = preferences.getString("ACCOUNT_MD5", null);
    	try{
    		mAccount =accountMd5 != null ? AccountAesUtil.decryptString(accountMd5) : null;
    	}catch (Exception e) {
            e.printStackTrace();
        }
    	return mAccount;
    }
    
    public String getSavedPassword() {
    	String mPassword = null;
    	String passwordMd5 = preferences.getString("PASSWORD_MD5", null);
    	try{
    		mPassword = passwordMd5 !=null ? AccountAesUtil.decryptString(passwordMd5) : null;
    	}catch (Exception e) {
            e.printStackTrace();
        }
    	return mPassword;
    }
    
    /**
     * Only errorCode decides the message. 0 and 1000 show nothing, and 1000 is the code
     * onUserLogin substitutes for a silent -418 timeout; unknown codes show the number itself.
     */
    public void showLoginError(int lastErrorCode, int errorCode){
    	switch(errorCode) {
		case 0:// 登录成功
			break;
		case -418:
			ToastUtil.showToast(XlShareApplication.instance,
					"登陆超时，请检查您的网络后重试，错误码：" + errorCode, Toast.LENGTH_LONG);
			break;
		case 1:
			ToastUtil.showToast(XlShareApplication.instance, "登录态已过期，请重新登录",
					Toast.LENGTH_LONG);
			break;
		case 1000:{
		}
			break;
		case 2:
			ToastUtil.showToast(XlShareApplication.instance, "帐号不存在，请重新输入", Toast.LENGTH_LONG);
			break;
		case 3:
			ToastUtil.showToast(XlShareApplication.instance, "",
					Toast.LENGTH_LONG);
			break;
		case 4:
			ToastUtil.showToast(XlShareApplication.instance, "Sessionid不存在kickout",
					Toast.LENGTH_LONG);
			break;
		case 5:
			ToastUtil.showToast(XlShareApplication.instance, "Sessionid超时timeout",
					Toast.LENGTH_LONG);
			break;
		case 6:
			ToastUtil.showToast(XlShareApplication.instance, "由于你的账号异常，请联系客服反馈问题",
					Toast.LENGTH_LONG);
			break;
		case 7:
			ToastUtil.showToast(XlShareApplication.instance, "由于你的账号异常，帐号已被锁定，请联系客服反馈问题",
					Toast.LENGTH_LONG);
			break;
		case 8:
			ToastUtil.showToast(XlShareApplication.instance, "系统内部升级中,请稍后重试",
					Toast.LENGTH_LONG);
			break;
		case 9:
			ToastUtil.showToast(XlShareApplication.instance, "",
					Toast.LENGTH_LONG);
			break;
		default:
			ToastUtil.showToast(XlShareApplication.instance, "" + errorCode, Toast.LENGTH_LONG);
			break;
		}
    }
	
	/**
	 * currentMemberInfo must be non-null; an empty avatar URL is filled in from the user id.
	 */
	private void fillHeadImageUrl() {
		if(currentMemberInfo.head_image_url == null || currentMemberInfo.head_image_url.length() == 0) {
			currentMemberInfo.head_image_url = "http://img.user.example/usrimg/"+currentMemberInfo.userid+"";
		}
		logDebug("", "head_image_url="+currentMemberInfo.head_image_url);
	}
	
	/**
	 * arg1 carries the error code and obj the current member info, which on failure can still be
	 * the record loaded from the local cache.
	 */
	private void notifyHandler(int errorCode, MemberInfo memberInfo) {
		if(this.handler != null) {
			Message msg = new Message();
			msg.what = 10000;
			msg.arg1 = errorCode;
			msg.obj = memberInfo;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * obj carries the notify flag given to logout; it is reset afterwards so a later logout
	 * without notify does not inherit it.
	 */
	private void notifyLogoutHandler(int reason) {
		if(this.handler != null) {
			Message msg = new Message();
			msg.what = 10001;
			msg.arg1 = reason;
			msg.obj = logoutNotify;
			handler.sendMessage(msg);
		}
		logoutNotify = false;
	}

	/**
	 * The check runs on the main looper against loginState at that moment, not against newState.
	 * For example, a failure that leaves COMMON as COMMON notifies nobody, and so does any change
	 * that has been reverted before the runnable runs.
	 */
	private void notifyStateChange(final LoginState oldState, final LoginState newState, final Object data, boolean isPingServer) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {

				if (stateListeners.size() > 0 && oldState != loginState) {
					// 通知注册的state监听者
					for (LoginStateListener listener : stateListeners) {
						
						listener.onChange(oldState, newState, data);
					}
				}
			}
		});
	}
	

	/**
	 * The one SDK listener used for every login, session, logout and user-info request this class
	 * makes.
	 */
	public UserListener loginCallback = new UserListener() {
		
		
		// The Boolean true passed as user data makes onUserInfoCatched cache the reply under
		// businesstype; requestBasicInfo passes false so its reply goes under account.
		private void requestDetailedInfo() {
			List<InfoKey> requestKeys = new ArrayList<InfoKey>();
			requestKeys.add(InfoKey.IsSubAccount);
			requestKeys.add(InfoKey.Rank);
			requestKeys.add(InfoKey.vip_level);
			requestKeys.add(InfoKey.IsVip);
			requestKeys.add(InfoKey.ExpireDate);
			requestKeys.add(InfoKey.VasType);
			requestKeys.add(InfoKey.PayId);
			requestKeys.add(InfoKey.PayName);
			Boolean flag = true;
			ServiceManager.getInstance().requestUserInfo(requestKeys, loginCallback, flag);
		}
		private void requestBasicInfo() {
			List<InfoKey> requestKeys = new ArrayList<InfoKey>();
			requestKeys.add(InfoKey.IsSubAccount);
			requestKeys.add(InfoKey.Rank);
			requestKeys.add(InfoKey.vip_level);
			Boolean flag = false;
			ServiceManager.getInstance().requestUserInfo(requestKeys, loginCallback, flag);
		}

		@Override
		public boolean onUserLogin(int errorCode, UserInfo userInfo, Object result, String errorDesc) {
			logDebug("", "onUserLogin errorCode="+errorCode+",errorDesc="+errorDesc);
			// Captured before the skip check so the notification compares against the state from
			// before this result.
			LoginState oldState = loginState;
			if (skipNextLoginCallback) {
				skipNextLoginCallback = false;
				return true;
			}
			LoginOption loginOption =null; 
			if(result!= null&&result instanceof LoginOption) {
				loginOption =(LoginOption)result;
				}
			boolean silenceFlag = false;
			
			if(loginOption!= null) {
				silenceFlag = loginOption.silentFlag;
			
				 boolean autoLoginFlag = loginOption.autoLoginFlag;
			}
			// For example, a silent retry that times out with -418 becomes 1000 and keeps the
			// cached session as logged in.
			if(silenceFlag && errorCode == -418){ 
				errorCode = 1000;
				// 伪装成登录成功
			}
			showLoginError(errorCode, errorCode);
			if(errorCode != 0 && errorCode != 1000) {
				loginState = LoginState.COMMON;
			} else { 
				long timeConsuming = System.currentTimeMillis() - autoLoginStartTime;
				logInfo(tag, "UserLogin 耗时" + String.valueOf(timeConsuming) + "");
				StatisticsReporter.getInstance().reportElapsed(errorCode, System.currentTimeMillis() - requestStartTime,
						StatisticsReporter.ModuleId.OnUserLogin);
				if(errorCode == 0) {
					currentMemberInfo = userInfo.getMemberInfo();
					localStore.saveUserInfo(account, new Gson().toJson(currentMemberInfo));
					logDebug("", "onUserLogin mCurrentMemberInfo="+currentMemberInfo);
				}else {
					// Code 1000 reaches here with the cached record, so currentMemberInfo must be
					// non-null; only its local icon path is set.
					String imgFolderPath = ToastUtil.getSdcardPath() + "CLOUDPLAY/" + "headimg";
					String filename = imgFolderPath+"/"+currentMemberInfo.userid;
					currentMemberInfo.local_icon_url = filename;
				}
				
				preferences.putLong("USERID_MD5",currentMemberInfo.userid);
				
				
				requestBasicInfo();
				
				logDebug("", "onUserLogin new session="+(getSessionId() != null ? "***" : null));
					
				fillHeadImageUrl();
				
				loginState = LoginState.LOGINED;
				
				VodPlayManager.getInstance().switchMember(currentMemberInfo);
				
				
				HaboReporter.getInstance().setUserId(String.valueOf(getUserId()));
				HaboReporter.getInstance().reportLogin();
			}
			
			notifyStateChange(oldState, loginState, result, false);
			
			notifyHandler(errorCode, currentMemberInfo);
			long requestEndTime = System.currentTimeMillis();
			// Statistics use the user name after a real success, otherwise the nickname while
			// still logged in (as after code 1000), else an empty string.
			String account = errorCode == 0 ? getMemberInfo()._username : "";
			if(account.length() == 0 && getMemberInfo() != null) {
				account = getMemberInfo()._nickname;
			}
			int vasType = (errorCode == 0) ? getMemberInfo().vas_type : 0;
			StatisticsReporter.getInstance().reportUserLogin(errorCode, account, requestEndTime - requestStartTime,
					vasType);

			// Wakes login threads blocked while LOGINING; they then return on LOGINED or take the
			// state over on COMMON.
			synchronized(lock){
				lock.notifyAll();
			}
			return true;
		}

		@Override
		public boolean onUserSessionidLogin(int errorCode, UserInfo userInfo, Object result) {
			logDebug("", "onUserLogin errorCode="+errorCode);
			LoginState oldState = loginState;
			if (skipNextLoginCallback) {
				skipNextLoginCallback = false;
				return true;
			}
			showLoginError(errorCode, errorCode);
			if(errorCode == 0) {
				long timeConsuming = System.currentTimeMillis() - autoLoginStartTime;
				logInfo(tag, "onUserSessionidLogin 耗时" + String.valueOf(timeConsuming) + "");
				currentMemberInfo = userInfo.getMemberInfo();
				
				// Cached under businesstype, the key loginWithUid reads back from.
				localStore.saveUserInfo(businesstype, new Gson().toJson(currentMemberInfo));
				logDebug("", "onUserLogin mCurrentMemberInfo="+currentMemberInfo);
				preferences.putLong("USERID_MD5",currentMemberInfo.userid);
				requestDetailedInfo();
				
				logDebug("", "onUserLogin new session="+(getSessionId() != null ? "***" : null));
					
				fillHeadImageUrl();
				
				loginState = LoginState.LOGINED;
				
				VodPlayManager.getInstance().switchMember(currentMemberInfo);
				
				HaboReporter.getInstance().setUserId(String.valueOf(getUserId()));
				HaboReporter.getInstance().reportLogin();
				
				preferences.putBoolean("auto_login", true);
				try{
					preferences.putString("USER_SESSION_ID", businesstype);
					preferences.putLong("USER_SESSION_USERID", userId);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			else {
				loginState = LoginState.COMMON;
			}
			notifyStateChange(oldState, loginState, result, true);
			
			notifyHandler(errorCode, currentMemberInfo);
			long requestEndTime = System.currentTimeMillis();
			String account = errorCode == 0 ? getMemberInfo()._username : "";
			if(account.length() == 0 && getMemberInfo() != null) {
				account = getMemberInfo()._nickname;
			}
			int vasType = (errorCode == 0) ? getMemberInfo().vas_type : 0;
			StatisticsReporter.getInstance().reportUserLogin(errorCode, account, requestEndTime - requestStartTime,
					vasType);
			
			synchronized(lock){
				lock.notifyAll();
			}
			return true;
		}

		@Override
		public boolean onUserLogout(int reason, UserInfo userInfo, Object data) {
			logDebug("", "onUserLogout reson="+reason);
			notifyLogoutHandler(reason);
			
			switch(reason) {
				// For these reasons data is cast to Boolean. If it is true, the nickname toast
				// runs while getMemberInfo still sees LOGINED, saved credentials are blanked
				// (keeping the current "auto_login" value) and the whole local store is wiped.
				case -5:
				case 0:
				case 1:{
					boolean kickout = (Boolean) data;
					if (kickout) {
						MemberInfo mMemberInfo = UserManager.getInstance().getMemberInfo();
						String toast = "";
						if (!TextUtils.isEmpty(mMemberInfo._nickname)) {
							toast = mMemberInfo._nickname;
						}
						ToastUtil.showToast(XlShareApplication.instance, toast, Toast.LENGTH_SHORT);
						boolean isAutoLogin = preferences.getBoolean("auto_login", true);
						saveCredentials(false, isAutoLogin, "", "");
						localStore.clearUserInfo();
					}
					preferences.remove("USERID_MD5");
					// An empty MemberInfo replaces the old one rather than null, so getSessionId
					// and getUserId read its fields from here on.
					currentMemberInfo  = new MemberInfo();
					LoginState oldState = loginState;
					loginState = LoginState.COMMON;
					notifyStateChange(oldState, loginState, data, false);
				}
					break;
				default:
					break;
			}
			// Play records are cleared for every logout reason, including ones that leave the
			// state unchanged.
			PlayRecordCache.clearAll();
			return true;
		}

		@Override
		public boolean onUserInfoCatched(int error, List<InfoKey> fields, UserInfo userInfo, Object result) {
			logDebug("", "onUserInfoCatched="+error+",userInfo="+userInfo);
			if(error == 0) {
				Boolean isSession = false;
				if(result != null) {
					isSession = (Boolean) result;
				}
				for(int i = 0, len = fields.size(); i < len; ++i) {
					InfoKey k = fields.get(i);
					logDebug("", "mUSERINFOKEY="+userInfo.getValue(k));
					getUserInfo().setValue(k, userInfo.getValue(k));
				}
				MemberInfo memberInfo = userInfo.getMemberInfo();
				if(isSession) {
					localStore.saveUserInfo(businesstype, new Gson().toJson(memberInfo));
				}else {
					localStore.saveUserInfo(account, new Gson().toJson(memberInfo));
				}
				currentMemberInfo = memberInfo;
				fillHeadImageUrl();
			}
			logDebug("", "onUserInfoCatched mCurrentMemberInfo="+currentMemberInfo);
			if(userInfoListeners!= null ||userInfoListeners.size()>0){
				for(ResultListener listener:userInfoListeners){
					listener.onResult(error);
				}
				return true;
			}
			return true;
		}
		
    };

	@Override
	public boolean fireEvent(UserListener callback, Bundle param) {
		logDebug("", "fireEvent="+param.getInt("errorCode"));
		if(param != null && param.getString("action") == "userLoginTask") {
			return callback.onUserLogin(param.getInt("errorCode"), getUserInfo(),
					getUserData(), param.getString("errorDesc"));
		}
		return false;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Returns at once and logs in on a new thread; nothing happens when businesstype is null or
	 * uid is not positive. The thread waits out any LOGINING login, stops if already LOGINED, and
	 * otherwise claims LOGINING. It then pings with a cached record that has a positive user id
	 * and a session id, or asks the SDK for a session-id login.
	 */
	public void loginWithUid(String businesstype, long uid, int peerType){
		logDebug("", "businesstype  ="+businesstype+",uid="+uid);
		this.businesstype = businesstype;
		defaultPeerType = peerType;
		userId = uid;
		requestStartTime = System.currentTimeMillis();
		new Thread(new Runnable() {
			public void run() {
				if(UserManager.this.businesstype != null && UserManager.this.userId > 0) {
					logDebug("", "userLogin state="+String.valueOf(loginState));
					synchronized(lock){
						// The loop rechecks after each wake-up because notifyAll wakes every
						// waiter while only one may claim LOGINING.
						while(loginState ==LoginState.LOGINING){
							try {
								lock.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						if(loginState == LoginState.LOGINED) {
							return;
						}
						loginState = LoginState.LOGINING;
					}
					
					// Reads the member record that onUserSessionidLogin or onUserInfoCatched
					// stored under this key.
					String userStr = localStore.getSavedUserInfo(businesstype);
				
					MemberInfo userInfo = new Gson().fromJson(userStr, MemberInfo.class);
					if(userInfo != null) {
						currentMemberInfo = userInfo;
					}
					logDebug("", "userLogin local userinfo="+currentMemberInfo);
					if(currentMemberInfo != null && currentMemberInfo.userid > 0 && 
							currentMemberInfo.session_id != null) {
						pingServer();
					} else {
						ServiceManager.getInstance().userSessionidLogin(uid, businesstype,peerType, 1, loginCallback, new LoginOption(false, false));
					}
				}
			}
		}).start();
	}
	
	/**
	 * Stores the values autoLogin reads back for a session-based login; exceptions are printed and
	 * not rethrown.
	 */
	public void saveSession(long userid,String sessionid){
		try{
			preferences.putLong("USER_SESSION_USERID", userid);
			preferences.putString("USER_SESSION_ID", sessionid);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Same flow as loginWithUid, keyed by account. The thread reads the method parameters, while
	 * the fields keep the credentials for pingServer's fallback logins.
	 */
	public void login(String account, String password) {
		this.password = password;
		this.account = account;
		requestStartTime = System.currentTimeMillis();
		new Thread(new Runnable() {
			public void run() {
				if(account != null && password != null) {
					logDebug("", "userLogin state="+String.valueOf(loginState));
					synchronized(lock){
						while(loginState ==LoginState.LOGINING){
							try {
								lock.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						if(loginState == LoginState.LOGINED) {
							return;
						}
						loginState = LoginState.LOGINING;
					}
					
					String userStr = localStore.getSavedUserInfo(UserManager.this.account);
				
					MemberInfo userInfo = new Gson().fromJson(userStr, MemberInfo.class);
					if(userInfo != null) {
						currentMemberInfo = userInfo;
					}
					logDebug("", "userLogin local userinfo="+currentMemberInfo);
					if(currentMemberInfo != null && currentMemberInfo.userid > 0 && 
							currentMemberInfo.session_id != null) {
						pingServer();
					} else {
						// No usable cached session, so a full password login is sent, not silent;
						// a -418 timeout here fails normally.
						ServiceManager.getInstance().userLogin(account, false, password, "", "", "", loginCallback, new LoginOption(false,
								false));
					}
				}
			}
		}).start();
	}

	/**
	 * Thin wrappers over LogUtil; callers mostly pass an empty tag.
	 */
	private void logDebug(final String tag, final String content){
		LogUtil.logDebug(tag, content);
	}

	private void logInfo(final String tag, final String content){
		LogUtil.logInfo(tag, content);
	}
}
