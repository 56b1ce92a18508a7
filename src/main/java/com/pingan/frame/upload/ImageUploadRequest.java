/*
 * Uploads one image as a multipart POST form, optionally downscaling it to at most 960 by 960
 * pixels first. getCachedResponse does the preparation: it picks the image source, builds the form
 * through initUpload, which fetches a token map and sets URL, headers and form fields, and then
 * returns null. configure then writes that form to the connection, so it can only run after
 * getCachedResponse has created the uploader. parseResponse turns the server's JSON into an
 * ImageUploadResult and records the uploaded file locally, and onFinish drops the byte data and
 * may delete the temporary compressed file. The uploader, compressedPath and etc fields carry
 * state between these steps.
 */
package com.pingan.frame.upload;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.bitmapfun.cache.CacheBitmapFetcher;
import com.pingan.frame.callback.HttpConnectionConfigurer;
import com.pingan.frame.callback.UploadTokenProvider;
import com.pingan.frame.http.BaseHttpRequest;
import com.pingan.frame.http.BaseHttpResponse;
import com.pingan.frame.http.upload.HttpUploadUtil;
import com.pingan.frame.util.BitmapUtils;
import com.pingan.frame.util.ByteSource;
import com.pingan.frame.util.DownloadFileSaveUtil;
import com.pingan.frame.util.FileUtils;
import com.pingan.frame.util.FluxLogger;
import com.pingan.frame.util.Logger;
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
 * 图片上传请求    压缩标志为"1"时先压缩图片再上传
 * 
 *
 */
public class ImageUploadRequest extends BaseHttpRequest implements HttpConnectionConfigurer {

	private final String tag = "HttpUploadRequest";
	
	private String filePath;
	
	private byte[] fileData;

	//上传的文件的资源
	private Bitmap bitmap;
	
	/**
	 * 压缩后图片的保存目录
	 */
	private String sourcePath;
	
	/**
	 * fileName 的七牛前缀
	 */
	private String etc;
	
	/**
	 * 处理之后的图片路径
	 */
	private String compressedPath;
	
	/**
	 * Bounds passed to every BitmapUtils decode and resize call in compressAndUpload, in
	 * height-then-width order.
	 */
	private int maxWidth = 960;
	private int maxHeight = 960;
	
	private Context context;
	

	/**
	 * 压缩标志
	 */
	private final String compressFlag;
	
	/**
	 * 地区标志
	 */
	private final String region;
	
	private UploadTokenProvider tokenProvider;
	
	/**
	 * Built by initUpload; configure writes it and parseResponse reads its length, so both rely on
	 * the upload having been prepared first.
	 */
	private MultipartForm uploader = null;
	
	/**
	 * 
	 * @param context
	 *            保存上传结果时使用
	 * @param sourcePath
	 *            压缩后图片的保存目录 为空时上传结束后删除压缩文件
	 * @param bitmap
	 *            需要传输的图片
	 *@param compressFlag Token 压缩标志
	 *@param region  地区标志
	 *@param tokenProvider token 提供者
	 */
	public ImageUploadRequest(Context context,String sourcePath,Bitmap bitmap,String compressFlag,String region,UploadTokenProvider tokenProvider) {
		//不需要httpResponse2 所以传null
		super(null, "POST");
		// Null compressFlag and region become empty strings, so equals and region.equals("0") can
		// run without null checks.
		this.sourcePath = sourcePath;
		this.bitmap = bitmap;
		this.compressFlag = compressFlag == null ? "" : compressFlag;
		this.region = region == null ? "" : region;
		this.tokenProvider = tokenProvider;
		this.context = context;
	}

	@Override
	public long getReadTimeout() {
		return 60 * 1000;
	}

	@Override
	public long getConnectTimeout() {
		return 60 * 1000;
	}

	

	@Override
	public Object getRawParams() throws Exception {
		// Returns the request itself rather than a parameter map; the body is written by
		// configure, which this class implements as HttpConnectionConfigurer.
		return this;
	}

	/**
	 * Prepares the upload instead of reading a cache, and returns null unless it throws. Flag "1"
	 * routes every source through compressAndUpload; otherwise a file path is sent unchanged with
	 * its own extension, and a bitmap is encoded to bytes in the jpg or png format chosen by
	 * chooseImageFormat.
	 */
	@Override
	public BaseHttpResponse getCachedResponse() throws Exception {
		if ("1".equals(compressFlag)) {

			compressAndUpload();

		} else if (filePath != null) {
			String suffix = FileUtils.getFileExtension(filePath);
			uploadFile(filePath,suffix);
		} else {
			String suffix = chooseImageFormat(bitmap);
			uploadBytes(FileUtils.compressBitmap(bitmap, suffix),suffix);
		}
		
		return null;
	}

	/**
	 * Each source that is present overwrites the previous decode, so a file path wins over the
	 * bitmap field, which wins over fileData; only a file path gets its EXIF rotation applied.
	 */
	private void compressAndUpload() throws Exception {
		Bitmap bitmap = null;

		if (fileData!=null) {

			bitmap = BitmapUtils.decodeBytes(fileData, maxHeight, maxWidth);
		}

		if (this.bitmap != null) {
			bitmap = BitmapUtils.resizeBitmap(maxHeight,maxWidth,this.bitmap);
		}

		if (filePath != null) {
			bitmap = BitmapUtils.decodeFile(filePath, maxHeight, maxWidth, null);
			int rotate = BitmapUtils.getExifRotation(filePath);
			if (rotate>0) {
				//如果需要翻转 则调用翻转
				bitmap = BitmapUtils.rotateBitmap(rotate, bitmap);
			}
		}

		String suffix = chooseImageFormat(bitmap);
		//压缩另存为路径
		compressedPath = compressToFile(bitmap, suffix);

		// compressToFile returns null when no directory has room or saving fails; the bitmap is
		// then encoded in memory, and compressedPath stays null for onFinish.
		if (compressedPath == null) {
			fileData = FileUtils.compressBitmap(bitmap, suffix);
			uploadBytes(fileData,suffix);
		} else {
			//此时compressedPath不为空
			uploadFile(compressedPath,suffix);
		}
	}

	/**
	 * 选择图片的格式  主要用作后缀名
	 */
	private String chooseImageFormat(Bitmap bitmap) {
		String format;
		// A file path keeps its own extension, even when the bitmap was decoded from it; otherwise
		// RGB_565, which has no alpha channel, maps to jpg and any other config maps to png.
		if (filePath!=null) {
			//上传文件路径
			format = FileUtils.getFileExtension(filePath);
		} else {
			//上传bitmap
			if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
				//不透明 为jpg
				format = "jpg";
			}else {
				format = "png";
			}
		}
		return format;
	}

	/**
	 * The second parameter receives the suffix from compressAndUpload. It tries sourcePath first,
	 * then FileUtils.rootPath, using the first whose free space exceeds the bitmap's size; with
	 * neither, or on IOException, it returns null.
	 */
	private String compressToFile(Bitmap bitmap,String localPath) {
		String interimPath = null;
		try {
			long needSize = FileUtils.getBitmapSize(bitmap);
			String publickPath = null;
			if (sourcePath != null
					&& FileUtils.getFreeSpace(sourcePath) > needSize) {
				publickPath = sourcePath;
			}else if (FileUtils.getFreeSpace(FileUtils.rootPath) > needSize) {
				publickPath = FileUtils.rootPath;
			} 
			if (publickPath != null) {
				interimPath = FileUtils.saveImage(bitmap,  publickPath, localPath);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return interimPath;
	}

	private void uploadFile(String filePath,String suffix) throws Exception {
		//设置公用的初始化工作网络请求内容设置 提供者填充
		String fileName = initUpload(suffix);
		// The part is always labelled application/octet-stream, whatever the image format; the
		// file is streamed through ByteSource rather than read into memory here.
		uploader.addFile("file", "application/octet-stream", fileName, ByteSource.open(new File(filePath),false));
	}

	
	private void uploadBytes(byte[] data,String suffix) throws Exception {
		String fileName = initUpload(suffix);
		uploader.addFile("file", "application/octet-stream", fileName,ByteSource.open(data));
	}
	
	/**
	 * Each call fetches a new token map and replaces uploader with a fresh MultipartForm, so the
	 * form holds a single file part. The stored name is jid + unique name + "." + suffix; for
	 * example, jid "u1" and suffix "jpg" give "u1<unique>.jpg". A missing jid becomes the text
	 * "null" through string concatenation.
	 */
	private String initUpload(String suffix) throws Exception {
		HashMap<String, String> tokenMap = fetchTokenMap();
		String jid  = tokenMap.get("jid");
		//服务器保存的文件名称
		String fileName = jid + FileUtils.generateUniqueName() + "."+ suffix;

		String txt = TokenManager.resolveEntry(tokenMap.get("Etc"));
		// etc is set only when region is not "0"; parseResponse passes it to ImageUploadResult, so
		// with region "0" it stays null.
		if (!region .equals("0")) {
			etc = tokenMap.get("Etc");
		}
		setUrl(HttpUploadUtil.UP_HOST_URL);
		uploader = new MultipartForm(this);
		// The Content-Type header is taken from the form object, so it matches the body the form
		// later writes.
		setContentType(uploader.getContentType());
		uploader.addField("auth", tokenMap.get("Token"));
		String mine = "application/octet-stream";
		String mineEncode = HttpUploadUtil.urlsafeEncodeString(mine.getBytes());
        StringBuilder builder = new StringBuilder(String.valueOf(txt));
		// The action field is "/rs-put/" + the URL-safe encoding of "txt:fileName" + "/mimeType/"
		// + the encoded MIME type; String.valueOf turns a null txt into "null".
		String entry = HttpUploadUtil.urlsafeEncodeString(builder.append(":").append(fileName).toString().getBytes());
		uploader.addField("action", "/rs-put/"+ entry+"/mimeType/"+mineEncode);
		return fileName;
	}


	/**
	 * Builds a header map holding only Content-Type, or an empty map when headerVal is null, and
	 * hands it to setHeaders.
	 */
	private void setContentType(String headerVal) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		if (headerVal != null) {
			map.put("Content-Type", headerVal);
		}
		setHeaders(map);
	}

	@Override
	public BaseHttpResponse parseResponse(HttpURLConnection httpConnection)
			throws Exception {
			InputStream inputStream = httpConnection.getInputStream();
			String jsonStr = StreamUtil.readString(inputStream);
			JSONObject json = new JSONObject(jsonStr);
			// json.getString throws JSONException when "hash" is absent, so a missing hash fails
			// the parse, while an empty hash yields a result with state 1.
			String hash = json.getString("hash");
			
			ImageUploadResult httpResponse2;
			if (hash!=null && hash.length()>0) {
				// A compressed upload exposes its local copy only when sourcePath was given,
				// because onFinish deletes it otherwise. While the file exists, it is still added
				// to the bitmap cache under the returned URL.
				if ("1".equals(compressFlag)) {
					//指定了保存目录时才返回压缩后的文件路径
					String savedPath = null;
					if (sourcePath!=null) {
						savedPath = compressedPath;
					}
					httpResponse2 = new ImageUploadResult(0,this, savedPath,json,etc);
					//把压缩后的文件登记到文件地址下
					if (FileUtils.isFile(compressedPath)) {
						CacheBitmapFetcher.getInstance().addBitmapToCache(httpResponse2.getFileUrl(),new File(compressedPath));
					}
				} else {
					// An uncompressed upload instead records the returned URL against the original
					// filePath through DownloadFileSaveUtil, using the context.
					httpResponse2 = new ImageUploadResult(0,this, json,etc);
					//记录文件地址和本地文件路径
					DownloadFileSaveUtil.save(context, httpResponse2.getFileUrl(), new DownloadFileSaveUtil.DownloadRecord(filePath));
				} 
				// Logs the bytes sent (the form length) and received (the response content
				// length), with a timestamp and the URL.
				FluxLogger.log("AppFluxLog", "上行:" + uploader.getContentLength()+"   下行:"+httpConnection.getContentLength()+"   时间:"+FluxLogger.dateFormat.format(new Date(System.currentTimeMillis()))+"   url:"+url);
			} else {
				httpResponse2 = new ImageUploadResult(1,this);
			}
			
			return httpResponse2;
	}

	@Override
	public void onFinish(boolean isSucess) {
		// Ignores isSucess. It drops the byte array and, when there is no sourcePath, deletes the
		// compressed file; compressedPath is null if nothing was written to disk.
		fileData = null;
		/**
		 * 未指定保存目录时删除压缩后的文件
		 */
		if (sourcePath == null) {
			FileUtils.deleteFile(compressedPath, true);
		}
		
	}

	@Override
	public BaseHttpResponse buildResponse(int stateCode, BaseHttpRequest httpRequest2) {
		// Result holding only a state code and the request, with no parsed JSON.
		return new ImageUploadResult(stateCode,httpRequest2);
	}

	@Override
	public int getRetryCount() {
		return 3;
	}


	/**
	 * Sources are checked in the order filePath, fileData, bitmap, and the first one present
	 * decides validity; for example, a missing file fails even when a usable bitmap is also set.
	 */
	@Override
	public boolean isValid() {
		// 判断参数是否正确
		if (!StreamUtil.isEmpty(filePath)) {
			if (!new File(filePath).isFile()) {
				Logger.error(tag,
						"httpFrame isComplete 上传的文件不存在");
				return false;
			}
		} else if (fileData != null) {
			if (fileData.length <= 0) {
				Logger.error(tag,
						"httpFrame isComplete 上传的字节数组不能为空");
				return false;
			}

		} else if (bitmap != null) {
			if (bitmap.isRecycled()) {
				Logger.error(tag,
						"httpFrame isComplete 上传的图片已经被释放 无法上传");
				return false;
			}
		} else {
			Logger.error(tag,
					"httpFrame isComplete 没有可上传的东西");
			return false;
		}

		return true;
	}

	/**
	 * Without a provider, the TokenManager default map is used; a provider that returns null
	 * aborts the upload with an exception.
	 */
	private HashMap<String, String> fetchTokenMap() throws Exception {
		HashMap<String, String> tokenMap = null;
		if (tokenProvider == null) {
			tokenMap = TokenManager.getDefaultTokenMap();
		} else {
			tokenMap = tokenProvider.buildParams(this);
			if (tokenMap == null) {
				Logger.error(tag, "httpFrame  threadName:"+Thread.currentThread().getName()+" getToken  token 获取失败");
				throw new Exception("httpFrame getToken  token 获取失败");
			}
		}
		return tokenMap;
	}
	
	@Override
	public void configure(HttpURLConnection conn) throws Exception {
		// Fixed-length streaming must be set before getOutputStream connects, and the int cast
		// needs the form length to fit in an int.
		conn.setFixedLengthStreamingMode((int)uploader.getContentLength());
		conn.setUseCaches(false);
		conn.setAllowUserInteraction(false);
		conn.setRequestProperty("Connection", "close");
		// System.setProperty turns keep-alive off for the whole process, not just this connection.
		System.setProperty("http.keepAlive", "false");
		// Writes the full multipart body here, so uploader must already exist from initUpload.
		uploader.writeTo(conn.getOutputStream());
		
	}
	
	/**
	 * Left empty; all connection setup for this request is done in configure.
	 */
	@Override
	public void configureConnection(HttpURLConnection conn) throws Exception {

	}

	public String getCompressFlag() {
	    return compressFlag;
	}

	public String getRegion() {
	    return region;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	@Override
	public boolean equals(Object o) {
		// Two requests are equal when this request's non-null source (path, bytes or bitmap)
		// matches the other's through StreamUtil.isEqual, and both compressFlag and region are
		// equal.
		if (o instanceof ImageUploadRequest) {
			ImageUploadRequest other = (ImageUploadRequest)o;
			
			if (((this.filePath!=null&&StreamUtil.isEqual(this.filePath, other.getFilePath())||
				(this.fileData!=null && StreamUtil.isEqual(this.fileData, other.fileData))||
				(this.bitmap!=null&&StreamUtil.isEqual(this.bitmap, other.bitmap)))
			&& StreamUtil.isEqual(this.compressFlag, other.getCompressFlag())
			&& StreamUtil.isEqual(this.region, other.getRegion()))) {
				return true;
			}
			
			
		}
		return false;
	}

}
