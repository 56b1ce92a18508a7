/*
 * Holds a member's profile, account and storage state, and is Serializable so it can be stored or
 * passed whole. The JSON constructor fills only a profile subset: id, names, level, distance,
 * introduction, share and like counts, and head image. The remaining flags, space figures and
 * session data keep their defaults until callers set them. Changes to the introduction made
 * through setUser_introduction notify one registered listener.
 */
package com.cyvolio.cloud.model;

import java.io.Serializable;

import org.json.JSONObject;

public class MemberInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public boolean isExp;
	public boolean isVip;
	public boolean isNew;
	public boolean isSonAccount;
	public String expire_date;
	public int vas_type;
	public long userid = 0;
	public long max_space = 0;
	public long available_space = 0;
	public String _username;
	public String _nickname;
	public boolean isNickNameOk = false;
	public boolean isSpaceOk = false;
	public String _jumpkey;
	public int jumpkey_len;
	public String session_id = "";
	public int session_id_len;
	public int vip_rank;
	public boolean is_platinum;
	public boolean is_year;
	public String icon_url;
	public String local_icon_url;
	public String head_image_url;
	public int payid;
	public String payname;
	public int level;
	public int distance;
	public int user_share;
	public int user_bylike;
	/**
	 * Only one listener is kept: setting another replaces it, and setting null stops notification.
	 */
	private IntroductionChangeListener mOnIntroductionChange;

	public static interface IntroductionChangeListener {
		public void onIntroductionChanged(String introduction);
	}

	public IntroductionChangeListener getmOnIntroductionChange() {
		return mOnIntroductionChange;
	}

	public void setmOnIntroductionChange(
			IntroductionChangeListener mOnIntroductionChange) {
		this.mOnIntroductionChange = mOnIntroductionChange;
	}

	// 用戶介紹
	private String user_introduction;

	public String getUser_introduction() {
		return user_introduction;
	}

	/**
	 * Stores the value first and then calls the listener on the calling thread, so the listener
	 * also sees the new value through getUser_introduction. The JSON constructor assigns the field
	 * directly and fires no callback.
	 */
	public void setUser_introduction(String user_introduction) {
		this.user_introduction = user_introduction;
		if (this.mOnIntroductionChange != null) {
			this.mOnIntroductionChange.onIntroductionChanged(user_introduction);
		}
	}

	public MemberInfo() {

	}

	/**
	 * info must not be null. Missing text keys give "" and missing numbers give 0. Example:
	 * {"user_id":7,"user_name":"a"} gives userid 7, _username "a" and, through the fallback below,
	 * _nickname "a", with level and the counts all 0.
	 */
	public MemberInfo(JSONObject info) {
		this.userid = info.optLong("user_id");
		this._username = info.optString("user_name");
		this._nickname = info.optString("user_nick");
		// 没有昵称时用用户名代替
		if (this._nickname == null || this._nickname.length() == 0) {
			this._nickname = this._username;
		}
		this.level = info.optInt("vip_level");
		this.distance = info.optInt("distance");
		this.user_introduction = info.optString("user_introduction");
		this.user_share = info.optInt("shared");
		this.user_bylike = info.optInt("loved");
		this.head_image_url = info.optString("head_image");
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(" isVip=").append(isVip).append("\t");
		sb.append(" isExp=").append(isExp).append("\t");
		sb.append(" userid=").append(userid).append("\t");
		sb.append(" isNew=").append(isNew).append("\t");
		sb.append(" _username=").append(_username).append("\t");
		sb.append(" _nickname=").append(_nickname).append("\t");
		sb.append(" level=").append(level).append("\t");
		sb.append(" vip_rank=").append(vip_rank).append("\t");
		sb.append(" expire_date=").append(expire_date).append("\t");
		sb.append(" max_space=").append(max_space).append("\t");
		sb.append(" available_space=").append(available_space).append("\t");
		sb.append(" is_platinum=").append(is_platinum).append("\t");
		sb.append(" is_year=").append(is_year).append("\t");
		sb.append(" icon_url=").append(icon_url).append("\t");
		sb.append(" session_id=").append(session_id).append("\t");
		sb.append(" session_id_len=").append(session_id_len).append("\t");
		return sb.toString();
	}
}
