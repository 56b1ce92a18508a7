/*
 * Holds one grid cell's views so ChannelGridAdapter can rebind a recycled cell without repeated
 * findViewById lookups.
 */
package com.cyvolio.cloud.adapter;

import android.widget.ImageView;
import android.widget.TextView;

 class GridItemHolder {
	 public ImageView icon;
	 public TextView nameText;
	 public TextView updateStatus;
	 public ImageView installIcon;
	 public TextView scoreText;
	 public ImageView mask;
}
