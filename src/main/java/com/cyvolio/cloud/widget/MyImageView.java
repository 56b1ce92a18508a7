/*
 * Image view that paints overlays over the image: an optional top-right bitmap, a bottom-left
 * bitmap, and a title and rating, both vertically centred in a bar titleBarHeight tall at the
 * bottom.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyImageView extends ImageView {

	String title , rating ;
	Bitmap topRightBitmap, bottomLeftBitmap;
	
	int titleBarHeight = 0;
	
	int titleTextSize = 0;
	int ratingRightMargin = 0;
	int titleX = 0;
	int ratingTextSize = 0;
	private Paint p = new Paint();
	
	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (topRightBitmap != null) {
			canvas.drawBitmap(topRightBitmap, getWidth() - topRightBitmap.getWidth(), 0, p);
		}		
		canvas.drawBitmap(bottomLeftBitmap, 0, getHeight() - bottomLeftBitmap.getHeight(), p);
		p.setColor(Color.WHITE);
		p.setTypeface(Typeface.DEFAULT_BOLD);
		
		Rect titleRect = new Rect(0, getHeight() - titleBarHeight, getWidth(), getHeight());
		if (title != null && !title.equals("")) {
			p.setTextSize(titleTextSize);
			
			Paint.FontMetricsInt fmi = p.getFontMetricsInt(); 
			// Centres the font's top-to-bottom height in the bar. fmi.top is negative, so
			// subtracting it moves the baseline down; a 40 px bar with top -30 and bottom 8 puts
			// the baseline 31 px below the bar top.
			int y = titleRect.top +  (titleRect.bottom - titleRect.top - (fmi.bottom - fmi.top)) / 2 - fmi.top;
			canvas.drawText(title, titleX, y, p);
		}		
		
		// An empty rating or a rating of 0.0 is not drawn.
		if (rating != null && !rating.equals("") && !rating.equals("0.0")) {
			p.setTextSize(ratingTextSize);
			Paint.FontMetricsInt fmi = p.getFontMetricsInt();
			int y = titleRect.top + (titleRect.bottom - titleRect.top - (fmi.bottom - fmi.top)) / 2 - fmi.top;
			int right = (int) p.measureText(rating);
			// The first character is placed where the whole rating at full size would end
			// ratingRightMargin from the right edge. For 8.5, the 8 goes there and .5 follows it
			// in smaller text; only characters 1 and 2 are drawn.
			canvas.drawText(rating, 0, 1, getWidth() - ratingRightMargin - right, y, p);
			
			// The remaining characters are drawn smaller after the first one
			int left = (int) p.measureText(rating.substring(0, 1));
			// Integer maths, so a size of 30 becomes 19.
			p.setTextSize(ratingTextSize * 64 / 100);

			canvas.drawText(rating, 1, 3, left + (getWidth() - ratingRightMargin - right) , y, p);
		}
	}
}
