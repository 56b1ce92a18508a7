/*
 * Returns the URL carried in an intent's "videoInfo" JSON extra, but only when the extra's check
 * value matches one computed on the device. getVerifiedUrl reads appid, client_version, orgurl and
 * ck, appends a key fetched from NativeTools, hashes the UTF-8 bytes with ToastUtil.computeHash
 * and compares the result to ck. Any mismatch, JSON error or encoding error yields null.
 * hasVideoInfo reports whether the extra is present.
 */
package com.cyvolio.cloud.model;

import android.content.Intent;

import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.utils.NativeTools;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class IntentUrlParser {

	private Intent intent;
	/**
	 * Overwritten with the native key on each getVerifiedUrl call.
	 */
	private String rabbitKey = "";

	public IntentUrlParser(Intent intent) {
		this.intent = intent;
	}

	public boolean hasVideoInfo() {
		return intent.getStringExtra("videoInfo") != null;
	}

	public String getVerifiedUrl() {
		String url = null;
		try {
			rabbitKey = NativeTools.getRabbitKey();
			LogUtil.logDebug("getUrlFromIntent", "i got key from lib");
			String videoInfo = intent.getStringExtra("videoInfo");
			LogUtil.logDebug("getIntentData", "videoInfo:" + videoInfo);

			JSONObject jso = new JSONObject(videoInfo);
			// getString throws JSONException when a key is missing, which the catch below turns
			// into a null result.
			String appId = jso.getString("appid");
			String version = jso.getString("client_version");
			url = jso.getString("orgurl");
			String retCk = jso.getString("ck");

			// the check value covers the request fields plus the native key
			String ckStr = appId + version + url + rabbitKey;
			LogUtil.logDebug("mzh1", appId + version + url);
			String _ck = ToastUtil.computeHash(ckStr.getBytes("utf-8"));
			LogUtil.logDebug("mzh", "" + _ck.equals(retCk));
			// Exact, case-sensitive string comparison, so a check value that differs only in
			// letter case is rejected.
			if (_ck.equals(retCk)) {
				LogUtil.logDebug("getIntenData", "appid" + appId + " v"
						+ version + " ck" + retCk + " _ck" + _ck
						+ " \n url:" + url);
				return url;
			} else {
				return null;
			}

		} catch (JSONException ee) {
			LogUtil.logDebug("getIntenData", ee.toString());
			return null;
		} catch (UnsupportedEncodingException e) {
			LogUtil.logDebug("getIntenData", e.toString());
			e.printStackTrace();
			return null;
		}
	}
}
