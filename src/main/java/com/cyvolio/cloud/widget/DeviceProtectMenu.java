/*
 * Builds a bottom popup menu with two buttons, one that opens the search screen and one that opens
 * the device protection screen. The constructor inflates the layout and attaches one click
 * listener and one key listener to both buttons. show places the popup at the bottom of the
 * anchor's window and focuses the search button. Either button starts its activity and then closes
 * the popup, and the menu key closes it directly.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.cyvolio.cloud.SearchActivity;
import com.cyvolio.cloud.action.deviceprivate.DevProtectActivity;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.tvcloud.R;

public class DeviceProtectMenu {
	String tag = DeviceProtectMenu.class.getSimpleName(); 
	private LayoutInflater inflater;
	private PopupWindow popupWindow;
	private View anchorView;
	private View level1Panel;
	private Button searchButton, protectButton;
	public boolean showing=false;
	
	int selectedIndex = 0;
	
	public DeviceProtectMenu(Context context, LayoutInflater inflater, View anchor) {
		this.inflater = inflater;
		
		View popupView = this.inflater.inflate(R.layout.device_protect_menu, null);
		popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		this.anchorView = anchor;
		
		level1Panel = popupView.findViewById(R.id.level1);
		
		searchButton = (Button) popupView.findViewById(R.id.search_button);
		// The protection button is looked up under the sort_button id of this layout, so the click
		// switch below matches on that id too.
		protectButton = (Button) popupView.findViewById(R.id.sort_button);
	
		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.search_button:
					// Records the menu as the search entry point before starting SearchActivity
					// from the constructor's context.
					StatisticsReporter.getInstance().recordEntrance(StatisticsReporter.EntranceSource.Menu);
					Intent intent = new Intent(context, SearchActivity.class);
					context.startActivity(intent);
					dismiss();
					break;
					
				case R.id.sort_button:
					Intent dpIntent = new Intent(context, DevProtectActivity.class);
					context.startActivity(dpIntent);
					dismiss();
					break;
				}
			}
				
		};
		searchButton.setOnClickListener(clickListener);
		protectButton.setOnClickListener(clickListener);
		
		View.OnKeyListener keyListener = new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Consumes only the menu key's ACTION_DOWN to close; other keys fall through to
				// normal focus handling.
				if(keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN){
					dismiss();
					return true;
				}
				return false;
			}
			
		};
		searchButton.setOnKeyListener(keyListener);
		protectButton.setOnKeyListener(keyListener);
	}
	
	public void show(){
		popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0,  0);
		searchButton.requestFocus();
		showing=true;
	}
	
	public void dismiss(){
		showing = false;
		popupWindow.dismiss();
	}
}
