/*
 * Runs live channel playback with a remote-driven channel list, an options menu and a volume
 * overlay, all drawn through the LiveListViewController held in page. Startup goes onCreate →
 * initViews → registerBroadcast → initTime → initChannelName → initChannel. initChannel plays the
 * current channel through qipo and then posts ACTION_UPDARE_CHANNEL, so initData builds the class
 * and channel lists on handler. initData also fills the index and length arrays, and
 * dispatchKeyEvent uses them to move page.classIndex and page.channelIndex. Player events reach
 * myHandler, and a 10-second runnable checks the buffered amount they add to the static
 * cacheLength. checkSource switches sources when playback stalls or errors.
 */
package com.cyvolio.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.agent.Analytics;
import com.example.videoplayerinterface.ChannelList;
import com.example.videoplayerinterface.QiPoInterface;
import com.cyvolio.cloud.adapter.ChannelListAdapter;
import com.cyvolio.cloud.adapter.ClassifyAdapter;
import com.cyvolio.cloud.channelxml.ChannelXmlParser;
import com.cyvolio.cloud.manager.ChannelManager;
import com.cyvolio.cloud.model.ChannelClassfyInfo;
import com.cyvolio.cloud.model.ChannelInfo;
import com.cyvolio.cloud.model.LiveListViewController;
import com.cyvolio.cloud.player.assistant.PlaybackSystemHelper;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.view.SettingItemView;
import com.cyvolio.cloud.widget.ChannelInfoView;
import com.cyvolio.tvcloud.R;

import java.text.MessageFormat;
import java.util.ArrayList;

@TargetApi(19)
public class LiveListActivity extends Activity {
	/**
	 * Message codes for handler: 3 rebuilds the lists through initData, 4 hides the channel list,
	 * 5 plays curChannelInfo, and 6 hides the channel info view.
	 */
	public static final int ACTION_UPDARE_CHANNEL = 3;
	public static final int ACTION_TIME_DISABLE_CHANNEL = 4;
	public static final int ACTION_CHANGE_CHANNEL = 5;
	public static final int ACTION_DISABLE_TIP = 6;

	/**
	 * report sends a play duration only when more than this many milliseconds have passed since
	 * mCurTime.
	 */
	public static final int ACTION_BOTTOM_TIME = 5000;
	/**
	 * reSetHander uses this delay before hiding the channel list.
	 */
	public static final int ACTION_CHANNEL_INFO_TIME = 8000;
	public static final int ACTION_ANI_TIME = 100;
	/**
	 * 5 * 60000 = 300000 ms, five minutes. savePreChannel stores the outgoing channel only after
	 * it has played longer than this.
	 */
	public static final int PRE_CHANNEL_TIME = 5*60000;
	private final String TAG = LiveListActivity.class.getName();

	/**
	 * The runnable in initTime fires every CACHE_TIME (10000 ms). If event 289 added less than
	 * CACHE_LENGTH (8000) to cacheLength in that window, checkSource runs.
	 */
	public static final long CACHE_LENGTH = 8000;
	public static final int CACHE_TIME = 10000;

	public static final int VOLUME = 0;

	/* 显示*/
	public static final int PLAYER_HIDE_TITLE = 1004;
	public static final int PLAY_ERROR = 902;
	/**
	 * Fewer than this many favourites makes initData append this many null placeholder rows, and
	 * reChannelID adds the same amount when it maps ids to list positions.
	 */
	public static final int mChannelPageNum = 7;
	/**
	 * Source numbers are 0-based positions in a channel's URL list; toasts show mCurSource + 1.
	 */
	public static final int SOUECE_1 = 0;
	public static final int SOUECE_2 = 1;
	public static final int SOUECE_3 = 2;
	public static final int SOUECE_4 = 3;

	/** 全屏 */
	public static final int FULL_CSREEN = 0;
	/** 原始比例 */
	public static final int ORG_SCREEN = 1;

	/** 最大音量值 */
	public static final int MAX_VOLUME_VALUE = 10;
	/**
	 * Flags for setVoice. Any flag other than 0 or 1 changes nothing when isKeyDown is false, so
	 * DISP_VOLUME is only passed with isKeyDown true, which just shows the level.
	 */
	public static final int DECRE_VOLUME = 0;
	public static final int INCRE_VOLUME = 1;
	public static final int DISP_VOLUME = -1;

	/**
	 * Counts automatic source switches made by checkSource. A value of -1 stops further switching
	 * until changeChannel resets it to 0. It is static, so it outlives the activity instance.
	 */
	public static int ERR_RESOURCE_TIMES = 0;
	/**
	 * Number of real favourites loaded by initData, counted before padding.
	 */
	public static int mPreNum = 0;
	/**
	 * Running sum of event-289 values, cleared every CACHE_TIME by the runnable.
	 */
	public static long cacheLength = 0;
	/**
	 * Player position seen at the previous event 289, used to detect that playback advanced.
	 */
	public static long curPosition = 0;
	protected PlaybackSystemHelper mPlayerAssistant;
	public LiveListViewController page;
	public ChannelListAdapter chaAdapter;
	public ClassifyAdapter claAdapter;

	public QiPoInterface qipo;
	public ChannelInfo curChannelInfo;
	public ChannelInfo preChannelInfo;
	/**
	 * index[k] is the row count of class k in chaAdapter.channels, and length[k] is the exclusive
	 * end row of class k. When favourites exist, class 0 is the favourites group. Both arrays hold
	 * 20 classes.
	 */
	public int index[] = new int[20];
	public int[] length = new int[20];
	/**
	 * Set when the launching intent carries "name"; initData then leaves the channel list hidden.
	 */
	public boolean isPlaySpecifyTV = false;
	public int mCurScreen = FULL_CSREEN; // 当前画面模式
	public int mCurSource = SOUECE_1; // 当前源
	public SystemEventReceiver mBroadcastReceiver;

	public ChannelClassfyInfo channelClassfyInfo;
	public ChannelList channelList;
	public BroadCast bd;
	Runnable runnable;
	final Handler handler1 = new Handler();
	public ArrayList<Integer> arrayList = new ArrayList<Integer>();

	/**
	 * Width divided by height from player event 290. It stays -1 until reported, and changeChannel
	 * sets it back to -1.
	 */
	public double videoAspectRatio = -1;
	/**
	 * Remember the list position at the first up or down key while the list is open; -1 means
	 * nothing has been saved. A list item click clears it.
	 */
	public int mTempChannelIndex = -1;
	public int mTempClasIndex = -1;

	public AudioManager mAudioManager;
	public int mCurrVolume; // 当前音量
	/**
	 * Holds the stream maximum plus one; initViews sets it and setVoice scales by it.
	 */
	public int SYSTEM_MAX_VOLUME; // 系统最大音量

	/**
	 * 布局操作消息处理句柄
	 */
	protected Handler mLayoutOperationHandler = new Handler() {
		// PLAYER_HIDE_TITLE hides the play info container. Message 49, sent by display_image,
		// hides the volume layout.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case PLAYER_HIDE_TITLE: //
				page.containerLayout.setVisibility(View.INVISIBLE);
				break;
			case 49: // 隐藏音量调节布局
				page.topLayout.setVisibility(View.INVISIBLE);
				break;

			default:
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters. initViews must create page before showWaiting and before initChannel
		// reads page.surfaceView. initChannelName must fill curChannelInfo before initChannel
		// reads its uname.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_channel_list);
		mPlayerAssistant = new PlaybackSystemHelper();

		initViews(this);
		page.showWaiting();
		registerBroadcast();
		initTime();
		initChannelName();
		// Starts the watch clock that report and savePreChannel measure from.
		mCurTime = System.currentTimeMillis();
		initChannel();
	}

	/**
	 * Repeats every CACHE_TIME until onDestroy removes the runnable. A window that buffered less
	 * than CACHE_LENGTH is treated as a stall.
	 */
	public void initTime() {
		runnable = new Runnable() {
			@Override
			public void run() {
				// Reposting first keeps the cycle alive even if checkSource throws.
				handler1.postDelayed(this, CACHE_TIME);
				if (cacheLength < CACHE_LENGTH) {
					checkSource();
				}
				// Clearing here makes each window measure only its own 10 seconds.
				cacheLength = 0;
			}
		};
		handler1.postDelayed(runnable, CACHE_TIME);
	}

	/**
	 * savePreChannel runs before curChannelInfo is replaced, so the outgoing channel is the one
	 * stored. The new channel is taken from the list row at page.channelIndex. Playback waits 200
	 * ms in postChangeChannel.
	 */
	public void changeChannel() {
		// A fresh count lets checkSource switch sources again for the new channel.
		ERR_RESOURCE_TIMES = 0;
		savePreChannel();
		page.hideChannelList();
		mCurSource = SOUECE_1;
		curChannelInfo = chaAdapter.channels.get(page.channelIndex);
		postChangeChannel();
		page.showWaiting();
		videoAspectRatio = -1;
		mCurScreen = FULL_CSREEN;
		page.updateFocusBackgrounds();
		page.restoreChannelState();
	}

	public void initViews(Activity activity) {

		page = new LiveListViewController(this);

		page.topLayout = (RelativeLayout) this.findViewById(R.id.adjust_gnr);
		page.logoImage = (ImageView) this.findViewById(R.id.iv_vol_icon);
		page.titleText = (TextView) this.findViewById(R.id.vol_value);
		page.loadingBar = (ProgressBar) this.findViewById(R.id.adjustPorgressBarVol);
		page.topLayout.setVisibility(View.GONE);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		SYSTEM_MAX_VOLUME = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Adding one keeps the scaled level in setVoice below 10 for any real stream volume. For
		// example, with a maximum of 15 the divisor is 16, and volume 15 gives floor(15/16*10) =
		// 9.
		SYSTEM_MAX_VOLUME = SYSTEM_MAX_VOLUME + 1;
		page.loadingBar.setMax(MAX_VOLUME_VALUE);

		page.containerLayout = (RelativeLayout) this.findViewById(R.id.play_view_info);
		// The play info container hides itself 8 seconds after startup.
		mLayoutOperationHandler.sendEmptyMessageDelayed(PLAYER_HIDE_TITLE, 8 * 1000);
		
		page.channelLayout = (RelativeLayout) activity.findViewById(R.id.rl_channel_list);
		page.surfaceView = (SurfaceView) activity.findViewById(R.id.surface);
		page.classListView = (ListView) activity.findViewById(R.id.listview_channel_classify);
		page.channelListView = (ListView) activity.findViewById(R.id.listview_channel_list);
		page.menuLayout = (RelativeLayout) activity.findViewById(R.id.rl_bottom_menu);
		page.hideMenu();
		page.channelInfoView = (ChannelInfoView) activity.findViewById(R.id.channel_info);

		page.screenItem1 = (SettingItemView) activity.findViewById(R.id.image_org_srceen);
		page.screenItem0 = (SettingItemView) activity.findViewById(R.id.image_full_srceen);
		page.sourceItem0 = (SettingItemView) activity.findViewById(R.id.image_source1);
		page.sourceItem1 = (SettingItemView) activity.findViewById(R.id.image_source2);
		page.sourceItem2 = (SettingItemView) activity.findViewById(R.id.image_source3);
		page.sourceItem3 = (SettingItemView) activity.findViewById(R.id.image_source4);
		
		page.updateFocusBackgrounds();
		View.OnKeyListener listener = new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acts only on a key-down of centre or enter while the menu is shown, and consumes
				// it. Every other key returns false, so the default focus movement still happens.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
							&& page.menuLayout.getVisibility() == View.VISIBLE) {
						switch (v.getId()) {
						case R.id.image_org_srceen:
							// The arguments 1 and 0 are ORG_SCREEN and FULL_CSREEN.
							changeScreenSize(1);
							break;
						case R.id.image_full_srceen:
							changeScreenSize(0);
							break;
						case R.id.image_source1:
							// Passing false marks a manual choice, so the toast carries no error
							// prefix.
							changeSource(SOUECE_1, false);
							break;
						case R.id.image_source2:
							changeSource(SOUECE_2, false);
							break;
						case R.id.image_source3:
							changeSource(SOUECE_3, false);
							break;
						case R.id.image_source4:
							changeSource(SOUECE_4, false);
							break;
						default:
							break;
						}
						return true;
					}
				}
				return false;
			}
		};
		page.screenItem1.setOnKeyListener(listener);
		page.screenItem0.setOnKeyListener(listener);
		page.sourceItem0.setOnKeyListener(listener);
		page.sourceItem1.setOnKeyListener(listener);
		page.sourceItem2.setOnKeyListener(listener);
		page.sourceItem3.setOnKeyListener(listener);

		View.OnFocusChangeListener focusChange = new View.OnFocusChangeListener() {

			// A focused item that is the active screen mode or active source gets
			// caption_select_bg2, and any other focused item gets caption_selected. Losing focus
			// repaints every item through page.updateFocusBackgrounds.
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (v.getId() == page.screenItemView().getId()
							|| v.getId() == page.currentSourceView(false).getId()) {
						v.setBackgroundResource(R.drawable.caption_select_bg2);
					} else {
						v.setBackgroundResource(R.drawable.caption_selected);
					}
				} else {
					page.updateFocusBackgrounds();
				}
			}
		};
		page.screenItem1.setOnFocusChangeListener(focusChange);
		page.screenItem0.setOnFocusChangeListener(focusChange);
		page.sourceItem0.setOnFocusChangeListener(focusChange);
		page.sourceItem1.setOnFocusChangeListener(focusChange);
		page.sourceItem2.setOnFocusChangeListener(focusChange);
		page.sourceItem3.setOnFocusChangeListener(focusChange);

		page.waitingLayout = (LinearLayout) activity.findViewById(R.id.wait_bar_gnr);
		page.speedText = (TextView) activity.findViewById(R.id.play_speed_gnr);
	}

	/**
	 * Builds one row list: the favourites (padded) first, then every non-null catalogue entry. It
	 * then computes the class bounds, selects the last played channel and wires both list views.
	 * The shown code reaches it only through messageData, after initChannel has set
	 * channelClassfyInfo.
	 */
	public void initData() {
		ArrayList<ChannelInfo> channels = ChannelManager.getInstance(this).loadChannels();
		mPreNum = channels.size(); // 保存收藏节目
		// The loop test is mPreNum < 7, so exactly seven nulls are appended whenever favourites
		// number under seven. For example, 3 favourites give a list of 10 rows, while 7 or more
		// favourites get no padding.
		for (int i = 0; i < mChannelPageNum && mPreNum < mChannelPageNum; i++) { // 在收藏不足的情况下加入7个空格
			channels.add(null);
		}
		String classify = channelClassfyInfo.classify;
		LogUtil.logDebug("LiveListActivity", "initData classify:" + classify);
		// With the padding the list holds at least seven rows here, so the favourites label is
		// always prepended as class 0.
		if (channels != null && channels.size() > 0) {
			String temp = getResources().getString(R.string.fav_channel);// 默认分类
			classify = new StringBuilder(String.valueOf(temp)).append(",").append(classify).toString();
			// For example, 3 favourites padded to 10 give index[0] = length[0] = 10.
			index[0] = channels.size();
			length[0] = channels.size();
			if (curChannelInfo == null) {
				curChannelInfo = channels.get(0);
			}
			// initChannel set page.channelIndex to a catalogue position. Adding the favourites
			// block shifts it into the combined list, so catalogue row 4 with 10 favourite rows
			// becomes row 14.
			page.channelIndex += channels.size();
		}
		// Copies urls, name and id from the catalogue entry with the same uname into each
		// favourite. The inner search stops at the first null catalogue entry.
		for (int i = 0; i < channels.size(); i++) {
			if (channels.get(i) != null) {
				ChannelInfo temp = channels.get(i);
				for (int j = 0; j < channelClassfyInfo.channels.size(); j++) {
					if (channelClassfyInfo.channels.get(j) != null) {
						if (temp.uname.equals(channelClassfyInfo.channels.get(j).uname)) {
							temp.urls = channelClassfyInfo.channels.get(j).urls;
							temp.name = channelClassfyInfo.channels.get(j).name;
							temp.id = channelClassfyInfo.channels.get(j).id;
							break;
						}
					} else {
						break;
					}
				}
			}
		}
		/************************ 计算 索引start *********************************/
		/* 设置默认分类 */
		int length_index = 1;
		ChannelInfo channelInfo2 = null;
		// Class counting starts in slot 1 when slot 0 already holds the favourites.
		if (index[0] > 0) {  //设置索引
			length_index = 1;
		} else {
			length_index = 0;
		}

		// Each run of consecutive entries with the same classfyId becomes one class; an id that
		// reappears later starts a new class. For example, with 10 favourite rows and classfyIds
		// [1,1,2,2,2], index becomes {10,2,3} and length becomes {10,12,15}.
		for (int i = 0; i < channelClassfyInfo.channels.size(); i++) {
			// Tests entry i itself, so null catalogue entries are skipped and not counted.
			if (channelClassfyInfo.channels.get(i) != null) {
				if (channelInfo2 == null) {
					channelInfo2 = channelClassfyInfo.channels.get(i);
					index[length_index] += 1;
				} else {
					if (channelInfo2.classfyId == channelClassfyInfo.channels.get(i).classfyId) {
						index[length_index] += 1;
					} else {
						if (length_index == 0) {
							length[length_index] = index[length_index];
						} else {
							length[length_index] = length[length_index - 1] + index[length_index];
						}
						length_index++;
						index[length_index] += 1;
						// Holding the boundary entry makes the next entry compare against the new
						// class.
						channelInfo2 = channelClassfyInfo.channels.get(i);
					}
				}
				// The same catalogue object goes into the list, with its id set to its catalogue
				// position. reChannelID depends on that id.
				ChannelInfo channelInfo3 = channelClassfyInfo.channels.get(i);
				channelInfo3.id = i;
				channels.add(channelInfo3);
			}
		}
		// Closes the last run. In the example above, length[2] = 12 + 3 = 15.
		length[length_index] = length[length_index - 1] + index[length_index];
		/************************ 计算 索引end *********************************/

		/*默认选中上次播放节目的位置*/
		for (int i = 0; i < channels.size(); i++) {
			if (channels.get(i) != null) {
				if (curChannelInfo.name.equals(channels.get(i).name)) {
					page.channelIndex = i;
					for (int j = 0; j < length.length; j++) { //索引
						if (length[j] > i) {
							page.classIndex = j;
							break;
						}
					}
					break;
				}
			}
		}

		// The first name is the favourites label, followed by the comma-separated names from
		// channelClassfyInfo.classify.
		String classifys[] = classify.split(",");
		claAdapter = new ClassifyAdapter(this, classifys); //频道分类列表
		page.classListView.setAdapter(claAdapter);
		page.classListView.setSelection(page.classIndex);
		page.classListView.requestFocus();
		page.classListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				view.setPressed(true);
				view.setSelected(true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				System.out.println("onNothingSelected");
			}
		});
		chaAdapter = new ChannelListAdapter(this, channels); //频道列表
		page.channelListView.setAdapter(chaAdapter);
		page.channelListView.setSelection(page.channelIndex);
		page.channelListView.setAlwaysDrawnWithCacheEnabled(true);
		page.channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicking the channel already playing, matched by name, only shows a toast. Any
				// other row reports the elapsed time and then switches.
				mTempChannelIndex = -1;
				String name = chaAdapter.channels.get(position).name;
				if (curChannelInfo.name.equals(name)) {
					String tip = getResources().getString(R.string.cur_channel);
					String content = MessageFormat.format(tip, curChannelInfo.name);
					ToastUtil.showToast(LiveListActivity.this, content, Toast.LENGTH_SHORT);
				} else {
					report();
					page.channelIndex = position;
					changeChannel();
				}
				chaAdapter.notifyDataSetChanged();
			}
		});

		// A launch for a named channel keeps the list hidden. Otherwise the list opens and will
		// hide itself after ACTION_CHANNEL_INFO_TIME.
		if (isPlaySpecifyTV && page != null) {
			page.hideChannelList();
		} else {
			page.showChannelList();
			reSetHander();
		}
	}

	public void initCurChaInfo() {
		page.channelInfoView.setVisibility(View.VISIBLE);
		if (curChannelInfo != null && page != null) {
			page.channelInfoView.setChannelInfo(curChannelInfo);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	public void registerBroadcast() {
		/**
		 * 注册耳机拔出监听广播
		 */
		if (mBroadcastReceiver == null) {
			mBroadcastReceiver = new SystemEventReceiver();
			IntentFilter filter = new IntentFilter("android.media.AUDIO_BECOMING_NOISY");
			filter.addAction("com.cyvolio.cloud.ACTION_LOGIN_CALLBACK");
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			filter.setPriority(999);
			registerReceiver(mBroadcastReceiver, filter);
		}
		if (bd == null) {
			bd = new BroadCast();
			IntentFilter intentFilter = new IntentFilter();
			// These actions come from the player side; BroadCast acts only on epglist and init.
			intentFilter.addAction("com.qipo.video.channel");
			intentFilter.addAction("com.qipo.video.backlist");
			intentFilter.addAction("com.qipo.video.epglist");
			intentFilter.addAction("com.qipo.video.init");
			registerReceiver(bd, intentFilter);
		}
	}

	public void unRegisterBroadcast() {
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
		if (bd != null) {
			unregisterReceiver(bd);
		}
	}

	public void initChannelName() {
		// An intent extra "name" selects that channel and sets isPlaySpecifyTV. Without it,
		// getCurChannel restores the last saved uname, or "" if none was saved.
		String name = getIntent().getStringExtra("name");
		LogUtil.logDebug("LiveListActivity", "initChannelName,name:" + name);
		if (name == null) {
			getCurChannel();
		} else {
			if (curChannelInfo == null) {
				curChannelInfo = new ChannelInfo();
			}
			curChannelInfo.uname = name;
			isPlaySpecifyTV = true;
		}
	}

	public void initChannel() {
		// Without a catalogue the player is only asked for channels, and nothing is played here.
		if (LiveplayFragment.channelClassify == null && channelClassfyInfo == null) {
			getChannel();
		} else {
			channelClassfyInfo = LiveplayFragment.channelClassify;
			// Matching uses trimmed unames. With no match, curChannelInfo keeps only its uname and
			// no urls, so play starts no video. An empty uname picks catalogue entry 0.
			if (!"".equals(curChannelInfo.uname)) {
				for (int i = 0; i < channelClassfyInfo.channels.size(); i++) {
					if (curChannelInfo.uname.trim().equals(channelClassfyInfo.channels.get(i).uname.trim())) {
						curChannelInfo = channelClassfyInfo.channels.get(i);
						page.channelIndex = i;
						break;
					}
				}
			} else {
				curChannelInfo = channelClassfyInfo.channels.get(0);
			}
			play();
			messageData();
		}
	}

	/**
	 * Posting instead of calling directly makes initData run on a later pass of the main looper.
	 */
	public void messageData() {
		Message message = handler.obtainMessage(ACTION_UPDARE_CHANNEL);
		handler.sendMessage(message);
	}

	public void postChangeChannel() {
		// Dropping any pending message means fast zapping plays only the last channel chosen
		// within 200 ms.
		handler.removeMessages(ACTION_CHANGE_CHANNEL);
		Message message = handler.obtainMessage(ACTION_CHANGE_CHANNEL);
		handler.sendMessageDelayed(message, 200);
	}

	public void getChannel() {
		// The player is created once, bound to the surface, and reports its events to myHandler;
		// play does the same.
		if (qipo == null) {
			qipo = new QiPoInterface(this, page.surfaceView);
			qipo.addEventHandler(myHandler);
		}
		qipo.getChannel();
	}

	public void getEpg(String name) {
		qipo.GetEpg(name);
	}

	public void play() {
		if (qipo == null) {
			qipo = new QiPoInterface(this, page.surfaceView);
			qipo.addEventHandler(myHandler);
		}
		// Video starts only when the channel has URLs, but the EPG request and saving the uname
		// happen in every case.
		if (curChannelInfo.urls != null && curChannelInfo.urls.size() > 0) {
			qipo.PlayVideo(curChannelInfo.urls, false);
		}
		getEpg(curChannelInfo.uname);
		saveCurChannel();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (null != mPlayerAssistant)
			mPlayerAssistant.releaseWakeLock();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (null != mPlayerAssistant)
			mPlayerAssistant.keepScreenOn(this);

		// 统计
		Analytics.onPageStart("LiveListActivity");
		Analytics.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		// 统计
		Analytics.onPageEnd("LiveListActivity");
		Analytics.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Stops and releases the player, stops the cache runnable and stores the channel if it
		// played over five minutes.
		super.onDestroy();
		unRegisterBroadcast();
		if (null != qipo) {
			qipo.onStop();
			qipo.release();
		}
		handler1.removeCallbacks(runnable);
		savePreChannel();

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		LogUtil.logDebug("LiveListActivity", "dispatchKeyEvent:keycode:" + event.getKeyCode());
		boolean flag = false;
		// Any key-down while the list is open restarts the hide timer.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (page.listReady) {
				reSetHander();

			}
			View view = getCurrentFocus();
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// Back closes the list first, then the menu, and only after both does it report
				// the play time and exit.
				if (page.listReady) {
					page.hideChannelList();
				} else if (page.menuLayout.getVisibility() == View.VISIBLE) {
					page.hideMenu();
				} else {
					report();
					exit();
				}
				flag = true;
				return flag;
			case KeyEvent.KEYCODE_DPAD_UP:
				if (page.listReady) {
					if (-1 == mTempChannelIndex) {
						mTempClasIndex = page.classIndex;
						mTempChannelIndex = page.channelIndex;
					}
					if (view != null && view.getId() == R.id.listview_channel_classify) {
						// In the class list, up moves to the previous class and jumps the channel
						// list to that class's first row. Going from class 2 to class 1 with
						// length {10,12,15} gives row length[0] = 10.
						if (page.classIndex == 0) {
							return true;
						}
						page.classIndex--;
						claAdapter.notifyDataSetChanged();
						page.channelIndex = page.classIndex > 0 ? length[page.classIndex - 1] : 0;
						page.channelListView.setSelectionFromTop(page.channelIndex, 0);
					} else if (view != null && view.getId() == R.id.listview_channel_list) {
						// In the channel list, up steps back past null placeholders. If only nulls
						// remain above, the old row is restored and the key is consumed.
						if (page.channelIndex < 1) { 
							return true;
						}
						int temp = page.channelIndex;
						page.channelIndex--;
						while (true) {
							if (chaAdapter.channels.get(page.channelIndex) != null) {
							} else {
								page.channelIndex--;
								if (page.channelIndex < 0) {
									page.channelIndex = temp;
									return true;
								}
								continue;
							}
							page.channelListView.getSelectedView();
							if (page.channelIndex + 1 >= chaAdapter.channels.size()) {
								return true;
							}
							if (chaAdapter.channels.get(page.channelIndex + 1) != null) {
								// Crossing into a different classfyId, or away from a null row,
								// moves the class selection back by one.
								if (chaAdapter.channels.get(page.channelIndex + 1).classfyId != chaAdapter.channels
										.get(page.channelIndex).classfyId) {
									page.classIndex--;
									page.classListView.setSelection(page.classIndex);
									claAdapter.notifyDataSetChanged();
								} else {
									return super.dispatchKeyEvent(event);
								}
							} else {
								page.classIndex--;
								page.classListView.setSelection(page.classIndex);
								claAdapter.notifyDataSetChanged();
							}
							// When the row below is a null, the selection has reached the last
							// real favourite. The code sends 20 up presses and then mPreNum - 1
							// down presses to the list view, so 3 favourites end on row 2.
							if (chaAdapter.channels.get(page.channelIndex + 1) == null) {
								KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
								for (int i = 0; i < 20; i++) {
									page.channelListView.dispatchKeyEvent(key);
								}
								KeyEvent key1 = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
								for (int i = 0; i < mPreNum - 1; i++) {
									page.channelListView.dispatchKeyEvent(key1);
								}
								return true;
							} else {
								return super.dispatchKeyEvent(event);
							}
						}
					} else {
						return super.dispatchKeyEvent(event);
					}
					break;
				} else if (page.menuLayout.getVisibility() == View.VISIBLE)
					return view.dispatchKeyEvent(event);
				else {
					// With the list and menu hidden, up plays the next row down the list.
					// reChannelID first recomputes the row from the channel id, then null rows are
					// skipped and the class advances if it changes.
					reChannelID();
					if (chaAdapter.channels.size() > page.channelIndex + 1) {
						report();
						page.channelIndex += 1;
						while (true) {
							if (chaAdapter.channels.get(page.channelIndex) != null) {
							} else {
								page.channelIndex++;
								continue;
							}
							if (chaAdapter.channels.get(page.channelIndex - 1) != null) {
								if (chaAdapter.channels.get(page.channelIndex).classfyId != chaAdapter.channels
										.get(page.channelIndex - 1).classfyId) {
									page.classIndex++;
									page.classListView.setSelection(page.classIndex);
									claAdapter.notifyDataSetChanged();
								}
							} else {
								page.classIndex++;
								page.classListView.setSelection(page.classIndex);
								claAdapter.notifyDataSetChanged();
							}

							break;
						}
						changeChannel();
					}
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (page.listReady) {
					if (-1 == mTempChannelIndex) { 
						mTempClasIndex = page.classIndex;
						mTempChannelIndex = page.channelIndex;
					}
					if (view != null && view.getId() == R.id.listview_channel_classify) {
						// Stops at the last class, judged by the adapter size.
						if (page.classListView.getCount() == page.classListView.getSelectedItemPosition() + 1) {
							return true;
						}
						page.classIndex++;
						claAdapter.notifyDataSetChanged();
						page.channelIndex = page.classIndex > 0 ? length[page.classIndex - 1] : 0;
						page.channelListView.setSelectionFromTop(page.channelIndex, 0);
					} else if (view != null && view.getId() == R.id.listview_channel_list) {
						// Down moves forward past null rows. Leaving a null run sets the selection
						// directly and consumes the key; otherwise the default handling moves the
						// highlighted row.
						if (page.channelIndex + 1 >= chaAdapter.channels.size()) {
							return true;
						}
						page.channelIndex += 1;
						while (true) {
							if (chaAdapter.channels.get(page.channelIndex) != null) {
							} else {
								page.channelIndex++;
								continue;
							}
							if (chaAdapter.channels.get(page.channelIndex - 1) != null) {
								if (chaAdapter.channels.get(page.channelIndex).classfyId != chaAdapter.channels
										.get(page.channelIndex - 1).classfyId) {
									page.classIndex++;
									page.classListView.setSelection(page.classIndex);
									claAdapter.notifyDataSetChanged();
								}
								return super.dispatchKeyEvent(event);
							} else {
								page.classIndex++;
								page.classListView.setSelection(page.classIndex);
								claAdapter.notifyDataSetChanged();
								page.channelListView.setSelection(page.channelIndex);
								page.channelListView.requestFocus(page.channelIndex);
								return true;
							}
						}
					}
					return super.dispatchKeyEvent(event);
				} else if (page.menuLayout.getVisibility() == View.VISIBLE)
					return view.dispatchKeyEvent(event);
				else {
					reChannelID();
					// Outside the list, down plays the previous row only while the position is
					// past length[0], so zapping never enters the favourites. With length[0] = 10,
					// row 11 goes to 10 and row 10 stays put.
					if (page.channelIndex > length[0]) {
						report();
						int temp = page.channelIndex;
						page.channelIndex--;
						if (page.channelIndex + 1 >= chaAdapter.channels.size())
							return true;
						while (true) {
							if (chaAdapter.channels.get(page.channelIndex) != null) {
							} else {
								page.channelIndex--;
								if (page.channelIndex < 0) {
									page.channelIndex = temp;
									return true;
								}
								continue;
							}
							if (chaAdapter.channels.get(page.channelIndex + 1) != null) {
								if (chaAdapter.channels.get(page.channelIndex + 1).classfyId != chaAdapter.channels
										.get(page.channelIndex).classfyId) {
									page.classIndex--;
									// The class index is clamped so it never goes below 0.
									page.classIndex = (page.classIndex < 0) ? 0 : page.classIndex;
									page.classListView.setSelection(page.classIndex);
									claAdapter.notifyDataSetChanged();
								}
							} else {
								page.classIndex--;
								page.classIndex = (page.classIndex < 0) ? 0 : page.classIndex;
								page.classListView.setSelection(page.classIndex);
								claAdapter.notifyDataSetChanged();
							}
							break;
						}
						changeChannel();
					}
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// Left focuses the class list and right focuses the channel list, right only when
				// the current row is not null. With the list and menu hidden, super passes the key
				// on to onKeyDown, which adjusts the volume.
				if (page.listReady) {
					page.classListView.requestFocus(page.classIndex);
					if (claAdapter != null) {
						claAdapter.notifyDataSetChanged();
					}
					return true;
				}
				return page.menuLayout.getVisibility() == View.VISIBLE && view != null ? view.dispatchKeyEvent(event)
						: super.dispatchKeyEvent(event);
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (page.listReady) {
					if (chaAdapter != null && chaAdapter.channels != null
							&& chaAdapter.channels.get(page.channelIndex) != null) {
						page.channelListView.requestFocus(page.channelIndex);
						chaAdapter.notifyDataSetChanged();
					}
					return true;
				}
				return page.menuLayout.getVisibility() == View.VISIBLE && view != null ? view.dispatchKeyEvent(event)
						: super.dispatchKeyEvent(event);
			case KeyEvent.KEYCODE_MENU:// 源
					if(page.menuLayout.getVisibility() == View.VISIBLE){
						page.hideMenu();
					}else{
						page.showMenu();
					}
				return true;
				
			case KeyEvent.KEYCODE_ENTER:
				// With the list or menu open, enter and centre fall through to the default
				// handling that fires item clicks and the menu key listener; otherwise they open
				// the list.
				if (page.listReady || page.menuLayout.getVisibility() == View.VISIBLE) {
					break;
				} else {
					page.showChannelList();
					return true;
				}
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if (page.listReady || page.menuLayout.getVisibility() == View.VISIBLE) {
					break;
				} else {
					page.showChannelList();
					return true;
				}
			}

			return super.dispatchKeyEvent(event);
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	public void reSetHander() {
		// Replaces any pending hide, so the list stays open for ACTION_CHANNEL_INFO_TIME after the
		// latest key.
		handler.removeMessages(ACTION_TIME_DISABLE_CHANNEL);
		Message message = handler.obtainMessage(ACTION_TIME_DISABLE_CHANNEL);
		handler.sendMessageDelayed(message, ACTION_CHANNEL_INFO_TIME);
	}

	public void changeScreenSize(int mode) {
		// Choosing the mode already active only shows a toast and leaves the layout unchanged.
		if (mCurScreen == mode) {
			if (mode == ORG_SCREEN) {
				String temp = getResources().getString(R.string.org_screen);
				ToastUtil
						.showToast(this, MessageFormat.format(getResources().getString(R.string.cur_screen_tip), temp),
								Toast.LENGTH_SHORT);
			} else {
				String temp = getResources().getString(R.string.full_screen);
				ToastUtil
						.showToast(this, MessageFormat.format(getResources().getString(R.string.cur_screen_tip), temp),
								Toast.LENGTH_SHORT);
			}
		} else {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;

			/* 添加mygica，inphic等设备*/
			String deviceName = Build.MODEL.toLowerCase();
				// For these model names the height is derived as 16:9 of the width, so a width of
				// 1280 gives 720.
				if(deviceName.contains("mygica") || deviceName.contains("inphic")|| deviceName.contains("icntv")|| deviceName.contains("moons_elf")){
					screenHeight = screenWidth * 9/16;
				}

			ViewGroup.LayoutParams lp = page.surfaceView.getLayoutParams();
			String temp;
			if (mode == ORG_SCREEN) {
				// With no ratio reported yet (videoAspectRatio stays -1), the layout is left unchanged though
				// the mode is still switched.
				if (videoAspectRatio > 0) {
					// For example, a 1920x1080 screen gives wh of about 1.78. A 4:3 video (1.33)
					// is narrower, so it gets width 1080 * 1.33 = 1440 and height 1080.
					double wh = (double) screenWidth / screenHeight;
					// Fits the video inside the screen's width to height proportion: a wider video
					// keeps the screen width and scales the height, a taller one keeps the height
					// and scales the width.
					if (videoAspectRatio > wh) {
						lp.width = screenWidth;
						lp.height = (int) (screenWidth / videoAspectRatio);
					} else if (videoAspectRatio < wh) {
						lp.width = (int) (screenHeight * videoAspectRatio);
						lp.height = screenHeight;
					} else {
						lp.width = screenWidth;
						lp.height = screenHeight;
					}
				}

				mCurScreen = ORG_SCREEN;
				temp = getResources().getString(R.string.org_screen);
			} else { // 全屏模式
				lp.width = screenWidth;
				lp.height = screenHeight;
				mCurScreen = FULL_CSREEN;
				temp = getResources().getString(R.string.full_screen);
			}
			page.surfaceView.setLayoutParams(lp);
			page.hideMenu();
			ToastUtil.showToast(this, MessageFormat.format(getResources().getString(R.string.change_screen_tip), temp),
					Toast.LENGTH_SHORT);
		}
	}

	public void changeSource(int mode, boolean auto) {
		page.hideMenu();
		// The new source is recorded before the URL check. If the row has too few URLs, nothing is
		// played, but mCurSource still changes and the toast still shows.
		if (this.mCurSource == mode) {
			ToastUtil.showToast(this, MessageFormat.format(getResources().getString(R.string.cur_source_tip), mCurSource + 1),
					Toast.LENGTH_SHORT);
		} else {
			this.mCurSource = mode;
			ArrayList data = new ArrayList();
			// The URL is taken from the list row at page.channelIndex, not from curChannelInfo.
			if (chaAdapter.getUrls(page.channelIndex) != null && chaAdapter.getUrls(page.channelIndex).size() > mode) {
				String temp = (String) chaAdapter.getUrls(page.channelIndex).get(mode);
				if (temp != null) {
					data.add(temp);
				}
				LogUtil.logDebug("LiveListActivity", "changeSource,data:" + data);
				qipo.PlayVideo(data, false);
			}
			page.updateFocusBackgrounds();
			// auto is true only when checkSource calls this, and it adds the error prefix to the
			// toast.
			ToastUtil.showToast(
					this,
					(auto ? "当前源错误," : "")
							+ MessageFormat.format(getResources().getString(R.string.change_source_tip), mCurSource + 1),
					Toast.LENGTH_SHORT);
		}
	}

	public void requstFocus() {
		// Gives focus to the menu item for the active source.
		switch (mCurSource) {
		case SOUECE_1:
			page.sourceItem0.requestFocus();
			break;
		case SOUECE_2:
			page.sourceItem1.requestFocus();
			break;
		case SOUECE_3:
			page.sourceItem2.requestFocus();
			break;
		case SOUECE_4:
			page.sourceItem3.requestFocus();
			break;
		default:
			break;
		}
	}

	/**
	 * Time the current channel started; savePreChannel resets it and report measures from it.
	 */
	public long mCurTime;

	public void savePreChannel() {
		// After more than five minutes on the current channel, a ChannelInfo with that uname and
		// id is saved through ChannelManager. The save is posted, so it runs after this call
		// returns. The clock restarts whether or not anything is saved.
		if (System.currentTimeMillis() - mCurTime > PRE_CHANNEL_TIME) {
			preChannelInfo = curChannelInfo;
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					ChannelManager.getInstance(LiveListActivity.this).saveChannel(
							new ChannelInfo(preChannelInfo.uname, preChannelInfo.id, -1, ""));
				}
			});
		}
		mCurTime = System.currentTimeMillis();
	}

	public void report() {
		// Sends the elapsed milliseconds as text, such as "12000" after twelve seconds. It does
		// not reset mCurTime; savePreChannel does that.
		long ctime = System.currentTimeMillis();
		if (ctime - mCurTime > ACTION_BOTTOM_TIME) {
			StatisticsReporter.getInstance().reportPlayDuration(curChannelInfo.name, String.valueOf(ctime - mCurTime));
		}
	}

	public void saveCurChannel() {
		// getCurChannel reads the same "uName" key on the next launch.
		SharedPreferences sp = getSharedPreferences("channel_info", Activity.MODE_PRIVATE);
		sp.edit().putString("uName", curChannelInfo.uname).commit();
	}

	public void getCurChannel() {
		SharedPreferences sp = getSharedPreferences("channel_info", Activity.MODE_PRIVATE);
		if (curChannelInfo == null) {
			curChannelInfo = new ChannelInfo();
		}
		curChannelInfo.uname = sp.getString("uName", "");
	}

	/**
	 * 调节音量
	 * 
	 * @param flag
	 *            ：flag=0,减少音量；flag=1,增加音量
	 */
	public void setVoice(int flag, boolean isKeyDown) {
		// Maps the stream volume onto a 0 to 10 scale. With a stream maximum of 15 (divisor 16),
		// volume 8 gives floor(8/16*10) = 5. Raising it gives 6, which is written back as
		// ceil(6*16/10) = 10. A step past 10 or below 0 returns without any change.
		int curVoice = 0;
		mCurrVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		curVoice = (int) Math.floor((float) mCurrVolume / SYSTEM_MAX_VOLUME * MAX_VOLUME_VALUE);
		// A key-down only shows the current level and changes nothing.
		if (isKeyDown) {
			if (curVoice <= MAX_VOLUME_VALUE) {
				display_image(VOLUME, curVoice, 2 * 1000); // 距离界面升起变暗时间
			}
		} else {
			if (flag == INCRE_VOLUME) {
				curVoice = curVoice + 1;
				if (curVoice <= MAX_VOLUME_VALUE) {
				} else {
					return;
				}
			} else if (flag == DECRE_VOLUME) {
				curVoice = curVoice - 1;
				if (curVoice >= 0) {
				} else {
					return;
				}
			} else {
				return;
			}
			mCurrVolume = (int) Math.ceil((float) curVoice * SYSTEM_MAX_VOLUME / MAX_VOLUME_VALUE);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrVolume, 0);
			display_image(VOLUME, curVoice, 2 * 1000);
		}
	}

	public void exit() {
		// Only stops the player; onDestroy releases it after finish.
		if (null != qipo) {
			qipo.onStop();
		}
		finish();
	}

	public void reChannelID() {
		// Used while class 0 is selected. It rebuilds the row from the catalogue id set in
		// initData, plus the favourite count, plus 7 placeholders when there are fewer than 7
		// favourites. With 3 favourites and id 4 that gives 4 + 3 + 7 = 14, then the class whose
		// end row exceeds 14.
		if (page.classIndex == 0) {
			page.channelIndex = curChannelInfo.id + mPreNum;
			if (mPreNum < mChannelPageNum) {
				page.channelIndex += mChannelPageNum;
			}
			for (int i = 0; i < length.length; i++) {
				if (length[i] > page.channelIndex) {
					page.classIndex = i;
					break;
				}
			}
		}
	}

	public class BroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The EPG data is parsed into curChannelInfo.programs; parse errors are printed and
			// ignored. The init action just calls play.
			if (intent.getAction().equals("com.qipo.video.epglist")) {
				channelList = (ChannelList) intent.getSerializableExtra("epglist");
				try {
					if (curChannelInfo == null) {
						curChannelInfo = new ChannelInfo();
					}
					curChannelInfo.programs = ChannelXmlParser.parseChannelPrograms(channelList.getData());
					page.restoreChannelState();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (intent.getAction().equals("com.qipo.video.init")) {
				play();
			}

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Star and key codes 184 to 186 exit the player with a toast.
		switch (keyCode) {
		case KeyEvent.KEYCODE_STAR:
		case 184:
		case 185:
		case 186:
			Toast.makeText(this, "抱歉，系统按键不兼容，退出播放器", Toast.LENGTH_LONG).show();
			exit();
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			// The first left or right press only shows the volume level. Once the volume layout is
			// visible, right raises and left lowers.
			if (page.containerLayout.isShown()) {
				page.containerLayout.setVisibility(View.INVISIBLE);
			}
			if (!page.topLayout.isShown()) {
				setVoice(DISP_VOLUME, true);
			} else {
				if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
					setVoice(INCRE_VOLUME, false);
				} else {
					setVoice(DECRE_VOLUME, false);
				}
			}
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	public void display_image(int type, int cur_volume, int end_time) {
		// The icon is chosen by level: 0, then 1 to 2, then 3 and up. Any pending hide is
		// replaced, so the layout stays for end_time after the last change.
		if (type == VOLUME)
		// 音量
		{
			// 显示
			if (page.topLayout.getVisibility() != View.VISIBLE) {
				page.topLayout.setVisibility(View.VISIBLE);
			}
			if (cur_volume == 0) {
				page.logoImage.setImageResource(R.drawable.no_volume);
			} else if (cur_volume < 3) {
				page.logoImage.setImageResource(R.drawable.little_volume);
			} else {
				page.logoImage.setImageResource(R.drawable.volume);
			}
			page.titleText.setText(String.valueOf(cur_volume));
			page.loadingBar.setProgress(cur_volume);
			// 延时隐藏音量调节布局
			mLayoutOperationHandler.removeMessages(49);
			mLayoutOperationHandler.sendEmptyMessageDelayed(49, end_time);
		}
	}

	// 播放器事件处理
	public Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Each player event comes as an "event" int in the message data, with details in
			// "code_1" and "code_2". 279 shows waiting, 281 runs checkSource, 288 shows or hides
			// waiting by code, 289 updates speed and buffer counters, and 290 stores the aspect
			// ratio.
			int event = msg.getData().getInt("event");
			switch (event) {
			case 278:
				break;
			case 279:
				if (page != null) {
					page.showWaiting();
				}
				break;
			case 280:
				break;
			case 281:
				checkSource();
				break;
			case 288:
				int code = msg.getData().getInt("code_1");
				switch (code) {
				case 701: 
				case 1005: 
					if (page != null) {
						page.showWaiting();
					}
					break;
				case 702: 
				case 1006:
					if (page != null) {
						page.hideWaiting();
					}
					break;
				default:
					break;
				}

				break;
			case 289:
				int speed = msg.getData().getInt("code_1");
				if (page != null) {
					page.showSpeed(speed);
				}

				// && binds tighter than ||. Waiting hides when the position moved since the last
				// event, or when the position is non-zero and cacheLength exceeds CACHE_LENGTH.
				if (curPosition != qipo.getCurrentPosition()
						|| qipo.getCurrentPosition() != 0 && cacheLength > CACHE_LENGTH) {
					page.hideWaiting();
				}

				curPosition = qipo.getCurrentPosition();
				cacheLength +=  speed;
			
				break;
			case 290:
				int videoWidth = msg.getData().getInt("code_1");
				int videoHeight = msg.getData().getInt("code_2");
				LogUtil.logWarn("EventHandler", "width:" + videoWidth + ",height:" + videoHeight);
				// For example, 1920x1080 gives about 1.78, which changeScreenSize uses for the
				// original-ratio mode.
				videoAspectRatio = (double) videoWidth / (double) videoHeight;
				break;
			default:
				LogUtil.logWarn("EventHandler", "other msg");
				break;
			}
		}
	};

	// 核心界面处理
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main looper; messageData, postChangeChannel and reSetHander post to it.
			switch (msg.what) {
			case ACTION_UPDARE_CHANNEL:
				initData();
				break;
			case ACTION_TIME_DISABLE_CHANNEL:
				if (page != null) {
					page.hideChannelList();
				}
				break;
			case ACTION_CHANGE_CHANNEL:
				play();
				break;
			case ACTION_DISABLE_TIP:
				if (page != null) {
					page.hideChannelInfo();
				}
				break;
			default:
				break;
			}
		};
	};

	private void checkSource() {
		// After a give-up (-1), or with no current channel, it does nothing. It gives up when the
		// channel has one URL or the count passes twice the URL count. With 3 URLs it switches 7
		// times (counts 0 to 6), and the check after that gives up.
		if (null != curChannelInfo && ERR_RESOURCE_TIMES != -1) {
			if (ERR_RESOURCE_TIMES > curChannelInfo.urls.size() * 2 || curChannelInfo.urls.size() == 1) {
				ToastUtil.showToast(this, getResources().getString(R.string.channel_err), Toast.LENGTH_LONG);
				ERR_RESOURCE_TIMES = -1;
			} else {
				ToastUtil.showToast(this, getResources().getString(R.string.live_play_error), Toast.LENGTH_SHORT);
				// The next source comes from the channel's getNextSource, and true adds the error
				// prefix to the toast.
				changeSource(curChannelInfo.getNextSource(mCurSource), true);
				ERR_RESOURCE_TIMES = ERR_RESOURCE_TIMES + 1;
			}
		}
	}

	// 处理耳机拔出、网络变化等系统广播
	class SystemEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.logDebug("receive", "receive broadcast:" + intent.getAction());
			// Only connectivity changes do anything. With no network it shows a 1000 ms toast and
			// stops. Otherwise, once the list exists, changeChannel replays the row at
			// page.channelIndex.
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {

			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {// 网络变化
				if (!ToastUtil.isNetworkAvailable(context)) {
					LogUtil.logDebug("xx", "network cant use网络不可用");
					String error = LiveListActivity.this.getString(R.string.player_network_not_available);
					ToastUtil.showTimedToast(LiveListActivity.this, error, 1000);
					return;
				}
				if (chaAdapter != null) {
					changeChannel();
				}

			} else if ("com.cyvolio.cloud.ACTION_LOGIN_CALLBACK".equals(intent.getAction())) {

			} else if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {

			}
		}
	}
}
