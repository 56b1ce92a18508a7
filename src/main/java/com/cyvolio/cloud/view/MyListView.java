/*
 * Extends ListView with a pull-to-refresh header and a tappable load-more footer. The header is
 * added as the first list header and hidden by setting its top margin to minus its measured
 * height. While the first item is visible, downward drags raise that margin, and crossing zero
 * switches the state between PULL_TO_REFRESH and RELEASE_TO_REFRESH with an arrow rotation.
 * Releasing in RELEASE_TO_REFRESH enters REFRESHING, which stamps the update time, calls the
 * RefreshListener and animates the margin to getRefreshHeaderPadding(). Item clicks and long
 * clicks go through private forwarders that deliver them only in PULL_TO_REFRESH, and a click on
 * the last position switches a shown footer to its loading look.
 */
package com.cyvolio.cloud.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.tvcloud.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Listview 刷新
 *
 */
public class MyListView extends ListView {

    private LinearLayout headerView;       // 整个 刷新头

    private TextView headerTipsText;    // 提示文本

    private TextView lastUpdatedText;   // 最后更新时间

    private ImageView arrowImage;       // 按下/释放提示图片

    private ProgressBar headerProgress; // 刷新进度条

    private LinearLayout headerContainer;// 整个刷新头 的布局控件 


    ClassLogger logger = new ClassLogger(MyListView.class);

    /**
     * Last top margin requested for the header. It is stored at once, but the margin itself is
     * applied in a posted runnable, so this value can be ahead of the on-screen layout by one
     * message. A negative value hides that many pixels of the header.
     */
    private int headerPadding;          // 头部边距

    private boolean verticalScrollBarEnabled;

    private boolean touchLocked;

    /**
     * Y of the ACTION_DOWN. Moves are ignored until the finger is more than pullDistanceLimit
     * pixels away from it.
     */
    private float touchStartY;

    /**
     * False until the first scroll change after construction or after an item click or long click.
     * At that point onScrollChanged hides the header once and sets this flag.
     */
    private boolean scrollHandled;

    private boolean showLastUpdated;

    /**
     * Y of the last handled touch, used to turn each ACTION_MOVE into an increment. The value -1
     * marks a gesture that began with the first item off screen, and such a gesture never moves
     * the header.
     */
    private float previousY;

    private boolean refreshable;

    /**
     * Current header phase. setState is the only place in this class that writes it, and it also
     * updates the header's views to match.
     */
    protected RefreshState state;

    // 按下提示 文本
    private String pullLabel;

    // 松开 更新 提示文本
    private String releaseLabel;

    // 刷新标签
    private String refreshingLabel;

    // 最后更新标签
    private String lastUpdatedPattern;

    /**
     * Runs the margin from its current value to the refreshing position. It is kept so that
     * resetHeader can cancel it.
     */
    private ValueAnimator headerAnimator; // 动画器

    // 向上翻转动画
    private RotateAnimation flipUpAnimation;

    // 向下翻转动画
    private RotateAnimation flipDownAnimation;

    public enum FooterState {
        INVISIBLE, REFRESHING, VISIBLE
    }

    //加载更多效果
    public FooterState footerState = FooterState.INVISIBLE;

    public enum RefreshState {
        PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    public interface RefreshListener {

        void onRefresh();
    }

    private RefreshListener refreshListener;

    /**
     * Measured height of the header container, set once by HeaderLayoutListener. Because the field
     * is static, the value measured by one instance is seen by every instance; 0 means it has not
     * been measured yet.
     */
    private static int headerHeight; // 头高度


    private OnItemClickListener itemClickListener;

    private OnItemLongClickListener itemLongClickListener;


    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Time of the last refresh or adapter change, in milliseconds. The value -1 means none yet,
     * which stops the PULL_TO_REFRESH state from showing a time.
     */
    private long lastUpdateTime = -1;

    // 下拉足够多的距离才显示刷新 如果少则不显示刷新
    private final int pullDistanceLimit = 5;

    // Contructors
    //==============================================================================================

    public MyListView(Context context) {
        super(context);
        initLayout();
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public MyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    /**
     * Stores the listener instead of registering it with ListView. The listener actually
     * registered is ItemClickForwarder, which decides whether to pass each click on.
     */
    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Same as the click setter: only stored here, then filtered by ItemLongClickForwarder.
     */
    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }


    /**
     * Switches the footer between hidden, a "more" prompt and a loading prompt with a progress
     * bar, adding or removing the footer view to match. The new state is recorded only after the
     * views have been updated.
     */
    public void setFooterState(FooterState state) {
        switch (state) {
            case REFRESHING:
                footerText.setVisibility(View.VISIBLE);
                footerText.setText(R.string.loading);
                footerProgress.setVisibility(View.VISIBLE);
                showFooter();
                break;

            case VISIBLE:
                footerProgress.setVisibility(View.GONE);
                footerText.setVisibility(View.VISIBLE);
                footerText.setText(R.string.more);
                showFooter();
                break;

            case INVISIBLE:
                footerProgress.setVisibility(View.GONE);
                footerText.setVisibility(View.GONE);
                footerText.setText(R.string.more);
                hideFooter();
                break;

            default:
                break;
        }

        footerState = state;
    }

    /**
     * Adds the footer only when the list has none, so repeated VISIBLE or REFRESHING calls do not
     * add it twice.
     */
    private void showFooter() {
        if (getFooterViewsCount() == 0)
            addFooterView(footerView);
    }

    private void hideFooter() {
        removeFooterView(footerView);
    }

    //上拉更新布局
    private View footerView;

    private TextView footerText;

    private ProgressBar footerProgress;

    /**
     * Builds the header and footer once per instance. The order matters: the header views must be
     * found before setState fills them in, and the footer views before setFooterState hides the
     * footer. The layout listener is registered here because the header height is only known after
     * the first layout.
     */
    private void initLayout() {
        setVerticalFadingEdgeEnabled(false);

        // 头部布局 加载
        headerView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.head, null);
        // 取得头部布局中的控件
        headerContainer = (LinearLayout) headerView.findViewById(R.id.item_container);
        headerTipsText = (TextView) headerContainer.findViewById(R.id.head_tipsTextView);
        lastUpdatedText = (TextView) headerContainer.findViewById(R.id.head_lastUpdatedTextView);
        arrowImage = (ImageView) headerContainer.findViewById(R.id.head_arrowImageView);
        headerProgress = (ProgressBar) headerContainer.findViewById(R.id.head_progressBar);

        // 根据key 获得value
        // 下拉刷新
        pullLabel = getContext().getString(R.string.pull_to_refresh_pull_label);
        // 松开刷新
        releaseLabel = getContext().getString(R.string.pull_to_refresh_release_label);
        // 正在刷新
        refreshingLabel = getContext().getString(R.string.pull_to_refresh_refreshing_label);
        // 更新时间为
        lastUpdatedPattern = getContext().getString(R.string.ptr_last_updated);

        // 向上翻动画
        flipUpAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        // A linear 250 ms turn around the arrow's centre. Fill-after keeps the arrow at -180
        // degrees once it stops, so the flip-down animation can start from there.
        flipUpAnimation.setInterpolator(new LinearInterpolator());
        flipUpAnimation.setDuration(250);
        flipUpAnimation.setFillAfter(true);

        // 向下翻动画
        flipDownAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipDownAnimation.setInterpolator(new LinearInterpolator());
        flipDownAnimation.setDuration(250);
        flipDownAnimation.setFillAfter(true);

        // Added before any adapter is set so that it takes position 0. The touch code treats
        // getFirstVisiblePosition() == 0 as meaning the header is on screen.
        addHeaderView(headerView);
        // 下拉刷新
        setState(RefreshState.PULL_TO_REFRESH);
        verticalScrollBarEnabled = isVerticalScrollBarEnabled();

        footerView = LayoutInflater.from(getContext()).inflate(R.layout.list_footer, null);
        footerProgress = (ProgressBar) footerView.findViewById(R.id.foot_progressbar);
        footerText = (TextView)footerView.findViewById(R.id.foot_tipsTextView);


        headerContainer.getViewTreeObserver().addOnGlobalLayoutListener(new HeaderLayoutListener());
        // The base listeners go to the forwarders, because the public setters above only store the
        // caller's listeners.
        super.setOnItemClickListener(new ItemClickForwarder());
        super.setOnItemLongClickListener(new ItemLongClickForwarder());

        // Starts with the footer hidden and footerState set to INVISIBLE.
        setFooterState(FooterState.INVISIBLE);
    }

    /**
     * Records the margin at once and applies it in a posted runnable on the UI thread. Each call
     * posts its own runnable and they run in post order, so the last requested padding is the one
     * left on screen. The runnable applies the captured padding, not the field.
     */
    private void setHeaderPadding(final int padding) {
        logger.logDebug("setHeaderPadding=" + padding);
        headerPadding = padding;
        post(new Runnable() {
            public void run() {
                ((MarginLayoutParams) headerContainer.getLayoutParams()).setMargins(0, padding, 0, 0);
                // 请求布局重新刷新 自动会调用 onmesure
                headerContainer.setLayoutParams(headerContainer.getLayoutParams());
                invalidate();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        logger.logDebug("onTouchEvent event=" + event.getAction() + ",isRefreshable=" + refreshable);
        // While touchLocked is set and either a refresh is running or the view's own animation has
        // not ended, every event is consumed here and the list does not scroll.
        if (touchLocked &&
                (state == RefreshState.REFRESHING || (getAnimation() != null && !getAnimation().hasEnded()))) {
            return true;
        }

        // 刷新是否锁 下拉刷新 false 关闭刷新 true 打开刷新
        if (refreshable) {
            // Header dragging runs only when refreshable is set. In every case the event still
            // reaches ListView at the end, so normal scrolling continues.
            switch (event.getAction()) {
                // 按下
                case MotionEvent.ACTION_DOWN:
                    //刷新头
                    if (getFirstVisiblePosition() == 0) {
                        // A drag can move the header only if it starts with the first position,
                        // the header, on screen.
                        previousY = event.getY();
                    } else {
                        previousY = -1;
                    }
                    //按下时候 初始值
                    touchStartY = event.getY();
                    break;

                // 释放刷新
                case MotionEvent.ACTION_UP:
                    // A release acts only for a gesture that began at the top, and then only if
                    // the list is still at the top or the header was pulled far enough.
                    if (previousY != -1 && (state == RefreshState.RELEASE_TO_REFRESH
                            || getFirstVisiblePosition() == 0)) {
                        switch (state) {
                            // 回弹 隐藏头部
                            case PULL_TO_REFRESH:
                                // The header was pulled too little, so it is hidden again.
                                resetHeader();
                                break;
                            case RELEASE_TO_REFRESH:
                                //显示加载进度条
                                setState(RefreshState.REFRESHING);
                                // setState(REFRESHING) has already called the listener; this
                                // slides the header to its refreshing position.
                                animateHeaderPadding();
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    logger.logDebug("previousY=" + previousY + ",getFirstVisiblePosition()=" + getFirstVisiblePosition() + ",delta=" + (touchStartY - event.getY()));
                    // Small jitters are ignored. Example: with touchStartY 300, a move to y 304 is
                    // skipped (4 px), while a move to y 306 is handled.
                    if (previousY != -1 && getFirstVisiblePosition() == 0 && Math.abs(touchStartY - event.getY()) > pullDistanceLimit) {
                        float currentY = event.getY();
                        float movedY = currentY - previousY;
                        // Downward moves are divided by 1.7 so the header follows the finger more
                        // slowly, while upward moves are applied in full. Example: previousY 200
                        // and currentY 234 give 34 px, which becomes an offset of 20.
                        float dummySeekY = (movedY > 0) ? movedY / 1.7f : movedY;
                        previousY = currentY;
                        // The margin never goes below minus the header height, which is the fully
                        // hidden position. Example: with a header height of 100, headerPadding
                        // -100 and an offset of 20 give -80; an upward offset of -120 from there
                        // would give -200, which is clamped to -100.
                        int newHeaderPadding = Math.max(Math.round(dummySeekY + headerPadding), -headerContainer.getHeight());
                        logger.logDebug("newHeaderPadding=" + newHeaderPadding + ",state=" + state);
                        // Nothing changes while a refresh is running, and no layout is posted when
                        // the rounded margin is unchanged.
                        if (newHeaderPadding != headerPadding && state != RefreshState.REFRESHING) {
                            setHeaderPadding(newHeaderPadding);
                            // headerPadding already holds the new value at this point. A positive
                            // margin means the header is fully shown with extra space above it, so
                            // a release would refresh.
                            if (state == RefreshState.PULL_TO_REFRESH && headerPadding > 0) {
                                setState(RefreshState.RELEASE_TO_REFRESH);
                                arrowImage.clearAnimation();
                                arrowImage.startAnimation(flipUpAnimation);
                            } else if (state == RefreshState.RELEASE_TO_REFRESH && headerPadding < 0) {
                                // A negative margin returns the header to the pull state and
                                // rotates the arrow back.
                                setState(RefreshState.PULL_TO_REFRESH);
                                arrowImage.clearAnimation();
                                arrowImage.startAnimation(flipDownAnimation);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Animates the header's current layout margin, not headerPadding, to the refreshing target
     * over 700 ms, easing out. Each frame goes through setHeaderPadding, and both end and cancel
     * set the exact target so the header never stops between frames.
     */
    private void animateHeaderPadding() {
        final int startValue = ((MarginLayoutParams) headerContainer.getLayoutParams()).topMargin;
        final int targetPadding = getRefreshHeaderPadding();
        headerAnimator = ValueAnimator.ofInt(startValue, targetPadding).setDuration(700);
        headerAnimator.setInterpolator(new DecelerateInterpolator(1.4f));
        headerAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setHeaderPadding(targetPadding);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                setHeaderPadding(targetPadding);
            }
        });
        headerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = ((Integer) animation.getAnimatedValue()).intValue();
                logger.logDebug("onAnimationUpdate=" + value);
                setHeaderPadding(value);
            }
        });
        headerAnimator.start();

    }

    /**
     * Cancels any running margin animation, hides the header and returns to the pull state.
     * Because setHeaderPadding posts its change, the hide margin posted here runs after any margin
     * posted by the cancelled animator's callbacks.
     */
    private void resetHeader() {
        logger.logDebug("resetHeader=" + getFirstVisiblePosition() + ",getAnimation=" + getAnimation());
        if (headerAnimator != null) {
            headerAnimator.cancel();
            headerAnimator = null;
        }
        //可视的一个是0 按下刷新隐藏
        if (getFirstVisiblePosition() >= 0) {
            setHeaderPadding(-headerContainer.getHeight());
            // 下拉刷新
            setState(RefreshState.PULL_TO_REFRESH);
        }
    }

    /**
     * Swaps the arrow for the progress bar. Clearing the animation drops the fill-after rotation
     * before the arrow is hidden.
     */
    private void showRefreshingHeader() {
        headerProgress.setVisibility(View.VISIBLE);
        arrowImage.clearAnimation();
        arrowImage.setVisibility(View.INVISIBLE);
        headerTipsText.setText(refreshingLabel);
    }

    //表示整个刷新 列表的状态  判断是否加载是否刷新头
    private void setState(RefreshState s) {
        // Stores the state first, then updates the header views. With no RefreshListener,
        // REFRESHING immediately calls setState(PULL_TO_REFRESH), so the state never stays
        // REFRESHING; with a listener, it stays there until another call changes it.
        this.state = s;
        switch (state) {

            case PULL_TO_REFRESH:

                headerProgress.setVisibility(View.INVISIBLE);
                arrowImage.setVisibility(View.VISIBLE);
                headerTipsText.setText(pullLabel);

                // The time is shown only when showLastUpdated is set and a time has been recorded.
                // The pattern receives the formatted date as its single argument.
                if (showLastUpdated && lastUpdateTime != -1) {
                    //更新刷新时间
                    lastUpdatedText.setVisibility(View.VISIBLE);
                    lastUpdatedText.setText(String.format(lastUpdatedPattern, dateFormat.format(new Date(lastUpdateTime))));
                }
                break;

            case RELEASE_TO_REFRESH:
                headerProgress.setVisibility(View.INVISIBLE);
                arrowImage.setVisibility(View.VISIBLE);
                headerTipsText.setText(releaseLabel);
                break;

            case REFRESHING:

                showRefreshingHeader();
                // Stamped before the listener runs, so the time shown later is the moment the
                // refresh began.
                lastUpdateTime = System.currentTimeMillis();
                if (refreshListener == null) {
                    setState(RefreshState.PULL_TO_REFRESH);
                } else {
                    refreshListener.onRefresh();
                }
                break;

            default:
                break;
        }
    }

//=============================overrides=========================================================
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // 滑动item 设置刷新
        if (!scrollHandled) {
            // The header is hidden only once per scrollHandled reset, and only after it has been
            // measured and while no refresh is running.
            if (headerHeight > 0 && state != RefreshState.REFRESHING) {
                setHeaderPadding(-headerHeight);
            }
            scrollHandled = true;
        }
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        // getCount() includes the header and footer, so while the footer is shown the last
        // position is the footer itself. Tapping it switches the footer to loading before the
        // normal click dispatch.
        if (footerState != FooterState.INVISIBLE && position == getCount() - 1) {
            setFooterState(FooterState.REFRESHING);
        }
        return super.performItemClick(view, position, id);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Every new adapter counts as an update: the time is stamped and shown at once, regardless
        // of showLastUpdated.
        lastUpdateTime = System.currentTimeMillis();
        lastUpdatedText.setVisibility(View.VISIBLE);
        lastUpdatedText.setText(String.format(lastUpdatedPattern, dateFormat.format(new Date(lastUpdateTime))));
        super.setAdapter(adapter);
    }

//====================================listeners===========================================================

    private class ItemClickForwarder implements OnItemClickListener {

        /**
         * Clicks reach the caller only in PULL_TO_REFRESH, so taps are dropped while the header is
         * past the release point or refreshing. Clearing scrollHandled lets the next scroll hide
         * the header again.
         */
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            scrollHandled = false;
            if (itemClickListener != null && state == RefreshState.PULL_TO_REFRESH)
                itemClickListener.onItemClick(parent, view, position, id);
        }
    }

    private class ItemLongClickForwarder implements OnItemLongClickListener {

        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            scrollHandled = false;
            // Returns false, leaving the long press unconsumed, when there is no listener or the
            // state is not PULL_TO_REFRESH. Otherwise the caller's result is returned.
            return itemLongClickListener != null && state == RefreshState.PULL_TO_REFRESH
                    && itemLongClickListener.onItemLongClick(parent, view, position, id);
        }
    }

    //头 布局回调 监听
    private class HeaderLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        // 当整个布局被计算完的时候就会被调用,直到头有了高度为止
        @SuppressWarnings("deprecation")
        public void onGlobalLayout() {

            // 刷新头高度
            int h = headerContainer.getHeight();
            // A height of 0 means the header has not been laid out yet, so the listener waits for a
            // later layout.
            if (h > 0) {
                // Reached on the first layout that gives the container a height. It stores that
                // height, hides the header unless a refresh is running, and removes the listener
                // so this happens once per instance.
                headerHeight = h;
                if (headerHeight > 0 && state != RefreshState.REFRESHING) {

                    setHeaderPadding(-headerHeight);
                    requestLayout();
                }

                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    }

    /**
     * Top margin the header animates to when a refresh starts; 0 shows the whole header at the
     * top. Subclasses can override it to choose another resting position.
     */
    protected int getRefreshHeaderPadding() {
        return 0;
    }
}
