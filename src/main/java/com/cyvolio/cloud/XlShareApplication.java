/*
 * Application subclass that keeps a static reference to itself and, at startup, records whether
 * the CPU counts as high-performance, sets up ToastUtil and initializes the SDK ServiceManager
 * with the business type, the app version code and the user's peer id. A nested holder starts and
 * binds DownloadService, keeps the bound service and a bound flag, and later stops its engine,
 * unbinds and stops it.
 */
package com.cyvolio.cloud;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.cyvolio.sdk.user.ServiceManager;
import com.cyvolio.cloud.appinfo.DeviceInfo;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.service.DownloadService;
import com.cyvolio.cloud.util.CpuUtil;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.Settings;
import com.cyvolio.cloud.util.ToastUtil;

import java.util.Date;
import java.util.HashMap;

public class XlShareApplication extends Application{

    public static boolean debugEnabled = false;

    public static long lastUpdateTime = 0;

    /**
     * True on API level 9 or above.
     */
    public static  boolean supportsApi9(){
        return Build.VERSION.SDK_INT>=9;
    }
    @TargetApi(11)
    public static  void checkApi9(){
        supportsApi9();
    }
        /**
         * Set in both the constructor and onCreate, and cleared by clearInstance.
         */
        public static XlShareApplication instance = null;
        public static boolean ready = false;
        public static Date startDate;

        public HashMap<String, Integer> settings = new HashMap<String, Integer>();
        public XlShareApplication() {
                instance = this;
        }

        @Override
        public void onCreate() {
                super.onCreate();
                LogUtil.logDebug("application", "oncreate");
                instance = this;
                initServices();
        }


        private void initServices() {
                Settings.highPerformance = CpuUtil.isHighPerformanceDevice();
                // Read before ToastUtil.init runs, so it records ToastUtil's state from before
                // this startup call.
                ready = ToastUtil.isReady();
                ToastUtil.init(this);
                checkApi9();
                // Uses instance, assigned in onCreate just before, as the context.
                ServiceManager.getInstance().init(instance, Settings.businessType, String.valueOf(DeviceInfo.getVersionCode(instance)), UserManager.getInstance().getPeerId());
        }
        public void clearInstance() {instance = null; }

        /**
         * Both methods are synchronized on the holder, so a bind and an unbind do not interleave;
         * bound turns true only when onServiceConnected runs, and service is null until then.
         */
        public static class DownloadServiceHolder {
                public DownloadService service;

                private boolean bound;
                private ServiceConnection connection = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder binder) {
                                service = ((DownloadService.LocalBinder) binder).getService();
                                bound = true;
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                                // Only the flag is cleared; the service field keeps its last
                                // value.
                                bound = false;
                        }
                };

                public synchronized void bindDownloadService(Context context) {
                        if (!bound) {
                                Intent intent = new Intent();
                                intent.setClass(context, DownloadService.class);
                                // Starting the service before binding keeps it running apart from
                                // the binding, which is why unbind also calls stopService.
                                context.startService(intent);
                                context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
                        }
                }

                public synchronized void unbindDownloadService(Context context) {
                        if (bound) {
                                // The flag is cleared first, then the engine is stopped through
                                // the bound service before the connection is released and the
                                // service stopped.
                                bound = false;
                                service.stopEngine(null, 0);
                                Intent intent = new Intent();
                                intent.setClass(context, DownloadService.class);
                                context.unbindService(connection);
                                context.stopService(intent);
                        }
                }
        }
}
