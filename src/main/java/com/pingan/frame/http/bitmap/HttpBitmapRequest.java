/*
 * Fetches an image for a download URL and style, preferring a locally recorded file and otherwise
 * using the download flow of HttpDownloadRequest. onPreExecute looks up the cached path keyed by
 * mCacheXmlUrl, then the path keyed by the file name, and decodes within the size from
 * setMaxMeasureSize or within 960 by 960; a hit on the file-name key is saved again under
 * mCacheXmlUrl. After a download, executeContent decodes the bytes or the downloaded file,
 * optionally saves and records a copy, and excuteBitmap turns the result into code 0 or 2.
 * Caching, size and Bitmap.Config must be set before the request runs.
 */
package com.pingan.frame.http.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;
import com.pingan.frame.http.download.HttpDownloadRequest;
import com.pingan.frame.http.listener.TokenCallback;
import com.pingan.frame.util.AppLog;
import com.pingan.frame.util.BitmapUtils;
import com.pingan.frame.util.DownloadFileSaveUtil;
import com.pingan.frame.util.FileUtils;
import com.pingan.frame.util.StreamUtil;

/**
 * 访问后台如果数据是图片的话 用到此类
 * 
 * 
 */
public class HttpBitmapRequest extends HttpDownloadRequest {
    @SuppressWarnings("unused")
    private final String TAG = "HttpBitmapRequest";

    /** 图片下载的样式 - small */
    public static final String STYLE_NAME_IMAGE_SMALL = "small";

    /** 图片下载的样式 - small160 */
    public static final String STYLE_NAME_IMAGE_SMALL_160 = "small160";

    /** 图片下载的样式 - small360 */
    public static final String STYLE_NAME_IMAGE_SMALL_360 = "small360";

    /** 图片下载的样式 - small480 */
    public static final String STYLE_NAME_IMAGE_SMALL_480 = "small480";

    /** 图片下载的样式 - small600 */
    public static final String STYLE_NAME_IMAGE_SMALL_600 = "small600";

    /** 图片下载的样式 - small810 */
    public static final String STYLE_NAME_IMAGE_SMALL_810 = "small810";
    /** 图片下载的样式 - smallj80 */
    public static final String STYLE_NAME_CLIP_IMAGE_SMALL_80 = "smallj80";
    /** 图片下载的样式 - smallj120 */
    public static final String STYLE_NAME_CLIP_IMAGE_SMALL_120 = "smallj120";

    /** 图片下载的样式 - smallj160 */
    public static final String STYLE_NAME_CLIP_IMAGE_SMALL_160 = "smallj160";
    /** 图片下载的样式 - smallj200 */
    public static final String STYLE_NAME_CLIP_IMAGE_SMALL_200 = "smallj200";

    /** 图片下载的样式 - smallj270 */
    public static final String STYLE_NAME_CLIP_IMAGE_SMALL_270 = "smallj270";

    /** 图片下载的样式 - 视频小图 vset_small */
    public static final String STYLE_NAME_VIDEO_IMAGE_SMALL = "vset_small";

    /**
     * Default bounds passed to BitmapUtils whenever either custom maximum is not above zero.
     */
    public static final int DEFAULT_MEASURE_WIDTH = 960;

    public static final int DEFAULT_MEASURE_HEIGHT = 960;

    /**
     * When false, onPreExecute skips both cache lookups and saveImageFile writes nothing and
     * returns null.
     */
    private boolean isNeedCache = true;

    /** 图片转换后的最大的宽度 */
    private int mMaxMeasureWidth = -1;
    /** 图片转换后的最大的高度 */
    private int mMaxMeasureHeight = -1;

    /**
     * Passed unchanged to every BitmapUtils decode, and stays null unless setBitmapConfig is
     * called.
     */
    private Bitmap.Config mConfig = null;

    public HttpBitmapRequest(Context context, String fileDownloadUrl, String savePath, TokenCallback tokenCallback) {
        super(context, fileDownloadUrl, savePath, tokenCallback);
    }

    public HttpBitmapRequest(Context context, String fileDownloadUrl, String styleName, String savePath,
            TokenCallback tokenCallback) {
        // The parent takes savePath before styleName, so these two arguments swap order on the way
        // up.
        super(context, fileDownloadUrl, savePath, styleName, tokenCallback);
    }

    public HttpBitmapRequest(Context context, String fileDownloadUrl, String requestMethod) {
        // Passes null for both the save path and the token callback; only the request method is
        // set afterwards.
        super(context, fileDownloadUrl, null, null);
        setRequestMethod(requestMethod);
    }

    /**
     * 在此方法中会先尝试到本地内存卡去取图片 拿不到图片再走父类的下载流程
     */
    @Override
    public HttpResponse onPreExecute() throws Exception {
        // The first lookup uses mCacheXmlUrl, the same key saveImageFile records under, so a copy
        // saved earlier is found here directly.
        String mFilePath = isNeedCache ? DownloadFileSaveUtil.loadPath(mContext, mCacheXmlUrl) : null;
        boolean isNeedSave = false;
        // Falls back to the record keyed by the file name; a hit is flagged isNeedSave so it is
        // saved again under mCacheXmlUrl and found by the first lookup next time.
        if (isNeedCache && TextUtils.isEmpty(mFilePath)) {
            mFilePath = DownloadFileSaveUtil.loadPath(mContext, getFileName());
            AppLog.i(TAG, "httpFrame  threadName:" + Thread.currentThread().getName() + " 拿不到缩略图  尝试获取大图  filePath:"
                    + mFilePath);
            isNeedSave = true;
        }
        try {

            if (!TextUtils.isEmpty(mFilePath)) {
                Bitmap mbitmap;
                if (mMaxMeasureHeight > 0 && mMaxMeasureWidth > 0) {
                    mbitmap = BitmapUtils.decodeFile(mFilePath, mMaxMeasureWidth, mMaxMeasureHeight, mConfig);
                } else {
                    mbitmap = BitmapUtils.decodeFile(mFilePath, DEFAULT_MEASURE_WIDTH, DEFAULT_MEASURE_HEIGHT, mConfig);
                }
                // A null or recycled decode does not return here; it drops through to the download
                // path.
                if (mbitmap != null && !mbitmap.isRecycled()) {
                    if (isNeedSave && !StreamUtil.isEmpty(getSavePath())) {
                        // 取到的是大图，另存一份到保存目录
                        String outData = FileUtils.getFileExtension(mFilePath);
                        String imagePath = saveImageFile(outData, mbitmap, 10086, 10086);
                        // If saving fails, mFilePath keeps the file-name path, so the response
                        // still points to a readable file.
                        if (!StreamUtil.isEmpty(imagePath)) {
                            mFilePath = imagePath;
                        }
                    }
                    AppLog.i(TAG, "httpFrame  threadName:" + Thread.currentThread().getName()
                            + " 已经从内存卡中获取到相应的图片  mFilePath:" + mFilePath);
                    return new HttpBitmapResponse(0, this, mbitmap, mFilePath);
                }
            }
        } catch (Exception e) {
            // A decode exception is only logged, and the request goes on to the download instead
            // of failing.
            e.printStackTrace();
            AppLog.w(TAG, "httpFrame  threadName:" + Thread.currentThread().getName() + " 图片转换失败   路径不是可用的一张图片  mFilePath:"
                    + mFilePath);
        }
        // Without a file name nothing can be downloaded, so state 1 is returned at once;
        // isComplete rejects the same case.
        if (TextUtils.isEmpty(getFileName())) {
            AppLog.e(TAG, "httpFrame  threadName:" + Thread.currentThread().getName() + " 没有在sdcard中找到相应的图片  mFilePath:"
                    + mFilePath);
            return new HttpBitmapResponse(1, this);
        }
        return super.onPreExecute();
    }

    @Override
    public HttpResponse executeContent(byte[] content, String extension, long uplink) {
        // 数据直接转换成图片
        BitmapFactory.decodeByteArray(content, 0, content.length);
        // Decodes the in-memory bytes with the same size rule, but nothing is saved, so the
        // response carries a null path.
        Bitmap bitmap;
        if (mMaxMeasureHeight > 0 && mMaxMeasureWidth > 0) {
            bitmap = BitmapUtils.decodeBytes(content, mMaxMeasureWidth, mMaxMeasureHeight, mConfig);
        } else {
            bitmap = BitmapUtils.decodeBytes(content, DEFAULT_MEASURE_WIDTH, DEFAULT_MEASURE_HEIGHT, mConfig);
        }
        return excuteBitmap(bitmap, null, extension);
    }

    @Override
    protected HttpResponse executeContent(String fileFullPath, String extension, long uplink) {

        Bitmap bitmap = null;
        Bitmap outData = null;
        String filePath = null;
        // With a custom size, a second decode at 960 by 960 is made for saving, so the stored copy
        // is not capped at the display size. Without a custom size, one bitmap is both returned
        // and saved.
        if (mMaxMeasureHeight > 0 && mMaxMeasureWidth > 0) {
            bitmap = BitmapUtils.decodeFile(fileFullPath, mMaxMeasureWidth, mMaxMeasureHeight, mConfig);
            if (!StreamUtil.isEmpty(getSavePath())) {
                // 需要存盘时另取一份默认尺寸的图片
                outData = BitmapUtils.decodeFile(fileFullPath, DEFAULT_MEASURE_WIDTH, DEFAULT_MEASURE_HEIGHT, mConfig);
            }
        } else {
            bitmap = BitmapUtils.decodeFile(fileFullPath, DEFAULT_MEASURE_WIDTH, DEFAULT_MEASURE_HEIGHT, mConfig);
            if (!StreamUtil.isEmpty(getSavePath())) {
                outData = bitmap;
            }
        }

        if (outData != null) {
            // filePath stays null when there is no save path or the save fails.
            filePath = saveImageFile(extension, outData, uplink, mContentLength);
        }

        // The downloaded file is deleted after decoding, so the only path returned is that of the
        // saved copy, or null.
        if (fileFullPath != null) {
            FileUtils.deleteFile(fileFullPath);
        }
        return excuteBitmap(bitmap, filePath, extension);
    }

    /**
     * 根据获得的Bitmap 生成响应
     * 
     */
    private HttpResponse excuteBitmap(Bitmap bitmap, String filePath, String extension) {
        // Code 2 marks downloaded data that gave no usable bitmap; 0 is success.
        if (bitmap == null || bitmap.isRecycled()) {
            return new HttpBitmapResponse(2, this, null, null);
        } else {
            return new HttpBitmapResponse(0, this, bitmap, filePath);
        }
    }

    /**
     * 将提供的Bitmap存入本地
     * 
     */
    private String saveImageFile(String extension, Bitmap bitmap, long uplink, long downLink) {
        String filePath = null;

        // PNG is used for every extension except jpg, matched case-insensitively: "JPG" gives
        // JPEG, while "jpeg" or "webp" gives PNG.
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
        if ("jpg".equalsIgnoreCase(extension)) {
            compressFormat = Bitmap.CompressFormat.JPEG;
        }
        // Writes only when caching is on and a save path exists; the record links mCacheXmlUrl to
        // the new file for onPreExecute's first lookup.
        if (isNeedCache && !StreamUtil.isEmpty(getSavePath())) {
            filePath = FileUtils.saveBitmap(getSavePath(), bitmap, compressFormat, extension);
            if (!StreamUtil.isEmpty(filePath)) {
                DownloadFileSaveUtil.DownloadRecord cacheInfo = new DownloadFileSaveUtil.DownloadRecord(filePath);
                DownloadFileSaveUtil.save(mContext, mCacheXmlUrl, cacheInfo);
            }
        }
        return filePath;
    }

    /**
     * 设置转换图片的最大的宽和高
     * 
     */
    public void setMaxMeasureSize(int maxMeasureWidth, int maxMeasureHeight) {
        // Passing a non-positive value for either side brings back the 960 by 960 default.
        this.mMaxMeasureWidth = maxMeasureWidth;
        this.mMaxMeasureHeight = maxMeasureHeight;
    }

    /**
     * 设置Bitmap的颜色展示方式
     * 
     */
    public void setBitmapConfig(Bitmap.Config config) {
        this.mConfig = config;
    }

    @Override
    public HttpResponse createErrorResponse(int codeType, HttpRequest httpTask) {
        return new HttpBitmapResponse(codeType, httpTask);
    }

    /**
     * 修改是否缓存
     * 
     */
    public void changeIsCache(boolean flag) {
        isNeedCache = flag;
    }

    @Override
    public boolean isComplete() {
        // Checks the file name rather than the URL that HttpActionRequest checks.
        if (StreamUtil.isEmpty(getFileName())) {
            AppLog.e(TAG, "httpFrame 图片下载时  下载地址  不能为null");
            return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        // Two bitmap requests whose file name plus style name differ are unequal; otherwise, and
        // for any other object, the parent's equals decides.
        if (obj instanceof HttpBitmapRequest) {
            HttpBitmapRequest beEquaObj = (HttpBitmapRequest) obj;
            String thisDownloadUrl = getFileName() + getStyleName();
            String beEquaDownloadUrl = beEquaObj.getFileName() + beEquaObj.getStyleName();
            if (!StreamUtil.isEqual(thisDownloadUrl, beEquaDownloadUrl)) {
                return false;
            }
        }
        return super.equals(obj);
    }

    public String getBitmapCacheUrl() {
        StringBuilder sbBuilder = new StringBuilder();
        // The numbers are appended directly: width 300 and height 200 add "300200", and the unset
        // values add "-1-1".
        String tempUrl = mCacheXmlUrl + mMaxMeasureWidth + mMaxMeasureHeight;
        sbBuilder.append(tempUrl);
        return sbBuilder.toString();
    }

}
