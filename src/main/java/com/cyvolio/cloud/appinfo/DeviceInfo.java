/*
 * Static helpers that report the device model, this package's version code and version name, and
 * the app label. The version lookups ask the package manager about a hard-coded package name. They
 * return -1 or an empty string when that package is not found or the context is null.
 */
package com.cyvolio.cloud.appinfo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.tvcloud.R;

public class DeviceInfo {
	
	public static String getDeviceModel() {
		// Returned unchanged if reading the build model throws.
		String model = "xiaomi";
	    try {
	      Build dev = new Build();
	      model = dev.MODEL;
	    } catch (Exception ex) {
	    }

	    return model;
	}
	
	public static int getVersionCode(Context context){
		int versionCode = -1;
		try {
			// The package name is fixed rather than taken from the context, so any other package
			// id gets -1.
			versionCode = context.getPackageManager().getPackageInfo("com.cyvolio.tvcloud", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.logError("Config",e.getMessage());
		} catch(NullPointerException e){
			e.printStackTrace();
		}
		return versionCode;
	}
	
	public static String getVersionName(Context context){
		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo("com.cyvolio.tvcloud", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.logError("Config",e.getMessage());
		} catch(NullPointerException e){
			e.printStackTrace();
		}
		return versionName;
	}
	
	public static String getAppName(Context context){
		return context.getResources().getText(R.string.app_name).toString();
	}
	
}
