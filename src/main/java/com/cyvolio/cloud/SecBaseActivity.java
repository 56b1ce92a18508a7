/*
 * Base screen for grid list pages: it inflates a fixed layout and exposes its grid, title, count,
 * tips and empty-state views as public fields for subclasses to fill. The menu key opens an
 * options popup anchored to the layout root. dispatchKeyEvent looks at the focused grid position
 * before each key-down and shakes the focused cell when the key would leave the grid, consuming
 * left, right and up at those edges.
 */
package com.cyvolio.cloud;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.ShakeAnimation;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.widget.MoveFrameGridView;
import com.cyvolio.cloud.widget.OptionMenuPopup;
import com.cyvolio.tvcloud.R;

public class SecBaseActivity extends Activity {

	// 数据列表
	public MoveFrameGridView mFocusedGridView;
	// 没有内容
	public ImageView no_fav;
	public TextView tipsEdit;
	public TextView mCountTitle;
	public TextView tv_title;

	/** 依赖的对象 */
	public OptionMenuPopup mOptionsMenuWindow;
	public LayoutInflater inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel_one_week_hot);
		inflater = LayoutInflater.from(getApplicationContext());
		mCountTitle = (TextView) findViewById(R.id.tv_count);
		tipsEdit = (TextView) findViewById(R.id.tv_tips);
		tv_title = (TextView) findViewById(R.id.tv_title);
		mFocusedGridView = (MoveFrameGridView) findViewById(R.id.fgv_list);
		no_fav = (ImageView) findViewById(R.id.no_fav);

		mOptionsMenuWindow = new OptionMenuPopup(this, inflater,findViewById(R.id.rl_af_root));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		if (KeyEvent.KEYCODE_MENU == keyCode) {// 菜单键
			LogUtil.logDebug("onKeyDown", "onkey menu");
			mOptionsMenuWindow.show();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret;
		int action = event.getAction();
		int current_focused = mFocusedGridView.getCurrentPosition();
		int fist_focused = mFocusedGridView.getFirstVisiblePosition();
		// The current and first visible positions are read before syncFocus is called; the column
		// count and total are read after it.
		mFocusedGridView.syncFocus();
		int column = mFocusedGridView.getColumnCount();
		int total = mFocusedGridView.getCount();
		// Example: with 5 columns and 12 items, (12-2)/5 = 2, so focus in row 2 (positions 10 and
		// 11) counts as the last page.
		Boolean isLastPage = (current_focused / column == (total - 2) / column);
		View v = mFocusedGridView.getChildAt(current_focused
				- mFocusedGridView.getFirstVisiblePosition());
		if (action == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_LEFT:

				if (mFocusedGridView.hasFocus()) {
					// Left shakes only when focus is on the first visible item, not at the start
					// of every row.
					if (current_focused == fist_focused) {
						ToastUtil.shakeView(ShakeAnimation.ShakeDirection.LEFT_RIGHT, v, this);
						return true;
					}
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (mFocusedGridView.hasFocus()
						&& (current_focused == total - 1)) {
					ToastUtil.shakeView(ShakeAnimation.ShakeDirection.LEFT_RIGHT, v, this);
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_UP:

				if (mFocusedGridView.hasFocus() && current_focused < column) {
					ToastUtil.shakeView(ShakeAnimation.ShakeDirection.UP_DOWN, v, this);
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				// Down shakes at the last row but does not consume the key, so it is still
				// dispatched.
				if (mFocusedGridView.hasFocus() && isLastPage) {
					ToastUtil.shakeView(ShakeAnimation.ShakeDirection.UP_DOWN, v, this);
				}
				break;
			default:
				break;
			}
			ret = super.dispatchKeyEvent(event);
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}
}
