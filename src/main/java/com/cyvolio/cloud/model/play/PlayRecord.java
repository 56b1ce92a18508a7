/*
 * Shared base for play-history and favourite records of several source types. It holds the common
 * playback and bookkeeping fields and leaves JSON building per PostType to subclasses through
 * toJson. It also gives subclasses helpers to abort construction with a RuntimeException, to
 * normalize string encoding before posting, and to read the corrected clock in seconds. Records
 * are Serializable, so field changes affect stored or passed copies.
 */
package com.cyvolio.cloud.model.play;

import android.net.Uri;

import com.cyvolio.cloud.manager.data.BaseDataManager;
import com.cyvolio.cloud.util.TimeUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlayRecord implements Serializable {
    public String  type;
    public int     duration;
    public long    lastOperateTime;
    public int     lastPlayPos;
    public String  movieName;
    public String  channel;
    public String  movieId;
    public String  subMovieId;
    public String  action;
    public long    addFavTime;
    public String  url;
    /**
     * dirty starts false, and nothing in this class sets it.
     */
    public boolean dirty = false;

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("movieid=").append(movieId).append(" submovieid=").append(subMovieId)
                .append(" type=").append(type).append(" duration=").append(duration)
                .append(" lastoperatetime=").append(lastOperateTime);

        return sb.toString();
    }

    /**
     * Always throws. A null message is replaced by a default, so the exception never carries null.
     */
    protected static void fail(String errMsg) {
        if (null == errMsg) {
            errMsg = "empty or invalid argment while new PlayRecord instance";
        }
        throw new RuntimeException(errMsg);
    }

    protected static void failEmpty() {
        fail(null);
    }

    /**
     * 获取编码后的字符串
     * 
     * @param string
     *            需要处理的字符串
     * @return 处理后的字符串
     */
    protected static String encodeValue(String string) {
        if (null == string || string.length() == 0) {
            return string;
        }

        // Decodes twice, then encodes once, so input that is raw or already encoded up to two
        // times ends up encoded exactly once. For example, "a b", "a%20b" and "a%2520b" all give
        // "a%20b". Null and empty inputs are returned unchanged above.
        return Uri.encode(Uri.decode(Uri.decode(string)));
    }

    /**
     * 获取当前时间，以秒为单位
     * 
     * @return 当前时间
     */
    public static long nowSeconds() {
        // Integer division drops the milliseconds, so 1500 ms gives 1.
        return TimeUtil.getCorrectedTime() / 1000;
    }

    public abstract JSONObject toJson(BaseDataManager.PostType postType) throws JSONException;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getDuration() {
        return duration;
    }

    public long getLastOperateTime() {
        return lastOperateTime;
    }

    public int getLastPlayPos() {
        return lastPlayPos;
    }

    public String getMovieName() {
        return movieName;
    }

    public void setMovieName(String movieName) {
        this.movieName = movieName;
    }

    public String getChannel() {
        return channel;
    }

    public String getMovieId() {
        return movieId;
    }

    public void setMovieId(String movieid) {
        this.movieId = movieid;
    }

    public String getSubMovieId() {
        return subMovieId;
    }

    public long getAddFavTime() {
        return addFavTime;
    }

    public String getUrl() {
        return url;
    }
}
