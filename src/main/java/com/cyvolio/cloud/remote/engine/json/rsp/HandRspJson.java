/*
 * Response body whose app, device, peer and user fields are filled from the running app at
 * construction; rtn, msg and devstate are set by the caller.
 */
package com.cyvolio.cloud.remote.engine.json.rsp;

import com.cyvolio.cloud.XlShareApplication;
import com.cyvolio.cloud.appinfo.DeviceInfo;
import com.cyvolio.cloud.manager.UserManager;

public class HandRspJson
{
	public int rtn;
	public String msg;
	public String appname = DeviceInfo.getAppName(XlShareApplication.instance);
	public String appver = DeviceInfo.getVersionName(XlShareApplication.instance);
	public String devicename = DeviceInfo.getDeviceModel();
	public String peerid = UserManager.getInstance().getPeerId();

	public String devstate;

	public long userid = UserManager.getInstance().getLoggedInUserId();
}
