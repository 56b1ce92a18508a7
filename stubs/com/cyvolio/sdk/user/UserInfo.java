/*
 * Stand-in for the sign-in SDK's user record (com.cyvolio.sdk.user.UserInfo, which no registry
 * serves): the signed-in user's fields by key, and the app's MemberInfo made from them.
 */
package com.cyvolio.sdk.user;

import com.cyvolio.cloud.model.MemberInfo;

import java.util.EnumMap;
import java.util.Map;

public class UserInfo {
	public enum InfoKey {
		UserID, UserName, NickName, SessionID, JumpKey, ExpireDate, IsVip, VasType, PayId, PayName, ImgURL,
		IsSubAccount, Rank, vip_level
	}

	public enum UserState {
		LS_LOGOUT, LS_LOGINED
	}

	private final Map<InfoKey, Object> values = new EnumMap<InfoKey, Object>(InfoKey.class);
	private UserState state = UserState.LS_LOGOUT;

	public synchronized Object getValue(InfoKey key) {
		return values.get(key);
	}

	public synchronized void setValue(InfoKey key, Object value) {
		values.put(key, value);
	}

	synchronized void clear() {
		values.clear();
	}

	public synchronized UserState getState() {
		return state;
	}

	public synchronized void setState(UserState state) {
		this.state = state;
	}

	/** A new MemberInfo from the values held now; a missing text is "", a missing number 0. */
	public synchronized MemberInfo getMemberInfo() {
		MemberInfo info = new MemberInfo();
		info.userid = number(InfoKey.UserID);
		info._username = text(InfoKey.UserName);
		info._nickname = text(InfoKey.NickName);
		info.session_id = text(InfoKey.SessionID);
		info._jumpkey = text(InfoKey.JumpKey);
		info.expire_date = text(InfoKey.ExpireDate);
		info.isVip = number(InfoKey.IsVip) == 1;
		info.vas_type = (int) number(InfoKey.VasType);
		info.payid = (int) number(InfoKey.PayId);
		info.payname = text(InfoKey.PayName);
		info.head_image_url = text(InfoKey.ImgURL);
		info.isSonAccount = number(InfoKey.IsSubAccount) == 1;
		info.vip_rank = (int) number(InfoKey.Rank);
		info.level = (int) number(InfoKey.vip_level);
		return info;
	}

	private String text(InfoKey key) {
		Object v = values.get(key);
		return v == null ? "" : v.toString();
	}

	private long number(InfoKey key) {
		Object v = values.get(key);
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		try {
			return v == null ? 0 : Long.parseLong(v.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
