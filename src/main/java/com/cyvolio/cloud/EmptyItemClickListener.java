/*
 * Click listener for adapter views that ignores every item click, leaving the selection untouched.
 */
package com.cyvolio.cloud;

import android.view.View;
import android.widget.AdapterView;

class EmptyItemClickListener implements AdapterView.OnItemClickListener{
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}
}
