/*
 * A vertical LinearLayout that wraps a content view with a pull-down header, a pull-up footer or
 * both, and turns vertical drags into a refresh. onInterceptTouchEvent watches moves and starts a
 * drag when the content is at the matching end and the move is mostly vertical and beyond the
 * touch slop. onTouchEvent then scrolls the whole layout by half the finger travel through
 * handlePullEvent. Pulling past loadingHeight sets state 1; releasing there calls startRefreshing
 * and the OnRefreshListener, and otherwise SmoothScrollRunnable animates back to 0. Subclasses
 * supply the content view and the top and bottom readiness checks.
 */
package com.cyvolio.cloud.pull;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import com.cyvolio.cloud.pull.refresh.PullToRefreshHeader;
import com.cyvolio.tvcloud.R;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Called by PullToRefreshAdapterViewBase when the list's end scrolls into view.
     */
    public static interface OnLoadMoreListener {

        public void onLoadMore();
    }

    /**
     * Called once each time a released pull starts a refresh.
     */
    public static interface OnRefreshListener {

        public void onRefresh();
    }

    /**
     * Animates getScrollY from startY to targetY over ANIMATION_DURATION_MS by reposting itself on
     * the handler every ANIMATION_FPS milliseconds.
     */
    final class SmoothScrollRunnable implements Runnable {

        private final Interpolator interpolator;
        private final int startY;
        private final int targetY;
        private final Handler handler;

        private boolean isRunning = true;
        private long startTime = -1;
        /**
         * Starts at -1, so the first run, which only records startTime, reposts itself unless
         * targetY is -1.
         */
        private int currentPosition = -1;

        public SmoothScrollRunnable(Handler handler, int startY, int targetY) {
            this.handler = handler;
            this.startY = startY;
            this.targetY = targetY;
            interpolator = new AccelerateDecelerateInterpolator();
        }

        @Override
        public void run() {
            /**
             * Only set startTime if this is the first time we're starting,
             * else actually calculate the Y delta
             */
            if (startTime == -1) {
                startTime = System.currentTimeMillis();
            }
            else {

                // Elapsed time in thousandths of the duration, clamped to 0..1000. At 95 ms this
                // is 1000*95/190 = 500, which the interpolator maps to 0.5, so a scroll from -80
                // to 0 gets deltaY -40 and position -40. From 190 ms on, the factor is 1 and the
                // position equals targetY, which ends the loop.
                long normalizedTime = (1000 * (System.currentTimeMillis() - startTime))
                        / ANIMATION_DURATION_MS;
                normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);

                final int deltaY = Math
                        .round((startY - targetY) * interpolator.getInterpolation(normalizedTime / 1000f));
                currentPosition = startY - deltaY;
                scrollToY(currentPosition);
            }

            // If we're not at the target Y, keep going...
            if (isRunning && targetY != currentPosition) {
                handler.postDelayed(this, ANIMATION_FPS);
            }
        }

        public void stop() {
            isRunning = false;
            // Also removes any pending post, so an animation replaced by smoothScrollTo cannot
            // move the view again.
            handler.removeCallbacks(this);
        }
    }

    /**
     * Divides finger travel, so a 130 px drag moves the layout 65 px.
     */
    private static final float FRICTION = 2.0f;
    private static final float FLOAT_TOLERANCE = 0.0001f;
    /**
     * Values for mode and pullDirection. The state field reuses the same ints, with 0 for idle, 1
     * for pulled past loadingHeight and 2 for refreshing.
     */
    static final int MODE_RESET = 0;
    static final int MODE_PULL_DOWN_TO_REFRESH = 1;
    static final int MODE_PULL_UP_TO_REFRESH = 2;
    static final int MODE_BOTH = 3;

    static final int ANIMATION_DURATION_MS = 190;
    /**
     * Integer division makes this 16 ms between animation frames.
     */
    static final int ANIMATION_FPS = 1000 / 60;

    /**
     * Built by createRefreshableView inside initViews during construction, so it is set before any
     * subclass constructor body runs.
     */
    T contentView;

    private boolean isDragging = false;
    private float initialTouchY;
    private float initialTouchX;
    private float lastTouchY;

    private int state = MODE_RESET;
    private int mode = MODE_PULL_UP_TO_REFRESH;
    /**
     * The end used by the current or last pull. It is fixed to mode unless mode is MODE_BOTH, in
     * which case onInterceptTouchEvent sets it for each drag.
     */
    private int pullDirection;
    private int touchSlop;
    /**
     * Measured height of the indicator. Pulling past it arms a refresh, and both the hiding
     * padding and the refresh scroll use it.
     */
    private int loadingHeight;

    private OnRefreshListener refreshListener;
    /**
     * When true, every touch is consumed while refreshing, so the content can neither scroll nor
     * receive taps.
     */
    private boolean lockWhileRefreshing = true;
    private boolean touchable = true;
    private PullToRefreshHeader headerLayout;
    private PullToRefreshHeader footerLayout;
    private SmoothScrollRunnable scrollRunnable;

    /**
     * Bound to the looper of the thread that constructs the view; the animation frames run there.
     */
    private final Handler handler = new Handler();

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public final T getRefreshableView() {
        return contentView;
    }

    public final boolean isRefreshing() {
        // State 2 is the value startRefreshing sets; 3 is also accepted as refreshing.
        return state == 2 ||
                state == 3;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (touchable) {
            // While locked, events are swallowed both here and in onInterceptTouchEvent.
            if (isRefreshing() && lockWhileRefreshing) {
                handled = true;
            }
            else if (event.getAction() == MotionEvent.ACTION_DOWN
                    && event.getEdgeFlags() != 0) {
                // A touch that starts at a screen edge is left alone.
                handled = false;
            }
            else {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Claiming ACTION_DOWN makes the later moves of this gesture come to this
                        // method.
                        if (isReadyForPull()) {
                            lastTouchY = initialTouchY = event.getY();
                            handled = true;
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (isDragging) {
                            isDragging = false;
                            // state 1: pulled past the loading height
                            if (state == 1
                                    && refreshListener != null) {
                                // The layout scrolls to loadingHeight so the indicator stays
                                // visible during the refresh; state is already 2 before the
                                // listener is called.
                                startRefreshing(true);
                                refreshListener.onRefresh();
                            }
                            else {
                                // Releases that did not pass loadingHeight, or that have no
                                // listener, animate back to rest.
                                smoothScrollTo(0);
                            }
                            handled = true;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (isDragging) {
                            lastTouchY = event.getY();
                            // initialTouchY stays at the press position, so each move scrolls by
                            // the whole drag so far rather than by the last step.
                            handlePullEvent();
                            handled = true;
                        }
                        break;
                }
            }
        }

        return handled;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercepted = false;
        if (touchable) {
            if (isRefreshing() && lockWhileRefreshing) {
                intercepted = true;
            }
            else {
                final int action = event.getAction();

                if (action == MotionEvent.ACTION_CANCEL
                        || action == MotionEvent.ACTION_UP) {
                    // Lifting or cancelling ends any drag, so the next gesture starts clean.
                    isDragging = false;
                }
                else if (action != MotionEvent.ACTION_DOWN && isDragging) {
                    // Once a drag has started, the rest of the gesture is taken from the child.
                    intercepted = true;
                }
                else {

                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            if (isReadyForPull()) {
                                final float y = event.getY();
                                lastTouchY = initialTouchY = y;
                                initialTouchX = event.getX();
                                // A new press never starts as a drag; it first has to pass the
                                // move test below.
                                isDragging = false;
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (isReadyForPull()) {

                                final float y = event.getY();
                                final float diff = y - lastTouchY;
                                final float absDiff = Math.abs(diff);
                                final float absDiffX = Math.abs(event.getX() - initialTouchX);

                                // Needs more than touchSlop of vertical travel, and more vertical
                                // than horizontal travel. With touchSlop 16, a move of 20 px down
                                // and 5 px sideways passes, while 20 px down and 30 px sideways
                                // stays with the child.
                                if (absDiff > touchSlop && absDiff > absDiffX) {
                                    // A positive diff means the finger moved down, which can start
                                    // only a pull-down at the top; the branch below handles upward
                                    // moves at the bottom.
                                    if ((mode == MODE_PULL_DOWN_TO_REFRESH || mode == MODE_BOTH)
                                            && diff >= FLOAT_TOLERANCE && isReadyAtTop()) {
                                        // initialTouchY keeps the press position, so the first
                                        // scroll already includes the slop distance.
                                        lastTouchY = y;
                                        isDragging = true;
                                        if (mode == MODE_BOTH) {
                                            pullDirection = MODE_PULL_DOWN_TO_REFRESH;
                                        }
                                    }
                                    else if ((mode == MODE_PULL_UP_TO_REFRESH || mode == MODE_BOTH)
                                            && diff <= FLOAT_TOLERANCE
                                            && isReadyAtBottom()) {
                                        lastTouchY = y;
                                        isDragging = true;
                                        if (mode == MODE_BOTH) {
                                            pullDirection = MODE_PULL_UP_TO_REFRESH;
                                        }
                                    }
                                }
                            }
                            break;
                    }

                    // Returning true makes the framework send ACTION_CANCEL to the child and
                    // deliver the rest of the gesture to onTouchEvent.
                    intercepted = isDragging;
                }
            }
        }

        return intercepted;
    }

    @Override
    public void setLongClickable(boolean longClickable) {
        // Applies to the content view, not to this wrapper.
        getRefreshableView().setLongClickable(longClickable);
    }

    protected void addContentView(Context context, T child) {
        // Height 0 with weight 1 gives the content all the space left after the header and footer.
        LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, 0, 1.0f);
        addView(child, params);
    }

    protected abstract T createRefreshableView(Context context,
            AttributeSet attrs);

    protected abstract boolean isReadyAtTop();

    protected abstract boolean isReadyAtBottom();

    protected void startRefreshing(boolean doScroll) {
        // State 2 is set before scrolling, so isRefreshing is already true and touches are locked
        // while the indicator slides into place.
        state = 2;
        if (headerLayout != null) {
            headerLayout.showRefreshing();
        }
        if (footerLayout != null) {
            footerLayout.showRefreshing();
        }

        if (doScroll) {
            // A negative scroll shows the header above the content and a positive one shows the
            // footer below it, each by exactly its height.
            smoothScrollTo(pullDirection == MODE_PULL_DOWN_TO_REFRESH ? -loadingHeight
                    : loadingHeight);
        }
    }

    public final void scrollToY(int y) {
        // Scrolls this layout's own content, moving header, content and footer together; x stays
        // 0.
        scrollTo(0, y);
    }

    protected final void smoothScrollTo(int y) {
        // Stops the running animation first, so two runnables do not move the view at once.
        if (null != scrollRunnable) {
            scrollRunnable.stop();
        }

        // Posts no animation when the view already sits at y.
        if (this.getScrollY() != y) {
            scrollRunnable = new SmoothScrollRunnable(handler, this.getScrollY(), y);
            handler.post(scrollRunnable);
        }
    }

    private void initViews(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);

        touchSlop = ViewConfiguration.getTouchSlop();

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.pullToRefresh);
        // Index 3 of the styleable selects the mode. Without it, mode keeps its field default
        // MODE_PULL_UP_TO_REFRESH, not the MODE_PULL_DOWN_TO_REFRESH fallback passed to
        // getInteger.
        if (a.hasValue(3)) {
            mode = a.getInteger(3, MODE_PULL_DOWN_TO_REFRESH);
        }

        // The subclass factory runs here, before any subclass field initializers, so
        // createRefreshableView and addContentView cannot rely on values those initializers set.
        contentView = createRefreshableView(context, attrs);
        addContentView(context, contentView);

        String pullLabel = context.getString(R.string.pull_to_refresh_pull_label);
        String refreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
        String releaseLabel = context.getString(R.string.pull_to_refresh_release_label);

        if (mode == MODE_PULL_DOWN_TO_REFRESH || mode == MODE_BOTH) {
            headerLayout = new PullToRefreshHeader(context,
                    MODE_PULL_DOWN_TO_REFRESH, releaseLabel, pullLabel, refreshingLabel);
            // Index 0 puts the header above the content; the footer below is appended after it.
            addView(headerLayout, 0, new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

            measureView(headerLayout);
            // Measured now because layout has not happened yet. In MODE_BOTH the footer's height,
            // measured below, overwrites this value, so both ends use the footer's height.
            loadingHeight = headerLayout.getMeasuredHeight();
        }

        if (mode == MODE_PULL_UP_TO_REFRESH || mode == MODE_BOTH) {
            footerLayout = new PullToRefreshHeader(context,
                    MODE_PULL_UP_TO_REFRESH, releaseLabel, pullLabel, refreshingLabel);
            addView(footerLayout, new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            measureView(footerLayout);
            loadingHeight = footerLayout.getMeasuredHeight();
        }

        // Attribute 2 sets the indicator text colour, attribute 1 this layout's background and
        // attribute 0 the content view's background.
        if (a.hasValue(2)) {
            int textColor = a.getColor(2, Color.BLACK);
            if (headerLayout != null) {
                headerLayout.setTextColor(textColor);
            }
            if (footerLayout != null) {
                footerLayout.setTextColor(textColor);
            }
        }

        if (a.hasValue(1)) {
            int id = a.getResourceId(1, -1);
            setBackgroundResource(id);
        }

        if (a.hasValue(0)) {
            int id = a.getResourceId(0, -1);
            contentView.setBackgroundResource(id);
        }

        // The TypedArray is recycled once all attributes have been read.
        a.recycle();

        // Hide Loading Views
        switch (mode) {
            case MODE_PULL_UP_TO_REFRESH:
                // Negative padding equal to loadingHeight pushes the indicator just outside the
                // visible area; for example, loadingHeight 60 moves the footer 60 px below the
                // bottom edge. Scrolling by loadingHeight brings it back.
                setPadding(0, 0, 0, -loadingHeight);
                break;
            case MODE_BOTH:
                setPadding(0, -loadingHeight, 0, -loadingHeight);
                break;
            case MODE_PULL_DOWN_TO_REFRESH:
            default:
                setPadding(0, -loadingHeight, 0, 0);
                break;
        }

        // If we're not using MODE_BOTH, then just set the current Mode
        if (mode != MODE_BOTH) {
            pullDirection = mode;
        }
    }

    /**
     * Measures a view that has not been laid out. Width is unspecified, and height is exact when
     * the layout params give a positive size and unspecified otherwise, so getMeasuredHeight
     * returns the view's natural height.
     */
    private void measureView(View view) {
        ViewGroup.LayoutParams p = view.getLayoutParams();
        // Falls back to full-width, wrap-content params when the view has none.
        if (p == null) {
            p = new ViewGroup.LayoutParams(
                    LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT);
        }
        int widthSpec = ViewGroup.getChildMeasureSpec(0, 0,
                p.width);
        int lpHeight = p.height;
        int heightSpec;
        if (lpHeight > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
                    MeasureSpec.EXACTLY);
        }
        else {
            heightSpec = MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED);
        }
        view.measure(widthSpec, heightSpec);
    }

    /**
     * Maps the drag to a scroll offset and moves state between 0 and 1 when the offset crosses
     * loadingHeight. Returns true when the state changed or the offset moved, and false otherwise.
     */
    private boolean handlePullEvent() {
        boolean goDown = true;
        Log.d("PullToRefreshBase", "pullEvent -a,currentMode:" + pullDirection);

        int oldScrollY = getScrollY();
        int newScrollY;
        switch (pullDirection) {
            case MODE_PULL_UP_TO_REFRESH:
                // For a pull-up the finger moves up, so initialTouchY - lastTouchY is positive;
                // downward overshoot is clamped to 0 so the footer cannot become a header.
                newScrollY = Math.round(Math
                        .max(initialTouchY - lastTouchY, 0) / FRICTION);
                break;
            case MODE_PULL_DOWN_TO_REFRESH:
            default:
                // For a pull-down, a press at 200 with the finger now at 330 gives -130, halved to
                // -65, so the layout scrolls 65 px up and shows the header.
                newScrollY = Math.round(Math
                        .min(initialTouchY - lastTouchY, 0) / FRICTION);
                break;
        }
        scrollToY(newScrollY);
        Log.d("PullToRefreshBase", "pullEvent -,newHeight:" + newScrollY);
        // With loadingHeight 60, an offset of -65 crosses the threshold and sets state 1 once, and
        // moving back to 60 or less returns it to 0. The indicator is updated only on these
        // crossings.
        if (state == MODE_RESET &&
                loadingHeight < Math.abs(newScrollY)) {
            state = 1;
            switch (pullDirection) {
                case MODE_PULL_UP_TO_REFRESH:
                    Log.d("PullToRefreshBase", "footerLayout。releaseToRefresh");
                    footerLayout.showPull();
                    break;
                case MODE_PULL_DOWN_TO_REFRESH:
                    Log.d("PullToRefreshBase", "headerLayout。releaseToRefresh");
                    headerLayout.showPull();
                    break;
            }
        }
        else if (state == 1 &&
                loadingHeight >= Math.abs(newScrollY)) {
            state = MODE_RESET;
            switch (pullDirection) {
                case MODE_PULL_UP_TO_REFRESH:
                    Log.d("PullToRefreshBase", "footerLayout。pullToRefresh");
                    footerLayout.showRelease();
                    break;
                case MODE_PULL_DOWN_TO_REFRESH:
                    Log.d("PullToRefreshBase", "headerLayout。pullToRefresh");
                    headerLayout.showRelease();
                    break;
            }
        }
        else {
            goDown = newScrollY == oldScrollY ? false : true;
        }
        return goDown;
    }

    private boolean isReadyForPull() {
        // MODE_BOTH accepts either end, and an unknown mode never allows a pull.
        switch (mode) {
            case MODE_PULL_DOWN_TO_REFRESH:
                return isReadyAtTop();
            case MODE_PULL_UP_TO_REFRESH:
                return isReadyAtBottom();
            case MODE_BOTH:
                return isReadyAtBottom() || isReadyAtTop();
        }
        return false;
    }
}
