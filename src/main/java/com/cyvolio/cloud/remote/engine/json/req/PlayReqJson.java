/*
 * Holds playback request details, including URLs, file names, content ids, position and media
 * type, all as strings parsed from JSON.
 */
package com.cyvolio.cloud.remote.engine.json.req;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class PlayReqJson {
    public String version;
    public String command;

    public String devicecode;
    public String sessiondid;
    public String userid;

    public String playid;
    public String url;
    public String mPostUrl;
    public String fileName;
    public String subFileName;
    public String cid;
    public String gcid;
    public String lastplaypos;

    /**
     * Gson turns a JSON number or boolean sent for any of these string fields into its text, so
     * "filesize":1024 is stored as "1024".
     */
    public String sourceFrom;
    public String movieid;
    public String submovieid;
    public String episode;
    public String filesize;
    public String movie_type;
    public String play_type;
    public String sub_bt_index;

    /**
     * Returns null for null, empty, literal-null or malformed input, and prints the trace in the
     * malformed case. Keys must match the field names exactly, including "mPostUrl".
     */
    public static PlayReqJson fromJson(String jsonString) {
        if (null == jsonString || jsonString.length() == 0) {
            return null;
        }

        PlayReqJson playReqJson = null;
        Gson gson = new Gson();

        try {
            playReqJson = gson.fromJson(jsonString, PlayReqJson.class);
            if (playReqJson == null) {
                return playReqJson;
            }
        } catch (JsonSyntaxException ex) {
            ex.printStackTrace();
            return null;
        }

        return playReqJson;
    }

};
