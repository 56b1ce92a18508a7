/*
 * Keeps an encrypted per-user copy of home page text on disk and can also return built-in default
 * home page data. saveCache encrypts on a background thread and writes to a file in the "data"
 * disk cache directory. loadCache reads and decrypts that file on the calling thread. All three
 * methods derive the AES key from the current service cookie and take the same static lock.
 */
package com.cyvolio.cloud.manager;

import android.content.Context;

import com.cyvolio.cloud.XlShareApplication;
import com.cyvolio.cloud.service.CloudShareService;
import com.cyvolio.cloud.util.AccountAesUtil;
import com.cyvolio.cloud.util.ToastUtil;
import com.android.bitmapfun.cache.CacheUtils;
import com.cyvolio.tvcloud.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HomePageCache {
	
	/**
	 * Appended to the member id before hashing, so the file name depends on both the user and this
	 * suffix.
	 */
	private String cacheKeySuffix;
	
	private Context context = XlShareApplication.instance;
	/**
	 * Static, so saves and loads from every instance run one at a time and a background save never
	 * overlaps a read.
	 */
	private static Object lock = new Object();
	
	/**
	 * 保存首页界面内容到磁盘缓存
	 * @param homeData
	 */
	public void saveCache(final String homeData) {
		// Read on the calling thread before the worker starts, so the file name belongs to the
		// user who was logged in when saveCache was called.
		final long memberid = UserManager.getInstance().getLoggedInUserId();
		new Thread(new Runnable() {

            @Override
            public void run() {
        		synchronized (lock) {
					// 获取首页缓存目录
					File cacheFile = CacheUtils.getDiskCacheDir(context, "data");
					if (!cacheFile.exists()) {
						cacheFile.mkdirs();
					}
					// For example, member 42 gives the hash of "42" followed by the suffix.
					String fileName = CacheUtils.hashKeyForDisk(Long.toString(memberid) + cacheKeySuffix);
					try {
						FileOutputStream fos = new FileOutputStream(new File(cacheFile, fileName));
						byte []encryptText = null;
						try {
							byte[] bt = homeData.getBytes("utf-8");
							// loadCache derives its key the same way, so a saved file can be
							// decrypted only while the cookie is unchanged.
							byte[] keyBytes = ToastUtil.deriveKey(CloudShareService.getCookie().getBytes("utf-8"));
							encryptText = AccountAesUtil.aesEncrypt(keyBytes, bt);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						fos.write(encryptText);
						fos.flush();
						fos.close();
						
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
            	}
            }
		}).start();
		
	}
	
	/**
	 * 读取缓存的首页界面内容
	 */
	public String loadCache() {
		String cacheText = null;
		// Stays 0 when nobody is logged in, so guests read the file keyed by "0" plus the suffix.
		long memberid = 0L;
		UserManager userManager = UserManager.getInstance();
		boolean isLogined = userManager.isLogined();
		if (isLogined) {
			memberid = userManager.getMemberInfo().userid;
		}
		
		synchronized (lock) {
			// 获取首页缓存目录
			File cacheFile = CacheUtils.getDiskCacheDir(context, "data");
			if (cacheFile.exists()) {
				cacheFile.mkdirs();
			}
			String fileName = CacheUtils.hashKeyForDisk(Long.toString(memberid) + cacheKeySuffix);
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			try {
				FileInputStream fis = new FileInputStream(cacheFile.getPath() + File.separator + fileName);
				int j = 0;
				// Copies the file in chunks of up to 1024 bytes until read returns -1.
				while ((j = fis.read(buff, 0, buff.length)) > 0) {
					baos.write(buff, 0, j);
				}
				byte[] cache = baos.toByteArray();
				
				//Key:cookie
				byte[] keyBytes = ToastUtil.deriveKey(CloudShareService.getCookie().getBytes("utf-8"));
				byte[] sourceText = AccountAesUtil.aesDecrypt(keyBytes, cache);
				cacheText = ToastUtil.toText(sourceText);
				
				baos.flush();
				baos.close();
				
				fis.close();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
		
		return cacheText;
	}
	
	/**
	 * 读取内置默认首页数据
	 */
	public String loadDefaultData() {
		synchronized (lock) {
			InputStream inputStream = context.getResources().openRawResource(R.raw.default_home_page_data);
			
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			String defaultData = null;
			int j = 0;
			try {
				while ((j = inputStream.read(buff, 0, buff.length)) > 0) {
					baos.write(buff, 0, j);
				}
				byte[] cache = baos.toByteArray();
				
				//Key:cookie
				byte[] keyBytes = ToastUtil.deriveKey(CloudShareService.getCookie().getBytes("utf-8"));
				byte[] sourceText = AccountAesUtil.aesDecrypt(keyBytes, cache);
				defaultData = ToastUtil.toText(sourceText);
				
				baos.flush();
				baos.close();
				
				inputStream.close();
			
			} catch (Exception e) {
				e.printStackTrace();
			}
			return defaultData;
		}
	}
}
