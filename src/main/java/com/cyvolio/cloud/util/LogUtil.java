/*
 * Configures log4j file output through LogConfigurator and wraps one logger with helpers that
 * prefix each message with a tag. Loading the class runs initLog with logging off. The helpers
 * stay silent until initLog(true, ...) raises the level of the com.cyvolio.cloud logger. The
 * TVCloudActivity logger used by the helpers inherits that level. Each helper writes lines in the
 * form "tag||msg".
 */
package com.cyvolio.cloud.util;

import android.util.Log;

import com.cyvolio.cloud.TVCloudActivity;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogUtil {
    public static final LogConfigurator logConfigurator = new LogConfigurator();
    /**
     * The directory comes from ToastUtil.getRootPath(), so it follows wherever that root points.
     */
    public static final String logDir = ToastUtil.getRootPath() + "tmp/";

    static {
        initLog(false, null);
    }

    public static String logFile = "";

    /**
     * A null logName picks a fixed default file in logDir. The file is created if it is missing.
     * The configuration is applied only when the file is writable, and errors from configure are
     * ignored, so the earlier setup stays in place.
     */
    public static void initLog(boolean logEnabled, String logName) {
        if (logName == null) {
            logFile = logDir + "xunlei_share_temp.log";
        } else {
            logFile = logDir + logName;
        }

        Log.d("Log", "Log init:" + logFile);

        ToastUtil.makeDirs(logDir + "CLOUDPLAY/LOG/");

        File file = new File(logFile);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        logConfigurator.setFileName(logFile);

        // ALL lets every helper through and OFF silences them all. Both are set on the package
        // logger rather than on the TVCloudActivity logger directly.
        if (logEnabled) {
            logConfigurator.setLevel("com.cyvolio.cloud", Level.ALL);
        } else {
            logConfigurator.setLevel("com.cyvolio.cloud", Level.OFF);
        }

        try {
            if (file.canWrite()) {
                logConfigurator.configure();
            }
        } catch (Exception e) {
            // nothing to do
        }
    }
    
    private static Logger logger = Logger.getLogger(TVCloudActivity.class);

    public static void logDebug(String tag, String msg)
    {
        // Each helper checks the level first, so when logging is off the message string is never
        // built.
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug(tag + "||" + msg);
        }
    }
    
    public static void logInfo(String tag, String msg)
    {
        if (logger != null && logger.isInfoEnabled()) {
            logger.info(tag + "||" + msg);
        }
    }
    
    public static void logWarn(String tag, String msg)
    {
        if (logger != null && logger.isEnabledFor(Level.WARN)) {
            logger.warn(tag + "||" + msg);
        }     
    }
    
    public static void logError(String tag, String msg)
    {
        if (logger != null && logger.isEnabledFor(Level.ERROR)) {
            logger.error(tag + "||" + msg);
        }
    }
}
