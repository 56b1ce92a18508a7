/*
 * Shows a bad-network prompt with quit and wait buttons once a delay passes without the prompt
 * being suppressed. startTimeout closes any open prompt, clears enabled and posts TimeoutTask
 * after timeoutMillis. cancelTimeout removes the pending task, and setEnabled(true) turns any task
 * that still runs into a no-op. Quit reports onQuit, while wait or the back key report onWait, and
 * each path closes the prompt through dismissDialog.
 */
package com.cyvolio.cloud.player.assistant;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.tvcloud.R;

public class NetworkWaitDialog {

	public interface ActionCallback {
		public void onQuit();

		public void onWait();
	}

	public interface ShowListener {
		public void onShown();
	}

	/**
	 * 20000 ms, so the prompt appears 20 seconds after the latest startTimeout call.
	 */
	private int timeoutMillis = 20000;
	/**
	 * True suppresses the prompt, because TimeoutTask returns at once while it is set.
	 */
	private boolean enabled;
	private Context context;
	private ActionCallback callback = null;
	private TimeoutTask timeoutTask = new TimeoutTask();

	/**
	 * Used only to post TimeoutTask; a Handler built this way runs tasks on the constructing
	 * thread's Looper, which is where the dialog gets created.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	private ShowListener listener;
	private Dialog dialog;

	public NetworkWaitDialog(ActionCallback callback, Context context) {
		this.callback = callback;
		this.context = context;
		this.enabled = true;
	}

	public void setListener(ShowListener listener) {
		this.listener = listener;
	}

	/**
	 * Also closes any visible prompt, whatever the new value.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		dismissDialog();
	}

	public void dismissDialog() {
		if (this.dialog != null) {
			this.dialog.dismiss();
			this.dialog = null;
		}
	}

	public void startTimeout() {
		this.dismissDialog();
		this.enabled = false;
		// Removing first keeps a single pending task, so calls at 0 s and again at 5 s show the
		// prompt at 25 s, not at 20 s.
		handler.removeCallbacks(timeoutTask);
		handler.postDelayed(timeoutTask, timeoutMillis);
	}

	public void cancelTimeout() {
		handler.removeCallbacks(timeoutTask);
	}

	class TimeoutTask implements Runnable {

		@Override
		public void run() {
			if (NetworkWaitDialog.this.enabled) {
				return;
			}
			// Builds a dialog only when none is held, so a task running while one is open does
			// nothing.
			if (NetworkWaitDialog.this.dialog == null) {
				NetworkWaitDialog.this.dialog = new Dialog(
						NetworkWaitDialog.this.context, R.style.alertdialog);
				LayoutInflater inflater = LayoutInflater
						.from(NetworkWaitDialog.this.context);
				View dialogView = inflater.inflate(
						R.layout.dialog_alert_with_button, null);

				TextView btn_close = (TextView) dialogView
						.findViewById(R.id.btn_red);
				btn_close.setText(R.string.player_quit);
				TextView btn_wait = (TextView) dialogView
						.findViewById(R.id.btn_green);
				btn_wait.setText(R.string.player_wait);
				TextView dialogContent = (TextView) dialogView
						.findViewById(R.id.dialog_content);
				dialogContent.setText(R.string.player_bad_network);

				btn_close.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						LogUtil.logDebug("close", "quit");
						if (NetworkWaitDialog.this.callback != null) {
							NetworkWaitDialog.this.callback.onQuit();
						}
						NetworkWaitDialog.this.dismissDialog();
					}
				});
				btn_wait.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LogUtil.logDebug("close", "wait");
						if (NetworkWaitDialog.this.callback != null) {
							NetworkWaitDialog.this.callback.onWait();
						}
						NetworkWaitDialog.this.dismissDialog();
					}
				});

				NetworkWaitDialog.this.dialog
						.setOnKeyListener(new DialogInterface.OnKeyListener() {
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								// Acts on ACTION_DOWN only and consumes it, treating back like the
								// wait button; other keys return false for default handling.
								if (keyCode == KeyEvent.KEYCODE_BACK
										&& event.getAction() == KeyEvent.ACTION_DOWN) {
									if (NetworkWaitDialog.this.callback != null) {
										NetworkWaitDialog.this.callback.onWait();
									}
									NetworkWaitDialog.this.dismissDialog();
									return true;
								}
								return false;
							}
						});
				NetworkWaitDialog.this.dialog.setContentView(dialogView);
				// Outside touches do not close the prompt, which leaves the buttons and the back
				// key as the ways out.
				NetworkWaitDialog.this.dialog.setCanceledOnTouchOutside(false);
				try {
					NetworkWaitDialog.this.dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// onShown runs after the show attempt, even if show threw and the exception was
				// printed.
				if (NetworkWaitDialog.this.listener != null) {
					NetworkWaitDialog.this.listener.onShown();
				}
			}
		}
	}
}
