/*
 * Holds static state shared by share requests: a three-thread pool, the share endpoint, a cookie
 * fetched lazily from the server and a list of friend-change listeners. ShareResponse reads the
 * server's return code from a reply body, or carries a code given directly.
 */
package com.cyvolio.cloud.service;

import com.cyvolio.cloud.util.ClassLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudShareService {
    private static ClassLogger logger = new ClassLogger(CloudShareService.class);
    private static ExecutorService executor = Executors.newFixedThreadPool(3);
    private static String shareUrl = "http://wireless.share.example/cloudShare?encrypt=1";
    
    private static String serverCookie = null;
    private static List<DataEngine.OnFriendChange> friendChangeListeners = new ArrayList<DataEngine.OnFriendChange>(
            10);

    /**
     * Fetched from DownloadEngine on the first call and cached; if that returns null, the next
     * call fetches again.
     */
    public static String getCookie() {
        if (serverCookie == null) {
            serverCookie = DownloadEngine.getServerCookie();
        }
        return serverCookie;
    }

    /**
     * rtnCode stays -1 when the body is not valid JSON and becomes 0 when the JSON has no
     * rtn_code.
     */
    public static class ShareResponse {
        public JSONObject json;
        public int rtnCode = -1;

        public ShareResponse(String rtnBody) {
            try {
                json = new JSONObject(rtnBody);
                rtnCode = json.optInt("rtn_code");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public ShareResponse(int code) {
            rtnCode = code;
        }
    }
}
