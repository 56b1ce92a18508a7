/*
 * Stacks a RadarView and, above it, a RadarImageView in one FrameLayout, and routes touches and
 * animation callbacks between them and a RadarCallback. Until radarView.finishedState is true,
 * touches are tested against a square at the layout's centre, sized by
 * radarView.getBeginBitmapWidth(). The result sets radarView's clicked and normal flags and
 * reports a tap through onCenterClick. RadarImageView draws each ShapeHolder's bitmap centred on
 * its point, redraws on every animator frame, and counts finished animations, calling
 * onAnimationsComplete at the third.
 */
package com.cyvolio.cloud.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.cyvolio.cloud.util.ClassLogger;

import java.util.ArrayList;

public class RadarAnimationView extends FrameLayout {

	public class RadarImageView extends View implements Animator.AnimatorListener,
			ValueAnimator.AnimatorUpdateListener {

		private boolean paused = false;

		public RadarImageView(Context context) {
			super(context);
		}

		/**
		 * Scales the whole bitmap into a rectangle centred on (x, y). Example: x 100, y 80 and
		 * half sizes of 20 give the target (80, 60, 120, 100). A recycled bitmap is skipped.
		 */
		public void drawImage(Canvas canvas, Bitmap image, int x, int y,
				int halfRenderWidth, int halfRenderHeight) {

			logger.logDebug("drawImage x0=" + x + ",y0=" + y);
			Rect rectOn = new Rect();
			Rect rectTo = new Rect();
			rectOn.left = 0;
			rectOn.top = 0;
			rectOn.right = image.getWidth();
			rectOn.bottom = image.getHeight();
			rectTo.left = x - halfRenderWidth;
			rectTo.top = y - halfRenderHeight;
			rectTo.right = x + halfRenderWidth;
			rectTo.bottom = y + halfRenderHeight;
			if (!image.isRecycled()) {
				canvas.drawBitmap(image, rectOn, rectTo, null);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			for (ShapeHolder holder : shapes) {
				canvas.save();
				// The holder's scale is cast to int and used for both half sizes, so each shape is
				// drawn as a square twice scale wide.
				drawImage(canvas, holder.shape, holder.x, holder.y,
						(int) holder.scale, (int) holder.scale);
				canvas.restore();
			}
		}

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			invalidate();
		}

		@Override
		public void onAnimationStart(Animator arg0) {

		}

		@Override
		public void onAnimationEnd(Animator arg0) {
			// Clears animating and wakes any thread waiting on lock. The count then rises once per
			// ended animation, and the callback fires only when it equals 3, so later ends do not
			// call it again.
			synchronized (lock) {
				animating = false;
				lock.notifyAll();
			}
			animationCount++;
			if (animationCount == 3 && callback != null) {
				callback.onAnimationsComplete();
			}
			Log.i("LJD", "animation end=====" + animationCount);
		}

		@Override
		public void onAnimationCancel(Animator arg0) {
		}

		@Override
		public void onAnimationRepeat(Animator arg0) {

		}

	}

	private static Paint paint;

	public interface RadarCallback {
		public void onAnimationsComplete();

		public void onCenterClick();
	}

	private RadarCallback callback;
	private RadarImageView imageView;
	private RadarView radarView;

	private ClassLogger logger = new ClassLogger(RadarAnimationView.class);

	public RadarAnimationView(Context context) {
		super(context);
		initViews(context);
	}

	public RadarAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public RadarAnimationView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private Object lock = new Object();

	private boolean animating = false;
	private int animationCount = 0;
	private final ArrayList<ShapeHolder> shapes = new ArrayList<ShapeHolder>();

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("RadarAnimationView", "keyCode = " + keyCode + " event = "
				+ event.getAction());
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		Log.d("RadarAnimationView", "onInterceptTouchEvent:ev=" + ev
				+ ",mRadarView.isShowMyHead:" + radarView.finishedState);
		// 0 down 1 up 2 滑动
		if (!radarView.finishedState) {

			Log.d("RadarAnimationView", "onInterceptTouchEvent2:ev=" + ev);
			float x = ev.getX();
			float y = ev.getY();
			// Half the begin bitmap's width, used as the half-side of the hit square around the
			// layout's centre. Example: a 400 by 600 layout and a 120-pixel bitmap give the square
			// (140, 240, 260, 360).
			int width = radarView.getBeginBitmapWidth() / 2;
			int left = getWidth() / 2;
			int top = getHeight() / 2;
			RectF rect = new RectF(left - width, top - width, left + width, top
					+ width);
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A down inside the square marks radarView as clicked, and a down outside marks it
				// as normal. An up always restores normal and reports a centre tap only if it ends
				// inside.
				if (rect.contains(x, y)) {
					radarView.clickedState = true;
					radarView.normalState = false;
				} else {
					radarView.clickedState = false;
					radarView.normalState = true;
				}
				break;
			case MotionEvent.ACTION_UP:
				radarView.clickedState = false;
				radarView.normalState = true;
				if (rect.contains(x, y) && callback != null)
					callback.onCenterClick();
				break;
			default:
				break;
			}
			invalidate();
			// Defers to FrameLayout's decision so the children keep receiving events while the
			// radar is not finished.
			return super.onInterceptTouchEvent(ev);
		}
		// Once the radar is finished, every event is intercepted, so the rest of the gesture goes
		// to this layout's own onTouchEvent.
		return true;
	}

	private void initViews(Context context) {
		radarView = new RadarView(context);
		// Added first, so the image view is drawn over it.
		addView(radarView);

		imageView = new RadarImageView(context);
		addView(imageView);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

}
