/*
 * Models a play record for a direct URL source and builds its JSON per PostType. Unlike the BT
 * record, collect posts carry the full file identity (gcid, cid, size) along with the name and
 * URL. Equality and hashing rest solely on playUrl.
 */
package com.cyvolio.cloud.model.play;

import android.net.Uri;

import com.cyvolio.cloud.manager.data.BaseDataManager;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlPlayRecord extends PlayRecord {
	public String  playUrl;
    public String  gcid;
    public String  cid;
    public long    fileSize;
    public String  altUrl;
    public int     episodeIndex;
    public String  sourceName;
    public String  cacheKey;

    /**
     * Fixes type to "url" to match the "type" key that toJson writes.
     */
    public UrlPlayRecord() {
        type = "url";
    }

    @Override
    public JSONObject toJson(BaseDataManager.PostType postType) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("type", "url");
        switch (postType) {
            case POST_PLAY:
                json.put("action", action);
                json.put("duration", duration);
                json.put("lastoperatetime", lastOperateTime);
                json.put("lastplaypos", lastPlayPos);
                json.put("moviename", encodeValue(movieName));
                // playUrl goes through encodeValue, so a URL that already holds escapes is
                // normalized to one level of encoding.
                json.put("url", encodeValue(playUrl));
                json.put("moviegcid", gcid);
                json.put("moviecid", cid);
                json.put("filesize", fileSize);
                json.put("movieid", movieId);
                json.put("submovieid", subMovieId);
                break;
            case POST_COLLECT:
                json.put("addfavtime", addFavTime);
                json.put("moviename", encodeValue(movieName));
                json.put("url", encodeValue(playUrl));
                json.put("moviegcid", gcid);
                json.put("moviecid", cid);
                json.put("filesize", fileSize);
                json.put("movieid", movieId);
                json.put("submovieid", subMovieId);
                break;
            case POST_DELETE_PLAY:
            case POST_DELETE_COLLECT:
                // This case encodes playUrl as given, without the decode passes that encodeValue
                // applies in the play and collect cases.
                json.put("url", Uri.encode(playUrl));
                break;
            default:
                // Unlisted post kinds return null, so callers must check before sending.
                json = null;
                break;
        }

        return json;
    }

    @Override
    public boolean equals(Object object) {
        if(object == null || !(object instanceof UrlPlayRecord)) {
            return false;
        }else if(this == object) {
            return true;
        }

        UrlPlayRecord r = (UrlPlayRecord) object;
        // A record with a null playUrl equals only itself, and hashCode falls back to the identity
        // hash in that case.
        return (null != this.playUrl && this.playUrl.equals(r.playUrl));
    }

    @Override
    public int hashCode() {
        return playUrl != null ? playUrl.hashCode() : super.hashCode();
    }
}
