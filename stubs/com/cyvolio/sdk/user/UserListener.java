/*
 * Stand-in for the sign-in SDK's listener (com.cyvolio.sdk.user.UserListener, which no registry
 * serves): the SDK's answers to a login, a session login, a logout and a user info request.
 */
package com.cyvolio.sdk.user;

import com.cyvolio.sdk.user.UserInfo.InfoKey;

import java.util.List;

public interface UserListener {
	boolean onUserLogin(int errorCode, UserInfo userInfo, Object data, String errorDesc);

	boolean onUserSessionidLogin(int errorCode, UserInfo userInfo, Object data);

	boolean onUserLogout(int reason, UserInfo userInfo, Object data);

	boolean onUserInfoCatched(int errorCode, List<InfoKey> keys, UserInfo userInfo, Object data);
}
