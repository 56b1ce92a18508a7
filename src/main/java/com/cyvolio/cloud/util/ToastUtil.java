/*
 * Static helpers that screens call without keeping state of their own: one shared toast that each
 * new toast replaces, dialog show and dismiss wrappers, connectivity checks, time and hash
 * formatting, and builders for keys and paths. The members that take no Context read appContext,
 * which init sets, so calling them earlier throws a NullPointerException; isReady tells whether
 * init has run. Toasts are always shown on the main thread through mainHandler, which also carries
 * the delayed cancels that release drops. Many methods are plain aliases of one implementation, so
 * a change in behaviour belongs in that implementation.
 */
package com.cyvolio.cloud.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.cyvolio.cloud.app.AppInfo;
import com.cyvolio.cloud.constants.CategoryLabels;
import com.cyvolio.cloud.view.BaseDialog;
import com.cyvolio.cloud.view.CustomAlertDialog;
import com.cyvolio.cloud.view.ProgressBarDialog;
import com.cyvolio.tvcloud.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The app's common helpers: toasts (one at a time), progress and confirm dialogs, network state,
 * time formatting, screen size, paths, the private-password keys and hashing. init must run first
 * (XlShareApplication does it) for the members that take no Context.
 */
public class ToastUtil {

	/**
	 * Holds the application context, not an Activity, so keeping it in a static field does not
	 * keep a screen alive.
	 */
	private static Context appContext;
	/**
	 * The toast currently up. showToast and the timed cancels touch it on the main thread.
	 */
	private static Toast toast;
	/**
	 * Bound to the main looper, so a posted runnable runs on the UI thread whichever thread posts
	 * it.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** Set by the download service on every connectivity change. */
	public static volatile boolean networkChanged = false;

	public static boolean isReady() {
		return appContext != null;
	}

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	// ---- toasts ----

	/**
	 * Shows text in place of the toast shown before. Callable from any thread: off the main thread
	 * the toast is posted to it.
	 */
	public static void showToast(final Context context, final String text, final int duration) {
		// Off the main thread the call posts itself and returns at once, so the toast appears
		// after the caller has moved on.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					showToast(context, text, duration);
				}
			});
			return;
		}
		// Cancelling first keeps one toast up at a time instead of letting them queue.
		cancelToast();
		toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	public static void show(Context context, String text, int duration) {
		showToast(context, text, duration);
	}

	public static void showMessage(Context context, String text, int duration) {
		showToast(context, text, duration);
	}

	public static void showTip(Context context, String text, int duration) {
		showToast(context, text, duration);
	}

	/** Shows a short toast and takes it down after millis. */
	public static void showTimedToast(Context context, String text, long millis) {
		showToast(context, text, Toast.LENGTH_SHORT);
		// Captures this toast so that the delayed cancel can tell whether a newer one has replaced
		// it: after showTimedToast(..., 2000) and a showToast 1 s later, the 2 s runnable finds
		// toast != shown and leaves the second toast up.
		final Toast shown = toast;
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (toast == shown) {
					cancelToast();
				}
			}
		}, millis);
	}

	public static void cancelToast() {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
	}

	public static void cancel() {
		cancelToast();
	}

	public static void resetDialog() {
		cancelToast();
	}

	public static void resetDialogs() {
		cancelToast();
	}

	public static void hideLoadingToast() {
		cancelToast();
	}

	/** Takes down the toast and drops pending timed cancels, when a screen goes away. */
	public static void release() {
		// A null token removes every pending runnable and message on the shared handler, which
		// includes toasts posted from other threads but not yet shown, not only the timed cancels.
		mainHandler.removeCallbacksAndMessages(null);
		cancelToast();
	}

	// ---- dialogs ----

	/** Sets the message and shows the dialog unless it is already up. */
	public static void showProgressDialog(ProgressBarDialog dialog, String message) {
		dialog.setMessage(message);
		showDialog(dialog);
	}

	public static void showProgress(ProgressBarDialog dialog, String message) {
		showProgressDialog(dialog, message);
	}

	public static void showLoading(ProgressBarDialog dialog, String message) {
		showProgressDialog(dialog, message);
	}

	public static void showLoadingDialog(ProgressBarDialog dialog, String message) {
		showProgressDialog(dialog, message);
	}

	public static void showDialog(ProgressBarDialog dialog, String message) {
		showProgressDialog(dialog, message);
	}

	public static void setProgressMessage(ProgressBarDialog dialog, String message) {
		showProgressDialog(dialog, message);
	}

	/**
	 * The isShowing check lets showProgressDialog update the message of a dialog that is already
	 * up without calling show again.
	 */
	public static void showDialog(BaseDialog dialog) {
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	/** Closes the dialog if it is up; a null dialog is ignored. */
	public static void dismissDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public static void dismissProgressDialog(Dialog dialog) {
		dismissDialog(dialog);
	}

	public static void dismiss(Dialog dialog) {
		dismissDialog(dialog);
	}

	/** A button of a confirm dialog; the dialog is closed before onClick runs. */
	public abstract class DialogButtonListener implements View.OnClickListener, DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Finds the button view in the dialog's layout, btn_green for the positive button and
			// btn_red for any other, and passes it to the View.OnClickListener onClick.
			onClick(((Dialog) dialog).findViewById(which == DialogInterface.BUTTON_POSITIVE ? R.id.btn_green : R.id.btn_red));
		}
	}

	/** Told when a confirm dialog is closed with Back instead of a button. */
	public interface DialogCallback {
		void onCancel();
	}

	/**
	 * Shows message with two buttons, first then second. callback may be null. Returns whether the
	 * dialog is showing.
	 */
	public static boolean showConfirmDialog(Context context, String message, String first, String second,
			DialogButtonListener firstListener, DialogButtonListener secondListener, final DialogCallback callback) {
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(context);
		builder.setMessage(message);
		// first goes in the negative slot and second in the positive slot, so the second button is
		// the one that DialogButtonListener reports as btn_green.
		builder.setNegativeButton(first, firstListener);
		builder.setPositiveButton(second, secondListener);
		CustomAlertDialog dialog = builder.create();
		// Touches outside do not close the dialog; a cancel such as Back still reaches the
		// listener below.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				if (callback != null) {
					callback.onCancel();
				}
			}
		});
		dialog.show();
		// Reports isShowing after show() instead of assuming that show() succeeded.
		return dialog.isShowing();
	}

	public static boolean showDialog(Context context, String message, String first, String second,
			DialogButtonListener firstListener, DialogButtonListener secondListener, DialogCallback callback) {
		return showConfirmDialog(context, message, first, second, firstListener, secondListener, callback);
	}

	// ---- views and screen ----

	/** Shakes a view that cannot move focus further, with the move sound. */
	public static void shakeView(ShakeAnimation.ShakeDirection direction, View view, Context context) {
		// The animation and the SoundPlayer's shared instance are started together, so the shake
		// and the sound begin at the same moment.
		view.startAnimation(new ShakeAnimation(direction));
		SoundPlayer.getInstance(context).playSound();
	}

	public static void shake(ShakeAnimation.ShakeDirection direction, View view, Context context) {
		shakeView(direction, view, context);
	}

	public static void playShake(ShakeAnimation.ShakeDirection direction, View view, Context context) {
		shakeView(direction, view, context);
	}

	public static int getScreenWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	public static int getScreenHeight(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	// ---- network ----

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager counts as no network, so the callers return false, -1 or
		// "NONE".
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** True when an active network is connected. */
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		// A network that is active but still connecting gives false.
		return info != null && info.isConnected();
	}

	/**
	 * Uses appContext, so init must have run.
	 */
	public static boolean isNetworkAvailable() {
		return isNetworkAvailable(appContext);
	}

	public static boolean isNetworkConnected(Context context) {
		return isNetworkAvailable(context);
	}

	public static boolean isNetworkConnected() {
		return isNetworkAvailable(appContext);
	}

	/** Logs the network the app will use and returns whether there is one. */
	public static boolean checkNetwork(Context context) {
		boolean available = isNetworkAvailable(context);
		LogUtil.logDebug("network", "network:" + getNetworkTypeName(context) + ",available:" + available);
		return available;
	}

	/** The active network's type (ConnectivityManager.TYPE_*), or -1 with none. */
	public static int getNetType(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info == null ? -1 : info.getType();
	}

	public static String getNetworkTypeName(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info == null ? "NONE" : info.getTypeName();
	}

	public static boolean isMobileNet(Context context) {
		// Only TYPE_MOBILE counts: Wi-Fi, Ethernet and no network all give false.
		return getNetType(context) == ConnectivityManager.TYPE_MOBILE;
	}

	// ---- time and numbers ----

	/** Seconds as "HH:mm:ss", e.g. 3723 gives "01:02:03"; negatives count as 0. */
	public static String formatTime(int seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		// Hours are not capped at two digits: 360000 gives 360000/3600 = 100 and 0 for minutes and
		// seconds, so "100:00:00".
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/**
	 * Reads "HH:mm:ss", "mm:ss" or plain seconds back as seconds; null or anything unreadable
	 * gives 0.
	 */
	public static int parseTime(String time) {
		if (time == null) {
			return 0;
		}
		int seconds = 0;
		try {
			String[] parts = time.trim().split(":");
			for (int i = 0; i < parts.length; i++) {
				// Each part multiplies the running total by 60 before adding itself: "1:02:03"
				// gives (1*60+2)*60+3 = 3723 and "90" gives 90. An empty part, as in "1::3", fails
				// parseInt, so the whole result is 0.
				seconds = seconds * 60 + Integer.parseInt(parts[i].trim());
			}
		} catch (NumberFormatException e) {
			return 0;
		}
		return seconds;
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isEmpty(String s) {
		// A string of spaces is not empty here.
		return s == null || s.length() == 0;
	}

	/** Types whose titles come in numbered episodes. */
	public static boolean isEpisodicType(String type) {
		// equals is called on each constant, so a null type gives false without an exception.
		return CategoryLabels.teleplayType.equals(type) || CategoryLabels.tvType.equals(type)
				|| CategoryLabels.animeType.equals(type) || CategoryLabels.childType.equals(type)
				|| CategoryLabels.documentaryType.equals(type) || CategoryLabels.lessonType.equals(type);
	}

	public static boolean hasEpisodes(String type) {
		return isEpisodicType(type);
	}

	/** The play source to record; none gives "". */
	public static String parseSource(String source) {
		// Surrounding whitespace is trimmed.
		return source == null ? "" : source.trim();
	}

	// ---- hashing ----

	/** MD5 of data. */
	public static byte[] hashBytes(byte[] data) {
		try {
			// Every Java platform must provide MD5, so the exception is not expected; it is
			// rethrown unchecked rather than swallowed.
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** An AES-128 key made from seed (its MD5). */
	public static byte[] deriveKey(byte[] seed) {
		// The MD5 digest has 16 bytes, the key length of AES-128.
		return hashBytes(seed);
	}

	public static byte[] toKeyBytes(byte[] seed) {
		return deriveKey(seed);
	}

	/** MD5 of data as 32 lower-case hex digits. */
	public static String computeHash(byte[] data) {
		byte[] digest = hashBytes(data);
		StringBuilder sb = new StringBuilder(digest.length * 2);
		for (int i = 0; i < digest.length; i++) {
			// Masking with 0xff turns the signed byte into 0..255, so -1 prints as "ff" rather
			// than as a sign-extended value, and %02x pads 10 to "0a".
			sb.append(String.format("%02x", digest[i] & 0xff));
		}
		return sb.toString();
	}

	public static String computeSign(String text) {
		try {
			// UTF-8 is always supported, so the IOException path is not expected.
			return computeHash(text.getBytes("utf-8"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String toText(byte[] data) throws IOException {
		return new String(data, "utf-8");
	}

	/** Reads the stream to its end as UTF-8 and closes it; null on a read error. */
	public static String readStream(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[4096];
		try {
			int n;
			// read blocks until data arrives or the stream ends; -1 ends the loop.
			while ((n = in.read(buff)) > 0) {
				out.write(buff, 0, n);
			}
			in.close();
			// The bytes are decoded only once all of them are in, so a multi-byte UTF-8 character
			// split across two reads stays whole.
			return toText(out.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	// ---- the private password ----

	/**
	 * Each account has its own private password, stored under this key: the hash of the user id
	 * that UserManager saves at login ("USERID_MD5" in "xl_share_sp").
	 */
	public static String getPasswdKey() {
		// A missing entry reads as 0, so every account without a saved id gets the key made from
		// "0".
		long userId = appContext.getSharedPreferences("xl_share_sp", Context.MODE_PRIVATE).getLong("USERID_MD5", 0);
		// The key is "private_pwd_" followed by the 32 hex digits of the id's MD5, so the raw id
		// never appears in the key name.
		return "private_pwd_" + computeHash(String.valueOf(userId).getBytes());
	}

	public static String getPrivatePwdKey() {
		return getPasswdKey();
	}

	/** Key in the application's settings that marks this run as verified for the account. */
	public static String getPasswdStatusKey() {
		// Builds on the account's key, so the status key changes whenever the signed-in user
		// changes.
		return getPasswdKey() + "_status";
	}

	public static String getPrivatePwdSettingKey() {
		return getPasswdStatusKey();
	}

	public static void markPasswdSet(String key) {
		// Only logs the key; nothing is stored here.
		LogUtil.logDebug("passwd", "private password set:" + key);
	}

	public static void markPasswdCleared(String key) {
		LogUtil.logDebug("passwd", "private password cleared:" + key);
	}

	public static void clearPrivatePwd(String key) {
		markPasswdCleared(key);
	}

	/** Prefix of keys saved for the local user, where no coordination id names the owner. */
	public static String getDefaultKeyPrefix() {
		return "default_";
	}

	// ---- device, app and paths ----

	/** Six digits that a phone enters to connect: made from the device's ANDROID_ID. */
	public static String getDeviceCode() {
		// String.valueOf turns a null ANDROID_ID into "null", so hashing still has input.
		String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		String hash = computeHash(String.valueOf(androidId).getBytes());
		// The first 8 hex digits give a value from 0 to 4294967295; its last six decimal digits
		// are kept and zero-padded, so 1234567 becomes "234567" and 42 becomes "000042". The same
		// ANDROID_ID always gives the same code.
		return String.format("%06d", Long.parseLong(hash.substring(0, 8), 16) % 1000000);
	}

	public static String getUserAgent() {
		return "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	/** The install channel: the partner id the app is built for. */
	public static String getChannel(Context context) {
		return context.getString(R.string.partner_id);
	}

	/** Installed apps with their names, package names and where they live. */
	public static List<AppInfo> getInstalledApps(Context context) {
		PackageManager pm = context.getPackageManager();
		List<AppInfo> apps = new ArrayList<AppInfo>();
		// Flags 0 asks for the basic package info. applicationInfo is checked because an entry
		// without it is still listed, with only its package name set.
		for (PackageInfo pkg : pm.getInstalledPackages(0)) {
			AppInfo app = new AppInfo();
			ApplicationInfo info = pkg.applicationInfo;
			app.setPackName(pkg.packageName);
			if (info != null) {
				app.setAppName(info.loadLabel(pm).toString());
				app.setIcon(info.loadIcon(pm));
				// FLAG_EXTERNAL_STORAGE clear means the app is installed in internal storage;
				// FLAG_SYSTEM clear means a user-installed app.
				app.setInRom((info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == 0);
				app.setUserApp((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0);
			}
			apps.add(app);
		}
		return apps;
	}

	/** The storage root for the app's folders (CLOUDPLAY/...), ending with "/". */
	public static String getRootPath() {
		// The trailing slash lets callers append folder names such as "CLOUDPLAY/LOG/" directly.
		return Environment.getExternalStorageDirectory().getPath() + "/";
	}

	public static String getRootDir() {
		return getRootPath();
	}

	public static String getSdcardPath() {
		return getRootPath();
	}

	public static String getBaseDir() {
		return getRootPath();
	}

	public static boolean makeDirs(String path) {
		File dir = new File(path);
		// True when the folder already exists or was created. A plain file at path gives false,
		// because isDirectory fails and mkdirs cannot create over it.
		return dir.isDirectory() || dir.mkdirs();
	}

	// ---- logging ----

	public static void log(String tag, String msg) {
		LogUtil.logDebug(tag, msg);
	}

	public static void print(String tag, String msg) {
		LogUtil.logDebug(tag, msg);
	}

	/**
	 * The tag is always "debug".
	 */
	public static void logDebug(String msg) {
		LogUtil.logDebug("debug", msg);
	}

	public static void printLog(String msg) {
		LogUtil.logDebug("debug", msg);
	}
}
