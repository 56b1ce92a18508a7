/*
 * Draws and animates a focus highlight that moves to an anchor view over a set number of frames,
 * while growing the newly focused view and shrinking the previously grown view back to scale 1.
 * Each draw pass advances the animation by one step while running: it increments step and
 * invalidates the host view, and that invalidation brings the next pass. The last step switches to
 * the focus drawable, resets the counters and keeps the anchor as the view to shrink next time.
 * Subclasses supply the highlight rectangles and an overlay through the abstract methods. Callers
 * set the drawables, anchor, scale and step count, then set running.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * 焦点动画辅助类，可以通过开关控制辅助类的独立功能，默认情况都开启
 */
public abstract class FocusScaleHelper {

	/**
	 * Shared by all instances through setScreenSize; 1080P makes setStepCount force a two-step
	 * animation.
	 */
	public enum ScreenSize {
		SCREEN_720P, SCREEN_1080P
	}

	private static ScreenSize screenSize = ScreenSize.SCREEN_720P;

	/**
	 * 扩展方式，线性扩展，中间开始扩展，边向中间扩展
	 */

	protected Drawable normalDrawable;
	private Drawable focusDrawable;
	private Context context;
	/**
	 * anchorView is the view being focused. scaledView is the view whose scale goes back toward 1
	 * during the next animation. hostView is invalidated after each step to request the next
	 * frame.
	 */
	private View anchorView, scaledView, hostView;
	private int scaleMode = 2; // 缩放方式0 other 2:水平缩放 3：竖直方向缩放
	private int offsetX = 30, offsetY = 30; // 扩大像素范围
	private float scaleX = 1, scaleY = 1;
	/**
	 * One-based animation progress: each stepping frame increments it, and finishStep resets it to
	 * 1.
	 */
	private int step = 1;
	private int stepCount = 6;
	/**
	 * previousRect is where interpolation starts and is refreshed from computeFocusRect(true) when
	 * idle or finished. targetRect and currentRect hold the rectangle last chosen and last drawn.
	 */
	private Rect currentRect, previousRect, targetRect;
	private boolean running = false;
	/**
	 * True until the first stepping frame of an animation, which picks the target rectangle;
	 * finishStep sets it back to true.
	 */
	private boolean firstFrame = true;
	/**
	 * midStep is the last step of the first half in mode 1, and halfStepCount is the length of
	 * each half; setStepCount recomputes both.
	 */
	private int midStep = 2;
	private int halfStepCount = 2;
	private int mode = 1; //扩展模式(focus扩展模式选择) 0:线性 1:中间开始 2:边缘
	private int drawMode = 0; //绘制模式，焦点在item上时，选择不同的绘制方法
	private Rect normalPadding = new Rect();
	private Rect focusPadding;
	private Rect visibleBounds = new Rect(); 
	private boolean paused = false;
	/**
	 * Set only by finishStep and cleared when the next animation steps, so idle redraws after an
	 * animation keep drawing focusDrawable and the overlay.
	 */
	private boolean zooming = false;
	private boolean focused = false;
	private boolean animateEnabled = false;
	private boolean scaleEnabled = true;
	private boolean restoreEnabled = true;

	public void draw(Canvas canvas) {

		// A mode outside 0 to 2 draws nothing.
		if (mode == 0) {
			drawLinear(canvas);
		}else if( 1 == mode ){
			drawMidBased(canvas);
		}else if( 2 == mode ){
			drawEdgeBased(canvas);
		}
	}

	/**
	 * 控制缩放的开关
	 */
	public void setScaleEnabled(boolean enabled){
		this.scaleEnabled = enabled;
	}
	
	public void setRestoreEnabled(boolean enabled){
		this.restoreEnabled = enabled;
	}
	
	public boolean isZooming() {
		return this.zooming;
	}

	/**
	 * 界面切换的时候要先设置pause,防止绘制
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void setNormalVisible(boolean visible, boolean restart) {
		this.normalDrawable.setVisible(visible, restart);
	}

	public void setFocusVisible(boolean visible, boolean restart) {
		this.focusDrawable.setVisible(visible, restart);
	}

	public void setScaledView(View view) {

		this.scaledView = view;
	}

	public void setAnimateEnabled(boolean enabled) {
		this.animateEnabled = enabled;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public boolean isRunning() {
		return this.running;
	}

	public void setNormalDrawable(int drawableResId) {
		// Needs the context from the constructor. Until this runs, normalPadding is an empty Rect,
		// so the normal padding getters return 0.
		this.normalDrawable = this.context.getResources().getDrawable(
				drawableResId);
		this.normalPadding = new Rect();
		this.normalDrawable.getPadding(this.normalPadding);
	}

	public void setFocusDrawable(int drawableResId) {
		this.focusDrawable = this.context.getResources().getDrawable(
				drawableResId);
		
		// focusPadding stays null until this runs, so the focus padding getters need this call
		// first.
		this.focusPadding = new Rect();
		this.focusDrawable.getPadding(this.focusPadding);
	}

	public FocusScaleHelper(Context context, View hostView) {

		this.context = context;
		this.hostView = hostView;
	}

	public void setScale(float sx, float sy) {

		scaleX = sx;
		scaleY = sy;
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public Rect getCurrentRect() {

		return currentRect;
	}

	public void setDrawMode(int mode) {
		
		// drawMode 0 lets the overlay be drawn and rules out interpolation; finishStep resets it
		// to 0. Writes here and reads in getDrawMode share this object's lock.
		synchronized (this) {
			this.drawMode = mode;
		}
	}
	
	public int getDrawMode(){
		
		synchronized (this) {
			return this.drawMode;
		}
	}
	
	/**
	 * 获取焦点有效的可见区域
	 */
	public int getVisibleLeft(){
		return this.visibleBounds.left;
	}

	public int getVisibleRight(){
		return this.visibleBounds.right;
	}

	public int getVisibleTop(){
		return this.visibleBounds.top;
	}

	public int getVisibleBottom(){
		return this.visibleBounds.bottom;
	}
	
	public int getNormalPaddingLeft(){
		return this.normalPadding.left;
	}

	public int getNormalPaddingRight(){
		return this.normalPadding.right;
	}

	public int getNormalPaddingTop(){
		return this.normalPadding.top;
	}

	public int getNormalPaddingBottom(){
		return this.normalPadding.bottom;
	}
	
	public int getFocusPaddingLeft(){
		return this.focusPadding.left;
	}

	public int getFocusPaddingRight(){
		return this.focusPadding.right;
	}

	public int getFocusPaddingTop(){
		return this.focusPadding.top;
	}

	public int getFocusPaddingBottom(){
		return this.focusPadding.bottom;
	}
	
	public void setFocused(boolean focused){
		this.focused = focused;
	}
	
	public boolean isFocused(){
		return this.focused;
	}
	
	/**
	 * 设置终端屏幕尺寸
	 */
	public static void setScreenSize(ScreenSize size){
	
		screenSize = size;
	}
	
	/**
	 * 设置动画的分步数，如果终端是1080P屏幕，则直接进行2步操作
	 */
	public void setStepCount(int count){
		
		// The 1080P check happens here, so setScreenSize must come before this call to take
		// effect.
		if( screenSize == ScreenSize.SCREEN_1080P ){
			
			count = 2; 
		}
		
		this.stepCount = count;
		
		// Example: 6 gives halfStepCount 3 and midStep 3, while 5 gives halfStepCount 2 and
		// midStep 3, so the odd middle step belongs to the first half.
		if( this.stepCount % 2 == 0 ){
			
			this.halfStepCount = this.stepCount/2;
			this.midStep = this.halfStepCount;
		}else{			
			this.halfStepCount = this.stepCount/2;
			this.midStep = this.halfStepCount+1;
		}
	}

	public void setAnchorView(View view) {
	
		if( view != null ){
		
			Rect rect = new Rect();
			
			view.getGlobalVisibleRect(rect);
			
		}
		this.anchorView = view;
	}

	public View getAnchorView() {
		
		if( this.anchorView != null ){
			
			Rect rect = new Rect();
			
			this.anchorView.getGlobalVisibleRect(rect);
		}

		return anchorView;
	}

	private void drawLinear(Canvas canvas) {

		View anchor = this.getAnchorView();

		if (anchor == null) {
			
			return;
		}

		// While running and short of the last step, the first frame picks the target rectangle and
		// later frames only advance. step == stepCount finishes the animation. Otherwise the idle
		// branch redraws and keeps previousRect at the focus rectangle, so the next animation
		// starts from there.
		if (step < stepCount && this.running) {

			if (firstFrame) {
				stepForward(canvas, true, true);
			} else {
				stepTowardFocus(canvas, true, true);
			}

		} else if (step == stepCount) {

			finishStep(canvas, true, true);
		} else {
			// drawCurrent returns early when paused, but previousRect is still refreshed here.
			if( isFocused() ){
				
				drawCurrent(canvas, false);
				
				previousRect = computeFocusRect(true);
			}
		}
	}

	private void drawMidBased(Canvas canvas){
		
		View anchor = this.getAnchorView();
		
		if (anchor == null) {
			
			return;
		}
		
		// Splits the animation in two. Up to midStep the old view shrinks and the highlight may
		// interpolate, with no growing. After midStep the anchor grows and drawNormal is used.
		// With stepCount 6 and midStep 3, steps 1 to 3 form the first half, steps 4 and 5 the
		// second, and step 6 completes the growth.
		boolean backToNormal = step > midStep?true:false;
		boolean drawRemaining = !backToNormal?true:false;
		if (step < stepCount && this.running) {
			
			if (firstFrame) {
				stepForward(canvas, backToNormal,  drawRemaining);
			} else {
				stepTowardFocus(canvas, backToNormal,  drawRemaining);
			}
			
		} else if (step == stepCount) {
			
			finishStep(canvas, backToNormal, drawRemaining);
		} else {
			if( !paused && isFocused() ){
			
				drawCurrent(canvas, false);
			
				previousRect = computeFocusRect(true);
			}
		}
	}
	
	private void drawEdgeBased(Canvas canvas){
		
		View anchor = this.getAnchorView();
		
		if (anchor == null) {
			
			return;
		}
		
		// Grows the anchor from the first step and never interpolates, because drawFlag stays
		// false.
		boolean backToNormal = true;
		boolean drawRemaining = false;
		if (step < stepCount && this.running) {
			
			if (firstFrame) {
				stepForward(canvas, backToNormal,  drawRemaining);
			} else {
				stepTowardFocus(canvas, backToNormal,  drawRemaining);
			}
			
		} else if (step == stepCount) {
			
			finishStep(canvas, backToNormal, drawRemaining);
		} else {
			if( !paused && isFocused() ){
			
				drawCurrent(canvas, false);
			
				previousRect = computeFocusRect(true);
			}
		}
	}
	
	private void stepForward(Canvas canvas, boolean scale, boolean drawFlag) {

		float sx = this.scaleX;
		float sy = this.scaleX;
		
		boolean useFocusRect = drawFlag;
		// Mode 1 always targets the normal rectangle; other modes target the focus rectangle only
		// when drawFlag is true.
		if( 1 == this.mode ){
			
			useFocusRect = false;
		}
		
		zooming = false;
		
		if (useFocusRect) {
			targetRect = computeFocusRect(!useFocusRect);
		} else {
			targetRect = computeNormalRect(false);
		}
		currentRect = targetRect;
		
		updateScale(scale);

		if( this.isFocused() ){
			drawCurrent(canvas, drawFlag);
		}

		firstFrame = false;
		step++;
		
		// The invalidation requests another draw pass, and that pass performs the next step;
		// without it the animation waits for an unrelated redraw.
		hostView.invalidate();
	}

	private void stepTowardFocus(Canvas canvas, boolean scale, boolean drawFlag) {

		zooming = false;
		
		updateScale(scale);
		
		if( this.isFocused() ){
		
			drawCurrent(canvas, drawFlag);
		}
		
		step++;
		
		hostView.invalidate();
	}

	private void finishStep(Canvas canvas, boolean scale, boolean drawFlag) {

		zooming = true;
		
		updateScale(scale);
		
		if( this.isFocused() ){
		
			drawCurrent(canvas, drawFlag);
		}

		// These resets send the draw methods to their idle branch until running is set again. The
		// anchor becomes scaledView, so the next animation shrinks it back.
		step = 1;
		// The next animation restores this view only if scaling was enabled at this point.
		restoreEnabled = this.scaleEnabled;
		scaledView = this.getAnchorView();
		running = false;
		firstFrame = true;
		previousRect = computeFocusRect(true);
		
		setDrawMode(0);
	}
	
	private void scaleViewByStep(){
		
		
		View view = this.getAnchorView();
		if (view != null) {
			
			// Grows the anchor by the fraction step/count of the extra scale. Mode 1 counts only
			// the steps past midStep, out of halfStepCount: with stepCount 6 and scaleX 1.2, step
			// 4 gives 1 + 0.2 * 1 / 3 ≈ 1.067 and step 6 gives 1.2.
			float sx = this.scaleX - 1.0f;
			float sy = this.scaleY - 1.0f;
			
			int count = stepCount;
			int step = this.step;
			
			if( 1 == this.mode ){
				count = this.halfStepCount;
				step = this.step - this.midStep;
				if( step <= 0 ){
					return;
				}
			}

			sy = sy * step / count;
			sx = sx * step / count;

			sy += 1.0f;
			sx += 1.0f;

			view.setScaleX(sx);
			view.setScaleY(sy);
		}
	}

	private void scaleViewByRemaining() {

		if( scaledView != null ){
			
			float sx = this.scaleX - 1.0f;
			float sy = this.scaleY - 1.0f;
			
			int count = stepCount;
			int step = this.step;
			if( 1 == this.mode ){
				count = this.halfStepCount;
				if( step > count ){
					return;
				}
			}
			
			// The previous view loses scale as steps pass: with count 3 and scale 1.2, step 1
			// gives 1 + 0.2 * 2 / 3 ≈ 1.133 and step 3 gives exactly 1. In mode 1 it is left alone
			// after the first half.
			int remaining = count - step;

			sx = sx * remaining / count;
			sy = sy * remaining / count;

			sx += 1.0f;
			sy += 1.0f;
			
			scaledView.setScaleX(sx);
			scaledView.setScaleY(sy);
		}
	}
	
	private void updateScale(boolean scale){
		

		// Growing needs focus, the scale flag and scaleEnabled. Restoring the previous view does
		// not depend on focus.
		if( isFocused() && scale && scaleEnabled ){
			scaleViewByStep();
		}

		if( restoreEnabled ){

			scaleViewByRemaining();
		}
	}
	private void drawCurrent(Canvas canvas, boolean drawFlag) {

		if( paused ){
			return;
		}
		
		// Interpolation needs drawFlag, animateEnabled, a previous rectangle, a non-zero drawMode
		// and no zooming; every other case draws at the normal rectangle.
		if (drawFlag && animateEnabled && previousRect != null && this.getDrawMode() != 0 ) {
			
			if( !this.isZooming() )
				drawInterpolated(canvas);
			else
				this.drawNormal(canvas);
		} else {
			this.drawNormal(canvas);
		}
	}

	private void drawNormal(Canvas canvas) {

		float sx = this.scaleX - 1.0f;
		float sy = this.scaleY - 1.0f;
		int count = stepCount;
		int step = this.step;
		sx = sx * step / count;
		sy = sy * step / count;
		sx += 1.0f;
		sy += 1.0f;
		
		// The result of computeNormalRect(true) becomes both target and current; a null result
		// draws nothing.
		Rect rect = computeNormalRect(true);

		if (rect != null) {

			targetRect = rect;
			currentRect = rect;
			
			if( this.isZooming() ){
				focusDrawable.setBounds(rect);
				focusDrawable.draw(canvas);
				focusDrawable.setVisible(true, true);
			}else{
				
				normalDrawable.setBounds(rect);
				normalDrawable.draw(canvas);
				normalDrawable.setVisible(true, true);
				
			}

			// While drawMode is non-zero, the overlay appears only when zooming.
			if (anchorView != null && canvas != null && (drawMode == 0 || isZooming()) ) {
				drawFocusOverlay(canvas);
			}
		}
	}

	private void drawInterpolated(Canvas canvas) {

		Rect ir = new Rect();

		int count = stepCount;
		if (1 == this.mode)
			count = midStep;

		// Moves each edge the fraction step/count of the way from previousRect to targetRect,
		// using integer division: left 100 to 400 at step 1 of 3 gives 100 + 300 * 1 / 3 = 200.
		// Mode 1 divides by midStep, so the move completes at the middle step.
		int dl = targetRect.left - previousRect.left;
		int dr = targetRect.right - previousRect.right;
		int dt = targetRect.top - previousRect.top;
		int db = targetRect.bottom - previousRect.bottom;

		ir.left = previousRect.left + dl * step / count;
		ir.right = previousRect.right + dr * step / count;
		ir.top = previousRect.top + dt * step / count;
		ir.bottom = previousRect.bottom + db * step / count;

		currentRect = ir;

		normalDrawable.setBounds(ir);
		normalDrawable.draw(canvas);
		normalDrawable.setVisible(true, true);

		if (anchorView != null && canvas != null
				&& (drawMode == 0 || isZooming() )) {
			drawFocusOverlay(canvas);
		}
	}

	/**
	 * range is passed false when picking an animation target, and true for drawing and for
	 * tracking previousRect.
	 */
	public abstract Rect computeNormalRect(boolean range);

	public abstract Rect computeFocusRect(boolean range);
	
	public abstract void drawFocusOverlay(Canvas canvas);

	/**
	 * Adds a fixed pixel margin to one dimension and applies the ratio to both axes: in mode 2,
	 * width 300 with offsetX 30 gives 330 / 300 = 1.1, and mode 3 does the same with height and
	 * offsetY. Needs a non-null, measured anchor; a zero size makes the float division infinite.
	 */
	public void computeScale() {

		if (2 == scaleMode || 3 == scaleMode) {

			View anchor = this.getAnchorView();

			int[] location = new int[2];

			anchor.getLocationOnScreen(location);

			int w = anchor.getWidth();
			int h = anchor.getHeight();

			if (2 == scaleMode) {
				scaleX = (float) (offsetX + w) / w;
				scaleY = scaleX;
			} else if (3 == scaleMode) {
				scaleX = (float) (offsetY + h) / h;
				scaleY = scaleX;
			}
		}
	}
}
