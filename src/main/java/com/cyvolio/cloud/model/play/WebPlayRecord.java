/*
 * Models a play record for a web page source and builds its JSON per PostType. Two factories fill
 * it: createFull makes a play entry stamped with lastOperateTime, and createBrief makes a
 * favourite stamped with addFavTime. Both validate required ids through requireNonEmpty, which
 * throws via failEmpty. Equality and hashing rest only on movieId, so play and favourite records
 * with the same movieId compare equal.
 */
package com.cyvolio.cloud.model.play;

import android.text.TextUtils;

import com.cyvolio.cloud.manager.data.BaseDataManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WebPlayRecord extends PlayRecord {
	public String title;
	public int  episodeIndex;
	public String pageTitle;
	public String pageUrl;
    public String site;
	public String referrer;

    /**
     * Fixes type to "web" to match the "type" key that toJson writes.
     */
    public WebPlayRecord() {
        type = "web";
    }

    /**
     * Builds a record for a play post. lastOperateTime comes from the corrected clock in seconds
     * at call time, and addFavTime stays 0.
     */
    public static WebPlayRecord createFull(String action, int duration, int lastPlayPos, String movieId, String subMovieId,
            String site, String movieName, String referrer, String title) {
        // A null or empty movieId or subMovieId makes requireNonEmpty throw a RuntimeException.
        // The || stops at the first failure, so subMovieId is checked only once movieId has
        // passed.
        if (requireNonEmpty(movieId) || requireNonEmpty(subMovieId)) {
            return null;
        }

        WebPlayRecord webPlayRecord = new WebPlayRecord();
        webPlayRecord.action = action;
        webPlayRecord.duration = duration;
        webPlayRecord.lastOperateTime = PlayRecord.nowSeconds();
        webPlayRecord.lastPlayPos = lastPlayPos;
        webPlayRecord.movieId = movieId;
        webPlayRecord.subMovieId = subMovieId;
        webPlayRecord.site = site;
        webPlayRecord.movieName = movieName;
        webPlayRecord.title = title;
        webPlayRecord.referrer = referrer;

        return webPlayRecord;
    }

    /**
     * Builds a record for a favourite post. Only movieId and movieName are checked, so site and
     * title may be null.
     */
    public static WebPlayRecord createBrief(String movieId, String site, String movieName, String title) {
        if (requireNonEmpty(movieId) || requireNonEmpty(movieName)) {
            return null;
        }

        WebPlayRecord webPlayRecord = new WebPlayRecord();
        webPlayRecord.addFavTime = PlayRecord.nowSeconds();
        webPlayRecord.movieId = movieId;
        webPlayRecord.site = site;
        webPlayRecord.movieName = movieName;
        webPlayRecord.title = title;

        return webPlayRecord;
    }

    /**
     * Returns false for a non-empty string. For null or "" (as TextUtils.isEmpty reports) it calls
     * failEmpty, which throws before the return is reached.
     */
    private static boolean requireNonEmpty(String string) {
        boolean isEmpty = TextUtils.isEmpty(string);
        if (isEmpty) {
            failEmpty();
        }

        return isEmpty;
    }

    @Override
    public JSONObject toJson(BaseDataManager.PostType postType) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("type", "web");
        switch (postType) {
            case POST_PLAY:
                json.put("action", action);
                json.put("duration", duration);
                json.put("lastoperatetime", lastOperateTime);
                json.put("lastplaypos", lastPlayPos);
                json.put("movieid", movieId);
                json.put("submovieid", subMovieId);
                // site is written raw here, while the collect case below passes it through
                // encodeValue.
                json.put("site", site);
                break;
            case POST_COLLECT:
                json.put("addfavtime", addFavTime);
                json.put("movieid", movieId);
                json.put("site", encodeValue(site));
                break;
            case POST_DELETE_PLAY:
            case POST_DELETE_COLLECT:
                // Deletes are keyed by movieId only, the same field that equals uses.
                json.put("movieid", movieId);
                break;
            default:
                json = null;
                break;
        }

        return json;
    }

    @Override
    public boolean equals(Object object) {
        if(object == null || !(object instanceof WebPlayRecord)) {
            return false;
        }else if(this == object) {
            return true;
        }

        WebPlayRecord r = (WebPlayRecord) object;
        // A record with a null movieId equals only itself, and hashCode then falls back to the
        // identity hash.
        return (null != this.movieId && this.movieId.equals(r.movieId));
    }

    @Override
    public int hashCode() {
        return movieId != null ? movieId.hashCode() : super.hashCode();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getEpisodeIndex() {
        return episodeIndex;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }
}
