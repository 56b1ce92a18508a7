/*
 * The Builder collects the message, the button texts and the listeners, and create() inflates the
 * layout, fills it and wires the buttons into a new dialog. Each create() call makes a fresh
 * dialog and view, and the builder keeps its settings, so one builder can produce several
 * identical dialogs.
 */
package com.cyvolio.cloud.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.tvcloud.R;

/**
 * A message with up to two buttons (R.layout.dialog_alert_with_button): the negative one on
 * btn_red, the positive one on btn_green. A button closes the dialog, then tells its listener.
 */
public class CustomAlertDialog extends Dialog {

	public CustomAlertDialog(Context context) {
		super(context, R.style.alertdialog);
	}

	public static class Builder {
		private Context context;
		private CharSequence message;
		private CharSequence positiveText;
		private CharSequence negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		/**
		 * Reads the builder's values at call time, so setters called afterwards do not reach a
		 * dialog that is already created.
		 */
		public CustomAlertDialog create() {
			final CustomAlertDialog dialog = new CustomAlertDialog(context);
			View view = LayoutInflater.from(context).inflate(R.layout.dialog_alert_with_button, null);
			((TextView) view.findViewById(R.id.dialog_content)).setText(message);
			// The which code travels to the listener, so one listener passed to both setters can
			// tell which button was pressed.
			bindButton(dialog, (TextView) view.findViewById(R.id.btn_green), positiveText, positiveListener,
					DialogInterface.BUTTON_POSITIVE);
			bindButton(dialog, (TextView) view.findViewById(R.id.btn_red), negativeText, negativeListener,
					DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(view);
			return dialog;
		}

		/** A button without text is hidden. */
		private void bindButton(final CustomAlertDialog dialog, TextView button, CharSequence text,
				final DialogInterface.OnClickListener listener, final int which) {
			// Only null hides the button; an empty text still shows an empty button.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismissed before the listener runs, so the dialog closes even when no
					// listener was given.
					dialog.dismiss();
					if (listener != null) {
						listener.onClick(dialog, which);
					}
				}
			});
		}
	}
}
