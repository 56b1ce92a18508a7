/*
 * Shows a grid of recommended apps fetched as JSON over HTTP and marks the ones already installed
 * on the device. On each resume a background thread reads the installed-app list, downloads and
 * parses the JSON into AppObject entries, and matches names ignoring case, copying the installed
 * package name into extra and setting selected. The thread then posts DATA_REFRESH to the handler,
 * which closes the progress dialog and either binds the adapter or offers exit and retry when
 * nothing was parsed. Clicking an installed entry launches it by package; any other entry opens
 * AppDetailActivity with that entry.
 */
package com.cyvolio.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.stats.agent.Analytics;
import com.cyvolio.cloud.app.AppInfo;
import com.cyvolio.cloud.app.AppObject;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.util.bitmap.BitmapImageLoader;
import com.cyvolio.cloud.util.bitmap.BaseImageLoader;
import com.cyvolio.cloud.view.ProgressBarDialog;
import com.cyvolio.cloud.widget.MoveFrameGridView;
import com.cyvolio.cloud.widget.PLA_AdapterView;
import com.cyvolio.cloud.widget.PLA_AdapterView.OnItemClickListener;
import com.cyvolio.tvcloud.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class AppRecommendActivity extends Activity {

	/**
	 * Message code the worker thread sends once fetching and matching end; it is the handler's
	 * only case.
	 */
	private final static int DATA_REFRESH = 0;

	private MoveFrameGridView moveFrameGridView;

	/**
	 * Milliseconds; getView resets mLastBackStraceKeyTime only when more than this has passed
	 * since the last reset.
	 */
	private static final long BackStraceKeyInterval = 5000;
	private long mLastBackStraceKeyTime = 0;
	private String TAG = AppRecommendActivity.class.getName();


	public static boolean INIT;

	public List<AppInfo> appInfos; // 手机上的系统配置文件
	private HttpClient client; // HTTP请求
	/**
	 * Assigned only on a 200 response, so after a failed request it still holds the body from any
	 * earlier success.
	 */
	private String responseJson; // 服务器返回的数据
	private HttpGet httpGet;
	/**
	 * Replaced on each successful parse; the adapter reads this list directly, so it backs the
	 * grid.
	 */
	private ArrayList<AppObject> serverInfos; // 服务器返回的数据 解析结果
	private BaseImageLoader mImageFetcher;

	private static final String url = "http://static.example/tv/app/recommend.json";

	/**
	 * Created with the activity on the main thread and bound to its looper, so the worker thread's
	 * message is handled on the UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case DATA_REFRESH: {
				if (mDialog != null) {
					ToastUtil.dismissDialog(mDialog);
					mDialog = null;
				}
				// A null or empty list means nothing usable came back, so an exit-or-retry dialog
				// is shown instead of binding an empty grid; a finishing activity gets no dialog.
				if (serverInfos == null || serverInfos.size() == 0) {
					if (isFinishing()) {
						return;
					}
					ToastUtil toastUtil = new ToastUtil();
					ToastUtil.showConfirmDialog(AppRecommendActivity.this,
							"网络阻塞,请退出或重试.", "退出", "重试",
							toastUtil.new DialogButtonListener() {
								@Override
								public void onClick(View view) {
									finish();
								}
							}, toastUtil.new DialogButtonListener() {
								@Override
								public void onClick(View view) {
									// Retry reopens the progress dialog only if none is showing,
									// then reruns the whole fetch; the next DATA_REFRESH closes it
									// again.
									if(mDialog == null){
										mDialog = new ProgressBarDialog(AppRecommendActivity.this);
										ToastUtil.showProgressDialog(mDialog, "正在获取应用推荐");
									}
									showGridView();
								}
							}, new ToastUtil.DialogCallback() {
								@Override
								public void onCancel() {
								}
							});
					return;
				}
				// The first usable result creates and attaches the adapter; later results only
				// notify it, since it reads serverInfos live.
				if (myAdapter == null && serverInfos != null) {
					myAdapter = new RecommendAdapter();
					moveFrameGridView.setAdapter(myAdapter);
				} else {
					myAdapter.notifyDataSetChanged();
				}
				break;
			}
			}
		};
	};
	private RecommendAdapter myAdapter;
	private ProgressBarDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_recommend);
		 
		moveFrameGridView = (MoveFrameGridView) findViewById(R.id.gridview_content);
		moveFrameGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(PLA_AdapterView<?> parent, View view,
					int position, long id) {
				@SuppressWarnings("unchecked")
				AppObject value = (AppObject) serverInfos.get(position);
				// selected is true only for entries matched to an installed app, so true launches
				// the app and false opens its details.
				if (!(value.selected == true)) {
					Intent intent = new Intent(AppRecommendActivity.this,
							AppDetailActivity.class);
					intent.putExtra("appobj", value);
					startActivity(intent);
				} else {
					AppObject temp = (AppObject) serverInfos.get(position);
					startApplication(temp);
				}
			}
		});

		// HTTP请求
		client = new DefaultHttpClient();
		// Connecting and reading each time out after 5000 ms, which bounds how long the worker
		// thread blocks.
		client.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
		httpGet = new HttpGet(url);
		
        // The progress dialog stays up from creation until the first DATA_REFRESH closes it.
        if(mDialog == null){
        	mDialog = new ProgressBarDialog(this);
        	ToastUtil.showProgressDialog(mDialog, "正在获取应用推荐");
        }		
		mImageFetcher = new BitmapImageLoader(this);
		mImageFetcher.setDefaultImage(R.drawable.app_default_list_item);
	}

	/**
	 * Runs on the worker thread; a non-200 status or an exception leaves responseJson untouched
	 * and is only printed.
	 */
	public void httpGet() {
		try {
			HttpResponse response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == 200) {
				responseJson = ToastUtil.readStream(response.getEntity()
						.getContent());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 启动第三方应用程序
	private void startApplication(AppObject value) {
		Log.i(TAG, "appname =" + value.name + "    apppackagename="
				+ value.extra);
		// 根据包名启动程序
		String packageName = value.extra;

		// extra holds a package name only after showGridView matched this entry to an installed
		// app.
		if (TextUtils.isEmpty(packageName)) {
			Toast.makeText(this, "包名不能为空", Toast.LENGTH_SHORT).show();
			return;
		}

		// Any failure to build or start the launch intent is caught and printed, so the click
		// shows nothing.
		try {
			Intent intent = getPackageManager().getLaunchIntentForPackage(
					packageName);
			startActivity(intent);
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "on onResume");
		// The fetch reruns on every resume, so returning from the detail screen refreshes the
		// installed markers.
		showGridView();
		Analytics.onPageStart("AppRecommendActivity");
		Analytics.onResume(this);
	}

	public void showGridView() {
		new Thread() {
			public void run() {
				try {
					long start = System.currentTimeMillis();
					appInfos = ToastUtil.getInstalledApps(AppRecommendActivity.this);
					long end = System.currentTimeMillis();

					Log.i(TAG, "拉取系统配置文件耗时" + (end - start));

					httpGet();
					
					long httpGetTime = System.currentTimeMillis();

					Log.i(TAG, "GET耗时" + (httpGetTime - end));
					if (responseJson != null) {
						serverInfos = AppObject.parseAppList(responseJson);
						// For example, a server entry named "Video" matches an installed app named
						// "VIDEO", gets selected set and that app's package in extra; the break
						// keeps only the first match.
						for (int i = 0; i < serverInfos.size(); i++) {
							for (int j = 0; j < appInfos.size(); j++) {
								if (serverInfos.get(i).name
										.equalsIgnoreCase(appInfos.get(j)
												.getAppName())) {
									Log.i(TAG, "serverAppName="
											+ serverInfos.get(i).name
											+ "  userAppName="
											+ appInfos.get(j).getAppName());
									serverInfos.get(i).selected = true;
									serverInfos.get(i).extra = appInfos.get(j)
											.getPackName();
									break;
								}
							}
						}
					}
					
					long end2 = System.currentTimeMillis();
					Log.i(TAG, "遍历耗时" + (end2 - httpGetTime));
					
					// Sent even when responseJson is null, so the handler can close the dialog and
					// offer retry.
					handler.sendEmptyMessage(DATA_REFRESH);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		Analytics.onPageEnd("AppRecommendActivity");
		Analytics.onPause(this);
	}

	/**
	 * Reads serverInfos directly and is attached only after a non-empty list has been parsed.
	 */
	private class RecommendAdapter extends BaseAdapter {


		@Override
		public int getCount() {
			return serverInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return serverInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			ViewHolder viewHolder;

			AppObject app = (AppObject) getItem(position);

			// A recycled view carries the ViewHolder stored in its tag when it was first inflated
			// below.
			if (view != null) {
				viewHolder = (ViewHolder) view.getTag();

			} else {
				view = LayoutInflater.from(AppRecommendActivity.this).inflate(
						R.layout.item_app_recommend, null);
				viewHolder = new ViewHolder();

				viewHolder.maskView = (ImageView) view
						.findViewById(R.id.img_mask);
				viewHolder.nameView = (TextView) view
						.findViewById(R.id.tv_app_name);
				viewHolder.installIcon = (ImageView) view
						.findViewById(R.id.iv_install_icon);
				view.setTag(viewHolder);
			}

			long nowTime = System.currentTimeMillis();
			if (nowTime - mLastBackStraceKeyTime > BackStraceKeyInterval) {
				mLastBackStraceKeyTime = System.currentTimeMillis();
			}			
			// The poster loads through the image loader, which shows the default image set in
			// onCreate.
			mImageFetcher.display(app.poster, viewHolder.maskView);
			viewHolder.nameView.setText(app.name);
			// The install badge is visible only for entries matched to an installed app.
			if (app.selected)
				viewHolder.installIcon.setVisibility(View.VISIBLE);
			else
				viewHolder.installIcon.setVisibility(View.GONE);

			return view;
		}
	}

	/**
	 * The menu key is consumed by returning true, so it has no effect; every other key goes to the
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			flag = true;
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}

		return flag;
	}

	/**
	 * Holds the three child views of an inflated item so reused views skip the findViewById
	 * lookups.
	 */
	static class ViewHolder {
		ImageView maskView;
		TextView nameView;
		ImageView installIcon;
		
	}
}
