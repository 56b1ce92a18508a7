/*
 * Registers itself as its own scroll listener so it can pause image loading while the list scrolls
 * and resume it 500 ms after scrolling stops. When scrolling stops with the last item visible, or
 * when the footer position is clicked, it asks the LoadMoreListener for more items. Its own
 * handling runs first, then each scroll callback is forwarded to scrollListener if one is set.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.android.bitmapfun.cache.CacheBitmapFetcher;
import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.bitmap.BaseImageLoader;
import com.cyvolio.cloud.view.MyListView;

public class MultiColumnFootListView extends MultiColumnListView implements
		PLA_AbsListView.OnScrollListener {
	private LoadMoreListener loadMoreListener;

	public static interface LoadMoreListener {
		public void onLoadMore();
	}

	public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}

	private PLA_AbsListView.OnScrollListener scrollListener;
	/**
	 * Any value other than INVISIBLE makes the last position act as the footer.
	 */
	public MyListView.FooterState footState = MyListView.FooterState.INVISIBLE;
	/**
	 * Set in onScroll; false when every item fits on screen, which stops load-more on idle.
	 */
	boolean canTouch = true;
	public BaseImageLoader imageLoader;
	ClassLogger logger = new ClassLogger(MultiColumnFootListView.class);

	public MultiColumnFootListView(Context context) {
		super(context);
		init();
	}

	public MultiColumnFootListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MultiColumnFootListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		this.setOnScrollListener((PLA_AbsListView.OnScrollListener) this);
	}

	/**
	 * Created with the constructing thread's looper. Message 291 resumes imageLoader, or the
	 * shared CacheBitmapFetcher when no loader is set.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 291) {
				if (imageLoader != null) {
					imageLoader.setPauseWork(false);
				} else if (CacheBitmapFetcher
						.getInstance() != null) {
					CacheBitmapFetcher.getInstance()
							.setPauseWork(false);
				}
			}
		}
	};

	/**
	 * Shared with subclasses, which clear it while a focus move is in progress.
	 */
	public boolean invalidateOnDraw = true;

	private void onTouchScrollStarted() {
	}

	/**
	 * Runs on its own thread and sleeps there, so the UI thread is not blocked during the 500 ms
	 * delay.
	 */
	private class DelayedMessageTask implements Runnable {
		@Override
		public void run() {
			try {
				Thread.sleep(500L);
				Message msg = new Message();
				msg.what = 291;
				uiHandler.sendMessage(msg);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		// A click on the footer position requests more items instead of clicking the item.
		if ((footState != MyListView.FooterState.INVISIBLE)
				&& (position == getCount() - 1)) {
			if (loadMoreListener != null) {
				loadMoreListener.onLoadMore();
			}
			return true;
		} else {
			return super.performItemClick(view, position, id);
		}
	}

	public void setImageLoader(BaseImageLoader il) {
		imageLoader = il;
	}

	@Override
	public void onScrollStateChanged(PLA_AbsListView listView, int scrollState) {
		switch (scrollState) {
		// Idle: loads more when the last item is visible and not every item fits. Example: 20
		// items, last visible 19, 12 visible gives load-more. Image work then resumes after the
		// delay.
		case 0:
			if (listView != null) {
				int count = listView.getCount();
				int last = listView.getLastVisiblePosition();
				logger.logDebug("last=" + last + "count - 1=" + (count - 1)
						+ ",can_touch=" + canTouch + ",mCurrentState="
						+ footState);
				if (last == count - 1 && canTouch)
					if (loadMoreListener != null) {
						loadMoreListener.onLoadMore();
					}
				Thread thread = new Thread(new DelayedMessageTask());
				thread.start();
			}
			break;
		// Scrolling has started, so image work is paused.
		case 1:
			onTouchScrollStarted();
			if (imageLoader != null) {
				imageLoader.setPauseWork(true);
			} else if (CacheBitmapFetcher.getInstance() != null) {
				CacheBitmapFetcher.getInstance().setPauseWork(true);
			}
			break;
		// Other states resume image work at once.
		default:
			if (imageLoader != null) {
				imageLoader.setPauseWork(false);
			} else if (CacheBitmapFetcher.getInstance() != null) {
				CacheBitmapFetcher.getInstance().setPauseWork(false);
			}
			break;
		}

		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(listView, scrollState);
		}
	}

	@Override
	public void onScroll(PLA_AbsListView listView, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		canTouch = visibleItemCount != totalItemCount;

		if (scrollListener != null) {
			scrollListener.onScroll(listView, firstVisibleItem,
					visibleItemCount, totalItemCount);
		}
	}

}
