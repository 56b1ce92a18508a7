/*
 * Plain data holder for one installed app's label, package name, icon and two flags, filled
 * through setters; toString reports every field except the icon, and the icon and both flags have
 * setters but no getters here.
 */
package com.cyvolio.cloud.app;

import android.graphics.drawable.Drawable;

public class AppInfo {

	private Drawable icon;	
	private String appName;
	private String packName;
	private boolean inRom;
	private boolean userApp;

	@Override
	public String toString() {
		return "AppInfo [appName=" + appName + ", packName=" + packName
				+ ", inRom=" + inRom + ", userApp=" + userApp + "]";
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPackName() {
		return packName;
	}

	public void setPackName(String packName) {
		this.packName = packName;
	}
	public void setInRom(boolean isInRom) {
		inRom = isInRom;
	}
	
	public void setUserApp(boolean isUserApp) {
		userApp = isUserApp;
	}
}
