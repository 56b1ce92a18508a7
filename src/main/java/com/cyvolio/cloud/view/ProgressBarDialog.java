/*
 * Builds its layout in code: a horizontal LinearLayout holding the default ProgressBar and then a
 * TextView, set as the dialog's content in the constructor. setMessage only changes that TextView,
 * so it works before or after show().
 */
package com.cyvolio.cloud.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinning progress bar with a message beside it, shown while something loads.
 */
public class ProgressBarDialog extends BaseDialog {

	private TextView message;

	public ProgressBarDialog(Context context) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.addView(new ProgressBar(context));
		message = new TextView(context);
		layout.addView(message);
		setContentView(layout);
	}

	public void setMessage(CharSequence text) {
		message.setText(text);
	}
}
