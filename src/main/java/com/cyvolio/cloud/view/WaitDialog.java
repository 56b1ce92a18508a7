/*
 * Adds no members to ProgressBarDialog; its message stays empty unless setMessage is called.
 */
package com.cyvolio.cloud.view;

import android.content.Context;

/**
 * The progress dialog shown while a play source is being fetched; the text goes to the player's
 * own tip, so it usually carries no message.
 */
public class WaitDialog extends ProgressBarDialog {

	public WaitDialog(Context context) {
		super(context);
	}
}
