/*
 * Result code, message and numeric play id for a response.
 */
package com.cyvolio.cloud.remote.engine.json.rsp;

public class PlayRspJson {
    public int rtn;
    public String msg;

    public int playid;
};
