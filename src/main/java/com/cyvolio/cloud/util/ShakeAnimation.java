/*
 * Animation that shakes a view along one axis by offsetting it with a sine wave.
 */
package com.cyvolio.cloud.util;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

public class ShakeAnimation extends Animation {
	
	public enum ShakeDirection{
		UP_DOWN, LEFT_RIGHT,
	}
	private ShakeDirection direction;
	
	public ShakeAnimation(ShakeDirection direction){
		this.direction = direction;
	}
	
	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight){
		super.initialize(width, height, parentWidth, parentHeight);
		// Because these are set in initialize, the 500 ms linear timing overrides any earlier
		// setDuration or setInterpolator.
		setDuration(500);
		setInterpolator(new LinearInterpolator());
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		Matrix m = t.getMatrix();
		switch (direction) {
		case UP_DOWN:
			// The offset is 10·sin(10t) pixels for t from 0 to 1. That covers 10 radians, about
			// 1.6 swings with a peak of ±10 px, and ends near -5.4 px.
			m.setTranslate(0.0f, (float) (10.0f * Math.sin(interpolatedTime * 10)));
			break;
		case LEFT_RIGHT:
			m.setTranslate((float) (10.0f * Math.sin(interpolatedTime * 10)), 0.0f);
			break;
		default:
			break;
		}
		super.applyTransformation(interpolatedTime, t);
	}
}
