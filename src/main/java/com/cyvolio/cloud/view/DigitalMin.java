package com.cyvolio.cloud.view;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.DigitalClock;

import java.util.Calendar;

/**
 * Shows only the minutes, with a leading colon (":mm"), on a timer that it runs itself while
 * attached to a window.
 */
public class DigitalMin extends DigitalClock {
	Calendar	calendar;
	String		format;

	private ContentChangeObserver	observer;

	private Runnable	ticker;
	private Handler		handler;
	private boolean		detached	= false;

	public DigitalMin(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	private void initialize(Context context) {
		context.getResources();

		// Guarded so a calendar that already exists is kept.
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}

		// The observer stays registered while the view is attached; onDetachedFromWindow
		// unregisters it and onAttachedToWindow registers it again.
		observer = new ContentChangeObserver();
		getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
		resetFormat();
	}

	@Override
	protected void onAttachedToWindow() {
		if (detached) {
			getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
		}
		// Cleared before the ticker starts, so a view that is attached again resumes ticking.
		detached = false;
		super.onAttachedToWindow();

		// handler for updating the time periodically
		handler = new Handler();

		// updates the text and reschedules itself on the next full second
		// while the view is attached
		ticker = new Runnable() {
			public void run() {
				if (!detached) {
					calendar.setTimeInMillis(System.currentTimeMillis());
					setText("" + DateFormat.format(format, calendar));
					invalidate();
					long now = SystemClock.uptimeMillis();
					// Rounds up to the next whole second of uptime, for example now 59999 gives
					// next 60000, so updates fall on second boundaries.
					long next = now + (1000 - now % 1000);
					handler.postAtTime(ticker, next);
				}
			}
		};
		// The first run draws at once; every later run is posted by the run before it.
		ticker.run();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The pending post is removed, and the flag stops any run from rescheduling.
		detached = true;
		handler.removeCallbacks(ticker);
		getContext().getContentResolver().unregisterContentObserver(observer);
	}

	private void resetFormat() {
		format = ":mm";
	}

	private class ContentChangeObserver extends ContentObserver {
		public ContentChangeObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			// Any system setting change puts the format back to the same fixed minute pattern.
			resetFormat();
		}

	}

}
