/*
 * Zips a log file and POSTs the archive bytes to a URL on a background thread, then deletes both
 * files and reports the outcome to a Handler. The static state field holds the recording state
 * shared with the activity; upload never changes it.
 */
package com.cyvolio.cloud.appreport;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyvolio.cloud.util.Settings;
import com.cyvolio.cloud.util.ZipUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ReportUploader {
	
	/**
	 * Success marker sent as the message obj; receivers compare against this same object.
	 */
	public static final String SESS_CODE = "SESS_CODE";
	/**
	 * 执行成功
	 */
	public static final int UPLOAD_FILE_DONE = 20000000; // 上传完成
	public static final int UPLOAD_STATE = 1; // 记录计时
	
	public static ReportState state = ReportState.NORE;
	
	public enum ReportState
	{
		NORE, RECORDING, REPORTING
	}


	/**
	 * Returns true at once, before any work; the real outcome arrives later as an UPLOAD_FILE_DONE
	 * message.
	 */
	public static boolean upload(final File srcFile, final String destUrl, final int productId, final String version, final String peerId, final Handler lsn) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int errcode = 0;
				
				// The archive sits beside the source with the last extension replaced, so
				// logs/a.txt becomes logs/a.zip.
				String outPutFileName = srcFile.getName().substring(0, srcFile.getName().lastIndexOf("."));
				
				File dstFile = new File(srcFile.getParent() + "/" + outPutFileName + ".zip");
				
				try {					
					ZipUtils.zipFiles(srcFile,dstFile);					
					HttpURLConnection conn = null;			
					try {
						URL url = new URL(destUrl);
						conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("POST");
						conn.setRequestProperty("Connection", "Keep-Alive");
						// The archive name travels in the cid header; the body carries only the
						// raw zip bytes.
						conn.setRequestProperty("cid", dstFile.getName());
						conn.setRequestProperty("productid", productId + "");
						conn.setRequestProperty("version", version);
						conn.setRequestProperty("peerid", peerId);
						conn.setRequestProperty("XLLocationProtocol", "1.0");
						conn.setRequestProperty("Commandid", "report_appreport_req");
						conn.setRequestProperty("sessionid", "123456");
						conn.setUseCaches(false);
						conn.setDoOutput(true);
						conn.setRequestProperty("Charset", "UTF-8");
								
						DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
		
						FileInputStream fis = new FileInputStream(dstFile);
		
						// Copies the archive into the request body in 8 KB chunks.
						byte[] buffer = new byte[8192]; // 8k
						int count = 0;
						while ((count = fis.read(buffer)) != -1) {
							dos.write(buffer, 0, count);
						}
						fis.close();
						dos.flush();
						Log.d("sendFileToPost", "sendFileToPost return=" + conn.getResponseCode());
		
						// Any status other than 200 counts as failure.
						if (conn.getResponseCode() != 200) {
							errcode = -1;
						}
					} catch (IOException e) {						
						Log.d("sendFileToPost", "sendFileToPost IOException:" + e.getMessage());						
						e.printStackTrace();
						errcode = -1;
					} finally{
						if(conn != null)
							conn.disconnect();
					}
				} catch (Exception e) {					
					// Catches zip failures and anything else escaping the inner block, also as -1.
					errcode = -1;
				}

				//上传完成后删除文件				
				srcFile.delete();
				
				// Both files are removed whether or not the upload succeeded.
				dstFile.delete();
				
				if (lsn != null) {
					if (errcode == 0) {
						// Success sends SESS_CODE and failure sends "-1" as text, both delayed by
						// Settings.resultDelay.
						Message msg = lsn.obtainMessage(
								ReportUploader.UPLOAD_FILE_DONE, ReportUploader.SESS_CODE);
						// 延迟发送
						lsn.sendMessageDelayed(msg, Settings.resultDelay);
					} else {
						Message msg = lsn.obtainMessage(
								ReportUploader.UPLOAD_FILE_DONE, errcode + "");
						// 延迟发送
						lsn.sendMessageDelayed(msg, Settings.resultDelay);
					}
				}
			}
		}).start();

		return true;
	}

}
