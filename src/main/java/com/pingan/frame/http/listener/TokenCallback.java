/*
 * Supplies upload credentials: getToken returns a map whose values the upload request reads under
 * KEY_TOKEN, KEY_JID and KEY_ETC, and getDownloadUrl builds an address from a token and a file
 * name.
 */
package com.pingan.frame.http.listener;

import com.pingan.frame.http.HttpRequest;

import java.util.HashMap;

/**
 * 该类描述了获取token的接口类<br>
 * <ul>
 * <li>1.获取token</li>
 * <li>2.获取token对应的地址</li>
 * </ul>
 * 
 *
 */
public abstract interface TokenCallback {
    public static final String KEY_TOKEN = "Token";
    public static final String KEY_JID = "jid";
    public static final String KEY_ETC = "Etc";
    
    /**
     * 获取token
     * 
     * @param httpRequest
     * @return
     */
    public abstract HashMap<String,String> getToken(HttpRequest httpRequest);
    
    public abstract String getDownloadUrl(String token,String fileName);
}
