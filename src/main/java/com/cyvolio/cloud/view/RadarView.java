/*
 * Draws everything in onDraw from the view's size and the button size: evenly spaced stroke rings
 * outside a filled centre disc whose grey shade follows clickedState. The state flags are public
 * fields that are read only at draw time, so a caller that changes them needs invalidate() to see
 * the change.
 */
package com.cyvolio.cloud.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The radar behind RadarAnimationView: rings around a centre button, lighter while the button is
 * pressed. Once the search has finished (finishedState) the button no longer takes touches.
 */
public class RadarView extends View {

	public boolean finishedState = false;
	public boolean clickedState = false;
	public boolean normalState = true;

	private static final int RINGS = 4;
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int buttonSize;

	public RadarView(Context context) {
		super(context);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setColor(Color.argb(0x80, 0xff, 0xff, 0xff));
		// 120 dp converted to pixels with the screen density, e.g. 180 px at density 1.5.
		buttonSize = (int) (120 * context.getResources().getDisplayMetrics().density);
	}

	/** The width of the centre button, in px. */
	public int getBeginBitmapWidth() {
		return buttonSize;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = buttonSize / 2f;
		// The rings share the space between the button's edge and the nearer view edge: in a
		// 600×400 view with a 120 px button, (min(300, 200) − 60) / 4 = 35, giving rings at radii
		// 95, 130, 165 and 200. In a view smaller than the button the step is negative and the
		// rings fall inside the disc, which is drawn over them.
		float step = (Math.min(cx, cy) - radius) / RINGS;
		for (int i = 1; i <= RINGS; i++) {
			canvas.drawCircle(cx, cy, radius + step * i, ringPaint);
		}
		buttonPaint.setColor(clickedState ? Color.LTGRAY : Color.GRAY);
		canvas.drawCircle(cx, cy, radius, buttonPaint);
	}
}
