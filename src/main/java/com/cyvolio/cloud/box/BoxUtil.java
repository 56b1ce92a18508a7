/*
 * Queries a box status endpoint and copies the reply into public static fields that other code
 * reads, and sends a bind request to a fixed service. fetchBoxInfo reads the whole HTTP response,
 * joins its non-blank lines and parses them as a JSON array of nine positional values, one per
 * field. The fields are shared by the whole process and written without synchronization, so
 * readers see whatever the latest full or partial fetch assigned.
 */
package com.cyvolio.cloud.box;

import com.cyvolio.cloud.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

public class BoxUtil {
	private static String TAG = "BoxUtil";
	/**
	 * Defaults until a fetch assigns them: the net and license flags start at 1, the other ints at
	 * 0 and the strings empty.
	 */
	public static int boxResult = 0;
	public static int boxIsNetOk = 1;
	public static int boxIsLicenseOk = 1;
	public static int boxIsBindOk = 0;
	public static String boxBindActiveKey = "";
	public static int boxIsDiskOk = 0;
	public static String boxVersion = "";
	public static String boxUserName = "";
	public static int boxIsEverBinded = 0;
	
	public static String fetchBoxInfo(String bosServerUrl) {
		try {
			URL url = new URL(bosServerUrl);
			HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
			httpConnection.connect();
			InputStream inputStream = httpConnection.getInputStream();
			BufferedReader boxResponseReader=new BufferedReader(new InputStreamReader(inputStream));
			String boxResponseTempS="",result="";
			// Blank lines are skipped and the rest are concatenated without separators, so the
			// lines "[0,1," and "1]" become "[0,1,1]".
			while(boxResponseTempS!=null){
				boxResponseTempS=boxResponseReader.readLine();
				if (boxResponseTempS != null) {
					if (boxResponseTempS.trim().equals("")) {
						continue;
					}
					LogUtil.logInfo(TAG, "read:" + boxResponseTempS);
					result += new String (boxResponseTempS);
				}
			}
			// Parsing needs at least nine entries; a missing index or a mistyped entry throws
			// JSONException, which leaves the fields assigned before it updated and the later ones
			// unchanged.
			JSONArray bosObject = new JSONArray(result);
			System.out.println(bosObject.toString());
			boxResult = bosObject.getInt(0);
			boxIsNetOk = bosObject.getInt(1);
			boxIsLicenseOk = bosObject.getInt(2);
			boxIsBindOk = bosObject.getInt(3);
			boxBindActiveKey = bosObject.getString(4);
			boxIsDiskOk = bosObject.getInt(5);
			boxVersion = bosObject.getString(6);
			boxUserName = bosObject.getString(7);
			boxIsEverBinded = bosObject.getInt(8);
			
			LogUtil.logInfo(TAG, "box_result:" + boxResult
					+ ", box_is_net_ok:" + boxIsNetOk
					+ ", box_is_license_ok:" + boxIsLicenseOk
					+ ", box_is_bind_ok:" + boxIsBindOk
					+ ", box_bind_acktive_key:" + boxBindActiveKey
					+ ", box_is_disk_ok:" + boxIsDiskOk
					+ ", box_version:" + boxVersion
					+ ", box_user_name:" + boxUserName
					+ ", box_is_ever_binded:" + boxIsEverBinded
					);
			
			boxResponseReader.close();
			
			httpConnection.disconnect();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returns null on every path; results reach callers only through the static fields.
		return null;
	}
	
	public static void bindBox(String boxName, String key, String v) {
		try {
			// The parameters are concatenated into the query string as given, and callback is sent
			// empty.
			String bindBoxUrl = "http://homecloud.example/bind?boxName=" + boxName + "&key=" + key + "&callback=&v=" + v;
			URL url = new URL(bindBoxUrl);
			HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
			httpConnection.connect();
			InputStream inputStream = httpConnection.getInputStream();
			BufferedReader boxResponseReader=new BufferedReader(new InputStreamReader(inputStream));
			String boxResponseTempS="",result="";
			while(boxResponseTempS!=null){
				boxResponseTempS=boxResponseReader.readLine();
				if (boxResponseTempS != null) {
					if (boxResponseTempS.trim().equals("")) {
						continue;
					}
					LogUtil.logInfo(TAG, "read:" + boxResponseTempS);
					result += new String (boxResponseTempS);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
