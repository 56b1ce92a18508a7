/*
 * GridView that keeps its own logical focus index, currentPosition, and moves it with row and
 * column arithmetic when FocusHelper passes D-pad keys to handleDirectionKey, falling back to
 * focusSearch at the grid edges. requestLeftFocus and requestRightFocus record an EnterType;
 * getFirstChild uses it to pick the entry cell, the adapter wrapper uses it to play the enter
 * effect once, and losing focus resets it to NONE. The adapter is wrapped so that each bind of the
 * focused position reapplies selection, focus and scale. The drawing order puts that cell on top,
 * and the focus FocusHelper draws comes last.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.cyvolio.cloud.util.ClassLogger;

public class FocusGridView extends GridView implements FocusHelper.FocusDelegate {

    ClassLogger logger=new ClassLogger(FocusGridView.class);

    String tag=FocusGridView.class.getSimpleName();

    /**
     * 用于focus的helper
     */
    private FocusHelper focusHelper;


    /**
     * 当前的焦点位置
     */
    private int currentPosition=0;


    /**
     * Entry direction; read by getFirstChild and the adapter wrapper, and reset to NONE when the
     * grid loses focus.
     */
    FocusGridView.EnterType enterType = FocusGridView.EnterType.NONE;


    /**
     * When false, the focused cell is neither marked selected nor given focus on bind.
     */
    private boolean selectionEnabled = true;


    /**
     * True until the first getView; that first bind requests focus for the grid if an entry
     * direction is set, and nothing here sets it back to true.
     */
    private boolean pendingFocus=true;

    //包装原adapter，在getView时处理焦点
    private FocusAdapterWrapper adapterWrapper;


    @Override
    public boolean isInterceptEnabled() {
        return false;
    }

    public void setFocusListener(FocusParentLayout.FocusListener focusListener) {
        focusHelper.setFocusListener(focusListener);
    }


    /**
     * LEFT enters at position 0 and RIGHT at the end of the first row: 10 items in 4 columns give
     * 3, 2 items give 1, and an empty adapter gives -1, clamped to 0. NONE keeps the current
     * position. The returned child is indexed from the first visible position and is null when
     * that cell is not laid out.
     */
    @Override
    public View getFirstChild() {
        switch (enterType){
            case LEFT:
                currentPosition=0;
                break;
            case RIGHT:
                int count=getCount();
                int colnums=getNumColumns();
                if(count<colnums){
                    currentPosition=count-1;
                }else{
                    currentPosition=colnums-1;
                }
                currentPosition = currentPosition < 0 ? 0 : currentPosition;
                Log.e(tag,"getFirstChild mCurrentPosition = "+currentPosition+" count = "+count+" colnums = "+colnums);
                break;
        }
        setSelection(currentPosition);
        return getChildAt(currentPosition-getFirstVisiblePosition());
    }

    /**
     * 设置当前的焦点位置
     */
    public void setCurrentPosition(int position) {
        this.currentPosition = position;
    }

    /**
     * Reports the logical index rather than GridView's own selection.
     */
    @Override
    public int getSelectedItemPosition(){
        return currentPosition;
    }

    @Override
    public View getCurrentChild() {
        setSelection(currentPosition);
        // Child indexes are relative to the first visible row, so the scroll offset is subtracted
        // here, as in handleDirectionKey and getFirstChild.
        return getChildAt(currentPosition-getFirstVisiblePosition());
    }

    @Override
    public View handleDirectionKey(View currentView, KeyEvent keyEvent) {
        // Moves inside the grid when the target cell exists, otherwise hands off to focusSearch.
        // With 4 columns and 10 items, DOWN from 5 goes to 9, but DOWN from 6 would be 10, past
        // the end, so focus leaves the grid. LEFT stops at column 0, RIGHT stops at the last
        // column or the last item, and other keys return null.
        View frontView=null;
        switch (keyEvent.getKeyCode()){
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if(currentPosition+getNumColumns()<=getCount()-1){
                    currentPosition=currentPosition+getNumColumns();
                    setSelection(currentPosition);
                    frontView=getChildAt(currentPosition-getFirstVisiblePosition());
                }else{
                    frontView=focusSearch(View.FOCUS_DOWN);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if(currentPosition-getNumColumns()>=0){
                    currentPosition=currentPosition-getNumColumns();
                    setSelection(currentPosition);
                    frontView=getChildAt(currentPosition-getFirstVisiblePosition());
                }else{
                    frontView=focusSearch(View.FOCUS_UP);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if(currentPosition>0&&currentPosition%getNumColumns()!=0){
                    currentPosition--;
                    setSelection(currentPosition);
                    frontView=getChildAt(currentPosition-getFirstVisiblePosition());
                }else{
                    frontView=focusSearch(View.FOCUS_LEFT);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if(currentPosition<getCount()-1&&currentPosition%getNumColumns()!=getNumColumns()-1){
                    currentPosition++;
                    setSelection(currentPosition);
                    frontView=getChildAt(currentPosition-getFirstVisiblePosition());
                }else{
                    frontView=focusSearch(View.FOCUS_RIGHT);
                }
                break;
        }
        return frontView;
    }

    public enum EnterType {
        LEFT,RIGHT,NONE
    }


    public FocusGridView(Context context) {
        super(context);
        initFocusHelper();
    }

    public FocusGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFocusHelper();
    }

    public FocusGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFocusHelper();
    }

    /**
     * FocusHelper gets this grid as both its view and its delegate; custom drawing order is
     * enabled so that getChildDrawingOrder takes effect.
     */
    private void initFocusHelper(){
        focusHelper=new FocusHelper(this,this);
        setSelected(true);
        //设置child绘制顺序
        setChildrenDrawingOrderEnabled(true);
    }

    public void requestLeftFocus(){
        enterType= FocusGridView.EnterType.LEFT;
        requestFocus();
    }

    public void resetPosition(){
        currentPosition=0;
    }

    public void requestRightFocus(){
        enterType= FocusGridView.EnterType.RIGHT;
        requestFocus();
    }

    public void setSelectionEnabled(boolean enable){
        selectionEnabled = enable;
    }

    /**
     * Clears view focus first, then FocusHelper's focus state.
     */
    public void clearFocusInternal(){
        super.clearFocus();
        logger.logDebug("clearFocus");
        focusHelper.clearFocusState();
    }

    /**
     * A non-null adapter must be a BaseAdapter or the cast throws. The wrapper forwards observer
     * registration to the original adapter, so both the logging observer and the grid's own
     * observer listen on it directly.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if(adapter!=null) {
            adapterWrapper = new FocusAdapterWrapper((BaseAdapter) adapter);
            adapterWrapper.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    logger.logDebug("setAdapter onChanged=");
                }
            });
        }else {
            adapterWrapper=null;
        }
        super.setAdapter(adapterWrapper);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        logger.logDebug("onFocusChanged and direction = " + direction);
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        focusHelper.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // After this reset, an entry without requestLeftFocus or requestRightFocus makes
        // getFirstChild keep currentPosition, and the wrapper plays no enter effect.
        if (!gainFocus) {
            enterType= FocusGridView.EnterType.NONE;
        }
    }


    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The focus is drawn after the children so it sits above them.
        focusHelper.drawFocus(canvas);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        //用户点击的选中的viewPosition最后绘制。
        int focusIndex=currentPosition-getFirstVisiblePosition();
        // Swaps the focused child with the last slot so it draws on top: with 8 children and focus
        // at index 2, slot 7 draws child 2 and slot 2 draws child 7. A focused cell that is off
        // screen leaves the order unchanged.
        if(focusIndex<0||focusIndex>=childCount){
            return i;
        }
        if(i==childCount-1){
            i=focusIndex;
        }else if(i==focusIndex){
            i=childCount-1;
        }
        return i;
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // FocusHelper sees every key first; only keys it does not consume reach GridView.
        if (focusHelper.handleKeyEvent(event)) {
            return true;
        }else{
            logger.logDebug("dispatchKeyEvent super.dispatchKeyEvent");
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Wraps the caller's BaseAdapter, passing counts, items, ids and view types through and adding
     * focus handling in getView.
     */
    private class FocusAdapterWrapper extends BaseAdapter{

        BaseAdapter delegate;

        /**
         * Set once the enter effect has played for this wrapper; a new adapter gets a new wrapper
         * and plays the effect again.
         */
        private boolean entered = false;

        private FocusAdapterWrapper(BaseAdapter baseAdapter){
            delegate=baseAdapter;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            delegate.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            delegate.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return delegate.getCount();
        }

        @Override
        public Object getItem(int i) {
            return delegate.getItem(i);
        }

        @Override
        public long getItemId(int i) {
            return delegate.getItemId(i);
        }

        @Override
        public int getItemViewType(int position) {
            return delegate.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return delegate.getViewTypeCount();
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            if(pendingFocus){
                pendingFocus=false;
                if(enterType != EnterType.NONE){
                    requestFocus();
                }
            }
            View view=delegate.getView(i,convertView,viewGroup);
            if(currentPosition==i){
                logger.logDebug("getView mCurrentPosition="+ currentPosition +",mEnterType="+ enterType +",getFocusedChild()="+ getFocusedChild() +",hasFocus="+ hasFocus());
                setSelection(currentPosition);
                // The enter animation plays only once per wrapper; later binds of the focused cell
                // get a fixed 1.07 scale instead, except in a FocusedGridView, which marks its cells itself.
                if(enterType != EnterType.NONE&&!entered){
                    entered=true;
                    focusHelper.enterFocus(view);
                }else  if(hasFocus()&&!(FocusGridView.this instanceof FocusedGridView)){
                    view.setScaleX(1.07f);
                    view.setScaleY(1.07f);
                }
                if(selectionEnabled){
                    view.setSelected(true);
                    view.requestFocus();
                }
            }else{
                // Other positions are deselected and lose focus, so a recycled view keeps no state
                // from the cell it showed before.
                view.setSelected(false);
                view.clearFocus();
            }
            return view;
        }
    }

}
