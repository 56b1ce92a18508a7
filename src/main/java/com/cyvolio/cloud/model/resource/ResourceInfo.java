/*
 * Serializable, so it can travel in a Bundle or an intent extra.
 */
package com.cyvolio.cloud.model.resource;

import java.io.Serializable;

/**
 * 选集用的资源：资源类型(2为综艺)和剧集地址。
 */
public class ResourceInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public int type;
	public String url;
}
