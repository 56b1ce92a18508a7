/*
 * Holds a version, command and numeric user id read from a JSON request.
 */
package com.cyvolio.cloud.remote.engine.json.req;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class LogoutReqJson {
    public String version;
    public String command;
    public long userid;

    /**
     * Yields null for null, empty or unparsable text. A quoted number such as "userid":"7" is
     * accepted as 7, but a non-numeric userid nullifies the whole result.
     */
    public static LogoutReqJson fromJson(String jsonString) {
        if (null == jsonString || jsonString.length() == 0) {
            return null;
        }

        LogoutReqJson loginReqJson = null;
        Gson gson = new Gson();

        try {
            loginReqJson = gson.fromJson(jsonString, LogoutReqJson.class);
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
