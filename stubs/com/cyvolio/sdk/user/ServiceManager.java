/*
 * Stand-in for the sign-in SDK's service manager (com.cyvolio.sdk.user.ServiceManager, which no
 * registry serves; the app also imports it as com.cyvolio.sdk.service and com.cyvolio.base.service,
 * whose callers now name this one). There is no account server here:
 * - a password login is taken as given: an account that names one of the stand-in catalog's users
 *   (its user id or user name) with a password signs in as that user, with a session id of its own
 *   (no password is checked: there is no account store); an account that names no user is answered
 *   2 (no such account); with no account or no password it is answered as timed out (-418), as
 *   when the server cannot be reached;
 * - a session login (a user id and the session id that the QR login or a phone hands over) is
 *   taken as given;
 * - either login signs in with no membership: not VIP, no expiry date, value-added type 0;
 * - a logout always succeeds; user info is answered from what the login set.
 * Answers come on the caller's thread.
 */
package com.cyvolio.sdk.user;

import android.content.Context;
import android.os.Bundle;

import com.cyvolio.sdk.net.AsyncHttpClient;
import com.cyvolio.sdk.user.UserInfo.InfoKey;
import com.cyvolio.sdk.user.task.UserTask;
import com.cyvolio.standin.StandInServer;

import java.util.List;
import java.util.UUID;

public class ServiceManager {
	private static ServiceManager instance;
	private final UserInfo userInfo = new UserInfo();
	private final AsyncHttpClient httpClient = new AsyncHttpClient();
	private int businessType;
	private String clientVersion;

	public static synchronized ServiceManager getInstance() {
		if (instance == null) {
			instance = new ServiceManager();
		}
		return instance;
	}

	public void init(Context context, int businessType, String clientVersion, String peerId) {
		this.businessType = businessType;
		this.clientVersion = clientVersion;
	}

	/** Nothing is held open here, so there is nothing to release. */
	public void shutdown() {
	}

	public int getBusinessType() {
		return businessType;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public AsyncHttpClient getHttpClient() {
		return httpClient;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void userLogin(String account, boolean passwordIsMd5, String password, String verifyKey,
			String verifyCode, String verifyType, UserListener listener, Object data) {
		if (account == null || account.length() == 0 || password == null || password.length() == 0) {
			listener.onUserLogin(-418, userInfo, data, "no account server");
			return;
		}
		String[] user = StandInServer.user(account);
		if (user == null) {
			listener.onUserLogin(2, userInfo, data, "no such account");
			return;
		}
		signIn(Long.parseLong(user[0]), UUID.randomUUID().toString().replace("-", ""));
		listener.onUserLogin(0, userInfo, data, "");
	}

	public void userSessionidLogin(long userId, String sessionId, int peerType, int loginType,
			UserListener listener, Object data) {
		if (userId <= 0 || sessionId == null || sessionId.length() == 0) {
			listener.onUserSessionidLogin(4, userInfo, data);
			return;
		}
		signIn(userId, sessionId);
		listener.onUserSessionidLogin(0, userInfo, data);
	}

	/** Signs in as the user, with no membership. */
	private void signIn(long userId, String sessionId) {
		synchronized (userInfo) {
			userInfo.clear();
			userInfo.setValue(InfoKey.UserID, Long.toString(userId));
			userInfo.setValue(InfoKey.UserName, Long.toString(userId));
			userInfo.setValue(InfoKey.NickName, Long.toString(userId));
			userInfo.setValue(InfoKey.SessionID, sessionId);
			userInfo.setValue(InfoKey.IsVip, 0);
			userInfo.setValue(InfoKey.VasType, 0);
			userInfo.setValue(InfoKey.ExpireDate, "");
			userInfo.setState(UserInfo.UserState.LS_LOGINED);
		}
	}

	public void userLogout(UserListener listener, boolean kickout) {
		synchronized (userInfo) {
			userInfo.clear();
			userInfo.setState(UserInfo.UserState.LS_LOGOUT);
		}
		listener.onUserLogout(0, userInfo, Boolean.valueOf(kickout));
	}

	/** Error 0 with the fields while a session login holds, else error 1. */
	public void requestUserInfo(List<InfoKey> keys, UserListener listener, Object data) {
		int error = userInfo.getState() == UserInfo.UserState.LS_LOGINED ? 0 : 1;
		listener.onUserInfoCatched(error, keys, userInfo, data);
	}

	/** Hands an event to the task, for its listener. */
	public void dispatchEvent(UserTask task, Bundle event) {
		task.fireEvent(task.getListener(), event);
	}

	public void notifyTaskResult(boolean success, int errorCode) {
	}
}
