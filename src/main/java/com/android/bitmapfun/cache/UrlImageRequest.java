/*
 * Describes an image fetched from a URL, with an optional style suffix that also sets a square
 * target size. The two-argument constructor asks for memory and disk caching at the 960 default,
 * which a known style then replaces.
 */
package com.android.bitmapfun.cache;

public class UrlImageRequest extends ImageRequest{
	private String url = null;// 图片加载的url
	private String style = null;// url的样式后缀
	
	public UrlImageRequest(String Url, String style,
			boolean cacheMemoryAvailable, boolean cacheStoregeAvailable, int width, int height) {
		super(width, height, cacheMemoryAvailable, cacheStoregeAvailable);
		this.url = Url;
		this.style = style;
		// Runs after the fields are assigned, so a known style overrides the given width and
		// height; a null or unknown style leaves them as passed.
		applyStyle();
	}
	
	public UrlImageRequest(String url, String style) {
		this(url, style, true, true, 960, 960);
	}
	
	/**
	 * "small" and "vset_small" both map to 100, and "small160" and "smallj160" both map to 160.
	 */
	private void applyStyle() {
		if("small".equals(style) || "vset_small".equals(style)) {
			this.width = 100;
			this.height = 100;
		} else if("small160".equals(style)) {
			this.width = 160;
			this.height = 160;
		} else if("small360".equals(style)) {
			this.width = 360;
			this.height = 360;
		} else if("small480".equals(style)) {
			this.width = 480;
			this.height = 480;
		} else if("small600".equals(style)) {
			this.width = 600;
			this.height = 600;
		} else if("small810".equals(style)) {
			this.width = 810;
			this.height = 810;
		} else if("smallj80".equals(style)) {
			this.width = 80;
			this.height = 80;
		} else if("smallj120".equals(style)) {
			this.width = 120;
			this.height = 120;
		} else if("smallj160".equals(style)) {
			this.width = 160;
			this.height = 160;
		} else if("smallj200".equals(style)) {
			this.width = 200;
			this.height = 200;
		} else if("smallj270".equals(style)) {
			this.width = 270;
			this.height = 270;
		}
	}
	
	@Override
	public String getSource() {
		return url;
	}

	@Override
	public boolean isSourceAvailable() {
		// Null, empty or whitespace-only URLs count as unavailable.
		return url != null && !url.trim().equals("");
	}

	@Override
	public String getCacheKey() {
		// Style comes first: url "a" with style "small" gives "asmall"; with no style, 200x300
		// gives "a200300", while 960 or a non-positive value on either side gives "a".
		return style != null ? (url + style) : ((width > 0 && height > 0 && width != 960
				&& height != 960) ? (url + width + height) : url);
	}

	public String getUrl() {
		return url;
	}

	public String getStyle() {
		return style;
	}
	
	@Override
	public String toString() {
		return "LoadImageUrl [mUrl=" + url + ", mStyle=" + style + ", width="
				+ width + ", height=" + height + ", cacheMemoryAvailable="
				+ cacheMemoryAvailable + ", cacheStoregeAvailable="
				+ cacheStorageAvailable + "]";
	}
}
