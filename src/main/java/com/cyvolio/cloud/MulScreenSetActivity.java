/*
 * Shows a multi-screen settings page that displays the device code from ToastUtil. Pressing Menu
 * opens a DeviceProtectMenu built on this page's inflater and root view, and the page start and
 * end are reported to Analytics.
 */
package com.cyvolio.cloud;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.analytics.agent.Analytics;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.widget.DeviceProtectMenu;
import com.cyvolio.tvcloud.R;

public class MulScreenSetActivity extends Activity {

	LayoutInflater selInflater;
	/**
	 * Kept so onKeyDown can pass the same root view to DeviceProtectMenu.
	 */
	private View rootView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selInflater = LayoutInflater.from(this);
		// Inflated by hand rather than through setContentView with a layout id, so the root view
		// is available to hand to the menu.
		rootView = selInflater.inflate(R.layout.activity_multi_screen, null);
		setContentView(rootView);
		TextView tv_devcode=(TextView)findViewById(R.id.dev_code);
	    String devcodestr="设备码："+ ToastUtil.getDeviceCode();
	    tv_devcode.setText(devcodestr);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes Menu, and each press builds a new menu; all other keys get
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			DeviceProtectMenu agreefrg=new DeviceProtectMenu(this, selInflater, rootView);
			agreefrg.show();
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}
	  @Override
	    public void onResume() {
	        super.onResume();
	        Analytics.onPageStart("MulScreenSetActivity");
	        Analytics.onResume(this);        
	    }
	    @Override
	    public void onPause() {
	        super.onPause();
	        Analytics.onPageEnd("MulScreenSetActivity");
	        Analytics.onPause(this);        
	    }
}
