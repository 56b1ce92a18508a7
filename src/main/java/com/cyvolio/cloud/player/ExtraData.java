/*
 * Carries a user id and a session id across Android components as a Parcelable and renders them as
 * a cookie string. The parcel layout is a long followed by a string, and reading relies on that
 * same order.
 */
package com.cyvolio.cloud.player;

import android.os.Parcel;
import android.os.Parcelable;

public class ExtraData implements Parcelable {
	public long userId;
	public String sessionId;

	public ExtraData() {

	}

	public ExtraData(long userId, String sessionId) {
		this.userId = userId;
		this.sessionId = sessionId;
	}

	public String toCookieString() {
		// Returns "" when userId is 0 or sessionId is null or empty. Otherwise userId 42 with
		// sessionId "s" gives "userid=42;sessionid=s;isvip=1".
		if (this.userId == 0 || sessionId == null || "".equals(sessionId)) {
			return "";
		}
		return "userid=" + this.userId + ";sessionid=" + this.sessionId + ";isvip=1";
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(userId);
		dest.writeString(sessionId);
	}

	public static final Parcelable.Creator<ExtraData> CREATOR = new Parcelable.Creator<ExtraData>() {
		public ExtraData createFromParcel(Parcel in) {
			return readFromParcel(in);
		}

		public ExtraData[] newArray(int size) {
			return newArrayOf(size);
		}

		public ExtraData readFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so readLong runs before readString, matching
			// the order in writeToParcel.
			ExtraData ted = new ExtraData(in.readLong(), in.readString());
			return ted;
		}

		public ExtraData[] newArrayOf(int size) {
			return new ExtraData[size];
		}

	};

}
