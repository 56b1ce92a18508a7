/*
 * Bridges remote requests to the local account and player: login and logout are passed to
 * UserManager, and the results come back as messages to one handler that forwards them to the
 * EngineCallback listener. The credentials saved by login are reused when switching accounts,
 * because the current user is logged out first and then logged in from the logout result.
 * playMovie builds a MovieDetail and either asks an already-visible player to switch source or
 * starts a new one. setActivity must be called before playback, before login toasts and before
 * isDevKeySet, since each of these uses the stored activity.
 */
package com.cyvolio.cloud.remote;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.cyvolio.cloud.BasePlayActivity;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.model.MemberInfo;
import com.cyvolio.cloud.player.ExtraData;
import com.cyvolio.cloud.player.MovieDetail;
import com.cyvolio.cloud.player.PlaybackLauncher;
import com.cyvolio.cloud.remote.engine.EngineCallback;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.PrefsHelper;
import com.cyvolio.cloud.util.ToastUtil;

public class RemoteManager {
	
	
	/**
	 * The code is kept in loginState and decides the toast shown after a successful login: a long
	 * toast for NOLOGIN, a short one for LOGIN_DEFF and none for LOGIN_SAME.
	 */
	public static enum LoginState {
		NOLOGIN(1), LOGIN_DEFF(2), LOGIN_SAME(3);
		private int code;
		LoginState(int code){
			this.code = code;
		}
		public int getCode(){
			return code;
		}
	}
	 
	/**
	 * 当前的会话id
	 */
	private String sessionId;
	/**
	 * 要登录的用户id
	 */
	private long userId;
	/**
	 * 业务类型
	 */
	private int businessType;
	/**
	 * 要切换播放的电影id
	 */
	private int playId;
	/**
	 * 当前用户信息
	 */
	private MemberInfo memberInfo;
	/**
	 * 处理结果返回状态
	 */
	private String resultMsg = "";
	private PlaybackLauncher player;
	/**
	 * True from a loginWithUid call until its 10000 result has been handled.
	 */
	public boolean loggingIn = false;

	private int loginState = LoginState.NOLOGIN.getCode();
	private Activity activity;
	private EngineCallback listener;

	/**
	 * Message codes: 10000 is a login result, 10001 is a logout result and 10002 means a playback
	 * request was dispatched; arg1 carries the result code.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 10000:
				handleLoginResult(msg);
				loggingIn = false;
				UserManager.getInstance().setHandler(null);
				break;
			// A successful logout during an account switch (pendingLogin) starts the login with
			// the saved credentials, so the listener only hears about it through the later 10000
			// result.
			case 10001:
				if(msg.arg1 == 0){
					resultMsg =  "success";
					if(pendingLogin){
						UserManager.getInstance().setHandler(handler);
						loggingIn = true;  
						UserManager.getInstance().loginWithUid(sessionId, userId, businessType);
						
					}else{
						UserManager.getInstance().setHandler(null);
					}
				}else{
					UserManager.getInstance().setHandler(null);
					resultMsg = "fail";
					if(pendingLogin && listener!=null)
						listener.onStatus(msg.arg1, resultMsg);
				}
				if(!pendingLogin && listener!=null)
					listener.onLogout(msg.arg1, resultMsg);
				// Cleared here so that a later plain logout is not treated as part of a switch.
				pendingLogin = false;
				
				break;
			case 10002:
				if(listener!=null)
					listener.onProgress(msg.arg1, 
							"", playId);
				break;
			default:
				break;
			}

		}

	};
	/**
	 * Set only by login when a different user is signed in, and consumed by the next 10001
	 * message.
	 */
	private boolean pendingLogin = false;

	private RemoteManager() {
		
	}

    public void setRemoteListener(EngineCallback remoteHttpHandler) {
       listener=remoteHttpHandler;
	}
    
    /**
     * 处理登录返回的结果
     * @param msg
     */
    private void handleLoginResult(final Message msg) {
    	LogUtil.logDebug("RemoteService", "handlerLoginBack msg.obj ==" + msg.obj);
		// arg1 0 carries the new MemberInfo in obj; arg1 100 is posted by login when the same user
		// is already signed in.
		if(msg.arg1==0){
			resultMsg = "\u5df2\u767b\u5f55\u624b\u673a\u7aef\u5e10\u53f7\uff1a"
				+ ((MemberInfo)msg.obj)._nickname;
			if(loginState==LoginState.NOLOGIN.getCode()){
				ToastUtil.showToast(activity , resultMsg, Toast.LENGTH_LONG);
			}
			if(loginState==LoginState.LOGIN_DEFF.getCode())
				ToastUtil.showToast(activity, resultMsg, Toast.LENGTH_SHORT);
			resultMsg = "success";
		}else if(msg.arg1==100){
			resultMsg = "success";
		}else{
			resultMsg = "fail";
		}
		final int resultCodeStr = msg.arg1;
	    // Posted rather than called directly, so onStatus runs on the handler thread after the
	    // current message has finished, including clearing loggingIn and the UserManager handler.
	    handler.post(new Runnable() {
            @Override
            public void run()
            {
            	if( listener!=null)
            		listener.onStatus(resultCodeStr, resultMsg);
            }});
      
	}

	/**
	 * A new PlaybackLauncher is created for each activity that is set.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;	
		player = new PlaybackLauncher(activity);
	}
	
	public static RemoteManager getInstance() {
		if (_remoteServer == null) {
			_remoteServer = new RemoteManager();
		}
		return _remoteServer;
	}

	private static RemoteManager _remoteServer = null;

	/**
	 * Example: if user 42 is signed in, login(s, 42, t) sets LOGIN_SAME and posts 10000 with arg1
	 * 100, which ends as onStatus(100, "success"); login(s, 7, t) instead logs out first and logs
	 * in from the 10001 handler.
	 */
	public void login(String sessionId, long userId, int businessType) {
		this.sessionId = sessionId;
		this.userId = userId;
		this.businessType = businessType;
		
		// Registered so that UserManager reports its results to this handler; the handler
		// unregisters it once the result is handled.
		UserManager.getInstance().setHandler(handler);

		if (UserManager.getInstance().isLogined()) {
			if (UserManager.getInstance().getMemberInfo().userid == userId) {
				loginState = LoginState.LOGIN_SAME.getCode();
				postMessage(10000, 100, null);
			} else {
				loginState = LoginState.LOGIN_DEFF.getCode();
				pendingLogin = true;
				UserManager.getInstance().logout(false, false);
			}
		}
		else {
			loginState = LoginState.NOLOGIN.getCode();
			loggingIn = true;
			UserManager.getInstance().loginWithUid(sessionId, userId, businessType);
		}
		
	}

	/**
	 * If nobody is signed in, a 10001 message with arg1 0 is posted, so the listener still gets
	 * onLogout(0, "success").
	 */
	public void logout() {
		UserManager.getInstance().setHandler(handler);
		if (UserManager.getInstance().isLogined()) {
			memberInfo = UserManager.getInstance().getMemberInfo();
			UserManager.getInstance().logout(true, true);
			
		} else {
			postMessage(10001, 0, null);
		}

	}
	
    /**
     * @param url
     * @param fileName
     * @param cid
     * @param gcid
     * @param userId			用户ID
     * @param sessionId			会话ID
     * @param sourceFrom		用户渠道标识
     * @param lastPlayPos		上次播放时间
     */
	public void playMovie(String url, String fileName, String cid,
			String gcid, long fileSize, int btIndex, int playType,
			String movieType, String movieId, String subMovieId,
			int episode, String subFileName, String mPostUrl, int playId,
			long userId, String sessionId, String sourceFrom, int lastPlayPos) {
		
		this.playId = playId;
		MovieDetail mMovie  = null;
		ExtraData extraData = new ExtraData(userId, sessionId);
        // playType 2 describes the movie by catalogue ids and episode, while any other type uses
        // gcid, url, size and BT index; in both cases duration holds the resume position.
        switch(playType) {
            case 2:
            	mMovie = new MovieDetail(movieType, movieId
						, subMovieId, episode, fileName, subFileName, sourceFrom);
            	mMovie.duration = lastPlayPos;
            	
            	launch(mMovie, extraData);
                break;
                
            default:
            	mMovie = new MovieDetail(gcid, gcid, fileSize, fileName, url, btIndex, subFileName);
            	mMovie.duration = lastPlayPos;//从上次中断点播放记录
            	launch(mMovie, extraData);
                break;

        }
	}

	private void launch(MovieDetail mMovie, ExtraData extraData) {
		
      // If a player activity is already in front, it is told to change source by a broadcast
      // instead of being started again.
      if (isPlayerOnTop()) {
			switchPlayer(mMovie, extraData);
		} else {
			if (player != null) {
				player.playCoordinatedMedia(mMovie, extraData);
			}
		}
      // Reported once the request has been sent, whichever path was taken, as onProgress(0, "",
      // playId).
      postMessage(10002, 0, null);
	}
	
	private void switchPlayer(MovieDetail m, ExtraData extraData) {
		Intent i = new Intent();
		i.setAction("switch_vedio_play_src");
		i.putExtra("movie", m);
		i.putExtra("movie_extra", extraData);
		// Only receivers that hold BasePlayActivity.BROADCAST_PERMISSION get this broadcast.
		activity.sendBroadcast(i, BasePlayActivity.BROADCAST_PERMISSION);
		
	}

	private void postMessage(int what, int arg, Object obj) {
		Message m = new Message();
		m.arg1 = arg;
		m.what = what;
		m.obj = obj;
		handler.sendMessage(m);
	}
	
	/**
	 * Compares the top activity of the most recent task with the two player activity class names.
	 */
	private boolean isPlayerOnTop() {
		boolean isTop = false;
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
	    final ComponentName compName = am.getRunningTasks(1).get(0).topActivity;
	    if(compName.getClassName().equals("com.cyvolio.cloud.MergePlayActivity") || compName.getClassName().equals("com.cyvolio.cloud.SystemPlayActivity")) {
	    	isTop = true;
	    }
		return isTop;
	}
	
	public boolean isDevKeySet(){
		return PrefsHelper.from(activity).getBoolean("if_set_dev_key", false);
	}
	
}
