/*
 * Describes the movie being played and passes it between Android components as a Parcelable. It
 * holds two identity schemes: file identity (gcid, cid, size, source URL, BT index), set by one
 * constructor, and catalogue identity (type, movieId, subMovieId, episode), set by the others.
 * toString picks whichever scheme is present. The catalogue constructors and updateMovieInfo build
 * the display strings through buildDisplayName and overwrite the static currentFileName shared by
 * all instances. writeToParcel and readFromParcel must keep the same field order.
 */
package com.cyvolio.cloud.player;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.ToastUtil;

public class MovieDetail implements Parcelable {
	public String gcid;
	public String cid;
	public long fileSize;
	public String fileNameDisplay;
	public String displayName;
	public String srcUrl;
	/**
	 * -100 is the value before a BT index is set. The file-identity constructor and parcel reading
	 * overwrite it.
	 */
	public int btIndex = -100;
	public String btFileName;
	public String type;

	public String movieId;
	public String subMovieId;
	public int episode;
	/**
	 * Static and not parcelled. It holds the fileName from the most recent catalogue constructor
	 * or updateMovieInfo call on any instance.
	 */
	public static String currentFileName;

	// 影片来源，默认值是kankan
	public String source = "kankan";
	public String channel;
	public String channelType;
	public long duration = 0;

	// 电影的总集数
	public int episodeTotal = 0;
	public String extraInfo;

	public void setExtraInfo(String extra) {
		extraInfo = extra;
	}

	/**
	 * Sets most string fields to "" rather than null. displayName, channel, channelType and
	 * extraInfo stay null, and source keeps "kankan".
	 */
	public MovieDetail(){
		gcid = "";
		cid = "";
		fileSize = 0;
		fileNameDisplay = "";
		srcUrl = "";
		btFileName = "";
		type = "";
		movieId = "";
		subMovieId = "";
		episode = 0;
	}
	
	/**
	 * File-identity constructor. displayName equals the given file name and type is "", while
	 * movieId stays null, so toString uses the gcid form.
	 */
	public MovieDetail(String gcid, String cid, long filesize,
			String filename, String src_url, int btIndex, String btFileName) {
		this.gcid = gcid;
		this.cid = cid;
		this.fileSize = filesize;
		this.fileNameDisplay = filename;
		this.displayName = filename;
		this.srcUrl = src_url;
		this.btIndex = btIndex;
		this.btFileName = btFileName;
		this.type = "";
	}

	public MovieDetail(String type, String movieId, String subMovieId,
			int episode, String fileName, String subFileName) {
		LogUtil.logDebug("Movie", "xxx,type:" + type + "episode:" + episode
				+ ",filename:" + fileName + ",subfilename:" + subFileName + "]");

		// Null ids become "". gcid, cid and the other file fields stay null in this constructor.
		this.movieId = movieId != null ? movieId : "";
		this.subMovieId = subMovieId != null ? subMovieId : "";

		MovieDetail.currentFileName = fileName;
		this.fileNameDisplay = buildDisplayName(type, fileName, subFileName,
				episode);
		this.type = type;
		this.episode = episode;
	}

	/**
	 * Same as the constructor above, but replaces the default source with the argument, which may
	 * be null.
	 */
	public MovieDetail(String type, String movieId, String subMovieId,
			int episode, String fileName, String subFileName,String source) {
		LogUtil.logDebug("Movie", "xxx,type:" + type + "episode:" + episode
				+ ",filename:" + fileName + ",subfilename:" + subFileName + "]");

		this.movieId = movieId != null ? movieId : "";
		this.subMovieId = subMovieId != null ? subMovieId : "";

		MovieDetail.currentFileName = fileName;
		this.fileNameDisplay = buildDisplayName(type, fileName, subFileName,
				episode);
		this.type = type;
		this.episode = episode;
		this.source = source;
	}
	
	/**
	 * Replaces the display fields and the static currentFileName, but leaves movieId and
	 * subMovieId untouched.
	 */
	public void updateMovieInfo(String type, String fileName, String subFileName,
			int episode) {
		MovieDetail.currentFileName = fileName;
		this.fileNameDisplay = buildDisplayName(type, fileName, subFileName,
				episode);
		this.type = type;
		this.episode = episode;
	}

	/**
	 * Sets displayName as a side effect and returns the full display string. subFileName "05"
	 * parses to 5 and gives "第5集", while "Extra" or null fails to parse and is used as is. That
	 * suffix is appended after a space only when ToastUtil.hasEpisodes(type) is true; otherwise
	 * the result is fileName alone.
	 */
	private String buildDisplayName(String type, String fileName,
			String subFileName, int eposide) {
		try {
			this.displayName = "第" + Integer.valueOf(subFileName).intValue()
					+ "集";
		} catch (Exception e) {
			this.displayName = subFileName;
		}
		return ToastUtil.hasEpisodes(type) ? fileName + " " + this.displayName : fileName;
	}

	public String toString() {
		// A non-empty movieId selects the catalogue form. Otherwise the file-identity fields are
		// printed.
		if (movieId != null && !movieId.equals("")) {
			return "[movieid:" + movieId + ",submovieid:" + subMovieId
					+ ",filename:" + this.fileNameDisplay + ",type:" + type
					+ ",episode:" + episode+ "channel:" + channel+
					"channel_type:"+channelType+"]";
		}

		return "[gcid:" + gcid + ",cid:" + cid + ",filesize:" + fileSize
				+ ",filename:" + this.fileNameDisplay + "src_url:" + srcUrl
				+ ",btIndex:" + btIndex + ",btFileName:" + this.btFileName+ "channel:" + channel+
				"channel_type:"+channelType+"]";
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Writes 18 fields. Any added field must be written and read at the same position in
	 * readFromParcel, or every later field shifts.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(gcid);
		dest.writeString(cid);
		dest.writeLong(fileSize);
		dest.writeString(fileNameDisplay);
		dest.writeString(displayName);
		dest.writeString(srcUrl);
		dest.writeInt(btIndex);
		dest.writeString(btFileName);
		dest.writeString(type);

		dest.writeString(movieId);
		dest.writeString(subMovieId);
		dest.writeInt(episode);
		dest.writeString(source);
		dest.writeString(channel);
		dest.writeString(channelType);
		dest.writeLong(duration);
		dest.writeInt(episodeTotal);
		dest.writeString(extraInfo);
	}

	public static final Parcelable.Creator<MovieDetail> CREATOR = new Parcelable.Creator<MovieDetail>() {
		public MovieDetail createFromParcel(Parcel in) {
			return readFromParcel(in);
		}

		public MovieDetail[] newArray(int size) {
			return newArrayOf(size);
		}

		public MovieDetail readFromParcel(Parcel in) {
			// Starts from the no-arg constructor, then overwrites every parcelled field, including
			// the source and btIndex defaults.
			MovieDetail tmd = new MovieDetail();
			tmd.gcid = in.readString();
			tmd.cid = in.readString();
			tmd.fileSize = in.readLong();
			tmd.fileNameDisplay = in.readString();
			tmd.displayName = in.readString();
			tmd.srcUrl = in.readString();
			tmd.btIndex = in.readInt();
			tmd.btFileName = in.readString();
			tmd.type = in.readString();

			tmd.movieId = in.readString();
			tmd.subMovieId = in.readString();
			tmd.episode = in.readInt();
			tmd.source = in.readString();
			tmd.channel = in.readString();
			tmd.channelType = in.readString();
			tmd.duration = in.readLong();
			tmd.episodeTotal = in.readInt();
			tmd.extraInfo = in.readString();
			return tmd;
		}

		public MovieDetail[] newArrayOf(int size) {
			return new MovieDetail[size];
		}

	};
}
