/*
 * Holds one playable link for a movie or sub-movie and turns it into a JSON object whose keys are
 * the lower-case field names, with playTime written as a number.
 */
package com.cyvolio.cloud.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayLink {
    private String movieId;
    private String subMovieId;
    private String site;
    private String url;
    private String hd;
    private int playTime;
    
    public PlayLink(String movieId, String subMovieId, String site, String url, String hd, int playTime){
        this.movieId = movieId;
        this.subMovieId = subMovieId;
        this.site = site;
        this.url = url;
        this.hd = hd;
        this.playTime = playTime;
    }
    
    /**
     * Builds a new object on each call; a null string field leaves its key out, because put with a
     * null value removes that mapping.
     */
    public JSONObject toJson() {
        JSONObject playLinkObj = null;
        try {
            playLinkObj = new JSONObject();
            playLinkObj.put("movieid", movieId);
            playLinkObj.put("submovieid", subMovieId);
            playLinkObj.put("site", site);
            playLinkObj.put("url", url);
            playLinkObj.put("hd", hd);
            playLinkObj.put("playtime", playTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return playLinkObj;
    }
}
