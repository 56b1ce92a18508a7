/*
 * Detail record for one title, filled by Gson from JSON and carried through a Parcel. Gson matches
 * JSON keys to fields by name, so keys such as "en_title" or "douban_score" must match these names
 * exactly. writeToParcel and readFromParcel use the same order, which is not the declaration
 * order: year comes after imdb_score. A new field must be added at the same position in both
 * methods.
 */
package com.cyvolio.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.xlgson.Gson;
import com.google.xlgson.JsonSyntaxException;

public class Detail implements Parcelable {

    public int rtn;

    //简介
    public String intro;
    //演员
    public String actor;
    //年份
    public String year;

    //时长
    public String playtime;
    //海报
    public String poster;

    //地区
    public String area;

    //语言
    public String language;

    //英文标题
    public String en_title;

    //豆瓣评分
    public float douban_score;

    //集数
    public int episodes;

    //导演
    public String director;

    //标题
    public String title;

    //别名
    public String alias;

    public String type;

    public String movieid;

    public String hd;

    //IMDb评分
    public float imdb_score;

    //类型
    public String genres;

    public int is_new;

    public String background;
    
    //更新状态
    public String update_status;
    
    /**
     * Returns null for empty input or any Gson failure. A blank input can make fromJson return
     * null, and null is then returned as well.
     */
    public static Detail newInstance(String jsonStr) {
    	if(jsonStr==null || jsonStr.length()==0){
    		return null;
    	}
    	Gson g = new Gson();
    	Detail d = null;
    	try{
    		// Both catch blocks log the error and return null, so a syntax error and any other
    		// Gson failure look the same to the caller.
    		d = g.fromJson(jsonStr, Detail.class);
    	}catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		}catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    	// isValid accepts every instance, so in practice this check only catches a null from Gson.
    	if(d == null || !d.isValid()){
    		return null;
    	}
    	return d;
    }
    
    /**
     * Always true; no field is checked.
     */
    public boolean isValid() {
       
        return true;
    }
    
    public Detail(){}
    
    
    
	   public static final Parcelable.Creator<Detail> CREATOR
       = new Parcelable.Creator<Detail>() {

		@Override
		public Detail createFromParcel(Parcel in) {
			return new Detail(in);
		}

		@Override
		public Detail[] newArray(int size) {
			return new Detail[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	public Detail(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Any new field needs a matching read at the same position in readFromParcel.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(rtn);
		out.writeString(intro);
		out.writeString(actor);
		out.writeString(playtime);
		out.writeString(poster);
		out.writeString(area);
		out.writeString(language);
		out.writeString(en_title);
		out.writeFloat(douban_score);
		out.writeInt(episodes);
		out.writeString(director);
		out.writeString(title);
		out.writeString(alias);
		out.writeString(type);
		out.writeString(movieid);
		out.writeString(hd);
		out.writeFloat(imdb_score);
		out.writeString(year);
		out.writeString(genres);
		out.writeInt(is_new);
		out.writeString(background);
		out.writeString(update_status);
	}

	/**
	 * Each read must use the same type as its write: douban_score and imdb_score are floats, and
	 * episodes and is_new are ints. A mismatch shifts every field read after it.
	 */
	public void readFromParcel(Parcel in) {
		rtn = in.readInt();
		intro = in.readString();
		actor = in.readString();
		playtime = in.readString();
		poster = in.readString();
		area = in.readString();
		language = in.readString();
		en_title = in.readString();
		douban_score = in.readFloat();
		episodes = in.readInt();
		director = in.readString();
		title = in.readString();
		alias = in.readString();
		type = in.readString();
		movieid = in.readString();
		hd = in.readString();
		imdb_score = in.readFloat();
		year = in.readString();
		genres = in.readString();
		is_new = in.readInt();
		background = in.readString();
		update_status = in.readString();
	}
}
