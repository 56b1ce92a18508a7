/*
 * Swaps the confirm and cancel button images between their focused and plain drawables as focus
 * moves, and closes the held CustomAlertDialog on request. The owner and context are stored at
 * construction. dismiss does nothing when no dialog is held, because it clears the reference after
 * closing one.
 */
package com.cyvolio.cloud.player.assistant;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.cyvolio.cloud.view.CustomAlertDialog;
import com.cyvolio.tvcloud.R;

public class ExitConfirmHelper {

	public interface DialogOwner {
	}

	private Context context;
	private CustomAlertDialog dialog;

	private DialogOwner owner = null;

	/**
	 * Casts the view to ImageView, so attach it only to image views; ids other than the two exit
	 * buttons are left unchanged.
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			ImageView imageView = (ImageView) view;
			if (hasFocus) {
				if (view.getId() == R.id.exit_confirm) {
					imageView.setImageResource(R.drawable.exit_confirm_focus);
				} else if (view.getId() == R.id.exit_cancel) {
					imageView.setImageResource(R.drawable.exit_cancel_focus);
				}
			} else {
				if (view.getId() == R.id.exit_confirm) {
					imageView.setImageResource(R.drawable.exit_confirm);
				} else if (view.getId() == R.id.exit_cancel) {
					imageView.setImageResource(R.drawable.exit_cancel);
				}
			}
		}
	};

	public ExitConfirmHelper(DialogOwner owner, Context context) {
		this.owner = owner;
		this.context = context;
	}

	public void dismiss() {
		if (this.dialog != null) {
			this.dialog.dismiss();
			this.dialog = null;
		}
	}

}
