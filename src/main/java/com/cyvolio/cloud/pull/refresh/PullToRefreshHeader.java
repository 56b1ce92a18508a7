/*
 * A pull-to-refresh header view that inflates its layout into itself and switches a tip text, an
 * arrow and a progress bar between three states: pull, release and refreshing. The caller drives
 * it through showPull, showRelease and showRefreshing as the gesture goes on. Each state sets the
 * text to the string given at construction and resets any running arrow animation before starting
 * its own.
 */
package com.cyvolio.cloud.pull.refresh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvolio.tvcloud.R;

public class PullToRefreshHeader extends FrameLayout {

	private final ProgressBar progressBar;
	private final ImageView arrowImage;
	private final TextView tipText;
	private String pullText;
	private String releaseText;
	private String refreshingText;

	private final Animation rotateUpAnim;
	private final Animation rotateDownAnim;

	public PullToRefreshHeader(Context context, int mode, String pullText, String releaseText, String refreshingText) {
		super(context);
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		// Inflating with this as the root attaches the layout's children to this FrameLayout, so
		// the returned container is this view and the lookups below find its children.
		ViewGroup headerContainer = (ViewGroup) layoutInflater.inflate(R.layout.pull_to_refresh_header, this);
		tipText = (TextView) headerContainer.findViewById(R.id.pull_to_refresh_text);
		arrowImage = (ImageView) headerContainer.findViewById(R.id.pull_to_refresh_image);
		progressBar = (ProgressBar) headerContainer.findViewById(R.id.pull_to_refresh_progress);
		final LinearInterpolator interpolator = new LinearInterpolator();
		// Rotates about the arrow's centre from 0 to -180 degrees in 150 ms at constant speed;
		// fillAfter keeps the final angle, so the arrow stays flipped after the animation ends.
		rotateUpAnim = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateUpAnim.setInterpolator(interpolator);
		rotateUpAnim.setDuration(150);
		rotateUpAnim.setFillAfter(true);
		// Mirror of the up rotation, turning the arrow from -180 back to 0 so showRelease can undo
		// showPull's flip.
		rotateDownAnim = new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateDownAnim.setInterpolator(interpolator);
		rotateDownAnim.setDuration(150);
		rotateDownAnim.setFillAfter(true);
		this.pullText = pullText;
		this.releaseText = releaseText;
		this.refreshingText = refreshingText;
		// Mode 2 starts with the down arrow; any other value, for example 1, uses the up arrow.
		switch (mode) {
		case 2:
			arrowImage.setImageResource(R.drawable.pulltorefresh_down_arrow);
			break;
		default:
			arrowImage.setImageResource(R.drawable.pulltorefresh_up_arrow);
			break;
		}
	}

	public void showPull() {
		tipText.setText(pullText);
		// Clearing first stops a fill-after rotation that may still be held, so the new rotation
		// starts from its own start angle.
		arrowImage.clearAnimation();
		arrowImage.startAnimation(rotateUpAnim);
	}

	public void showRefreshing() {
		tipText.setText(refreshingText);
		arrowImage.clearAnimation();
		// The arrow is hidden rather than gone, so the header keeps its size while the spinner
		// replaces it.
		arrowImage.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
	}

	public void showRelease() {
		tipText.setText(releaseText);
		arrowImage.clearAnimation();
		arrowImage.startAnimation(rotateDownAnim);
	}

	public void setTextColor(int color) {
		tipText.setTextColor(color);
	}

}
