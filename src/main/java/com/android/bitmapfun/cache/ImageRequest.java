/*
 * Holds the settings for loading one image: the wanted size, whether the result may be kept in the
 * memory and disk caches, and the size actually loaded. Subclasses supply the source string, the
 * check that it is usable, and the cache key built from it.
 */
package com.android.bitmapfun.cache;

import java.io.Serializable;

public abstract class ImageRequest implements Serializable {
	
	/**
	 * 960 by 960 is the default, and the subclasses' cache keys treat a 960 on either side as "no
	 * explicit size".
	 */
	protected int width = 960;// 图片加载时，需要的图片宽度。
	protected int height = 960;// 图片加载时，需要的最大高度
	/**
	 * Stays -1 until setLoadedSize records the dimensions of the decoded bitmap.
	 */
	protected int loadedWidth = -1;// 已加载到的图片宽度
	protected int loadedHeight = -1;// 已加载到的图片高度
	protected boolean cacheMemoryAvailable;// 是否可缓存到内存
	protected boolean cacheStorageAvailable;// 是否可缓存到磁盘
	private boolean cacheEnabled = true;// 是否启用图片缓存,默认启用
	
	public ImageRequest(int width, int height, boolean cacheMemoryAvailable, boolean cacheStoregeAvailable) {
		this.width = width;
		this.height = height;
		this.cacheMemoryAvailable = cacheMemoryAvailable;
		this.cacheStorageAvailable = cacheStoregeAvailable;
	}

	/**
	 * 获取图片加载的资源对象（如果资源不可用，则不进行图片加载）
	 * @return
	 */
	public abstract String getSource();
	
	public abstract boolean isSourceAvailable();
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public void setLoadedSize(int width, int height) {
		loadedWidth = width;
		loadedHeight = height;
	}
	
	/**
	 * 获取资源对象对应的在缓存中的key
	 * @return
	 */
	public abstract String getCacheKey();

	/**
	 * 是否可缓存到内存
	 * @return
	 */
	public boolean isCacheMemoryAvailable() {
		return cacheMemoryAvailable;
	}
	
	/**
	 * 是否可缓存到磁盘
	 * @return
	 */
	public boolean isCacheStorageAvailable() {
		return cacheStorageAvailable;
	}
	
	/**
	 * 是否启用图片缓存
	 * @return
	 */
	public boolean isCacheEnabled() {
		return cacheEnabled;
	}
}
