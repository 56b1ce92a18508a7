/*
 * Carries the outcome of an HttpBitmapRequest: a state code, the decoded bitmap and the local path
 * of a saved copy. createSameResponse copies this result onto another request and shares the same
 * Bitmap instance. toString reports success only for code 0.
 */
package com.pingan.frame.http.bitmap;

import android.graphics.Bitmap;

import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;

/**
 * 访问后台如果数据是图片的话 用到此类
 * 
 * 
 */
public class HttpBitmapResponse extends HttpResponse {

    /** 返回来的图片 */
    private Bitmap mBitmap;

    /** 返回来的图片保存的地址 */
    private String mImagePath;

    /** 视频常规类型 */
    public static final String STYLE_NAME_VIDEO_NORMAL = "android";

    /** 视频高清类型 */
    public static final String STYLE_NAME_VIDEO_HIGHT = "android_high";

    /** 视频低清类型 */
    public static final String STYLE_NAME_VIDEO_LOW = "android_low";

    /**
     * Used for error codes, so the bitmap and path stay null.
     */
    protected HttpBitmapResponse(int tipStateCode, HttpRequest httpRequest) {
        super(tipStateCode, httpRequest);
    }

    protected HttpBitmapResponse(int tipStateCode, HttpRequest httpRequest, Bitmap bitmap, String imagePath) {
        super(tipStateCode, httpRequest);
        mBitmap = bitmap;
        // imagePath is null even on success when the image came from bytes or no copy was saved.
        mImagePath = imagePath;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * 返回当前图片在本地的路径
     * 
     */
    public String getImageLocalPath() {
        return mImagePath;
    }

    @Override
    public String toString() {
        String tipStr;
        if (getStateCode() == 0) {
            tipStr = "图片下载成功     保存到地址:" + mImagePath;
        } else {
            tipStr = "图片下载失败";
        }
        return tipStr;
    }

    @Override
    public HttpResponse createSameResponse(HttpRequest httpRequest) {
        // Keeps the state code, bitmap and path, and changes only the request it belongs to.
        return new HttpBitmapResponse(getStateCode(), httpRequest, this.mBitmap, this.mImagePath);
    }
}
