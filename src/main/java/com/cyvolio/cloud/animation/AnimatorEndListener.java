/*
 * Supplies empty start, cancel and repeat callbacks, leaving onAnimationEnd as the one method a
 * subclass must write.
 */
package com.cyvolio.cloud.animation;

import android.animation.Animator;

/**
 * An animator listener for callers that only act when the animation ends.
 */
public abstract class AnimatorEndListener implements Animator.AnimatorListener {

	@Override
	public void onAnimationStart(Animator animation) {
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}
}
