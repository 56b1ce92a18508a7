/*
 * Holds the app's global state as public static fields that other classes read and write directly,
 * plus the numeric codes for delete modes and list sources and the activity request codes. The
 * folder paths are built once, when the class loads, from getTmpDir.
 */
package com.cyvolio.cloud.util;

import android.os.Build;

/**
 * 全局变量保存类
 *
 */
public class Settings {

	/** Whether sign-in waits for the QR code; cleared once the user signs in with a password. */
	public static boolean qrLoginEnabled = true;

	public static boolean flagI = true;
	// Delay (ms) before a service's result is handed to its handler
	public static int resultDelay = 800;
	// Product id sent with update, play and report requests
	public static int productId = 70;
	// Business type: the user SDK's business id and the login's peer type
	public static int businessType = 42;
	// Connections the media server may open
	public static int mediaServerConnections = 12;

	/**
	 * Cookie Header
	 */
	public static String cookieHeader = "Cookie: userid=501\r\n";

	public static boolean flagF = false;
	public static boolean flagL = false;
	public static boolean flagM = false;
	public static boolean flagN = false;

	public static int previewWidth = 200;

	public static int previewHeight = 200;

	/**
	 * 删除方式
	 */
	public enum DeleteMode {
		/**
		 * Each mode's number is what toString returns, so DELETE_ALL prints as "1", not as its
		 * name.
		 */
		DELETE_BATCH(0), // 批量删除
		DELETE_ALL(1), // 删除全部记录
		DELETE_FOLDER(2); // 删除文件夹
		private int mode;

		DeleteMode(int mode) {
			this.mode = mode;
		}

		@Override
		public String toString() {
			return String.valueOf(mode);
		}
	}

	/**
	 * 列表来源
	 */
	public enum ListSource {
		/**
		 * toString gives the source's number, so HISTORY prints as "3".
		 */
		MOBILE(1),
		VODSPACE(2),
		HISTORY(3);
		private int source;

		ListSource(int source) {
			this.source = source;
		}

		@Override
		public String toString() {
			return String.valueOf(source);
		}
	}

	/**
	 * Built at class load: with getTmpDir giving "/tmp" this is "/tmp/CLOUDPLAY/temp/", the folder
	 * DataCleaner.clean empties.
	 */
	public static String tempDirPath = getTmpDir() + "/CLOUDPLAY/temp/";

	public static String screenshotDirPath = getTmpDir()+ "/CLOUDPLAY/localscreenshot/";

	/**
	 * A file path, not a folder, so it has no trailing slash, unlike the two paths above.
	 */
	public static String loadingImagePath = getTmpDir()+ "/CLOUDPLAY/loading/loading_img";

	public static boolean flagW = false;
	public static boolean updateOffered = false;
	public static boolean flagY = false;

		public static final String getTmpDir() {
	        return "/tmp";
	    }
	public static float playbackScale = 1.0f;
	public static int selectedIndex = -1;
	
	public static boolean flagR = false;

	public static boolean flagU = false;

	public static int counterO = 0;
	public static int counterP = 0;

	public static int counterT = 0;

	public static boolean flagV = false;
	/**
	 * Read once, at class load, from Build.MANUFACTURER; the comparison is case-sensitive, so only
	 * that exact spelling gives true.
	 */
	public static boolean isMeizuDevice = "Meizu".equals(android.os.Build.MANUFACTURER)? true : false;
	public static long timestampA = 0;
	public static long timestampB = 0;
	public static long timestampC = 0;
	public static long timestampD = 0;
	public static final String DEVICES_HUAWEI = "Huawei".toLowerCase();
	
	/**
	 * These request codes are kept distinct from one another, including REQUEST_CODE_FORGET_PASSWD
	 * below.
	 */
	public static final int REQUEST_CODE_PRIVATE_PWD_SETTING = 100;
	public static final int REQUEST_CODE_PASSWD_INPUT = 101;
	public static final int REQUEST_CODE_LOGIN = 102;

	/**
	 * SystemUtil.isAnimationDisabled reads this; false turns list animations off.
	 */
	public static boolean highPerformance = true;
	public static int screenWidth = 1280;
	public static int screenHeight = 720;
	// The live tab is shown unless the remote configuration turns it off.
	public static boolean liveplayEnabled = true;
	public static String CV = "16.0";
	public static final int REQUEST_CODE_FORGET_PASSWD = 1001;

}
