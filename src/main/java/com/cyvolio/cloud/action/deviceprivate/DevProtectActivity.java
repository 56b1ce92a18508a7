/*
 * Lets the user switch a device-protection flag on or off and keeps it in preferences under
 * IFSET_DEV_PROCTECT_KEY. onCreate reads the stored flag into isSetProtect, and both onCreate and
 * onClick then call setUI, which redraws the whole screen from that one field. The device code
 * label is filled once from ToastUtil.getDeviceCode. Analytics page tracking is paired in onResume
 * and onPause.
 */
package com.cyvolio.cloud.action.deviceprivate;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.analytics.agent.Analytics;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.PrefsHelper;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.tvcloud.R;

public class DevProtectActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Public preference key. When the key is absent, getBoolean here yields false, so protection
	 * starts off.
	 */
	public static final String IFSET_DEV_PROCTECT_KEY = "if_set_dev_key";
	
	private ImageView icon;
	private Button lockBtn;
	private Button unlockBtn;
	private TextView text;
	private PrefsHelper sharedPreference;
	private boolean isSetProtect = false;
	private View rootView;
	
	private final String lockStr = "开启电视设备保护后，连接该电视的设备都需要输入设备码。";
	private final String unlockStr = "关闭电视设备保护后，同一局域网下的设备都可以连接该电视。";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView  = LayoutInflater.from(this).inflate(R.layout.activity_dev_protect, null);
		setContentView(rootView);
		
		icon = (ImageView) findViewById(R.id.img);
		lockBtn  = (Button) findViewById(R.id.lockBtn);
		unlockBtn = (Button) findViewById(R.id.unlockBtn);
		text = (TextView) findViewById(R.id.text);
		
		TextView dev_code = (TextView) findViewById(R.id.dev_code);
		dev_code.setText("设备码："+ToastUtil.getDeviceCode());  
		
		sharedPreference = PrefsHelper.from(this);
		isSetProtect = sharedPreference.getBoolean(IFSET_DEV_PROCTECT_KEY, false);
		
		lockBtn.setOnClickListener(this);
		unlockBtn.setOnClickListener(this);
		
		setUI();
	}
	
	/**
	 * Only one of the two buttons is visible at a time. While protected, the unlock button and
	 * unlockStr are shown; otherwise the lock button and lockStr are shown. The text therefore
	 * always describes the action of the visible button. INVISIBLE rather than GONE keeps the
	 * layout space of both buttons.
	 */
	private void setUI(){
		LogUtil.logDebug("mzh", "set ui:"+isSetProtect);
		if (isSetProtect){
			icon.setImageResource(R.drawable.lock);
			lockBtn.setVisibility(View.INVISIBLE);
			unlockBtn.setVisibility(View.VISIBLE);
			text.setText(unlockStr);
		}else{
			icon.setImageResource(R.drawable.unlock);
			lockBtn.setVisibility(View.VISIBLE);
			unlockBtn.setVisibility(View.INVISIBLE);
			text.setText(lockStr);
		}
	}

	@Override
	public void onClick(View v) {
		// Any click other than lockBtn counts as unlock, which holds only because just these two
		// buttons use this listener. The flag is saved before setUI redraws.
		if (v.getId() == R.id.lockBtn){
			isSetProtect = true;
		}else{
			isSetProtect = false;
		}
		sharedPreference.putBoolean(IFSET_DEV_PROCTECT_KEY, isSetProtect);
		setUI();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		Analytics.pageStart("DevProtectActivity");
		Analytics.resume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		Analytics.pageEnd("DevProtectActivity");
		Analytics.pause(this);
	}

}
