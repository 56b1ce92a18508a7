/*
 * Groups three node types parsed from search JSON: a resource entry, a celebrity entry, and a
 * title listed under a celebrity. Each has a newInstance factory that fills every field from a
 * JSON object with a fallback, and a writeToParcel and readFromParcel pair that must keep the same
 * field order. SearchResult builds its two lists from the first two types.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Serves only as a container for the nested classes and has no fields or methods of its own.
 */
public class SearchResultNode {
	public static class SearchResultResNode implements Parcelable {
		public String movieId;
		public String title;
		public String poster;
		public double score;
		public String highlight;
		public String updateStatus;

		/**
		 * Reads the key movieid into movieId and update_status into updateStatus; missing text
		 * becomes "", a missing score becomes -1, and a null object gives null.
		 */
		public static SearchResultResNode newInstance(JSONObject obj) {
			if (obj == null) {
				return null;
			}
			SearchResultResNode result = new SearchResultResNode();
			result.movieId = obj.optString("movieid", "");
			result.title = obj.optString("title", "");
			result.poster = obj.optString("poster", "");
			result.score = obj.optDouble("score", -1);
			result.highlight = obj.optString("highlight", "");
			result.updateStatus = obj.optString("update_status", "");
			return result;
		}

		public SearchResultResNode() {
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(movieId);
			dest.writeString(title);
			dest.writeString(poster);
			dest.writeDouble(score);
			dest.writeString(highlight);
			dest.writeString(updateStatus);
		}

		public SearchResultResNode(Parcel in) {
			readFromParcel(in);
		}

		/**
		 * The order matches writeToParcel: three strings, the double, then two strings.
		 */
		public void readFromParcel(Parcel in) {
			movieId = in.readString();
			title = in.readString();
			poster = in.readString();
			score = in.readDouble();
			highlight = in.readString();
			updateStatus = in.readString();
		}

		/**
		 * CREATOR lets Parcel.readList rebuild these nodes inside SearchResult's resList.
		 */
		public static final Parcelable.Creator<SearchResultResNode> CREATOR = new Parcelable.Creator<SearchResultResNode>() {

			public SearchResultResNode createFromParcel(Parcel in) {
				return new SearchResultResNode(in);
			}

			public SearchResultResNode[] newArray(int size) {
				return new SearchResultResNode[size];
			}
		};

	}

	public static class SearchResultCelbNode implements Parcelable {
		public String celebrityId;
		public String title;
		public String poster;

		/**
		 * The key celebrityid fills celebrityId; each missing key becomes an empty string, and a
		 * null object gives null.
		 */
		public static SearchResultCelbNode newInstance(JSONObject obj) {
			if (obj == null) {
				return null;
			}
			SearchResultCelbNode result = new SearchResultCelbNode();
			result.celebrityId = obj.optString("celebrityid", "");
			result.title = obj.optString("title", "");
			result.poster = obj.optString("poster", "");
			return result;
		}

		public SearchResultCelbNode() {
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(celebrityId);
			dest.writeString(title);
			dest.writeString(poster);
		}

		public SearchResultCelbNode(Parcel in) {
			readFromParcel(in);
		}

		/**
		 * Reads three strings in the order writeToParcel writes them.
		 */
		public void readFromParcel(Parcel in) {
			celebrityId = in.readString();
			title = in.readString();
			poster = in.readString();
		}

		/**
		 * CREATOR lets Parcel.readList rebuild these nodes inside SearchResult's celebrityList.
		 */
		public static final Parcelable.Creator<SearchResultCelbNode> CREATOR = new Parcelable.Creator<SearchResultCelbNode>() {

			public SearchResultCelbNode createFromParcel(Parcel in) {
				return new SearchResultCelbNode(in);
			}

			public SearchResultCelbNode[] newArray(int size) {
				return new SearchResultCelbNode[size];
			}
		};

	}

	public static class SearchResultCelbListNode implements Parcelable {
		public String movieId;
		public String poster;
		public String title;
		public int type;
		public double score;
		public String updateStatus;
		public int viewCount;

		/**
		 * Unlike SearchResultResNode, a missing score becomes 0 here rather than -1, while a
		 * missing type becomes -1; the key vv fills viewCount, with -1 when it is absent.
		 */
		public static SearchResultCelbListNode newInstance(JSONObject obj) {
			if (obj == null) {
				return null;
			}
			SearchResultCelbListNode result = new SearchResultCelbListNode();
			result.movieId = obj.optString("movieid", "");
			result.poster = obj.optString("poster", "");
			result.title = obj.optString("title", "");
			result.type = obj.optInt("type", -1);
			result.score = obj.optDouble("score", 0);
			result.updateStatus = obj.optString("update_status", "");
			result.viewCount = obj.optInt("vv", -1);
			return result;
		}

		public SearchResultCelbListNode() {
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(movieId);
			dest.writeString(poster);
			dest.writeString(title);
			dest.writeInt(type);
			dest.writeDouble(score);
			dest.writeString(updateStatus);
			dest.writeInt(viewCount);
		}

		public SearchResultCelbListNode(Parcel in) {
			readFromParcel(in);
		}

		/**
		 * The order matches writeToParcel: three strings, the int type, the double score, a
		 * string, then the int viewCount; swapping the int and double reads would misread the
		 * bytes.
		 */
		public void readFromParcel(Parcel in) {
			movieId = in.readString();
			poster = in.readString();
			title = in.readString();
			type = in.readInt();
			score = in.readDouble();
			updateStatus = in.readString();
			viewCount = in.readInt();
		}

		public static final Parcelable.Creator<SearchResultCelbListNode> CREATOR = new Parcelable.Creator<SearchResultCelbListNode>() {

			public SearchResultCelbListNode createFromParcel(Parcel in) {
				return new SearchResultCelbListNode(in);
			}

			public SearchResultCelbListNode[] newArray(int size) {
				return new SearchResultCelbListNode[size];
			}
		};

	}

}
