/*
 * Prepares and sends one multipart POST upload of a file path, a byte array or a bitmap, then
 * turns the JSON reply into an HttpUploadResponse. isComplete checks that there is something to
 * send. onPreExecute builds mMultipartEntity, and image data is first scaled, rotated and
 * recompressed to a temp file or byte array. writeParam streams that form, onDoingExecute parses
 * the reply, and onPostExecute clears the bytes and may delete the temp file. mMultipartEntity,
 * mTempFilePath and mHostUrl are set during preparation and read by the later steps, so
 * onPreExecute must run before writeParam and onDoingExecute.
 */
package com.pingan.frame.http.upload;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.bitmapfun.cache.CacheBitmapFetcher;
import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;
import com.pingan.frame.http.listener.HttpWriteParamCallback;
import com.pingan.frame.http.listener.TokenCallback;
import com.pingan.frame.upload.TokenManager;
import com.pingan.frame.util.AppFluxLog;
import com.pingan.frame.util.AppLog;
import com.pingan.frame.util.BitmapUtils;
import com.pingan.frame.util.ByteSource;
import com.pingan.frame.util.DownloadFileSaveUtil;
import com.pingan.frame.util.FileUtils;
import com.pingan.frame.util.MultipartForm;
import com.pingan.frame.util.StreamUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Acts as its own write callback: getParamData returns this request, whose writeParam streams the
 * multipart body.
 */
public class HttpUploadRequest extends HttpRequest implements HttpWriteParamCallback {
	private final String TAG = "HttpUploadRequest";
	private String mUploadFilePath;
	private String mSmallBitmapSaveFolderPath;

	private Bitmap mUploadBitmap;
	/**
	 * Pixel bounds given to the decode and resize helpers for image uploads; 960 unless
	 * setImgMeasureSize changes them before onPreExecute runs.
	 */
	private int mMaxMeasureHeight = 960;
	private int mMaxMeasureWidth = 960;

	private MultipartForm mMultipartEntity = null;
	private Context mContext;

	/**
	 * 七牛返回的图片地址不带访问域名，所以上传的时候需要加上
	 * 
	 */
	private String mHostUrl;

	/**
	 * Raw bytes from the byte-array constructor; onPreExecuteBitmap may replace them with
	 * compressed bitmap bytes, and onPostExecute sets the field back to null.
	 */
	private byte[] mUploadBytes;

	/**
	 * One of the FILE_TYPE_* codes, with null stored as the empty string; only FILE_TYPE_IMAGE
	 * turns on image processing and the cache step in onDoingExecute.
	 */
	private final String mFileType;
	/**
	 * BIZ_TYPE_PRIVATE keeps mHostUrl null, so the download URL is the bare key; any other value
	 * uses the token's Etc entry as the host.
	 */
	private final String mBizType;
	public static final String BIZ_TYPE_COMM = "1";
	public static final String BIZ_TYPE_PRIVATE = "0";

	public static final String FILE_TYPE_IMAGE = "1";
	public static final String FILE_TYPE_SOUND = "2";
	public static final String FILE_TYPE_VIDEO = "3";
	public static final String FILE_TYPE_OTHER = "0";

	private TokenCallback mTokenCallback;

	/**
	 * Path of the recompressed image written by getCompressImagePath; null when nothing was saved,
	 * in which case the image goes up as bytes.
	 */
	private String mTempFilePath;

	/**
	 * A null path is stored as the empty string, so the path is never null here and a non-image
	 * upload always takes the path branch in onPreExecute.
	 */
	public HttpUploadRequest(Context context, String uploadFilePath, String fileType, String bizType,
			TokenCallback tokenCallback) {
		super(null, "POST");
		mUploadFilePath = uploadFilePath == null ? "" : uploadFilePath;
		mFileType = fileType == null ? "" : fileType;
		mBizType = bizType == null ? "" : bizType;
		mTokenCallback = tokenCallback;
		mContext = context;
	}

	public HttpUploadRequest(Context context, String smallBitmapSaveFolderPath, String uploadFilePath, String fileType,
			String bizType, TokenCallback tokenCallback) {
		super(null, "POST");
		mUploadFilePath = uploadFilePath == null ? "" : uploadFilePath;

		mSmallBitmapSaveFolderPath = smallBitmapSaveFolderPath;

		mFileType = fileType == null ? "" : fileType;
		mBizType = bizType == null ? "" : bizType;
		mTokenCallback = tokenCallback;
		mContext = context;
	}

	/**
	 * mUploadFilePath stays null here, so getExtensionName picks jpg or png from the bitmap's
	 * config.
	 */
	public HttpUploadRequest(Context context, String smallBitmapSaveFolderPath, Bitmap uploadBitmap, String fileType,
			String bizType, TokenCallback tokenCallback) {
		super(null, "POST");
		mSmallBitmapSaveFolderPath = smallBitmapSaveFolderPath;
		mUploadBitmap = uploadBitmap;
		mFileType = fileType == null ? "" : fileType;
		mBizType = bizType == null ? "" : bizType;
		mTokenCallback = tokenCallback;
		mContext = context;
	}

	/**
	 * With a non-image type the bytes are sent unchanged with an empty extension; with the image
	 * type they are decoded and recompressed first.
	 */
	public HttpUploadRequest(Context context, String smallBitmapSaveFolderPath, byte[] uploadBytes, String fileType,
			String bizType, TokenCallback tokenCallback) {
		super(null, "POST");
		mSmallBitmapSaveFolderPath = smallBitmapSaveFolderPath;
		mUploadBytes = uploadBytes;
		mFileType = fileType == null ? "" : fileType;
		mBizType = bizType == null ? "" : bizType;
		mTokenCallback = tokenCallback;
		mContext = context;
	}

	@Override
	public int getFirstLevel() {
		return mFirstLevel;
	}

	@Override
	public long getReadTimeout() {
		// Both timeouts are 60 seconds, given in milliseconds.
		return 60 * 1000;
	}

	@Override
	public long getConnectTimeout() {
		return 60 * 1000;
	}

	@Override
	public Object getParamData() throws Exception {
		return this;
	}

	@Override
	public void onPreExecute(HttpURLConnection httpURLConnection) throws Exception {
		// 初始化，不用写网络请求的逻辑
	}

	@Override
	public HttpResponse onPreExecute() throws Exception {
		// Only image uploads are decoded, scaled and recompressed; every other type is sent as the
		// raw file at mUploadFilePath, the raw bytes, or the compressed bitmap.
		if (FILE_TYPE_IMAGE.equals(mFileType)) {
			onPreExecuteBitmap();
		} else if (mUploadFilePath != null) {
			String extensionName = FileUtils.getFileExtension(mUploadFilePath);
			initMultipartEntity(mUploadFilePath, extensionName);
		} else if (mUploadBytes != null) {
			initMultipartEntity(mUploadBytes, "");
		} else {
			onPreExecuteBitmap();
		}
		return null;
	}

	/**
	 * Sources are checked in the order bytes, bitmap, path, so a later non-null source overwrites
	 * an earlier result; each is bounded by mMaxMeasureWidth and mMaxMeasureHeight. The bitmap is
	 * saved to a temp file when there is room, otherwise compressed in memory, and that file or
	 * byte array becomes the file part.
	 */
	private void onPreExecuteBitmap() throws Exception {
		Bitmap bitmap = null;
		if (mUploadBytes != null) {
			bitmap = BitmapUtils.decodeBytes(mUploadBytes, mMaxMeasureWidth, mMaxMeasureHeight);
		}
		if (mUploadBitmap != null) {
			bitmap = BitmapUtils.resizeBitmap(mMaxMeasureWidth, mMaxMeasureHeight, mUploadBitmap);
		}
		if (mUploadFilePath != null) {
			bitmap = BitmapUtils.decodeFile(mUploadFilePath, mMaxMeasureWidth, mMaxMeasureHeight, null);
			int degree = BitmapUtils.readPictureDegree(mUploadFilePath);
			// Rotates only when the reported degree is positive; a zero reading keeps the decoded
			// bitmap as it is.
			if (degree > 0) {
				bitmap = BitmapUtils.rotaingImageView(degree, bitmap);// 转换照片的角度
			}
		}

		String extensionName = getExtensionName(bitmap);
		mTempFilePath = getCompressImagePath(bitmap, extensionName);
		// Reached when no folder had enough space or saving failed, so the bitmap is compressed
		// into mUploadBytes instead.
		if (mTempFilePath == null) {
			mUploadBytes = FileUtils.compressBitmap(bitmap, extensionName);
			initMultipartEntity(mUploadBytes, extensionName);
		} else {
			initMultipartEntity(mTempFilePath, extensionName);
		}
	}

	/**
	 * A non-null path decides the extension; otherwise RGB_565 bitmaps are sent as jpg and every
	 * other config as png.
	 */
	private String getExtensionName(Bitmap bitmap) {
		String extensionName;
		if (mUploadFilePath != null) {
			extensionName = FileUtils.getFileExtension(mUploadFilePath);
		} else if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
			extensionName = "jpg";
		} else {
			extensionName = "png";
		}
		return extensionName;
	}

	/**
	 * Returns the saved file's path, or null when neither folder has room or an IOException
	 * occurs; the caller then falls back to in-memory bytes.
	 */
	private String getCompressImagePath(Bitmap bitmap, String extensionName) {
		try {
			String compressImagePath;
			long length = FileUtils.getBitmapSize(bitmap);
			// Uses the given folder only if it has more free space than the raw bitmap size;
			// otherwise falls back to FileUtils.rootPath under the same rule, else null.
			if (mSmallBitmapSaveFolderPath == null || FileUtils.getFreeSpace(mSmallBitmapSaveFolderPath) <= length) {
				if (FileUtils.getFreeSpace(FileUtils.rootPath) > length) {
					compressImagePath = FileUtils.rootPath;
				} else {
					compressImagePath = null;
				}
			} else {
				compressImagePath = mSmallBitmapSaveFolderPath;
			}

			if (compressImagePath != null) {
				return FileUtils.saveImage(bitmap, compressImagePath, extensionName);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The form header fields come from the shared overload, and the file part is then read from
	 * disk through ByteSource.
	 */
	private void initMultipartEntity(String uploadFilePath, String extensionName) throws Exception {
		String fileName = initMultipartEntity(extensionName);
		mMultipartEntity.addFile("file", "application/octet-stream", fileName, ByteSource.open(new File(
				uploadFilePath), false));
	}

	private void initMultipartEntity(byte[] uploadBytes, String extensionName) throws Exception {
		String fileName = initMultipartEntity(extensionName);
		mMultipartEntity.addFile("file", "application/octet-stream", fileName, ByteSource.open(uploadBytes));
	}

	/**
	 * Builds a new form on each call. It fetches the token, names the object as jid plus a unique
	 * name plus the extension, and points the request at HttpUploadUtil.UP_HOST_URL. It then adds
	 * the auth and action fields and returns the name for the file part.
	 */
	private String initMultipartEntity(String extensionName) throws Exception {
		HashMap<String, String> token = getToken();
		String jid = token.get("jid");// 以自己的jid开头
		String fileName = jid + FileUtils.generateUniqueName() + "." + extensionName;// 包括后缀的key，在上传器中会进行base64编码

		// The bucket is resolved from the token's Etc entry, the same entry used as the host for
		// non-private uploads.
		String bucketName = TokenManager.resolveEntry(token.get("Etc"));

		if (!mBizType.equals(BIZ_TYPE_PRIVATE)) {
			mHostUrl = token.get("Etc");
		}

		setUrl(HttpUploadUtil.UP_HOST_URL);
		mMultipartEntity = new MultipartForm(this);
		// The Content-Type header is taken from the form itself, so it describes the body that
		// writeParam writes.
		initHeader(mMultipartEntity.getContentType());
		mMultipartEntity.addField("auth", token.get("Token"));
		
		String action[] = new String[] { bucketName, fileName };
		// The action is /rs-put/ plus URL-safe Base64 of bucket:fileName, then /mimeType/ plus
		// URL-safe Base64 of the MIME type; e.g. bucket b and name u1.jpg encode the string
		// b:u1.jpg.
		String actionBody = HttpUploadUtil.urlsafeEncodeString((action[0] + ":" + action[1]).getBytes());
		String encodeMimeType = HttpUploadUtil.urlsafeEncodeString("application/octet-stream".getBytes());
		mMultipartEntity.addField("action", "/rs-put/" + actionBody + "/mimeType/" + encodeMimeType);

		return fileName;
	}

	private void initHeader(String contentType) {
		HashMap<String, Object> headerMap = new HashMap<String, Object>();
		// A null content type leaves the header map empty, but it is still set.
		if (contentType != null) {
			headerMap.put("Content-Type", contentType);
		}
		setHeaderMap(headerMap);
	}

	@Override
	public HttpResponse onDoingExecute(HttpURLConnection httpURLConnection) throws Exception {
		InputStream inputStream = httpURLConnection.getInputStream();
		HttpUploadResponse httpUploadResponse;
		String inputStream2String = StreamUtil.readString(inputStream);
		JSONObject jsonObject = new JSONObject(inputStream2String);

		// JSONObject.getString throws when the key is absent, so a reply without hash, or one that
		// is not JSON, ends here with an exception.
		String hash = jsonObject.getString("hash");
		// A non-empty hash yields state 0; an empty one yields state 1.
		if (hash != null && hash.length() > 0) {
			if (FILE_TYPE_IMAGE.equals(mFileType)) {
				String imageLocalPath = null;
				// The temp file is reported as the local copy only when a save folder was given,
				// since onPostExecute deletes it otherwise.
				if (mSmallBitmapSaveFolderPath != null) {
					imageLocalPath = mTempFilePath;
				}
				httpUploadResponse = new HttpUploadResponse(0, this, imageLocalPath,
						jsonObject, mHostUrl);

				// Puts the local temp file into the bitmap cache under the remote download URL.
				if (FileUtils.isFile(mTempFilePath)) {
					CacheBitmapFetcher.getInstance().addBitmapToCache(httpUploadResponse.getDownloadUrl(),
							new File(mTempFilePath));
				}
			} else {
				// Non-image uploads record the local file path against the download URL.
				httpUploadResponse = new HttpUploadResponse(0, this, jsonObject, mHostUrl);
				//保存文件
				DownloadFileSaveUtil.save(mContext, httpUploadResponse.getDownloadUrl(),
						new DownloadFileSaveUtil.DownloadRecord(mUploadFilePath));
			}
			// Logs the bytes sent, the length the connection reports for the reply, the time and
			// the URL.
			AppFluxLog.i("AppFluxLog", "上行:" + mMultipartEntity.getContentLength() + "   下行:"
					+ httpURLConnection.getContentLength() + "   时间:"
					+ AppFluxLog.LOG_TIME_FORMAT.format(new Date(System.currentTimeMillis())) + "   url:" + mUrl);
		} else {
			httpUploadResponse = new HttpUploadResponse(1, this);
		}

		return httpUploadResponse;
	}

	@Override
	public void onPostExecute(boolean isSuccess) {
		// Runs on success and failure alike; the temp image is deleted only when no save folder
		// was given, because only then is its path not passed to the caller.
		mUploadBytes = null;
		if (mSmallBitmapSaveFolderPath == null) {
			FileUtils.deleteFile(mTempFilePath, true);
		}
	}

	@Override
	public boolean isComplete() {
		// Checks in order a non-empty path that names an existing file, a non-empty byte array,
		// then an unrecycled bitmap; the first source present decides the result, and having none
		// fails.
		if (!StreamUtil.isEmpty(mUploadFilePath)) {
			File file = new File(mUploadFilePath);
			if (!file.isFile()) {
				AppLog.e(TAG, "httpFrame isComplete 上传的文件不存在");
				return false;
			}
		} else if (mUploadBytes != null) {
			if (mUploadBytes.length <= 0) {
				AppLog.e(TAG, "httpFrame isComplete 上传的字节数组不能为空");
				return false;
			}
		} else if (mUploadBitmap != null) {
			if (mUploadBitmap.isRecycled()) {
				AppLog.e(TAG, "httpFrame isComplete 上传的图片已经被释放 无法上传");
				return false;
			}
		} else {
			AppLog.e(TAG, "httpFrame isComplete 没有可上传的东西");
			return false;
		}
		return true;
	}

	@Override
	public HttpResponse createErrorResponse(int errorCode, HttpRequest httpRequest) {
		return new HttpUploadResponse(errorCode, httpRequest);
	}

	@Override
	public int getRequestType() {
		return 3;
	}

	private HashMap<String, String> getToken() throws Exception {
		HashMap<String, String> token = null;
		// Without a callback the default token map from TokenManager is used; a callback that
		// returns null makes the upload fail with an exception.
		if (mTokenCallback == null) {
			token = TokenManager.getDefaultTokenMap();
		} else {
			token = mTokenCallback.getToken(this);
			if (token == null) {
				AppLog.e(TAG, "httpFrame " + " threadName:"
						+ Thread.currentThread().getName() + " getToken "
						+ " token 获取失败");
				throw new Exception(
						"httpFrame getToken "
								+ " token 获取失败");
			}
		}
		return token;
	}

	private String getTokenStr() throws Exception {
		HashMap<String, String> token = getToken();
		String tokenStr = null;
		if (token != null) {
			tokenStr = token.get("Token");
		} else {
			AppLog.e(TAG, "httpFrame " + " threadName:"
					+ Thread.currentThread().getName()
					+ " getTokenStr "
					+ " token 获取失败");
		}
		return tokenStr;
	}

	/**
	 * 设置图片上传时最大的测量尺寸
	 * @param maxMeasureWidth
	 * @param maxMeasureHeight
	 */
	public void setImgMeasureSize(int maxMeasureWidth, int maxMeasureHeight){
		// Takes effect only if set before onPreExecute, where the image is decoded.
		mMaxMeasureWidth = maxMeasureWidth;
		mMaxMeasureHeight = maxMeasureHeight;
	}
	
	@Override
	public void writeParam(HttpURLConnection httpURLConnection) throws Exception {
		// Fixed-length mode needs the exact body length before writing, so the form must already
		// be complete; the int cast limits the body to under 2^31 bytes.
		httpURLConnection.setFixedLengthStreamingMode((int) mMultipartEntity.getContentLength());
		httpURLConnection.setUseCaches(false);
		httpURLConnection.setAllowUserInteraction(false);
		httpURLConnection.setRequestProperty("Connection", "close");
		// This system property applies to the whole process, not just this connection.
		System.setProperty("http.keepAlive", "false");

		mMultipartEntity.writeTo(httpURLConnection.getOutputStream());
	}

	public String getFileType() {
		return mFileType;
	}

	public String getBizType() {
		return mBizType;
	}

	public String getFilePath() {
		return mUploadFilePath;
	}

	@Override
	public boolean equals(Object obj) {
		// A match needs this request's non-null path, byte array or bitmap to equal the other's by
		// StreamUtil.isEqual, and also the same file type and business type.
		if (obj instanceof HttpUploadRequest) {
			HttpUploadRequest request = (HttpUploadRequest) obj;
			if ((mUploadFilePath != null && StreamUtil.isEqual(mUploadFilePath, request.getFilePath()))
					|| (mUploadBytes != null && StreamUtil.isEqual(mUploadBytes, request.mUploadBytes))
					|| (mUploadBitmap != null && StreamUtil.isEqual(mUploadBitmap, request.mUploadBitmap))) {
				if (StreamUtil.isEqual(mFileType, request.getFileType()) && StreamUtil.isEqual(mBizType, request.getBizType())) {
					return true;
				}
			}
		}
		return false;
	}
}
