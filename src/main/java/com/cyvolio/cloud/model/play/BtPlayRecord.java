/*
 * Represents a BT-type play record and builds the JSON body for one PlayRecord post kind, choosing
 * keys by PostType. Identity is hashId plus subIndex, so two sub-items of the same hashId are
 * distinct records. hashCode uses hashId alone, which stays consistent with that equality.
 */
package com.cyvolio.cloud.model.play;

import com.cyvolio.cloud.manager.data.BaseDataManager;

import org.json.JSONException;
import org.json.JSONObject;

public class BtPlayRecord extends PlayRecord {
    public String  hashId;
    public String  btName;
    public int     subIndex;
    public String  gcid;
    public String  cid;
    public long    fileSize;
    public String  fileName;
    public String  srcUrl;
    public int     btIndex;
    public String  btFileName;

    /**
     * Fixes type to "bt" so records built here match the "type" key that toJson writes.
     */
    public BtPlayRecord() {
        type = "bt";
    }

    @Override
    public JSONObject toJson(BaseDataManager.PostType postType) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("type", "bt");
        // Delete posts carry only hashid. Any PostType not listed yields null, so callers must
        // check the result before sending.
        switch (postType) {
            case POST_PLAY:
                json.put("action", action);
                json.put("duration", duration);
                json.put("lastoperatetime", lastOperateTime);
                json.put("lastplaypos", lastPlayPos);
                // btName and movieName go through encodeValue, and movieName is sent under
                // "submoviename". Ids and numbers are written as stored.
                json.put("btname", encodeValue(btName));
                json.put("hashid", hashId);
                json.put("submoviename", encodeValue(movieName));
                json.put("subindex", subIndex);
                json.put("moviegcid", gcid);
                json.put("moviecid", cid);
                json.put("filesize", fileSize);
                json.put("movieid", movieId);
                json.put("submovieid", subMovieId);
                break;
            case POST_COLLECT:
                json.put("addfavtime", addFavTime);
                json.put("btname", encodeValue(btName));
                json.put("hashid", hashId);
                json.put("movieid", movieId);
                json.put("submovieid", subMovieId);
                break;
            case POST_DELETE_PLAY:
            case POST_DELETE_COLLECT:
                json.put("hashid", hashId);
                break;
            default:
                json = null;
                break;
        }

        return json;
    }

    @Override
    public boolean equals(Object object) {
        if(object == null || !(object instanceof BtPlayRecord)) {
            return false;
        }else if(this == object) {
            return true;
        }

        BtPlayRecord r = (BtPlayRecord) object;
        // A null hashId makes this record unequal to every other instance, though a record still
        // equals itself through the identity check above.
        return (null != this.hashId && this.hashId.equals(r.hashId) && subIndex == r.subIndex);
    }

    @Override
    public int hashCode() {
        // Falls back to the identity hash when hashId is null, matching equals, which then accepts
        // only the same instance.
        return hashId != null ? hashId.hashCode() : super.hashCode();
    }

}
