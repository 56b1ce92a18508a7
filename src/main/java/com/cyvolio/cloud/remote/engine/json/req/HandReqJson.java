/*
 * Holds app, device, peer, address and port details of an incoming request, parsed from JSON with
 * Gson.
 */
package com.cyvolio.cloud.remote.engine.json.req;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class HandReqJson {
    public String version;

    public String command;

    public String appname;
    public String appver;
    public String devicename;
    public String peerid;

    public String devicecode;

    public String ip;

    public int port;

    public String cc;

    /**
     * Returns null for null or empty input, for the JSON literal null and for malformed JSON,
     * which also prints a stack trace. Missing keys stay null or 0. For example, "port":"8080"
     * parses to 8080, but "port":"x" makes the whole result null.
     */
    public static HandReqJson fromJson(String jsonString) {
        if (null == jsonString || jsonString.length() == 0) {
            return null;
        }

        HandReqJson handReqJson = null;
        Gson gson = new Gson();

        try {
            handReqJson = gson.fromJson(jsonString, HandReqJson.class);
            if (handReqJson == null) {
                return handReqJson;
            }
        } catch (JsonSyntaxException ex) {
            ex.printStackTrace();
            return null;
        }

        return handReqJson;
    }
}
