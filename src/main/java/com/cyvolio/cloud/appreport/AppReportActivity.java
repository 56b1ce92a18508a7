/*
 * Records a diagnostic log session and uploads it: the first click starts logging to a
 * time-stamped file and a one-second timer, and the second click uploads the log and stops the
 * timer. The shared ReportUploader.state moves from NORE to RECORDING to REPORTING, and back to
 * NORE once the upload result message arrives. The start time and file name are kept in
 * preferences so a recreated activity still in RECORDING resumes the elapsed-time display. The
 * timer thread and the upload thread both post to one Handler, which does every view update on the
 * main thread.
 */
package com.cyvolio.cloud.appreport;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyvolio.cloud.appinfo.DeviceInfo;
import com.cyvolio.cloud.appreport.ReportUploader.ReportState;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.util.DataCleaner;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.PrefsHelper;
import com.cyvolio.cloud.util.Settings;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.widget.CommonHeaderView;
import com.cyvolio.tvcloud.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AppReportActivity extends Activity  implements View.OnClickListener{
	public static final String TAG = "AppReport";
	
	public TextView reportview;
	public Button reportButton;
	public TextView rl_report_reportAlert;
	public CommonHeaderView title;
	private Timer timer = null;
	
	public static final String AP_PATH = "AP/";
	public static String filepath = ToastUtil.getRootDir() + AP_PATH;
	
	private String error_report_url = "http://upload.example/UploadUserLog";
	private Handler handler = null ;
	
	/**
	 * Elapsed recording seconds, incremented by the timer task and rebuilt from the stored start
	 * time in onCreate.
	 */
	private long mlCount = 0;
	private TimerTask task = null;
	/**
	 * Reused across timer ticks and touched only from the timer thread.
	 */
	private Message msg = null;
	
	public String fileName;
	
	private PrefsHelper sharePrefence;
	
	//系统信息收集
	DataCleaner deviceInfaCollector;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		sharePrefence = new PrefsHelper(getApplicationContext());
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		View rl = inflater.inflate(R.layout.activity_report, null); 
		setContentView(rl);
		
		reportview = (TextView)rl.findViewById(R.id.tv_report_reportview);
		reportButton = (Button)rl.findViewById(R.id.rl_report_reportbutton);
		rl_report_reportAlert = (TextView)rl.findViewById(R.id.rl_report_reportAlert);
		title = (CommonHeaderView)rl.findViewById(R.id.title);
		title.setTitle("问题反馈" + "(" + Build.MODEL + ")");
		reportButton.requestFocus();
		reportButton.setOnClickListener(this);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ReportUploader.UPLOAD_STATE:
					// 显示已记录时长
					if (ReportUploader.state == ReportState.RECORDING)
					{
						// Formats hh:mm:ss where hours and seconds come from count, treated as 0
						// at 86400 or more, while minutes always come from count % 3600; for
						// example 3725 gives 01:02:05.
						int count = (int) mlCount;
						int seconds = count >= 86400 ? 0 : count;
						int remainder = count % 3600;
						String time = String.format("%1$02d:%2$02d:%3$02d", seconds / 3600, remainder / 60, seconds % 60);
						reportview.setText("正在记录    " + time);
					}
					break;
				case ReportUploader.UPLOAD_FILE_DONE:
					// obj is either the SESS_CODE constant on success or an error code string such
					// as "-1".
					String code = (String)msg.obj;
					
					reportButton.setEnabled(true);
					Bitmap tBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.login_button2);
					BitmapDrawable bd1 = new BitmapDrawable(getResources(), tBitmap );
		            reportButton.setBackgroundDrawable(bd1);

		            
					// Reference comparison, which matches because the uploader passes the
					// SESS_CODE constant object itself.
					if(ReportUploader.SESS_CODE == code)
					{
						reportview.setText(fileName + "上传完成");
						reportButton.setText("开始");
						reportButton.requestFocus();
						reportview.setVisibility(View.VISIBLE);
						rl_report_reportAlert.setVisibility(View.VISIBLE);
					}
					else
					{
						reportview.setText(fileName + "上传失败，请检查网络");
						reportButton.setText("开始");
						reportview.setVisibility(View.VISIBLE);
					}
					// State stays REPORTING for one more second, so onClick keeps ignoring clicks
					// until this runs.
					postDelayed(new Runnable(){
						public void run() {
							ReportUploader.state = ReportState.NORE;
						}
					}, 1000);
					LogUtil.initLog(false, null);
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		
		// A new instance while RECORDING restores the file name, computes elapsed seconds from the
		// start time stored in preferences and restarts the timer.
		if( ReportUploader.state == ReportState.RECORDING)
		{
			fileName = sharePrefence.getString("appreport_filename", "");
			
			/**计算已记录时长**/
			mlCount = System.currentTimeMillis()/1000 - sharePrefence.getLong("appreport_systime", 0); 
			reportview.setVisibility(View.VISIBLE);
			reportButton.setText("停止并上传");
			ReportUploader.state = ReportState.RECORDING; 
			startTimer();
		}
		else if( ReportUploader.state == ReportState.REPORTING )
		{
			// Coming back while REPORTING drops to idle and clears the stored start time; the
			// pending result goes to the handler passed at upload time, not this one.
			ReportUploader.state = ReportState.NORE; 
			sharePrefence.putLong("appreport_systime", 0);
			sharePrefence.putString("appreport_filename", fileName);
		}

	}
	
	@Override
	public void onClick(View arg0) {
		
		// Clicks during an upload are ignored, including the second after the result arrives.
		if( ReportUploader.state == ReportState.REPORTING )
		{
			return;
		}
		
		switch(arg0.getId())
		{
			case R.id.rl_report_reportbutton:
			if( ReportUploader.state == ReportState.NORE )
			{		
				// The new name is stored before initLog so logging starts on the new file.
				setFileName();
				
				// Removes whatever exists at LogUtil.logDir before logging restarts.
				File file = new File(LogUtil.logDir);
				if(file.exists())
					file.delete();
				/**提示字隐藏**/
				rl_report_reportAlert.setVisibility(View.INVISIBLE); 
				
				/**重新读取日志**/
				LogUtil.initLog(true, fileName);
				
				// Writes display metrics and device info right after logging is re-initialized.
				saveActionInfoToFile();
				
				LogUtil.logInfo("LogfileName", fileName);
				
				LogUtil.logDebug(TAG, "postReport" + ":" + "ReportStart");

				reportview.setVisibility(View.VISIBLE);
				reportButton.setText("停止记录，并上传日志");
				ReportUploader.state = ReportState.RECORDING; 
				
				// Start time in whole epoch seconds; onCreate subtracts it from the current time
				// to rebuild mlCount.
				sharePrefence.putLong("appreport_systime", System.currentTimeMillis()/1000);
				
				startTimer();	
			} 
			else if( ReportUploader.state == ReportState.RECORDING )
			{
				LogUtil.logDebug(TAG, "postReport" + ":" + "ReportEnd");

				// REPORTING blocks further clicks until the handler gets UPLOAD_FILE_DONE.
				ReportUploader.state = ReportState.REPORTING; 
				reportview.setText("");
				reportButton.setText("日志上传中...");
				reportButton.setEnabled(false);
		    	Bitmap tBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.login_button1);
		    	BitmapDrawable bd1 = new BitmapDrawable(getResources(), tBitmap );
		        reportButton.setBackgroundDrawable(bd1);
				// The upload runs on its own thread, so the timer is cancelled right after without
				// waiting for it.
				postReport();
				canceltime();
			}
			break;
			
		}
	}
	/**
	 * Creates the task and a daemon timer only when none exists, so repeated calls do not stack
	 * timers; the first tick fires at once, then every 1000 ms on the timer thread.
	 */
	private void startTimer()
	{
		if(timer == null)
		{
			if(task == null)
			{
				task = new TimerTask()
				{
				   public void run()
				   {
						if(msg == null)
						{
					         msg = new Message();
						}
						else
						{
							msg = Message.obtain();
						}
						msg.what = ReportUploader.UPLOAD_STATE;
						mlCount++;						
					    // Hands the tick to the main thread, where the handler redraws the elapsed
					    // time only while RECORDING.
					    handler.sendMessage(msg);
				   }
				};
			}
			timer = new Timer(true);
			timer.schedule(task, 0, 1000);
		}
	}

	/**
	 * Needs startTimer to have run, since it dereferences task and timer; both are nulled because
	 * a cancelled Timer or TimerTask cannot be scheduled again, and the stored start time and
	 * counter are reset.
	 */
	private void canceltime()
	{
		task.cancel();
		task = null;
		timer.cancel();
		timer.purge();
		timer = null;
		sharePrefence.putLong("appreport_systime", 0);
		mlCount = 0;
	}
	
	private void setFileName()
	{
		// Minute resolution, so two sessions started in the same minute get the same name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间
		fileName = "appReport-" + sdf.format(curDate) + ".txt";
		
		sharePrefence.putString("appreport_filename", fileName);
	}

	
	/**
	 * Logs screen metrics and every entry of the DataCleaner info map through LogUtil.logInfo; the
	 * return value is always null.
	 */
	private String saveActionInfoToFile()
	{
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();	
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		LogUtil.logInfo("mDisplayMetrics.density", mDisplayMetrics.density + "");
		LogUtil.logInfo("mDisplayMetrics.densityDpi", mDisplayMetrics.densityDpi + "");
		LogUtil.logInfo("mDisplayMetrics.heightPixels", mDisplayMetrics.heightPixels + "");
		LogUtil.logInfo("mDisplayMetrics.scaledDensity", mDisplayMetrics.scaledDensity + "");
		LogUtil.logInfo("mDisplayMetrics.widthPixels", mDisplayMetrics.widthPixels + "");
		LogUtil.logInfo("mDisplayMetrics.xdpi", mDisplayMetrics.xdpi + "");
		LogUtil.logInfo("mDisplayMetrics.ydpi", mDisplayMetrics.ydpi + "");
		
		deviceInfaCollector = new DataCleaner();
		deviceInfaCollector.collectInfo(this);
		Map<String,String> fields = deviceInfaCollector.getInfoMap();
		for( Map.Entry<String, String> entry : fields.entrySet())
		{
			LogUtil.logInfo(entry.getKey(), entry.getValue());
		}
		
		return null;
	}
	
	/**
	 * Sends LogUtil.logFile with the product id, app version name and peer id; the result comes
	 * back to handler as UPLOAD_FILE_DONE.
	 */
	private void postReport()
	{		
		ReportUploader.upload(new File(LogUtil.logFile),
				error_report_url, Settings.productId, DeviceInfo.getVersionName(this), UserManager.getInstance().getPeerId(), handler);
	}

    @Override  
    public void onResume() {  
        super.onResume();
        com.a.a.c.a("AppReportActivity");
		com.a.a.c.b(this);
    } 
    @Override
    public void onPause() {
        super.onPause();
        com.a.a.c.b("AppReportActivity");
		com.a.a.c.a(this);
    }

    @Override
    protected void onDestroy() {
        // Stops only the ticking; ReportUploader.state and the stored start time stay, which lets
        // a later instance resume a running recording.
        if(timer != null)
        {
            timer.cancel();
            timer = null;
        }
        if(task != null)
        {
            task.cancel();
            task = null;
        }
        super.onDestroy();
    }


}
