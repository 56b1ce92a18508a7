/*
 * Result code and message serialised as a response body.
 */
package com.cyvolio.cloud.remote.engine.json.rsp;

public class LogoutRspJson {
    public int rtn;
    public String msg;
};
