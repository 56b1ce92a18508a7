/*
 * Subclasses only add a content view; the style and the outside-touch rule set here apply to every
 * one of them.
 */
package com.cyvolio.cloud.view;

import android.app.Dialog;
import android.content.Context;

import com.cyvolio.tvcloud.R;

/**
 * Base of the app's wait dialogs: a frameless, dimmed window (R.style.processDialog) that a touch
 * outside leaves open; Back closes it.
 */
public class BaseDialog extends Dialog {

	public BaseDialog(Context context) {
		super(context, R.style.processDialog);
		setCanceledOnTouchOutside(false);
	}
}
