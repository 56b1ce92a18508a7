/*
 * Fetches the list of subtitles available for a video from a remote list service, falls back to
 * the list cached through CaptionDao, and imports a chosen subtitle file into its own database.
 * requestCaptionList and loadCaption each do their network and disk work on a new thread and
 * report back by posting messages to handler, which calls the CaptionListener on the thread that
 * built this object. The two paths share captionList, localCaptions, currentCaption and the
 * loadStates map guarded by stateLock. loadVideoCaption must have filled captionList before
 * autoLoadCaption or nextCaption can pick an entry. The user's last choice for each token is kept
 * in preferences through saveCaptionChoice and loadCaptionChoice.
 */
package com.cyvolio.cloud.manager;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;

import com.cyvolio.cloud.BasePlayActivity;
import com.cyvolio.cloud.database2.CaptionDatabase;
import com.cyvolio.cloud.database2.CharsetDetector;
import com.cyvolio.cloud.database2.ExistenceChecker;
import com.cyvolio.cloud.caption.database.SccCaptionParser;
import com.cyvolio.cloud.caption.database.SrtCaptionParser;
import com.cyvolio.cloud.caption.database.SsaCaptionParser;
import com.cyvolio.cloud.caption.database.StlCaptionParser;
import com.cyvolio.cloud.caption.database.XmlCaptionParser;
import com.cyvolio.cloud.model.VideoCaption;
import com.cyvolio.cloud.provider.stats.CaptionDao;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.util.FileHelper;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.PrefsHelper;
import com.cyvolio.cloud.util.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marks the class for the Honeycomb API level so lint accepts the newer calls; it adds no runtime
 * version check.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CaptionLoader {

    private static final String TAG = CaptionLoader.class.getName();

    private String cid;

    private String gcid;
    
    /**
     * Stays "empty" until loadVideoCaption stores the caller's tag, and is passed unchanged into
     * every statistics report.
     */
    private String source = "empty";

    private CaptionListener listener;

    /**
     * Filled from CaptionDao for the current cid at the start of each list request, before any
     * network call, so every failure branch can fall back to it.
     */
    private ArrayList<VideoCaption> localCaptions; //旧的srt字幕列表

    /**
     * Written by the list thread and read on the handler thread and by callers. After a fallback
     * it is the same object as localCaptions, so clearing one list then clears both.
     */
    private ArrayList<VideoCaption> captionList; //当前的srt字幕列表

    /**
     * Volatile because loadCaption's worker thread assigns it while the handler thread compares
     * incoming results against it.
     */
    private volatile VideoCaption currentCaption = null;//当前的字幕

    private Context context;

    private PrefsHelper settings;

    /**
     * Per-scid import state that keeps two threads from importing the same subtitle at once. A
     * missing entry is treated like UNLOADED, and loadCaption reads and writes it only while
     * holding stateLock.
     */
    private Map<String, CaptionLoadState> loadStates = new HashMap<String, CaptionLoadState>();//字幕加载状态

    private Object stateLock = new Object();

    /**
     * Travels as msg.obj with each load result, so the handler can tell whether the result still
     * belongs to currentCaption and can time the load.
     */
    static class CaptionRequest {
        String scid;
        String path;
        String url;//下载字幕的url
        boolean autoLoad;
        long startTime;

        public CaptionRequest(String scid, String path, String url, boolean autoLoad) {
            super();
            this.scid = scid;
            this.path = path;
            this.url = url;
            // Uses uptimeMillis, the same clock the handler reads when it reports the cost. The
            // request is built only after the cache path has been resolved, so the cost excludes
            // that step.
            this.startTime = SystemClock.uptimeMillis();
            this.autoLoad = autoLoad;
        }

    }

    public VideoCaption getCurrentCaption() {
        return currentCaption;
    }

    /**
     * Clears the lists in place instead of dropping them, so references already returned by
     * getCaptionList see them empty. Emptying loadStates makes the next loadCaption for any scid
     * check its database again.
     */
    public void resetState() {
        if (captionList != null) {
            captionList.clear();
        }
        if (localCaptions != null) {
            localCaptions.clear();
        }
        currentCaption = null;
        if (loadStates != null && loadStates.size() > 0) {
            loadStates.clear();
        }
    }

    /**
     * Returns the live list, not a copy. It is null until the first list request has finished.
     */
    public ArrayList<VideoCaption> getCaptionList() {
        return captionList;
    }

    /**
     * Tracks one scid's import in loadCaption: LOADING blocks duplicate work, LOADED lets a repeat
     * request skip straight to success, and UNLOADED is restored after any failure so the load can
     * be retried.
     */
    enum CaptionLoadState {
        UNLOADED,
        LOADING,
        LOADED;
    }

    public CaptionLoader(Context context) {
        this.context = context;
        settings = PrefsHelper.from(context);
    }

    // 默认重试次数从1开始
    private int tryTimes = 1;

    /**
     * The counter starts at 1, so after a reset nextCaption can again offer up to size minus one
     * alternatives.
     */
    public void resetTryTimes() {
        tryTimes = 1;
    }

    /**
     * Steps through the list after a failed subtitle, wrapping at the end. With 3 entries and the
     * current scid at index 2: tryTimes goes 1→2 and index 0 is returned; the next call (2→3)
     * returns the entry after that; the third call sees 3 >= 3 and returns null. It also returns
     * null when the list is missing, holds fewer than two entries, or the scid is null.
     */
    public VideoCaption nextCaption(String currentScid) {
        if (null == captionList || null == currentScid || captionList.size() <= 1
                || (null != captionList && tryTimes >= captionList.size())) {
            return null;
        }

        // 如果当前字幕是字幕列表的最后一个字幕，则取字幕列表中的第一个字幕
        int index = -1;
        for (int i = 0; i < captionList.size(); i++) {
            if (currentScid.equals(captionList.get(i).scid)) {
                index = i;
                break;
            }
        }

        tryTimes++;
        // An scid not found in the list restarts the rotation at the first entry, but still uses
        // up one try.
        if (index == -1) {
            LogUtil.logDebug(TAG, "tryTimes:" + tryTimes + ",index:" + index + ",size:" + captionList.size());
            return captionList.get(0);
        }
        // Wraps to the front: index 2 of 3 gives (2 + 1) % 3 = 0.
        int nextIndex = (index + 1) % captionList.size();
        LogUtil.logDebug(TAG, "tryTimes:" + tryTimes + ",index:" + nextIndex + ",size:" + captionList.size());
        return captionList.get(nextIndex);
    }

    /**
     * @return  : true,if  auto load caption, false ,  don't auto load caption.
     * @param: autoLoadFlag :  true, only load the caption the user has chosen, false, load the chosen caption or the first one.
     */
    public boolean autoLoadCaption(String userId, boolean autoLoadFlag) {
        // The saved choice comes in three forms: null or empty means no choice, the literal "null"
        // means the user turned subtitles off (see saveCaptionChoice), and anything else is an
        // scid. The method returns true exactly when it has started loadCaption.
        boolean autoLoad = false;
        if (null != captionList && captionList.size() > 0) {
            String scid = loadCaptionChoice(userId);
            LogUtil.logDebug(TAG, "auto load caption,token:" + userId + ",scid:" + scid);

            if (autoLoadFlag) {
                //open auto load caption
                if (scid != null && scid.equals("null")) {
                    LogUtil.logDebug(TAG, "don't auto load caption,because user close it");
                    autoLoad = false;
                    return autoLoad;
                }

                if (scid == null || scid.equals("")) {//无论加载选集还是加载缺省集，只有用户选择过一个，才需要自动加载，否则不需要
                    return autoLoad;
                }

                // If the saved scid is absent from the list, currentCaption keeps the value it
                // already had, and that value is what gets passed to loadCaption.
                for (int i = 0; i < captionList.size(); i++) {
                    if (scid.equals(captionList.get(i).scid)) {
                        this.currentCaption = captionList.get(i);
                        break;
                    }
                }
                LogUtil.logDebug(TAG, "auto load caption,user has choose one");
                loadCaption(currentCaption, true);
                autoLoad = true;
            } else {
                LogUtil.logDebug(TAG, "auto load caption");
                // Without the flag the first entry is the default. A saved scid found in the list
                // replaces it, and a saved "null" clears it, so nothing is loaded.
                currentCaption = captionList.get(0);
                if (!(scid == null || scid.equals(""))) {//如果有用户的字幕选择，则根据用户选择读缓存，否则读取默认缓存
                    if (!scid.equals("null")) {
                        for (int i = 0; i < captionList.size(); i++) {
                            if (scid.equals(captionList.get(i).scid)) {
                                currentCaption = captionList.get(i);
                                break;
                            }
                        }
                    } else {
                        currentCaption = null;
                    }
                }

                if (this.currentCaption != null) {
                    autoLoad = true;
                    loadCaption(currentCaption, true);
                }
            }
        }
        return autoLoad;
    }

    public void loadVideoCaption(String from, String gcid, String cid, long userId, CaptionListener listener) {
        // Only a gcid of exactly 40 characters with no colon, plus a non-empty cid, gets through.
        // On rejection nothing is posted, so the listener is never called for that attempt.
        if (gcid == null || gcid.contains(":") || gcid.length() != 40 || cid == null || cid.equals("")) {
            LogUtil.logDebug(TAG, "loadVideoCaptionList incorrect info");
            return;
        }
        this.source = from;
        this.cid = cid;
        this.gcid = gcid;
        LogUtil.logDebug(TAG, "loadVideoCaption" + " gcid=" + gcid + ",cid=" + cid + ",userid=" + userId);
        // A null listener keeps the one set by an earlier call instead of clearing it.
        if (listener != null) {
            this.listener = listener;
        }
        requestCaptionList(handler, from, gcid, cid, userId);

    }

    /**
     * Runs the list request on its own thread and always ends by posting MSG_LIST_LOADED to
     * callbackHandler. It replaces captionList either with the parsed server list or with
     * localCaptions, and writes a changed server list back through CaptionDao.
     */
    private void requestCaptionList(final Handler callbackHandler, final String from, final String gcid,final String cid,
            final long userId) {
        if (gcid == null || gcid.equals("") || cid == null || cid.equals("")) {
            LogUtil.logWarn(TAG, "invalid caption meta info");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                CaptionDao mCaptionSQLHelper = new CaptionDao(context);
                localCaptions = mCaptionSQLHelper.queryCaptions(cid);
                LogUtil.logDebug(TAG, "old caption list size:" + localCaptions.size());

                // userId is appended as a decimal number. gcid and cid go into the query as given,
                // already checked by loadVideoCaption.
                StringBuffer sb = new StringBuffer("http://i.vod.example/subtitle/list?gcid=");
                sb.append(gcid);
                sb.append("&cid=").append(cid).append("&userid=").append(userId);
                String url = sb.toString();

                LogUtil.logDebug(TAG, "req caption url:" + url);
                try {
                    HttpGet getRequest = new HttpGet(url);
                    HttpClient client = new DefaultHttpClient();
                    HttpResponse response = client.execute(getRequest);
                    //检验状态码，如果成功接收数据
                    int code = response.getStatusLine().getStatusCode();
                    // Only status 200 is parsed. Any other status is reported to statistics, and
                    // the cached list is used instead.
                    if (200 == code) {
                        String result = "";
                        InputStream ins = response.getEntity().getContent();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] by = new byte[1024];
                        int len = -1;
                        try {
                            // An IOException in the middle of the stream is only logged, and the
                            // bytes read so far are still parsed as JSON.
                            while ((len = ins.read(by, 0, 1024)) > 0) {
                                baos.write(by, 0, len);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        byte[] data = baos.toByteArray();
                        ins.close();
                        baos.close();

                        try {
                            // Decodes with the platform default charset, because no charset is
                            // passed.
                            result = new String(data);
                            LogUtil.logDebug(TAG, "req caption response:" + result);
                            JSONObject jsonObj = new JSONObject(result);
                            int rtn = jsonObj.getInt("ret");
                            // The existing list object is reused and cleared. The fallback
                            // branches below replace the reference with localCaptions instead of
                            // filling it.
                            if (null == captionList) {
                                captionList = new ArrayList<VideoCaption>();
                            } else {
                                captionList.clear();
                            }

                            // A non-zero "ret" is reported with a count of 0, and the cached list
                            // is kept for this video.
                            if (rtn != 0) {
                                StatisticsReporter.getInstance().reportCaptionList(rtn, cid, gcid, source, 0);
                                captionList = localCaptions;
                                LogUtil.logDebug(TAG, "rtn != 0,use old local caption List");
                            } else {
                                JSONArray array = jsonObj.getJSONArray("sublist");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject item = array.getJSONObject(i);
                                    // Each entry is built from its JSON object. cid is then
                                    // overwritten with the requested cid and extra is blanked, so
                                    // every entry belongs to this video.
                                    VideoCaption caption = new VideoCaption(item);
                                    caption.cid = cid;
                                    caption.extra = "";
                                    captionList.add(caption);
                                }
                                // An empty server list also falls back to the cached list, and no
                                // statistics report is sent in that case.
                                if (captionList.size() == 0) { //XXX 如果服务端返回的字幕列表为空，使用旧字幕列表
                                    captionList = localCaptions;
                                    LogUtil.logDebug(TAG, "caption list null,use old local caption List");
                                } else {
                                    StatisticsReporter.getInstance().reportCaptionList(0, cid, gcid, source, captionList != null ? captionList.size() : 0);
                                    // 如果新的列表和老的列表不一样，则用新的列表，并覆盖本字幕影片对应的老的列表
                                    LogUtil.logDebug(TAG, "get new caption list,size:" + captionList.size());

                                    // 将SrtCaption List存到数据库中
                                    if (localCaptions != null && localCaptions.size() != 0) {
                                        // 长度不为0并且和原来列表相同不需要更新
                                        if (!isSameCaptionList(localCaptions, captionList)) {
                                            long startTime = SystemClock.uptimeMillis();
                                            // Rewritten only when the cached list is non-empty and
                                            // differs by scid. The flag is false here and true in
                                            // the branch for an empty cache below.
                                            mCaptionSQLHelper.saveCaptions(false, captionList);
                                            LogUtil.logDebug(TAG,
                                                    "replace caption list to db cost:"
                                                            + (SystemClock.uptimeMillis() - startTime));
                                        }
                                    } else {
                                        long startTime = SystemClock.uptimeMillis();
                                        mCaptionSQLHelper.saveCaptions(true, captionList);
                                        LogUtil.logDebug(TAG,
                                                "add caption list to db cost:"
                                                        + (SystemClock.uptimeMillis() - startTime));
                                    }

                                }
                            }
                        } catch (JSONException e) {
                            // On a JSON error the fallback is not applied, so captionList is left
                            // as it stood when parsing stopped, possibly cleared or partly filled.
                            e.printStackTrace();
                        }

                    } else {//读地址链接失败
                        int rtnCode = response.getStatusLine().getStatusCode();
                        StatisticsReporter.getInstance().reportCaptionList(rtnCode, cid, gcid, source, 0);
                        captionList = localCaptions;
                        LogUtil.logDebug(TAG, "rtn code != 200,use old local caption List");
                    }

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    captionList = localCaptions;
                } catch (IOException e) {
                    e.printStackTrace();
                    captionList = localCaptions;
                }

                // Posted after each outcome caught above, including failures, so the listener
                // hears once per started request.
                callbackHandler.obtainMessage(MSG_LIST_LOADED).sendToTarget();
            }
        }).start();
    }

    /**
     * Compares by scid only, ignoring order and other fields. For example, old [a, b] and new [b,
     * a] count as the same, while lists of different sizes never do. The check is a nested loop,
     * so it costs size squared comparisons.
     */
    private boolean isSameCaptionList(ArrayList<VideoCaption> oldList, ArrayList<VideoCaption> newList) {
        boolean result = false;
        if (oldList.size() == newList.size()) {
            result = true;
            for (int i = 0; i < oldList.size(); i++) {
                VideoCaption vc = oldList.get(i);
                boolean isExistScid = false;
                for (int j = 0; j < newList.size(); j++) {
                    if (vc.scid.equals(newList.get(j).scid)) {
                        isExistScid = true;
                        break;
                    }
                }
                if (!isExistScid) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    public void clearCurrentCaption() {
        this.currentCaption = null;
    }

    public interface CaptionListener {

        /**
         * canLoadCaption is true when captionList is non-null and has at least one entry.
         */
        public void onCaptionListLoaded(boolean canLoadCaption);

        /**
         * 
         * @param autoLoadFlag
         *            : the flag passed to loadCaption.
         */
        public void onCaptionLoaded(boolean result, String msg, String defaultPath, String selectScid,
                boolean autoLoadFlag);

    }

    /**
     * Arbitrary distinct message codes. requestCaptionList posts only MSG_LIST_LOADED, and
     * loadCaption posts the other five.
     */
    private static final int MSG_LIST_LOADED = 1234567890;

    
    //字幕下载失败
    private static final int MSG_LIST_ERR_DOWN = 1234567892;
    //字幕数据无效
    private static final int MSG_LIST_ERR_INVALID = 1234567893;
    //其它错误
    private static final int MSG_LIST_ERR_LOAD = 1234567894;
    //字幕文件数据库加载失败
    private static final int MSG_LIST_FILE_DB_FAIL = 1234567895;
    //字幕文件数据库加载成功
    private static final int MSG_LIST_FILE_DB_SUCCESS = 1234567896;
    
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs the
     * CaptionLoader. That thread must have a Looper, and all listener callbacks run on it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            boolean success = true;
            int rtn = 0;
            switch (msg.what) {
            case MSG_LIST_LOADED: {
                if (null != listener) {
                    listener.onCaptionListLoaded(null != captionList && captionList.size() > 0);
                }
                break;
            }
            case MSG_LIST_ERR_DOWN:
            case MSG_LIST_ERR_INVALID:
            case MSG_LIST_ERR_LOAD:
            case MSG_LIST_FILE_DB_FAIL:
            case MSG_LIST_FILE_DB_SUCCESS:
                LogUtil.logDebug(TAG, "load caption callback,code:" + msg.what);
                String msgStr = "字幕加载完成";
                // The message from loadCaption's early return carries no obj, so it produces
                // neither a callback nor a statistics report.
                CaptionRequest scapRequest = (CaptionRequest) msg.obj;
                // A result for any scid other than currentCaption's is hidden from the listener
                // but still reported below.
                if (null != scapRequest && null != scapRequest.scid 
                        && null != currentCaption && scapRequest.scid.equals(currentCaption.scid)) { //请求的字幕和当前字幕不同，不处理

                    // Codes map as follows: MSG_LIST_ERR_DOWN gives -1, MSG_LIST_ERR_LOAD gives
                    // -2, MSG_LIST_ERR_INVALID and MSG_LIST_FILE_DB_FAIL give -3 with the
                    // parse-failure text, and MSG_LIST_FILE_DB_SUCCESS gives 0.
                    if (msg.what == MSG_LIST_ERR_DOWN) {
                        rtn = -1;
                        success = false;
                        msgStr = "字幕下载失败(1)";
                    } else if (msg.what == MSG_LIST_ERR_LOAD) {
                        rtn = -2;
                        success = false;
                        msgStr = "字幕数据无效(2)";
                    } else if (msg.what != MSG_LIST_ERR_INVALID && msg.what != MSG_LIST_FILE_DB_FAIL) {
                        if (msg.what == MSG_LIST_FILE_DB_SUCCESS) {
                            success = true;
                            msgStr = "字幕加载完成";
                            rtn = 0;
                        } else
                            success = false;
                    } else {
                        rtn = -3;
                        success = false;
                        msgStr = "字幕解析失败(3)";
                    }
                

                    // After a failure, getCurrentCaption returns null until another load starts.
                    if (!success) {
                        currentCaption = null;
                    }
                    //无论成功与否。更新字幕。
                    if (listener != null) {
                        LogUtil.logDebug(TAG, "uri:" + scapRequest.path + ",scid:" + scapRequest.scid);
                        listener.onCaptionLoaded(success, msgStr, scapRequest.path, scapRequest.scid, scapRequest.autoLoad);
                    }
                }

                // rtn is set only inside the branch that matches the current caption. Otherwise
                // the report carries 0, and therefore also the elapsed time.
                if (null != scapRequest) {
                    LogUtil.logDebug(TAG, "rtn:"+rtn+",gcid:"+gcid+",surl:"+scapRequest.url+",cost:"+(rtn==0?(SystemClock.uptimeMillis() - scapRequest.startTime):0));
                    StatisticsReporter.getInstance().reportCaptionLoad(rtn, cid, gcid, source, scapRequest.url,  (rtn==0?(SystemClock.uptimeMillis() - scapRequest.startTime):0));
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * The context argument is not used. The result is always under the external storage root and
     * ends with a slash.
     */
    public static String getCaptionCacheDir(Context context) {//path:/mnt/sdcard/CloudPlay/VideoCaption/
        return Environment.getExternalStorageDirectory().getPath() + "/CloudPlay/VideoCaption/";
    }

    /**
     * Validates on the caller's thread, then does everything else on a new thread: resolve a cache
     * file path, claim the scid in loadStates, download and import the file unless its database is
     * already at version 2, mark it LOADED, post success and delete the source file.
     */
    public void loadCaption(final VideoCaption caption, final boolean autoLoadFlag) {
        if (caption == null || caption.scid == null || caption.scid.equals("")) {
            LogUtil.logDebug(TAG, "invalid caption");
            handler.obtainMessage(MSG_LIST_ERR_LOAD).sendToTarget();
            return;
        }

        new Thread(new Runnable() {
            private String path;

            // Builds the file name as scid plus an extension. For example, scid "abc" with a surl
            // ending in "/x.ass" gives "abc.ass". A surl containing the list service's host always
            // gets ".srt". A null return makes run post MSG_LIST_ERR_LOAD.
            private String resolveCachePath(VideoCaption caption) {

                // 0.打开或创建字幕支持目录
                StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                long bSize = statFs.getBlockSize();
                long bCount = statFs.getFreeBlocks();
                // Block size times free blocks gives free bytes. It is only compared against zero,
                // so any free space at all selects external storage.
                long fileSize = bSize * bCount;
                boolean haveEnough = fileSize > 0;

                String cachePath = null;
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && haveEnough == true) {
                    cachePath = getCaptionCacheDir(CaptionLoader.this.context);
                } else {
                    // 没有挂载SD卡时，将字幕目录放置在应用自身的缓存目录下
                    cachePath = CaptionLoader.this.context.getCacheDir().getPath();
                }

                // Needed because getCacheDir's path has no trailing slash, while the external
                // directory path already ends with one.
                if (!cachePath.endsWith("/")) {
                    cachePath = cachePath + "/";
                }
                LogUtil.logDebug(TAG, "cachePath:" + cachePath);

                File mVideoCacheDir = new File(cachePath);
                if (!mVideoCacheDir.exists()) {
                    mVideoCacheDir.mkdirs();
                }
                String mExtension;
                String fn = "";
                // surl must be non-null here, because contains is called on it directly.
                if (!caption.surl.contains("i.vod.example")) {// 不是选集字幕
                    int index = caption.surl.lastIndexOf(".");
                    LogUtil.logDebug(TAG, "loadVideoCaption sname:" + caption.surl);
                    if (index < 0 || index > caption.surl.length()) {
                        LogUtil.logDebug(TAG, "invalid caption format");
                        return null;
                    }
                    // The extension keeps its dot and is everything after the last dot in the URL.
                    // A surl without a dot stops the load here.
                    mExtension = caption.surl.substring(index);
                    fn = caption.scid + mExtension;
                } else {
                    //选集方式姑且认为是srt格式，即后缀为.srt
                    mExtension = ".srt";
                    fn = caption.scid + mExtension;
                }

                String videoCaptionCacheName = cachePath + fn;
                try {
                    // The file name comes from server data, so the canonical path must stay inside
                    // the cache directory. An scid containing "../" makes the check fail and the
                    // load stop.
                    String basePath = mVideoCacheDir.getCanonicalPath() + File.separator;
                    String targetPath = new File(videoCaptionCacheName).getCanonicalPath();
                    if (!targetPath.startsWith(basePath)) {
                        LogUtil.logDebug(TAG, "invalid caption file name:" + fn);
                        return null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                return videoCaptionCacheName;
            }

            @Override
            public void run() {
                // Assigned on the worker thread, so right after loadCaption returns,
                // getCurrentCaption may still return the previous caption.
                currentCaption = caption;
                path = resolveCachePath(caption);
                // Built even when path is null, so the failure message still carries the scid the
                // handler matches on.
                CaptionRequest request = new CaptionRequest(caption.scid, path, caption.surl, autoLoadFlag);
                if (path == null) {
                    Message loadfailMessage = handler.obtainMessage();
                    loadfailMessage.what = MSG_LIST_ERR_LOAD;
                    loadfailMessage.obj = request;
                    handler.sendMessage(loadfailMessage);
                    return;
                }

                // Checking and setting under one lock lets only one thread import a given scid.
                // Later callers either re-post success (LOADED) or return without posting anything
                // (LOADING).
                synchronized (stateLock) {
                    //同一个srcid的字幕不会重复加载
                    CaptionLoadState state = loadStates.get(caption.scid);
                    if (state == CaptionLoadState.LOADED) {// 数据库里已经加载过了,只需要刷新界面，切换
                        LogUtil.logDebug(TAG, "scid:" + caption.scid + " loaded");

                        //只需要刷新界面，切换字幕
                        Message loadfinishedMessage = handler.obtainMessage();
                        loadfinishedMessage.what = MSG_LIST_FILE_DB_SUCCESS;
                        loadfinishedMessage.obj = request;
                        handler.sendMessage(loadfinishedMessage);
                        return;
                    } else if (state == CaptionLoadState.LOADING) {
                        LogUtil.logDebug(TAG, "scid:" + caption.scid + " already loading");
                        // No message is posted here, so callers only hear the outcome of the first
                        // thread, which carries that first request's autoLoad flag.
                        return;
                    } else {
                        loadStates.put(caption.scid, CaptionLoadState.LOADING);
                        LogUtil.logDebug(TAG, "scid:" + caption.scid + " not loaded");
                    }
                }

                LogUtil.logDebug(TAG, "subtitle path:" + path + ",sname:" + caption.sname + ",surl:" + caption.surl);

                // Each subtitle file gets its own database, named after the cache path plus ".db".
                CaptionDatabase mSubTitleDateBaseHelper = CaptionDatabase.getInstance(CaptionLoader.this.context, path
                        + ".db");
                LogUtil.logDebug(TAG, "mSubTilteDatabaseHelper.getVersion()=" + mSubTitleDateBaseHelper.getDbVersion());
                // 查询数据库开始时间
                long startPlayTime = SystemClock.uptimeMillis();
                // Any database version other than 2 means the file must be downloaded and
                // imported. Version 2 skips straight to marking the scid LOADED.
                if (mSubTitleDateBaseHelper.getDbVersion() != 2) {
                    LogUtil.logDebug(TAG, "db version unloaded.");

                    // 通过判断文件是否存在来判断是否下载
                    // 是否下载成功
                    boolean downloadSuc = true;
                    // A file already on disk is reused without download; it is deleted after an
                    // import and after a failed load, so a file found here is left from a load
                    // that was interrupted.
                    if (!new File(path).exists()) {
                        downloadSuc = downloadCaption(path, caption.surl);
                    }
                    // Each failure below follows the same order: delete the file where it applies,
                    // reset the scid to UNLOADED so a later call can retry, then post the failure
                    // code.
                    if (!downloadSuc) {
                        LogUtil.logDebug(TAG, "download the caption fail");
                        new File(path).delete();

                        synchronized (stateLock) {
                            loadStates.put(caption.scid, CaptionLoadState.UNLOADED);//恢复到未加载状态
                        }

                        // 下载失败
                        Message loadfailMessage = handler.obtainMessage();
                        loadfailMessage.what = MSG_LIST_ERR_DOWN;
                        loadfailMessage.obj = request;
                        handler.sendMessage(loadfailMessage);
                        return;
                    }

                    // The UTF-8 default is kept when the header test passes. Otherwise the
                    // detected name replaces it.
                    String charset = "utf-8";
                    FileHelper helper = new FileHelper();
                    byte[] header = helper.readFileHeader(path);
                    boolean isUtf8 = helper.isUtf8Encoded(header);
                    // 重新设置检测的编码
                    if (!isUtf8) { // 不是utf-8编码，则调用功能进行检测
                        charset = CharsetDetector.detectCharset(path);
                        // "void" is treated like an empty result, i.e. no usable charset; the UTF-8
                        // header test runs first and skips detection when it matches.
                        if (null == charset || "".equals(charset) || charset.equals("void")) {
                            new File(path).delete();
                            synchronized (stateLock) {
                                loadStates.put(caption.scid, CaptionLoadState.UNLOADED);//恢复到未加载状态
                            }

                            // 编码无效
                            Message loadfailMessage = handler.obtainMessage();
                            loadfailMessage.what = MSG_LIST_ERR_INVALID;
                            loadfailMessage.obj = request;
                            handler.sendMessage(loadfailMessage);
                            return;
                        }
                    }

                    LogUtil.logDebug(TAG, "charset:" + charset);
                    ExistenceChecker existenceChecker = null;
                    // The parser is chosen by the end of the path, with no dot required, so
                    // "abc.chs" is read as srt. Each parser is used only through
                    // ExistenceChecker.check, whose boolean decides success.
                    if (path.endsWith("srt") || path.endsWith("chs")) {
                        LogUtil.logDebug(TAG, "srt");
                        existenceChecker = new SrtCaptionParser();
                    } else if (path.endsWith("ssa") || path.endsWith("ass")) {
                        LogUtil.logDebug(TAG, "ssa ass");
                        existenceChecker = new SsaCaptionParser();
                    } else if (path.endsWith("xml")) {
                        existenceChecker = new XmlCaptionParser();
                    } else if (path.endsWith("scc")) {
                        existenceChecker = new SccCaptionParser();
                    } else if (path.endsWith("stl")) {
                        existenceChecker = new StlCaptionParser();
                    } else { // 字幕格式不支持,格式不支持则不进行存储
                        // Unlike the other failures, this branch does not delete the downloaded
                        // file.
                        LogUtil.logDebug(TAG, "unsupported format,path:" + path);
                        synchronized (stateLock) {
                            loadStates.put(caption.scid, CaptionLoadState.UNLOADED);//恢复到未加载状态
                        }

                        Message loadfailMessage = handler.obtainMessage();
                        loadfailMessage.what = MSG_LIST_ERR_INVALID;
                        loadfailMessage.obj = request;
                        handler.sendMessage(loadfailMessage);

                        return;
                    }

                    boolean isOk = existenceChecker.check(path, charset, CaptionLoader.this.context);
                    if (!isOk) {
                        LogUtil.logDebug(TAG, "load data to db fail");
                        new File(path).delete();

                        synchronized (stateLock) {
                            loadStates.put(caption.scid, CaptionLoadState.UNLOADED);//恢复到未加载状态
                        }

                        Message loadfailMessage = handler.obtainMessage();
                        loadfailMessage.what = MSG_LIST_FILE_DB_FAIL;
                        loadfailMessage.obj = request;
                        handler.sendMessage(loadfailMessage);
                        return;
                    }

                    // Stores the charset used for the import in preferences, with the cache file
                    // path as the key.
                    settings.putString(path, charset);
                    LogUtil.logDebug(TAG, "defaultPath:" + path + ",charset:" + charset);
                }
                LogUtil.logDebug(TAG, "db version loaded.");

                synchronized (stateLock) {
                    // Set before the success message is posted, so a loadCaption for the same scid
                    // that arrives meanwhile re-posts success instead of importing again.
                    loadStates.put(caption.scid, CaptionLoadState.LOADED);
                }

                long endPlayTime = SystemClock.uptimeMillis();
                LogUtil.logDebug(TAG, "load caption cost:" + (endPlayTime - startPlayTime));

                Message loadfinishedMessage = handler.obtainMessage();
                loadfinishedMessage.what = MSG_LIST_FILE_DB_SUCCESS;
                loadfinishedMessage.obj = request;
                handler.sendMessage(loadfinishedMessage);

                //删除已经加载的文件
                File file = new File(path);
                // Deletion happens after the success message is sent. Its result is only logged,
                // so a file left behind is reused by the existence check on the next import.
                boolean deleteFlag = true;
                if (file.exists()) {
                    deleteFlag = file.delete();
                }
                LogUtil.logDebug(TAG, "load file to db success,delete flag:" + deleteFlag);
            }

        }).start();

    }

    /**
     * Returns true for any HTTP 200, even if reading stopped early with an IOException, so a
     * partial file can reach the charset and parse checks. A status other than 200 or a connection
     * error returns false.
     */
    private boolean downloadCaption(String path, String surl) {
        try {
            HttpGet getRequest = new HttpGet(surl);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(getRequest);
            //检验状态码，如果成功接收数据
            int code = response.getStatusLine().getStatusCode();
            if (200 == code) {
                InputStream ins = response.getEntity().getContent();

                // The file is created only after a 200 response, so on other statuses nothing is
                // written to path.
                FileOutputStream fos = new FileOutputStream(new File(path));
                byte[] by = new byte[1024];
                int len = -1;
                try {
                    while ((len = ins.read(by, 0, 1024)) > 0) {
                        fos.write(by, 0, len);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ins.close();
                fos.flush();
                fos.close();
                return true;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The key is a prefix plus the token. The prefix is the coordination user id followed by "_"
     * when BasePlayActivity.cordinationExtraData is set, otherwise ToastUtil's default prefix. For
     * example, user id 42 and token "t" give "42_t". A null or empty token saves nothing.
     */
    public void saveCaptionChoice(String token, String scid) {
        if (null == token || token.equals("")) {
            return;
        }
        //用"null"标记用户关闭了字幕
        if (scid == null) {
            scid = "null";
        }
        String cordStr = BasePlayActivity.cordinationExtraData != null ? (BasePlayActivity.cordinationExtraData.userId + "_") : ToastUtil.getDefaultKeyPrefix();
        String key = cordStr + token;
        settings.putString(key, scid);

    }

    /**
     * Builds the key exactly as saveCaptionChoice does, so both must change together. Returns null
     * for an empty token or when nothing was saved, and the literal "null" when the user turned
     * subtitles off.
     */
    public String loadCaptionChoice(String token) {
        if (null == token || token.equals("")) {
            return null;
        }
        String cordStr = BasePlayActivity.cordinationExtraData != null ? (BasePlayActivity.cordinationExtraData.userId + "_") : ToastUtil.getDefaultKeyPrefix();
        String key = cordStr + token;
        return settings.getString(key, null);
    }

}
