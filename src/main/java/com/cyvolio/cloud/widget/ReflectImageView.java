/*
 * Image view that draws a text label over its image and scales small bitmaps up to a fixed layout
 * size. For FocusedRelativeLayout it gives a focus rectangle that leaves out bottomOffset and
 * reflectionHeight below the image.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ImageView;

import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.widget.bitmap.BitmapUtil;

public class ReflectImageView extends ImageView implements FocusedRelativeLayout.FocusRectProvider  {
	private String TAG = "ReflectImageView";
	private int bottomOffset = 0;
	/**
	 * Pixels, after scaling, trimmed from the bottom of the focus rectangle.
	 */
	public int reflectionHeight = 2;
	public int extraOffset = 0;
	public ImageView reflectionView = null;
	public GridView gridView = null;
	
	public ReflectImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
	}

	public ReflectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setShadowLayer(1.0f, 2f, 2f, Color.BLACK);
		p.setTextSize(textSize);		
		
		int textWidth = (int) p.measureText(getText());
		int x = 0, y = 0;
		// Views taller than 300 px centre the text horizontally near the bottom. Shorter ones
		// right-align it 20 px from the edge, with the baseline near mid-height.
		if (getHeight() > 300) {
			x = (getWidth() - textWidth) / 2;
			y = getHeight() - bottomOffset - textSize;
		} else {
			x = getWidth() - textWidth - 20;
			y = (getHeight() - bottomOffset + textSize) / 2;
		}
		canvas.drawText(getText(), x, y, p) ;
	}
	
	public String getText() {
		return text;
	}

	@Override
	public void setImageResource(int resId) {
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId);
		int height = getLayoutParams().height;
		int width = getLayoutParams().width;
		// Scaling happens only when both layout sizes are positive pixels and either one exceeds
		// the bitmap, e.g. a 300 by 200 slot holding a 250 by 200 bitmap. Otherwise the resource
		// is set normally.
		if (width > 0 && height > 0 && (height > bmp.getHeight() || width > bmp.getWidth())) {
			bmp = BitmapUtil.scaleBitmap(bmp, width, height);
			setImageBitmap(bmp);
		} else {
			super.setImageResource(resId);
		}	
	}
	
	 // scaleX: scale ratio x
	 // scaleY: scale ratio y
	 // applyScale: if the scale ratios are applied to the visible bounds
	@Override
	public Rect getFocusRect(float scaleX, float scaleY, boolean applyScale) {
		Rect r = new Rect();
		getGlobalVisibleRect(r);
		
		// With the view at its natural scale, the visible rect is scaled about its centre by the
		// requested ratios; a rect 200 px wide at left 100 with scaleX 1.1 becomes 90 to 310.
		// Otherwise the view's current scale is used and only the bottom is trimmed.
		if ( getScaleX() == 1 && getScaleY() == 1 && applyScale) {
			int boundWidth = r.right - r.left;
			int boundHeight = r.bottom - r.top;
			r.left = (int) (r.left + (1.0 - scaleX) * boundWidth / 2.0);
			r.top  = (int) (r.top + (1.0 - scaleY) * boundHeight / 2.0);
			r.right = (int) (r.left + boundWidth * scaleX);
			r.bottom = (int) (r.top + boundHeight * scaleY);
			
			// Adding 0.5 before truncating rounds the result, so reflectionHeight 2 at scale 1.1
			// trims 2 px.
			int extraHeight = (int) (bottomOffset * scaleY + reflectionHeight * scaleY + 0.5);
			r.bottom -= extraHeight;
		} else {
			int extraHeight = (int) (bottomOffset * getScaleY() + reflectionHeight * getScaleY() + 0.5);
			r.left = r.left;
			r.top  = r.top;
			r.right = r.right;
			r.bottom -= extraHeight;
			LogUtil.logDebug(TAG, "scaleXValue=" +scaleX+",bottom="+r.bottom+",top="+r.top+",left"+r.left);
		}

		return r;
	}
	
	@Override
	public boolean hasCustomFocusRect() {
		return true;
	}
	
	private int textSize = 24;
	public boolean reflectEnabled = false;
	private String text = "";
}
