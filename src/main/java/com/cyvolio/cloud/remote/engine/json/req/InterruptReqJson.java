/*
 * Holds a version, command and device name parsed from a JSON request string.
 */
package com.cyvolio.cloud.remote.engine.json.req;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class InterruptReqJson {
    public String version;
    public String command;
    public String devicename;

    /**
     * Returns null on null, empty or malformed input, printing the stack trace for malformed JSON;
     * absent keys leave fields null, and extra keys are skipped.
     */
    public static InterruptReqJson fromJson(String jsonString) {
        if (null == jsonString || jsonString.length() == 0) {
            return null;
        }

        InterruptReqJson loginReqJson = null;
        Gson gson = new Gson();

        try {
            loginReqJson = gson.fromJson(jsonString, InterruptReqJson.class);
            if (loginReqJson == null) {
                return loginReqJson;
            }
        } catch (JsonSyntaxException ex) {
            ex.printStackTrace();
            return null;
        }

        return loginReqJson;
    }
};
