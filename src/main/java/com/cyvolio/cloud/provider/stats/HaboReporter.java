/*
 * Wraps a statistics SDK in a lazily built singleton. The constructor copies statCfg.xml from the
 * assets into app-private storage, and init passes that path, the product fields and the peer id
 * to StatSdk.init. The returned SDK handle is stored in InstanceHelper's static map under
 * instanceCookie 1 and fetched again on every call. Heartbeat starts take a sequence id from a
 * counter saved in preferences, and the caller passes that id back to reportHeartBeatEnd. Report
 * methods send fixed event names through traceEvent, and release drops the handle and resets the
 * cookie to -1.
 */
package com.cyvolio.cloud.provider.stats;

import android.content.Context;
import android.content.res.AssetManager;

import com.analytics.agent.EventAgent;
import com.cyvolio.cloud.XlShareApplication;
import com.cyvolio.cloud.appinfo.DeviceInfo;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.PrefsHelper;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.stat.StatParams;
import com.cyvolio.stat.StatSdk;
import com.cyvolio.stat.util.SdkLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class HaboReporter {
    /**
     * Picks which of three SDK heartbeat calls a start or end uses; a start and its end should
     * name the same type, because each chooses its SDK method from it.
     */
    public static enum ReportType {
		DOWNLOAD,
		ONLINE,
		PLAY
    }

	private final String productName = "video_tv";
    /**
     * Passed to the SDK as both productKey and dataTag.
     */
    private final String productKey = "dmlkZW9fdHYACAAB";
    /**
     * Static; empty until the constructor sets it, then passed to the SDK by init as configPath.
     */
    private static String statCfgPath = "";
    /**
     * 1 while the SDK handle is registered in InstanceHelper, -1 before init and after release;
     * setUserId and release check it, traceEvent and the heartbeat methods don't.
     */
    private static int instanceCookie = -1;
    /**
     * Read from the application when the singleton is built, so XlShareApplication.instance must
     * already be set.
     */
    private Context appContext = XlShareApplication.instance;
    private static HaboReporter instance;
    /**
     * Next heartbeat sequence id; loaded from preferences in init and advanced by nextSeqId.
     */
    private int seqId = 0;
    /**
     * The Context passed to init, used for the error event in reportHeartBeatStart; null until
     * init runs.
     */
    private Context context;
    /**
     * The path must be set before the copy and the check; no SDK call happens until init.
     */
    private HaboReporter() {
		statCfgPath = appContext.getFilesDir() + "/statCfg.xml";
		copyAssetConfig();
		checkConfigFile(statCfgPath);
		LogUtil.logDebug("tqw", "HaboReport v4.0 instancaled!");
		instanceHelper = InstanceHelper.getInstance();
	}

	/**
	 * Built on the first call, which also copies the asset file on the calling thread.
	 */
	public static HaboReporter getInstance() {
		if (instance == null) {
			instance = new HaboReporter();
		}
		return instance;
	}

	/**
	 * 将assets中的statCfg.xml复制到应用私有目录
	 */
	private void copyAssetConfig() {

		// Overwrites statCfg.xml in the files directory on every construction. If opening the
		// asset throws, the exception is printed and any earlier copy is left in place. The asset
		// listing is only logged.
		AssetManager am = appContext.getAssets();
		try {
			String[] fileList = am.list("");
			for (String path : fileList) {
				LogUtil.logDebug("tqw", "paht:" + path);
			}

			InputStream is = am.open("statCfg.xml");
			FileOutputStream fos = appContext.openFileOutput("statCfg.xml", Context.MODE_PRIVATE);
			byte[] buffer = new byte[1024];
			int count = 0;
			// Each pass writes only the bytes read, so the last partial 1 KB chunk is not padded.
			while ((count = is.read(buffer)) > 0) {
				fos.write(buffer, 0, count);
			}
			is.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only logs whether the copy produced a file; init still passes the path whether it exists or
	 * not.
	 */
	private void checkConfigFile(String path) {
		File file = new File(path);
		if (!file.exists()) {
			LogUtil.logError("tqw", "parserConfig xml file not exist ");
		} else {
			LogUtil.logDebug("tqw", "found xml");
		}
	}

	/**
	 * 启动SDK上报服务
	 * 
	 * @param context
	 * @return 是否启动成功
	 */
	public boolean init(Context context) {
		UserManager userManager = UserManager.getInstance();
		this.context = context;
		Object sdkInstance = null;
		// Set to 1 before StatSdk.init runs, so the cookie reads 1 even if init returns null.
		instanceCookie = 1;
		// init
        StatParams.InitParams initParams = new StatParams.InitParams();
        initParams.productName = productName;
        initParams.productKey = productKey;
        initParams.configPath = statCfgPath;
        initParams.peerId = userManager.getPeerId();
        initParams.productVersion = String.valueOf(DeviceInfo.getVersionCode(XlShareApplication.instance));
        initParams.dataTag = productKey;
        initParams.heartbeatInterval = 10100;
        initParams.userId = 0;
        initParams.installChannel =ToastUtil.getChannel(XlShareApplication.instance);
        initParams.serviceKey="";
        initParams.serviceName="";
        initParams.serviceVersion="";
        initParams.startupChannel="";
        // extData holds three entries in fixed order: the literal WIFI, the install channel, and
        // an empty string.
        initParams.extData = new ArrayList<String>();
        initParams.extData.add("WIFI");
        initParams.extData.add(initParams.installChannel);
        initParams.extData.add("");

        String printSDKInit = "=========================================\n";
        printSDKInit += "initParams1.productName:" + initParams.productName + "\n";
        printSDKInit += "initParams1.productKey:" + initParams.productKey + "\n";
        printSDKInit += "initParams1.configPath:" + initParams.configPath + "\n";
        printSDKInit += "initParams1.peerID:" + initParams.peerId + "\n";
        printSDKInit += "initParams1.productVersion:" + initParams.productVersion + "\n";
        printSDKInit += "initParams1.dataTag:" + initParams.dataTag + "\n";
        printSDKInit += "initParams1.heartbeatInterval:" + initParams.heartbeatInterval + "\n";
        printSDKInit += "initParams1.userID:" + initParams.userId + "\n";
        printSDKInit += "initParams1.installchannel:" + initParams.installChannel + "\n";
        printSDKInit += "initParams1.serviceKey:" + initParams.serviceKey + "\n";
        printSDKInit += "initParams1.extData:" + initParams.extData.toString() + "\n";
        printSDKInit += "initParams1.serviceName:" + initParams.serviceName + "\n";
        printSDKInit += "initParams1.serviceVersion:" + initParams.serviceVersion + "\n";
        printSDKInit += "initParams1.startupchannel:" + initParams.startupChannel + "\n";
        printSDKInit += "=========================================";
        LogUtil.logDebug("tqw", printSDKInit);
        // Returns the SDK handle that every later StatSdk call receives as its first argument.
        sdkInstance = StatSdk.init(context, initParams);
        
		// Stores the handle under cookie 1; calling init again replaces it.
		instanceHelper.putObject(instanceCookie, sdkInstance);
		// Restores the counter that nextSeqId saves, or 0 on first run; it is read through the
		// given context, while nextSeqId writes through PrefsHelper.getDefault().
		seqId = PrefsHelper.from(context).getInt("habo_seq_id_key", 0);
		LogUtil.logDebug("tqw", "HaboReport v4.0 inited! curSeqid:" + seqId + " instance:" + sdkInstance);

		return true;
	}

	
	/**
	 * 上报事件
	 */
	public void traceEvent(String eventStr) {
		// Does not check instanceCookie; before init, or after release, the lookup finds nothing
		// and null is passed to the SDK.
		Object obj = instanceHelper.getObject(instanceCookie);
		StatSdk.traceEvent(obj, eventStr);
		LogUtil.logDebug("HaboReport", "traceEvent :" + eventStr);
	}
	
	/**
	 * Returns the current id and then advances it: with seqId 7 it returns 7 and saves 8. At
	 * Integer.MAX_VALUE the addition wraps negative, and Math.max restarts the counter at 0.
	 */
	private int nextSeqId() {
		int seqId = this.seqId;
		this.seqId = Math.max(0, this.seqId + 1);
		PrefsHelper.getDefault().putInt("habo_seq_id_key", this.seqId);
		return seqId;
	}

	/**
	 * The shared singleton captured in the constructor; reportHeartBeatEnd fetches the same object
	 * again through getInstance.
	 */
	private InstanceHelper instanceHelper;

	/**
	 * 开始心跳
	 * 
	 * @return seqId
	 */
	public int reportHeartBeatStart(ReportType type, boolean isAutoHearbeat, ArrayList<String> extList) {
		// The id is taken and saved even if the SDK call throws. Such an exception becomes a
		// habo_error event, and the id is still returned. A type that matches no branch also uses
		// up an id.
		Object obj = instanceHelper.getObject(instanceCookie);
		int seqId = nextSeqId();
		try {
			if (type == ReportType.DOWNLOAD) {
				StatSdk.startDownloadHeartbeat(obj, seqId, extList, isAutoHearbeat);
			} else if (type == ReportType.ONLINE) {
				StatSdk.startOnlineHeartbeat(obj, seqId, extList, isAutoHearbeat);
			} else if (type == ReportType.PLAY) {
				StatSdk.startPlayHeartbeat(obj, seqId, extList, isAutoHearbeat);
			}
		} catch (Exception e) {
			// Uses the context from init, which is null before init.
			EventAgent.onEvent(context,"habo_error");//异常
		}
		LogUtil.logDebug("HaboReport", "startHeartBeat id:" + seqId + " type:" + type + " isAutoHearbeat:" + isAutoHearbeat);
		return seqId;
	}

	/**
	 * 结束心跳
	 * 
	 * @param seqId
	 */
	public void reportHeartBeatEnd(int seqId, ReportType type, ArrayList<String> extList) {
		// Same singleton as the field; unlike the start call, exceptions from the SDK are not
		// caught here.
		InstanceHelper instanceHelper = InstanceHelper.getInstance();
		Object obj = instanceHelper.getObject(instanceCookie);
		if (type == ReportType.DOWNLOAD) {
			StatSdk.endDownloadHeartbeat(obj, seqId, extList);
		} else if (type == ReportType.ONLINE) {
			StatSdk.endOnlineHeartbeat(obj, seqId, extList);
		} else if (type == ReportType.PLAY) {
			StatSdk.endPlayHeartbeat(obj, seqId, extList);
		}
		LogUtil.logDebug("HaboReport", "endHeartBeat type:" + type + " seqid:" + seqId);
	}

	public void setUserId(String user_id) {
		LogUtil.logDebug("HaboReport", "set uder id: " + user_id);
		long uderId = 0;
		// Only all-digit strings are parsed, so "0", "", "-5" or "12a" leave the id at 0 and
		// nothing is sent. A digit string beyond long range makes parseLong throw.
		if (user_id.matches("\\d+")) {
			uderId = Long.parseLong(user_id);
		}
		if (uderId > 0) {
			// Skipped before init and after release.
			if (instanceCookie == 1) {
				Object obj = instanceHelper.getObject(instanceCookie);
				StatSdk.setUserId(obj, uderId);
			}
		}

	}

	/**
	 * 释放资源
	 */
	public void release() {
		// Acts only between init and release; afterwards traceEvent and the heartbeat calls pass a
		// null handle until init runs again.
		if (instanceCookie == 1) {
			Object obj = instanceHelper.getObject(instanceCookie);
			StatSdk.release(obj);
			// removeObject empties the whole map, not only the entry for cookie 1.
			instanceHelper.removeObject(1);
			instanceCookie = -1;
		}
	}
	
	/**
	 * Each report method below sends one fixed event name through traceEvent.
	 */
	public void reportHotplayClick() {
		this.traceEvent("tvvideo_hotplay_click");
	}
	
	public void reportHotplayHistory() {
		this.traceEvent("tvvideo_hotplay_history");
	}
	
	public void reportHotplayPrivate() {
		this.traceEvent("tvvideo_hotplay_private");
	}
	
	public void reportChannelClick() {
		this.traceEvent("tvvideo_channel_click");
	}
	
	public void reportPlayVideo() {
		this.traceEvent("tvvideo_play_video");
	}
	
	public void reportLogin() {
		this.traceEvent("tvvideo_login");
	}
	
	// get_yunboall
	public void reportGetYunboAll() {
		this.traceEvent("tvvideo_get_yunboall");
	}
	
	// get_yunboprivate
	public void reportGetYunboPrivate() {
		this.traceEvent("tvvideo_get_yunboprivate");
	}
	
	// setting
	public void reportSetting() {
		this.traceEvent("tvvideo_setting");
	}
	
	/**
	 * 实例助手类
	 * 
	 */
	public static class InstanceHelper {
		/**
		 * Static, so the registered handle is shared by every caller; it is created by the first
		 * getInstance call.
		 */
		private static HashMap<Integer, Object> instanceMap = null;
		private static InstanceHelper instance = null;

		// 私有化构造函数
		private InstanceHelper() {
			instanceMap = new HashMap<Integer, Object>();
		}

		/**
		 * 获取单例
		 */
		public static InstanceHelper getInstance() {
			// Lazy creation; the constructor assigns the static map, so the map exists once the
			// singleton does.
			if (instance == null) {
				instance = new InstanceHelper();
			}

			SdkLog.log("MultiInstanceHelper", "getInstance", "mInstance: " + instance);
			return instance;
		}

		/**
		 * 根据instanceCookie获取SDK实例
		 */
		public Object getObject(int instanceCookie) {
			// Returns null for a cookie never put or already removed.
			Object obj = null;
			if (instanceMap != null) {
				obj = instanceMap.get(instanceCookie);
			}
			SdkLog.log("MultiInstanceHelper", "getObj", "obj: " + obj);
			return obj;
		}

		/**
		 * 添加object实例到实例集合中
		 * 
		 * @param obj
		 *            实例
		 */
		public void putObject(int instanceCookie, Object obj) {
			SdkLog.log("MultiInstanceHelper", "addObj", "instanceCookie: " + instanceCookie + "  obj: " + obj);
			// A later put under the same cookie replaces the earlier object.
			if (instanceMap != null) {
				instanceMap.put(instanceCookie, obj);
			}
		}

		/**
		 * 删除object实例
		 * 
		 * @param instanceCookie
		 */
		public void removeObject(int instanceCookie) {
			// The clear that follows empties every entry whatever the cookie, so the size logged
			// afterwards is 0.
			Object obj = getObject(instanceCookie);
			instanceMap.remove(obj);
			instanceMap.clear();
			SdkLog.log("MultiInstanceHelper", "deleteObj", "instanceCookie: " + instanceCookie + ", obj: " + obj + ", mInstanceMap size: " + instanceMap.size());
		}
	}
}
