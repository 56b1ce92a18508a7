/*
 * Shows live channels as a focusable grid with one extra trailing "more" tile, and opens
 * LiveListActivity when a tile is clicked. On each start it asks CloudDataRepository for channel
 * category info through the handler. A successful reply (arg1 of 0) replaces the channels list and
 * rebuilds the adapter via fillDataInView. Separately, a receiver registered in onCreate parses a
 * broadcast channel list into the static channelClassify, which must be non-null before a click
 * opens the list. A daemon timer started in onStart posts to the handler every 300 seconds, and
 * onDestroy cancels it, unregisters the receiver and releases the image loader.
 */
package com.cyvolio.cloud;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.videoplayerinterface.ChannelList;
import com.example.videoplayerinterface.QiPoInterface;
import com.cyvolio.cloud.channelxml.ChannelXmlParser;
import com.cyvolio.cloud.manager.CloudDataRepository;
import com.cyvolio.cloud.model.ChannelClassfyInfo;
import com.cyvolio.cloud.model.ChannelInfo;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.util.bitmap.BitmapImageLoader;
import com.cyvolio.cloud.util.bitmap.BaseImageLoader;
import com.cyvolio.cloud.widget.FocusGridView;
import com.cyvolio.cloud.widget.FocusParentLayout.FocusListener;
import com.cyvolio.cloud.widget.focus.FocusEvents.KeyEndType;
import com.cyvolio.cloud.widget.focus.FocusFragment;
import com.cyvolio.tvcloud.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class LiveplayFragment extends FocusFragment {

	private TVCloudActivity activity;
	private View rootView;
	String tag = LiveplayFragment.class.getSimpleName();
	private FocusGridView gridView;
	private ChannelAdapter adapter;
	private float scaleFactor = 1.05f;
	private CloudDataRepository channelManager;
	private QiPoInterface qiPoInterface;
	private ChannelList channelList;
	private ChannelReceiver channelReceiver;
	/**
	 * Backing list for ChannelAdapter; it is only refilled in place on the handler, so the adapter
	 * always reads this same list object.
	 */
	public List<ChannelInfo> channels = new ArrayList<ChannelInfo>();
	/**
	 * Static, so it is shared by every instance and outlives a recreated fragment; ChannelReceiver
	 * sets it, and it decides whether clicks open the list and whether onStart calls loadChannels.
	 */
	public static ChannelClassfyInfo channelClassify;
	/**
	 * A non-null value stops onStart from scheduling a second timer when the fragment is started
	 * again.
	 */
	private Timer refreshTimer = null;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LogUtil.logDebug("LiveplayFragment", "handleMessage:" + msg.what+",msg.arg1:"+msg.arg1);
			switch (msg.what) {

			// 获取频道分类信息
			case 18800225:
				// The getActivity() check skips the update once the fragment is detached, because
				// fillDataInView builds an adapter from the activity.
				if (msg.arg1 == 0 && getActivity() != null) {// 成功
					
					ChannelClassfyInfo classfyInfo =  msg.getData().getParcelable(ChannelClassfyInfo.class.getName());
					
					// Clearing and refilling, rather than assigning a new list, keeps the
					// reference the adapter reads from.
					channels.clear();
					channels.addAll(classfyInfo.channels);
					fillDataInView();
				}
				break;
			case 5000:
				int resultCode = msg.arg1;
				break;
			}
		}
	};
	
	private ClassLogger logger = new ClassLogger(LiveplayFragment.class);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		channelManager = CloudDataRepository.getInstance();
		// The adapter's getView draws channel logos through this loader; onDestroy releases it.
		imageLoader = new BitmapImageLoader(getActivity().getApplicationContext());
		imageLoader.setLoadingImage(R.drawable.default_list_item);
		
		channelReceiver = new ChannelReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.qipo.video.channel");
		// This registration pairs with unregisterReceiver in onDestroy; Android throws if a
		// receiver is unregistered without having been registered.
		getActivity().registerReceiver(channelReceiver, intentFilter);
		
		fragmentName= "LiveplayFragment";
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		logger.logDebug("onHiddenChanged =="+hidden);
		if(hidden) {
			// When hidden only the focus state is updated; grid focus is placed again on the next
			// show.
			updateFocusState();
		}else {
			if(enterDirection == EnterDirection.ENTER_FLAGMENT_LEFT){ 
				gridView.requestRightFocus();
			}else if(enterDirection == EnterDirection.ENTER_FLAGMENT_RIGHT) {
				gridView.requestLeftFocus();
			}else{
				gridView.resetPosition();
			}
			updateFocusState();
		}
	}
	
	@Override
	public void clearFocus() {
		LogUtil.logError("LiveplayFragment", "ClearFocus");
		if (gridView != null) {
			gridView.clearFocusInternal();
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		if(enterDirection == EnterDirection.ENTER_FLAGMENT_LEFT){ 
			gridView.requestRightFocus();
		}else if(enterDirection == EnterDirection.ENTER_FLAGMENT_RIGHT) {
			gridView.requestLeftFocus();
		}
		updateFocusState();
		LogUtil.logDebug("LivePlayFragment", "onViewCreated  =="+enterDirection);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		LogUtil.logDebug("LiveplayFragment", "onStart--");
		// The request is sent on every start, so the grid refreshes whenever the fragment comes
		// back; the result arrives in handleMessage.
		channelManager.requestChannelClassfyInfo(handler);
		
		if(channelClassify == null){
			loadChannels();
		}
		if(refreshTimer == null){
			refreshTimer = new Timer(true);
			// A delay of 0 runs the task at once, then every 300*1000 ms, which is five minutes;
			// Timer(true) is a daemon thread, so it does not keep the process alive.
			refreshTimer.schedule(refreshTask, 0, 300*1000);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	        rootView = inflater.inflate(R.layout.fragment_liveplay, null);
	        // onViewCreated and onHiddenChanged use gridView, so it has to be found here, before
	        // either of them runs.
	        gridView = (FocusGridView) rootView.findViewById(R.id.layout_live_play);
	        activity = (TVCloudActivity) getActivity();
	        
		return rootView;
	}

	private void fillDataInView() {
		LogUtil.logDebug("LiveplayFragment", "fillDataInView,channelClassfyInfo:" + channels);
		for(ChannelInfo ci : channels) {
			LogUtil.logWarn("LiveplayFragment", "ci name = "+ci.name);
		}
		adapter = new ChannelAdapter(getActivity());
		// The position is read before the adapter is swapped, so a refresh keeps the selection: if
		// tile 3 was selected, tile 3 is selected again.
		selectedPosition = gridView.getSelectedItemPosition();
		LogUtil.logDebug("LiveplayFragment", "fillDataInView,selectPosition:"+selectedPosition);
		gridView.setAdapter(adapter);
		
		gridView.setSelection(selectedPosition);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LogUtil.logDebug(tag, "onItemClick view = " + view + " position = " + position + "  id = " + id);
				if (ToastUtil.isNetworkAvailable(getActivity())) {
					Intent intent = new Intent(getActivity(), LiveListActivity.class);
					// For the trailing "more" tile the position equals channels.size(), so
					// getChannel returns null and no "name" extra or click report is added.
					ChannelInfo channelInfo = adapter.getChannel(position);
					if(channelInfo!=null){
						intent.putExtra("name", channelInfo.uname);
						StatisticsReporter.getInstance().reportChannelClick(channelInfo.name);
					}
					// Until the receiver has parsed a channel list, the click only calls
					// loadChannels and the user has to click again.
					if(channelClassify!=null){
						startActivity(intent);
					}else{
						loadChannels();
					}
				}else {
					ToastUtil.showToast(getActivity(), "当前无可用的网络", Toast.LENGTH_SHORT);
				}
			}
		});
		
		gridView.setFocusListener(new FocusListener() {
			
			@Override
			public void onFocusTarget(KeyEndType keyEndType) {
				// Key presses that reach the grid's edge are handed to the activity, which moves
				// focus between fragments.
				activity.onKeyEndEvent(keyEndType);
			}
		});
	}
	

	@Override
	public void onResume() {
		super.onResume();
		if (adapter != null) {
			// Rebinding recomputes each tile's current programme from the clock, so it is not
			// stale after a resume.
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (imageLoader != null) {
			imageLoader.release();
		}
		getActivity().unregisterReceiver(channelReceiver);
		if(refreshTimer != null){
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	private void loadChannels() {
		// A new QiPoInterface with a throwaway SurfaceView is built on every call.
		qiPoInterface = new QiPoInterface(getActivity(), new SurfaceView(getActivity()));
		qiPoInterface.addEventHandler(new Handler());
		qiPoInterface.getChannel();
	}
	
	private class ChannelAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		AbsListView.LayoutParams mLayoutParams;
		
		public ChannelAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			int horizontalSpace = 0;
			// Tile width is the screen width minus the grid's side paddings, split evenly between
			// columns; the gap between columns is taken as 0.
			int col = gridView.getNumColumns();

			int availableSpace = (getResources().getDisplayMetrics().widthPixels - gridView.getPaddingLeft()
					- gridView.getPaddingRight() - (col-1)*horizontalSpace)/ col;
			// Example: a 1920 px screen with 40 px padding on each side and 4 columns gives
			// (1920-80)/4 = 460 px wide, and (int)(460*1.4074074f) = 647 px high.
			int availableHeight = (int) (availableSpace * 1.4074074f);
			mLayoutParams = new AbsListView.LayoutParams(availableSpace, availableHeight);
			Log.d("mLayoutParams", "mLayoutParams=" + mLayoutParams.width+ ",="+mLayoutParams.height);
		}


		// one extra trailing item for the "more" entry
		@Override
		public int getCount() {
			return channels.size() + 1;
		}

		public ChannelInfo getChannel(int idx) {
			ChannelInfo info = null;
			try {
				// The trailing tile's index, channels.size(), throws here, so callers get null for
				// it.
				info = channels.get(idx);
			} catch (IndexOutOfBoundsException e) {
				// the trailing "more" item has no channel
			}
			return info;
		}

		@Override
		public Object getItem(int position) {
			return getChannel(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep the recycled "more" tile, whose text and icon are set to GONE,
			// from being reused at a channel position, where only the icon is made visible again.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			
			// Positions 0 to channels.size()-1 are channels (type 0), and the single position
			// channels.size() is the "more" tile (type 1).
			return position < channels.size() ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ChannelViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.channel_recommend_item, null);
				convertView.setLayoutParams(mLayoutParams);
				viewHolder = new ChannelViewHolder();
				viewHolder.logo = (ImageView) convertView.findViewById(R.id.iv_channel_logo);
				viewHolder.programName = (TextView) convertView.findViewById(R.id.tv_cur_program);
				viewHolder.icon = (ImageView)convertView.findViewById(R.id.tv_cur_pgm_icon);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ChannelViewHolder) convertView.getTag();
			}
			
			int itemViewType = getItemViewType(position);
			switch(itemViewType){
			case 0:
				ChannelInfo info = getChannel(position);
				viewHolder.icon.setVisibility(View.VISIBLE);
				
				imageLoader.display(info.logo, viewHolder.logo);
				String dateFormat = currentTime();
				String curProgramme = null;
				// The loop finds the first programme whose start is later than now and shows the
				// one before it; the startTime values are compared as text, in list order.
				for (int i = 0; i < info.programs.size(); i++) {
					int result = dateFormat.compareTo(info.programs.get(i).startTime);
					if (result < 0) {
						// Example: starts at 10:00, 11:00 and 12:00 with the time 11:30 stop at i
						// = 2 and show entry 1; if now is before the first start, i = 0 and entry
						// 0 is shown.
						curProgramme = info.programs.get((i) > 0 ? (i - 1) : 0).name;
						break;
					}
				}
				// The result stays null when there are no programmes or every start is at or
				// before now; the no_program string is shown then.
				curProgramme = curProgramme == null ? getResources().getString(R.string.no_program) : curProgramme;
				viewHolder.programName.setText(curProgramme);
				break;
			case 1:
				
				viewHolder.logo.setImageResource(R.drawable.more_tvlive);
				viewHolder.programName.setVisibility(View.GONE);
				viewHolder.icon.setVisibility(View.GONE);
				break;
			}
			return convertView;
		}

		private class ChannelViewHolder {
			ImageView logo,icon;
			TextView programName;
		}
		
		public String currentTime() {
			Date date = new Date();
			// A fixed-width 12-digit pattern makes compareTo follow time order, but only against
			// startTime values written in the same pattern.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
			return format.format(date);
		}
	}
	
	private class ChannelReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// A parse error is printed and leaves channelClassify as it was; the outer catch also
			// covers a missing "channellist" extra, where getData is called on null.
			if(intent.getAction().equals("com.qipo.video.channel")){
				channelList = (ChannelList) intent.getSerializableExtra("channellist");
				try {
					byte[] data = channelList.getData();
					try {
						channelClassify = ChannelXmlParser.parseChannelClassify(data);
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
		
	}
	
	private BaseImageLoader imageLoader;

	/**
	 * Runs on the timer's thread, so it touches no views and only posts a new message to the
	 * handler.
	 */
	private TimerTask refreshTask = new TimerTask() {
		
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 5000;
			handler.sendMessage(msg);
		}
	};
	/**
	 * Holds the grid selection across the adapter replacement in fillDataInView.
	 */
	int selectedPosition = 0;
}
