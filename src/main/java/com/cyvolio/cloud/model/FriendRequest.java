/*
 * Holds one friend-request entry and carries it between Android components in a Parcel.
 * writeToParcel writes the eight fields in a fixed order, and the private Parcel constructor,
 * reached through CREATOR, reads them back in that same order.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FriendRequest implements Parcelable{
	public long userId;        //user_id 用户ID
	public String userName;    //user_name 用户名
	public String userNick;      //user_nick 昵称
	public String headImage;   //head_image 头像
	public String userIntroduction;   //user_introduction 介绍  
	public byte hasAddFriend;   //has_add_friend
	public long addTime;   //add_time
	public long updateTime;
	public FriendRequest() {

	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Adding or moving a field on
	 * only one side shifts every later read onto the wrong value.
	 */
	private FriendRequest(Parcel in) {

		userId = in.readLong();
		userName = in.readString();
		userNick = in.readString();
		headImage = in.readString();
		userIntroduction = in.readString();
		hasAddFriend = in.readByte();
		addTime = in.readLong();
		updateTime = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(userId);
		out.writeString(userName);
		out.writeString(userNick);
		out.writeString(headImage);
		out.writeString(userIntroduction);
		out.writeByte(hasAddFriend);
		out.writeLong(addTime);
		out.writeLong(updateTime);
	}

	/**
	 * Android looks up this static CREATOR field by name to rebuild instances. newArray only
	 * allocates an array of the given size, with every slot null.
	 */
	public static final Parcelable.Creator<FriendRequest> CREATOR = new Parcelable.Creator<FriendRequest>() {
		@Override
		public FriendRequest createFromParcel(Parcel in) {
			return new FriendRequest(in);
		}

		@Override
		public FriendRequest[] newArray(int size) {
			return new FriendRequest[size];
		}
	};

	@Override
	public String toString() {
		return "FriendRequest [user_id=" + userId + ", user_name=" + userName
				+ ", user_nick=" + userNick + ", head_imge=" + headImage
				+ ", user_introduction=" + userIntroduction
				+ ", has_add_friend=" + hasAddFriend + ", add_time=" + addTime
				+ "]";
	}

}
