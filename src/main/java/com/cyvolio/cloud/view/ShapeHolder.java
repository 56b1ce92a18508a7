/*
 * Has no behaviour; its fields are read and written directly.
 */
package com.cyvolio.cloud.view;

import android.graphics.Bitmap;

/**
 * One image on the radar: drawn centred on x, y, scale pixels from the centre to each side.
 */
public class ShapeHolder {
	public Bitmap shape;
	public int x;
	public int y;
	public float scale;
}
