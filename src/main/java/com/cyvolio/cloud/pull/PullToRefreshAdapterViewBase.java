/*
 * Base for pull-to-refresh wrappers whose content is an AbsListView. It adds load-more on scroll,
 * an empty view laid over the list, and the top and bottom checks that the pull logic in
 * PullToRefreshBase asks for. During the superclass constructor, addContentView wraps the list in
 * a FrameLayout, which later holds the empty view. Scroll events from the list come here first:
 * this class fires loadMoreListener when the last item shows, then forwards each event to
 * scrollListener.
 */
package com.cyvolio.cloud.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cyvolio.cloud.pull.refresh.HeaderClickListener;

public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> implements
        AbsListView.OnScrollListener {

    private AbsListView.OnScrollListener scrollListener;
    private OnLoadMoreListener loadMoreListener;
    /**
     * Has no initializer, so the FrameLayout that addContentView assigns during the superclass
     * constructor survives this class's field initialization, which runs afterwards.
     */
    private FrameLayout container;
    private View emptyView;
    /**
     * firstVisibleItem at the last load-more request, or -1 when the end is not on screen.
     */
    private int lastLoadPosition = -1;

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);

        // contentView already exists here, because the superclass constructor built it through
        // createRefreshableView.
        contentView.setOnScrollListener(this);
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The end is reached when the visible window touches the item count, for example first 24
        // + visible 6 == total 30. The visibleItemCount > 0 test keeps an empty list (0 + 0 == 0)
        // from triggering.
        if (null != loadMoreListener && visibleItemCount > 0
                && firstVisibleItem + visibleItemCount == totalItemCount) {
            // Keeps repeated onScroll calls at the same first position from requesting more than
            // once. lastLoadPosition is cleared once the end leaves the screen, so reaching the
            // end again triggers again.
            if (firstVisibleItem != lastLoadPosition) {
                lastLoadPosition = firstVisibleItem;
                loadMoreListener.onLoadMore();
            }
        }
        else {
            // After data grows, for example to 40 items, 24 + 6 no longer equals the total, so
            // this reset lets the next arrival at the end load again.
            lastLoadPosition = -1;
        }
        if (null != scrollListener) {
        	scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        if (null != scrollListener) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    public final void setEmptyView(View child) {
        // Removes the previous empty view from the overlay first, so repeated calls do not stack
        // views.
        if (null != emptyView) {
            container.removeView(emptyView);
        }

        if (null != child) {
            // A view can have only one parent, and addView throws if it already has one, so the
            // child is first detached from any layout it was inflated into.
            ViewParent parent = child.getParent();
            if (null != parent && parent instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) parent;
                group.removeView(child);
            }

            // Added after the list inside the FrameLayout, so it is drawn over the list at full
            // size.
            container.addView(child, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        }
        emptyView = child;

        // The inner grids send setEmptyView back into this method, so calling
        // contentView.setEmptyView on them would loop. onHeaderClick instead reaches AdapterView's
        // own setEmptyView, which shows either the list or the empty view depending on whether the
        // adapter is empty.
        if (contentView instanceof HeaderClickListener) {
            HeaderClickListener listener = (HeaderClickListener) contentView;
            listener.onHeaderClick(child);
        }
        else {
            contentView.setEmptyView(child);
        }
    }

    @Override
    protected void addContentView(Context context, T child) {
        // The FrameLayout takes the list's place with height 0 and weight 1, so it fills the
        // vertical space left between the header and the footer.
        container = new FrameLayout(context);
        container.addView(child, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, 0, 1.0f);
        addView(container, params);
    }

    @Override
    protected boolean isReadyAtTop() {
        return isFirstItemVisible();
    }

    @Override
    protected boolean isReadyAtBottom() {
        return isLastItemVisible();
    }

    private boolean isFirstItemVisible() {
        // Check that we have items to pull-to-refresh
        boolean goDown = true;
        // An empty list counts as ready, so it can still be pulled to refresh.
        if (0 == contentView.getCount()) {
            return goDown;
        }

        // Check that the first item is visible and at the top position of the view
        if (contentView.getFirstVisiblePosition() == 0) {

            final View firstVisibleChild = contentView.getChildAt(0);
            if (firstVisibleChild != null) {
                // Ready only when item 0 is the first child and is not scrolled partly above the
                // list's top edge.
                return firstVisibleChild.getTop() >= contentView.getTop();
            }
        }

        return false;
    }

    private boolean isLastItemVisible() {
        final int firstItemPosition = contentView.getFirstVisiblePosition();
        final int lastItemPosition = contentView.getLastVisiblePosition();

        // Check that we have items to pull-to-refresh
        if (contentView.getCount() == 0) {
            return true;
        }
        else if (lastItemPosition == contentView.getCount() - 1) {
            // Check if the last visible child is fully visible
            final int childIndex = lastItemPosition - firstItemPosition;
            final View lastVisibleChild = contentView.getChildAt(childIndex);
            if (lastVisibleChild != null) {
                // Ready only when the last item's bottom edge lies inside the list.
                return lastVisibleChild.getBottom() <= contentView.getBottom();
            }
        }
        return false;
    }
}
