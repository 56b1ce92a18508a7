/*
 * RelativeLayout container that hands focus movement and focus drawing to a FocusHelper built
 * without a delegate: key events go to the helper first, focus changes are forwarded to it, and
 * the focus is drawn after the children. Entry from a side picks the only child, or the child
 * tagged for the top-left or top-right corner. It passes that child to the helper as the enter
 * target before requesting focus. Entering from the right also slides scrollX back to 0 from an
 * offset past the screen edge.
 */
package com.cyvolio.cloud.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.widget.focus.FocusEvents;

public class FocusParentLayout extends RelativeLayout{

    ClassLogger logger=new ClassLogger(FocusParentLayout.class);


    FocusHelper focusHelper;

    public FocusParentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFocusHelper();
    }

    public FocusParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFocusHelper();
    }

    public FocusParentLayout(Context context) {
        super(context);
        initFocusHelper();
    }


    public void setHorizontalScrollView(HorizontalScrollView horizontalScrollview) {
        focusHelper.setHorizontalScrollView(horizontalScrollview);
    }


    public void setFocusListener(FocusListener focusListener) {
        focusHelper.setFocusListener(focusListener);
    }

    private void initFocusHelper(){
        focusHelper=new FocusHelper(this,null);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        focusHelper.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        focusHelper.drawFocus(canvas);
    }

    public void resetFocus(){
        focusHelper.resetFocus();
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        focusHelper.setSelectionEnabled(selectionEnabled);
    }

    /**
     * Screen location and scroll are read only for logging and as the animation start; after
     * focusHelper.resetScroll runs, scrollX eases from its current value to 0 over 200 ms.
     */
    public void resetScroll() {
        int[] locationOnScreen = new int[2];
        this.getLocationOnScreen(locationOnScreen);
        int scrollX = getScrollX();
        logger.logDebug("parentLayout resetScroll and locationOnScreen:" + locationOnScreen[0] + "-" + locationOnScreen[1] + " and scrollx:" + scrollX);
        logger.logDebug("resetScroll getleft=" + this.getLeft() + " right:" + this.getRight() + " top:" + this.getTop() + " botttom:" + this.getBottom());

        focusHelper.resetScroll();
        ValueAnimator anim = ObjectAnimator.ofInt(this, "scrollX", scrollX, 0)
                .setDuration(200);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();
    }

    public void restoreFocus() {
        focusHelper.restoreFocus();
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        logger.logDebug("onKeyDownKeyEvent event:" + event.getKeyCode());
        if (focusHelper.handleKeyEvent(event)) {
            return true;
        }else{
            return super.dispatchKeyEvent(event);
        }
    }


    /**
     * Clears view focus, then the helper's focus state.
     */
    public void clearFocusInternal(){
        super.clearFocus();
        logger.logDebug("clearFocus");
        focusHelper.clearFocusState();
    }

    public void requestLeftFocus(){
        View view=getChildAt(0);
        // With exactly one child that child is used; otherwise the tagged view is searched in this
        // layout and its descendants, and null reaches the helper if no view has the tag.
        if(getChildCount()!=1){
            view=findViewWithTag("TAG_TOP_LEFT");
        }
        logger.logDebug("requestLeftFocus view ="+view);
        focusHelper.setEnterTarget(view, FocusGridView.EnterType.LEFT);
        requestFocus();
    }

    public void requestRightFocus(){
        int width=getResources().getDisplayMetrics().widthPixels;//屏幕的宽度
        logger.logDebug("requestRightFocus width =="+getWidth()+"  screenwidth="+width+" demine=="+FocusHelper.edgeOffset);
        final int[] locationOnScreen = new int[2];
        this.getLocationOnScreen(locationOnScreen);
        logger.logDebug("requestRightFocus  and locationOnScreen:" + locationOnScreen[0] + "-" + locationOnScreen[1]);
        int itemWidth = getWidth();//布局的宽度
        // The amount by which the layout overhangs the screen, plus the helper's edge offset: a
        // 2400 px layout on a 1920 px screen with an edge offset of 60 gives 540, and scrollX
        // animates from 540 back to 0.
        int target = (int) ((itemWidth) - width+FocusHelper.edgeOffset);
        View view=getChildAt(0);
        if(getChildCount()!=1){
            view=findViewWithTag("TAG_TOP_RIGHT");
        }
        ValueAnimator anim = android.animation.ObjectAnimator.ofInt(this, "scrollX", target, 0).setDuration(200);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();
        logger.logDebug("requestRightFocus view ="+view+"  scrollX="+getScaleX());
        focusHelper.setEnterTarget(view, FocusGridView.EnterType.RIGHT);
        requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        logger.logDebug("onKeyDownKeyEvent onKeyDownevent:" + event.getKeyCode());
        // The right-key search result is only logged; every key still goes on to RelativeLayout.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                View nextView = this.focusSearch(FOCUS_RIGHT);
                logger.logDebug("onKeyDown view is ===" + nextView);
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Callback passed to the helper through setFocusListener, which receives a
     * FocusEvents.KeyEndType.
     */
    public interface FocusListener {
        void onFocusTarget(FocusEvents.KeyEndType keyType);
    }

}
