/*
 * Same look and behaviour as ProgressBarDialog; the subclass adds no members.
 */
package com.cyvolio.cloud.view;

import android.content.Context;

/**
 * The progress dialog shown while a film is fetched for playback.
 */
public class LoadingDialog extends ProgressBarDialog {

	public LoadingDialog(Context context) {
		super(context);
	}
}
