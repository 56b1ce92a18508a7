/*
 * A demo screen that wires four buttons to four kinds of HTTP work: a JSON POST action, a
 * resumable file upload, a file download and an image download. Each is built as a request object
 * and handed to HttpDispatcher. Every request gets the Handler made in onCreate, this activity as
 * its callback, and the button that started it as its params. That button is disabled before
 * sending. The callbacks read it back from the request to show progress in its text, re-enable it
 * and restore its label. onHttpFinish picks the response handler by the response's runtime type.
 */
package com.pingan.frame;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.pingan.frame.http.HttpDispatcher;
import com.pingan.frame.http.BaseHttpRequest;
import com.pingan.frame.http.BaseHttpResponse;
import com.pingan.frame.net.action.ActionResult;
import com.pingan.frame.net.action.HttpActionRequest;
import com.pingan.frame.net.bitmap.BitmapRequest;
import com.pingan.frame.net.bitmap.BitmapResult;
import com.pingan.frame.callback.HttpProgressListener;
import com.pingan.frame.net.download.DownloadRequest;
import com.pingan.frame.net.download.DownloadResult;
import com.pingan.frame.upload.ImageUploadRequest;
import com.pingan.frame.upload.ResumableUploadRequest;
import com.pingan.frame.http.upload.UploadResult;
import com.pingan.frame.util.BitmapUtils;
import com.pingan.frame.util.Logger;
import com.pingan.frame.util.ParsedMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as both the click listener and the HTTP callback, so each request can simply
 * be given this.
 */
public class MainActivity extends Activity implements View.OnClickListener, HttpProgressListener {

	private String TAG = "MainActivity";

	private Button mBtnAction;
	private Button mBtnUpload;
	private Button mBtnDownload;
	private Button mBtnBitmap;
	private ImageView imageview;

	/**
	 * Shared by every request this screen sends; it is created in onCreate, so no request may be
	 * built before onCreate has run.
	 */
	private Handler mHandler;
	private EditText mEditText;
	private EditText mEditText1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The Handler must exist before any button can be clicked, since each request method
		// passes it to its request.
		mHandler = new Handler();
		// initView must follow setContentView, because findViewById only finds views once the
		// layout is inflated.
		initView();
	}

	private void initView() {

		mBtnUpload = (Button) findViewById(R.id.btn_http_upload);
		mBtnDownload = (Button) findViewById(R.id.btn_http_download);
		mBtnAction = (Button) findViewById(R.id.btn_http_action);
		mBtnBitmap = (Button) findViewById(R.id.btn_http_bitmap);

		imageview = (ImageView) findViewById(R.id.img_view);
		mEditText = (EditText) findViewById(R.id.edittext);
		mEditText1 = (EditText) findViewById(R.id.edittext1);
		mBtnUpload.setOnClickListener(this);
		mBtnDownload.setOnClickListener(this);
		mBtnAction.setOnClickListener(this);
		mBtnBitmap.setOnClickListener(this);
	}

	@Override
	public void onClick(View arg0) {
		// Buttons are matched by identity against the stored fields; the upload button goes to the
		// resumable upload, not to requestHttpUpload.
		if (arg0 == mBtnAction) {
			requestHttpActionByPost();
		} else if (arg0 == mBtnUpload) {
			requestHttpUploadContinue();
		} else if (arg0 == mBtnDownload) {
			requestHttpDownload(this);
		} else if (arg0 == mBtnBitmap) {
			requestHttpBitmap(this);
		}
	}
	
	private void yasuo(){
		String imgPath = "";
		Logger.info("demouser", "开始压缩 图片11  imgPath:" + imgPath);
		BitmapUtils.decodeFile(imgPath, 960, 960);
	}
	
	private void requestVCode() {

	}


	private void requestHttpBitmap(Context context) {
		String url = "http://files.example/localredad2012070-3.jpg";
		// The image is stored under the directory chosen by getAppStorageDir for this context.
		BitmapRequest request = new BitmapRequest(context, url, getAppStorageDir(context), null);
		request.setHandler(mHandler);
		request.setCallback(this);
		// The button passed as params is how onProgress and onHttpFinish later know which button
		// to update.
		request.setParams(mBtnBitmap);
		// Only onHttpFinish turns the button back on, so it stays disabled while its request is
		// running.
		mBtnBitmap.setEnabled(false);

		HttpDispatcher.send(request);
	}
	
	/**
	 * Builds the query as a map of form fields, then wires the callback, Handler and button the
	 * same way as the POST variant.
	 */
	private void requestHttpActionByGet() {
		// 创建请求对象
		HttpActionRequest request = new HttpActionRequest("http://zhidao.baidu.com/search", "GET");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("", "0");
		params.put("", "10");
		params.put("", "0");
		params.put("", "search");
		params.put("", "");
		params.put("word", "action demo");
		request.setFormParams(params);

		request.setCallback(this);
		request.setParams(mBtnAction);// 传入的参数
		request.setHandler(mHandler);

		mBtnAction.setEnabled(false);

		HttpDispatcher.send(request);
	}
	
	private void requestHttpActionByPost() {

		try {
			// 系统属性 pingan.demo.server 可把接口指向别的服务器，如 127.0.0.1:8080
			String strUrl = "http://" + System.getProperty("pingan.demo.server", "203.0.113.10:8080")
					+ "/mtp-web/p1/op_query_public_key.htm";
			// 创建请求对象
			HttpActionRequest request = new HttpActionRequest(strUrl, "POST");

			// These fields become the JSON request body; the Content-Type header set below
			// declares it as JSON.
			JSONObject params = new JSONObject();
			params.put("operationType", "OP_QUERY_PUBLIC_KEY");
			params.put("sessionId", "");
			params.put("clientId", "deviceAndroid");
			request.setJsonBody(params);
			HashMap<String, Object> headers = new HashMap<String, Object>();
			headers.put("Content-Type", "application/json");
			request.setHeaders(headers);

			request.setCallback(this);
			request.setParams(mBtnAction);// 传入的参数
			request.setHandler(mHandler);

			// If params.put throws JSONException above, control skips to the catch, nothing is
			// sent and the button stays enabled.
			mBtnAction.setEnabled(false);

			HttpDispatcher.send(request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void requestHttpUploadContinue() {
		String uploadUrl = "";
		String srcFilePath = "1";
		String destFileName = "1";

		ResumableUploadRequest request = new ResumableUploadRequest(uploadUrl, srcFilePath, destFileName, null);
		request.setHandler(mHandler);
		request.setCallback(this);
		request.setParams(mBtnUpload);
		mBtnUpload.setEnabled(false);

		HttpDispatcher.send(request);
	}

	/**
	 * Decodes a bitmap from a fixed path and sends it as an image upload; BitmapFactory.decodeFile
	 * returns null when the file is missing or can't be decoded, and that null is passed on as is.
	 */
	private void requestHttpUpload() {
		String uploadUrl = "/mnt/sdcard/demouser";
		Context context = this;
		Log.i("demouser", "/mnt/sdcard/bj_02.png");
		Bitmap bitmap = BitmapFactory.decodeFile("/mnt/sdcard/bj_02.png");
		ImageUploadRequest request = new ImageUploadRequest(context, uploadUrl,
					 bitmap, "1", "1", null);
		request.setHandler(mHandler);
		request.setCallback(this);
		request.setParams(mBtnUpload);
		mBtnUpload.setEnabled(false);

		HttpDispatcher.send(request);

	}
	/**
	 * Reads a whole file into memory in 1000-byte chunks; a 2500-byte file takes reads of 1000,
	 * 1000 and 500, then read returns -1. On a missing file or a read error the exception is
	 * printed and null is returned, since buffer is only set after the loop.
	 */
	public static byte[] getBytes(String filePath){  
	    byte[] buffer = null;  
	    try {  
	        File file = new File(filePath);  
	        FileInputStream fis = new FileInputStream(file);  
	        ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);  
	        byte[] b = new byte[1000];  
	        int n;  
	        while ((n = fis.read(b)) != -1) {  
	            bos.write(b, 0, n);  
	        }  
	        fis.close();  
	        bos.close();  
	        // Closing a ByteArrayOutputStream has no effect, so its bytes can still be read after
	        // close.
	        buffer = bos.toByteArray();  
	    } catch (FileNotFoundException e) {  
	        e.printStackTrace();  
	    } catch (IOException e) {  
	        e.printStackTrace();  
	    }  
	    return buffer;  
	}

	private void requestHttpDownload(Context context) {

		// The file goes to the same storage directory that the image download uses.
		String downloadPath = getAppStorageDir(MainActivity.this);
		String url = "http://files.example/localredad2012070-3.jpg";
		DownloadRequest request = new DownloadRequest(context, url, downloadPath, null);
		request.setHandler(mHandler);
		request.setCallback(this);
		request.setParams(mBtnDownload);
		mBtnDownload.setEnabled(false);

		HttpDispatcher.send(request);
	}

	private void responseUpload(BaseHttpResponse response, Button temp) {
		// A state code of 0 means success; the cast to UploadResult is made only in that branch.
		if (response.getStateCode() == 0) {
			// 网络请求成功
			UploadResult mUploadResult = (UploadResult) response;
			
			String downloadUrl = mUploadResult.getDownloadUrl();
			Toast.makeText(this, getString(R.string.http_upload_success) + "  生成下载地址为:" + downloadUrl, Toast.LENGTH_SHORT)
					.show();
		} else {
			// 网络请求失败
			Toast.makeText(this, R.string.http_upload_faild, Toast.LENGTH_SHORT).show();
		}
		// The label is restored on both success and failure, replacing any progress text
		// onProgress wrote.
		temp.setText(R.string.http_upload);
	}

	private void responseAction(BaseHttpResponse response, Button temp) {
		// On success the data is treated as JSON; responseActionJson casts it to JSONObject, so
		// any other data type would throw ClassCastException.
		if (response.getStateCode() == 0) {
			responseActionJson((ActionResult) response);
			Toast.makeText(this, R.string.http_action_success, Toast.LENGTH_SHORT).show();
		} else {
			// 网络请求失败
			Toast.makeText(this, R.string.http_action_faild, Toast.LENGTH_SHORT).show();
		}
		temp.setText(R.string.http_action);
	}

	private void responseActionJson(ActionResult response) {
		Object result = response.getData();
		Toast.makeText(this, "jsonObject:" + ((JSONObject) result).toString(), Toast.LENGTH_SHORT).show();
	}

	/**
	 * XML counterpart of responseActionJson, casting the data to ParsedMap instead.
	 */
	private void responseActionXml(ActionResult response) {
		Object result = response.getData();
		Toast.makeText(this, "xmlMap:" + ((ParsedMap) result).toString(), Toast.LENGTH_SHORT).show();
	}

	private void responseBitmap(BaseHttpResponse response, Button temp) {
		if (response.getStateCode() == 0) {
			// Shows the downloaded bitmap and reports the file path it was saved to.
			BitmapResult mBitmapResult = (BitmapResult) response;
			Bitmap bitmap = mBitmapResult.getBitmap();
			imageview.setImageBitmap(bitmap);
			String filePath = mBitmapResult.getFilePath();
			Toast.makeText(this, getString(R.string.http_bitmap_success) + "" + filePath, Toast.LENGTH_SHORT).show();
		} else {
			// 网络请求失败
			Toast.makeText(this, R.string.http_bitmap_faild, Toast.LENGTH_SHORT).show();
		}
		temp.setText(R.string.http_bitmap);
	}

	private void responseDownload(BaseHttpResponse response, Button temp) {
		if (response.getStateCode() == 0) {
			DownloadResult mDownloadResult = (DownloadResult) response;
			String filePath = mDownloadResult.getFilePath();
			Toast.makeText(this, getString(R.string.http_download_success) + "" + filePath, Toast.LENGTH_SHORT).show();
		} else {
			// 网络请求失败
			Toast.makeText(this, R.string.http_download_faild, Toast.LENGTH_SHORT).show();
		}
		temp.setText(R.string.http_download);
	}

	/**
	 * Picks a storage path in three steps and only builds the string, without creating the
	 * directory. If the app's external files dir exists, say /x/files, the result is
	 * /x/files/demo. If it is null but the external storage root is writable, the result is that
	 * root, a fixed folder, the package name, then demo. Otherwise it falls back to the cache dir
	 * plus /demo.
	 */
	public String getAppStorageDir(Context context) {
		String storageDirectory = null;
		File file = context.getExternalFilesDir(null);
		if (file == null) {// 手机存储
			storageDirectory = Environment.getExternalStorageDirectory().toString();
			boolean canWrite = new File(storageDirectory).canWrite();
			if (canWrite) {
				// 采用sdcard的地址
				storageDirectory = new StringBuilder().append(storageDirectory).append(File.separator).append("examplecorp")
						.append(File.separator).append(context.getApplicationInfo().packageName).toString();
				Logger.info(TAG, "项目存储路径采用sdcard的地址   storageDirectory:" + storageDirectory);

				storageDirectory = new StringBuilder().append(storageDirectory).append("/").append("demo").toString();

			} else {
				// 采用cachedir
				Logger.warn(TAG, "没有找到可用的存储路径  采用cachedir");
				storageDirectory = new StringBuilder().append(context.getCacheDir().toString()).append("/").append("demo").toString();
			}
		} else {
			// 采用系统给的路径地址
			storageDirectory = file.getAbsolutePath();
			Logger.info(TAG, "项目存储路径采用系统给的路径地址  storageDirectory:" + storageDirectory);
			storageDirectory = new StringBuilder().append(storageDirectory).append("/").append("demo").toString();

		}
		return storageDirectory;
	}

	/**
	 * Shows a start toast by request type; request types not listed here get no toast.
	 */
	@Override
	public void onHttpBegin(BaseHttpRequest request) {
		if (request instanceof ResumableUploadRequest) {// 上传文件
			Toast.makeText(this, "上传文件开始", Toast.LENGTH_SHORT).show();
		} else if (request instanceof BitmapRequest) {// 下载图片
			Toast.makeText(this, "下载图片开始", Toast.LENGTH_SHORT).show();
		} else if (request instanceof HttpActionRequest) {// 请求接口
			Toast.makeText(this, "请求接口开始", Toast.LENGTH_SHORT).show();
		} else if (request instanceof DownloadRequest) {// 下载文件
			Toast.makeText(this, "下载文件开始", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onHttpFinish(BaseHttpResponse response) {
		// params must be the Button set when the request was built, or this cast fails.
		Button temp = (Button) response.getRequest().getParams();
		// The button is re-enabled before the type-specific handling, so it becomes usable again
		// even if that handling throws.
		temp.setEnabled(true);

		// Each handler below also restores its button's label; a response of an unlisted type only
		// re-enables the button.
		if (response instanceof UploadResult) {// 上传文件
			responseUpload(response, temp);
		} else if (response instanceof BitmapResult) {// 下载图片
			responseBitmap(response, temp);
		} else if (response instanceof ActionResult) {// 请求接口
			responseAction(response, temp);
		} else if (response instanceof DownloadResult) { // 下载文件
			responseDownload(response, temp);
		}
	}

	@Override
	public void onProgress(BaseHttpRequest request, float percent, long loaded, long total) {
		// The raw percent value is written into the button text; action requests get no progress
		// text here.
		Button temp = (Button) request.getParams();
		if (request instanceof BitmapRequest) {
			temp.setText("图片下载进度:" + percent);
		} else if (request instanceof DownloadRequest) {
			temp.setText("文件下载进度:" + percent);
		} else if (request instanceof ResumableUploadRequest) {
			temp.setText("文件上传进度:" + percent);
		}
	}
}
