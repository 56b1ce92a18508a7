/*
 * Embeds a live channel player in a focusable frame that can grow to full screen and shrink back.
 * Gaining focus keeps the screen on and, through the handler, calls initData three seconds later.
 * initData either asks the repository for the channel classification, or picks the current
 * channel, fills the channel list and starts the live stream. applyScrollOffset enlarges the view
 * and shows the full-screen overlays, restoreStyle2Layout returns it to a fixed small size, and
 * both set the fullScreen flag that onFocusChanged reads. The host passes remote keys to
 * handleKeyDown, which sends them to the menu, the channel list, or volume and channel switching,
 * and it must call onDestroy to unregister the connectivity receiver.
 */
package com.cyvolio.cloud.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.analytics.agent.Analytics;
import com.cyvolio.cloud.action.recommend.RecommendationManager;
import com.cyvolio.cloud.adapter.CycleChannelAdapter;
import com.cyvolio.cloud.manager.CloudDataRepository;
import com.cyvolio.cloud.model.ChannelInfo;
import com.cyvolio.cloud.model.CycleChannelClassfyInfo;
import com.cyvolio.cloud.model.CycleChannelController;
import com.cyvolio.cloud.player.assistant.PlaybackSystemHelper;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.HotplayController;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.utils.FocusController;
import com.cyvolio.cloud.utils.RemoteController;
import com.cyvolio.tvcloud.R;

import java.text.MessageFormat;

public class HotplayCycleView extends FrameLayout {

    /**
     * Created in init before any other controller, because HotplayController receives it;
     * surfaceView, mediaView, channelList and the menu and list flags used throughout this class
     * all come from it.
     */
    public CycleChannelController cycleViewHolder = null;
    /**
     * Stays null until initData copies RecommendationManager.classifyInfo into it;
     * updateCurrentChannel and setupChannelList read its channels list and playUrl.
     */
    public CycleChannelClassfyInfo cycleChannelInfo;
    public HotplayController playbackController = null;
    public FocusController focusController = null;
    public RemoteController remoteController = null;
    private PlaybackSystemHelper videoPlayer;
    /**
     * Channel being played, set by updateCurrentChannel or by a channel list click; its id goes
     * into the live URL and into the play-time report.
     */
    public ChannelInfo currentChannel = null;

    /**
     * Quality string passed to buildLiveUrl by initData; init replaces this default with
     * playbackController.loadClarity().
     */
    public String playQuality = "normal";

    private final String TAG = HotplayCycleView.class.getName();
    /**
     * Start of the current play-time window; set in init and moved forward by each reportPlayTime
     * call.
     */
    private long lastPlayTime = 0;

    /**
     * Set by applyScrollOffset and cleared by restoreStyle2Layout; while true, losing focus leaves
     * the video surface visible.
     */
    private boolean fullScreen = false;  //whether hotplay cycleview occupies the whole screen
    /**
     * Public and not assigned in this class; resumeIfNeeded and applyScrollOffset read it to
     * decide whether to resume playback.
     */
    public boolean autoPlay = false;
    
    private ClassLogger logger = new ClassLogger(HotplayCycleView.class);

    private Activity activity;
    /**
     * Non-null once registerNetworkReceiver has run, and that check stops a second registration.
     */
    public NetworkReceiver networkReceiver;

    public HotplayCycleView(Context c) {
        super(c);
        // The cast requires an Activity context; inflating this view with any other Context throws
        // ClassCastException here.
        activity = (Activity) c;
        initView();
    }

    public HotplayCycleView(Context c, AttributeSet attrs) {
        super(c, attrs);
        activity = (Activity) c;
        initView();
    }

    public HotplayCycleView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        activity = (Activity) c;
        initView();
    }

    protected void initView() {
        // attachToRoot true makes the cycle_play views children of this frame before init builds
        // the controllers.
        LayoutInflater.from(getContext()).inflate(R.layout.cycle_play,
                this, true); // 容器布局
        init();
    }

    /**
     * Created without an explicit Looper, so messages run on the thread that built the view;
     * routing initData through message code 2 lets focus loss cancel a pending load with
     * removeMessages.
     */
    private Handler handler = new Handler() {

    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		switch (msg.what) {
    		case 2:
    			initData();
    			break;
    		default:
    			break;
    		}
    	}
    };

    /**
     * On focus gain it keeps the screen on and schedules initData after 3000 ms; on loss it
     * releases the wake lock, drops any pending initData, and hides the surface unless in full
     * screen.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
            Rect previouslyFocusedRect) {

        logger.logDebug("HotplayCycleView onFocusChanged mTvScore=" + gainFocus);

        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            initPlayer();
            handler.sendEmptyMessageDelayed(2, 3000);
        } else {
            handler.hasMessages(2);
            releasePlayer();
            handler.removeMessages(2);
            // Only the small layout hides its surface when focus leaves; full-screen playback
            // stays on screen.
            if (!fullScreen) {
            	hidePlayer();
            }
        }

    }

    /**
     * Shows the video surface and asks the holder to hide the default background without
     * animation.
     */
    public void showPlayer(){
    	cycleViewHolder.surfaceView.setVisibility(View.VISIBLE);
    	updateState(false, false);
    }
    
    /**
     * Inverse of showPlayer: surface gone and default background shown, again without animation.
     */
    public void hidePlayer(){
    	cycleViewHolder.surfaceView.setVisibility(View.GONE);
    	updateState(true, false);
    }
    
    /**
     * Acts only in the small layout with autoPlay set; needAnim takes autoPlay's value, so the
     * default background is shown with animation.
     */
    public void resumeIfNeeded(){
    	if (!fullScreen && autoPlay){
    		updateState(true, autoPlay);
    	}
    }

    /**
     * With neither the shared RecommendationManager.classifyInfo nor a cached cycleChannelInfo, it
     * only asks CloudDataRepository to fetch the data, passing focusController, and plays nothing.
     * Otherwise it chooses the channel, fills the list, builds the live URL, starts the media and
     * shows the surface.
     */
    public void initData() {
        logger.logDebug("initData");
        if (RecommendationManager.classifyInfo == null && cycleChannelInfo == null) {
            CloudDataRepository.getInstance().requestCycleChannelClassfyInfo(focusController);
        } else {
            // When the shared info is present it replaces the cached copy, so a newer
            // classification result is used.
            if (RecommendationManager.classifyInfo != null) {
                cycleChannelInfo = RecommendationManager.classifyInfo;
            }

            // currentChannel must be chosen before setupChannelList and buildLiveUrl read its id.
            updateCurrentChannel();
            setupChannelList();

            // Uses the playQuality loaded once in init, whereas a channel list click reloads the
            // clarity each time.
            String playUrl = HotplayController.buildLiveUrl(cycleChannelInfo.playUrl, currentChannel.id, playQuality);
            cycleViewHolder.mediaView.initMedia(playUrl);
        	showPlayer();
        }
    }

    /**
     * Does nothing while cycleViewHolder is null; isShow controls the default background and
     * needAnim whether the change animates.
     */
    public void updateState(boolean isShow, boolean needAnim){
    	if (cycleViewHolder != null){
    		cycleViewHolder.showDefaultBg(isShow, needAnim);
    	}
    }
    
    /**
     * 放大整个频道界面
     */
    public void applyScrollOffset(float fOffset) {
        // fOffset is only logged. The parent must be a ViewGroup, because its scrollX becomes this
        // view's left margin, which puts the enlarged view at the left edge of the parent's
        // visible area.
        ViewGroup layout = (ViewGroup) getParent();
        logger.logDebug("applyView...scroll==" + fOffset + " paretnscroll:" + layout.getScrollX());

        // A gone surface means playback has not started or focus was lost, so the delayed load is
        // cancelled and initData runs at once; a visible surface is resumed only when autoPlay is
        // set.
        if (cycleViewHolder.surfaceView.getVisibility() == View.GONE) {
        	handler.removeMessages(2);
            initData();
        } else {
        		if (autoPlay){
        			cycleViewHolder.mediaView.resume();
        		}
        }

        // cycleChannelInfo can still be null here when initData only started a request.
        if (cycleChannelInfo != null) {
            updateCurrentChannel();
        }
        
    	DisplayMetrics dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();

    	// The size is the larger of the display and the minimum dimens; for example, a 1280x720
    	// display with 1920x1080 minimums gives 1920x1080.
    	int minScreenWidth = getResources().getDimensionPixelSize(R.dimen.more_about_screen_width);	
    	int minScreenHeight = getResources().getDimensionPixelSize(R.dimen.more_about_screen_height);	

		// 不小于最小屏幕尺寸
		int viewWidth = Math.max(dm.widthPixels, minScreenWidth);
		int viewHeight = Math.max(minScreenHeight, dm.heightPixels);
		// 这些盒子的高度按16:9计算
		String mbxModel = Build.MODEL.toLowerCase();
		// For matching model strings the height is recomputed from the width, so a width of 1920
		// gives 1920 * 9 / 16 = 1080 whatever the display reports.
		if(mbxModel.contains("mygica") || mbxModel.contains("inphic") || mbxModel.contains("icntv") || mbxModel.contains("moons_elf") || mbxModel.contains("mbx")) {
			viewHeight = viewWidth * 9 / 16;
		}
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(viewWidth, viewHeight);//由于目前这个view是全屏显示，因此可以使用dm直接赋值
		
		// The parent's scrollX becomes the left margin, which keeps the enlarged view over the
		// part of the scrolled parent that is on screen.
		layoutParams.leftMargin = layout.getScrollX();
		setLayoutParams(layoutParams);
		
		 // The surface width is the raw display width, not the clamped viewWidth, while its height
		 // uses viewHeight.
		 RelativeLayout.LayoutParams surfaceViewlayout  = (RelativeLayout.LayoutParams) cycleViewHolder.surfaceView.getLayoutParams();
		 surfaceViewlayout.width = dm.widthPixels;
		 surfaceViewlayout.height = viewHeight;
		 cycleViewHolder.surfaceView.setLayoutParams(surfaceViewlayout);
		
        // Set only after the resize; onFocusChanged and setupChannelList read this flag.
        fullScreen = true;
        cycleViewHolder.adjustSpeedTextSize();
        if (currentChannel != null) {
            cycleViewHolder.showChannelInfo();
        }
        cycleViewHolder.posterImage.setVisibility(View.VISIBLE);
        cycleViewHolder.defaultBgImage.setVisibility(View.GONE);
        
        // A channel id of -1 is handled as "no stored channel", as in updateCurrentChannel, and
        // opens the channel list; with a current channel, saveChannelId is called.
        if (-1 == playbackController.getChannelId()) {
            cycleViewHolder.showChannelList();
        }
        if (currentChannel != null) {
            playbackController.saveChannelId();
        }
    }

    /**
     * Returns the view to the fixed style-2 dimens, sets the surface back to MATCH_PARENT, clears
     * fullScreen, hides the full-screen overlays, and requests focus back so remote keys return to
     * this view.
     */
    public void restoreStyle2Layout() {
        int mWidth = getResources().getDimensionPixelSize(R.dimen.hotplay_width_sty2);
        int mHeight = getResources().getDimensionPixelSize(R.dimen.hotplay_height_sty2);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mWidth, mHeight);
		setLayoutParams(layoutParams);
		
		 RelativeLayout.LayoutParams surfaceViewlayout  = (RelativeLayout.LayoutParams) cycleViewHolder.surfaceView.getLayoutParams();
		 surfaceViewlayout.width = LayoutParams.MATCH_PARENT;
		 surfaceViewlayout.height = LayoutParams.MATCH_PARENT;
		 cycleViewHolder.surfaceView.setLayoutParams(surfaceViewlayout);
		
                
        fullScreen = false;
        cycleViewHolder.adjustSpeedTextSize();
        cycleViewHolder.posterImage.setVisibility(View.GONE);
        cycleViewHolder.hideMenu();
        cycleViewHolder.volumeLayout.setVisibility(View.INVISIBLE);
        cycleViewHolder.hideChannelInfo();
        requestFocus();
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    // scaling is disabled for this view
    @Override
    public void setScaleX(float scaleX) {
    }

    @Override
    public void setScaleY(float scaleY) {
    }
    
    private void init(){
        // Starting the window at construction means the first report counts time since the view
        // was created.
        lastPlayTime = System.currentTimeMillis();
        
        cycleViewHolder = new CycleChannelController(activity, this);
        playbackController = new HotplayController(cycleViewHolder, activity, this);
        focusController = new FocusController();
        focusController.setCycleView(this);
        remoteController = new RemoteController(activity, this);
        
        cycleViewHolder.initViews();
        setFocusable(true);
        setClickable(true);

        playQuality = playbackController.loadClarity();
        registerNetworkReceiver();
	}
    
    /**
     * Linear search by id that returns 0 when nothing matches or cycleChannelInfo is null. For
     * example, channel ids 5, 8, 9 with a current id of 8 give 1. currentChannel must be set
     * whenever the list is non-empty.
     */
    public int getCurrentChannelIndex(){
    	int currentIndex = 0;
    	for (int i = 0; cycleChannelInfo != null && i < cycleChannelInfo.channels.size(); i++){
    		if (cycleChannelInfo.channels.get(i).id == currentChannel.id){
    			currentIndex = i;
    			break;
    		}
    	}
    	return currentIndex;
    }

    /**
     * Installs a new adapter on each call; in full screen with no stored channel (-1), the list
     * opens right away.
     */
    private void setupChannelList() {
    	cycleViewHolder.channelList.setAdapter(new CycleChannelAdapter(cycleChannelInfo.channels, activity, this));
    	if (-1 ==  playbackController.getChannelId() && fullScreen){
    		cycleViewHolder.showChannelList();
    	}
    	cycleViewHolder.channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// Clicking the channel already playing only shows a toast built from
				// cur_screen_tip and the channel name.
				if (currentChannel.id == cycleChannelInfo.channels.get(position).id) {
			    	String tip = MessageFormat.format(getResources().getString(R.string.cur_screen_tip), currentChannel.name);
					ToastUtil.showToast(getContext(), tip, Toast.LENGTH_SHORT);
				} else {
					// The list closes 1000 ms after the click, so the new selection stays visible
					// briefly.
					postDelayed(new Runnable() {
						@Override
						public void run() {
							cycleViewHolder.hideChannelList(true);
						}
					}, 1000);
					// Play time is reported before currentChannel changes, so the elapsed time
					// goes to the channel being left.
					reportPlayTime();
			        currentChannel = cycleChannelInfo.channels.get(position);
			        // Clarity is reloaded on every switch instead of reusing playQuality.
			        String quality = playbackController.loadClarity();
			        String playUrl = HotplayController.buildLiveUrl(cycleChannelInfo.playUrl, currentChannel.id, quality+"");
			        cycleViewHolder.play(playUrl);
			        
			        String msg = MessageFormat.format(getResources().getString(R.string.change_screen_tip), currentChannel.name);
			        ((CycleChannelAdapter)cycleViewHolder.channelList.getAdapter()).notifyDataSetChanged();
				}
			}
		});
	}

    /**
     * Matches the stored channel id against the list and records its index in
     * channelList.selectedPosition. Only a null currentChannel triggers the fallback to index 0,
     * so an earlier choice survives when no id matches. With id -1 it takes the first channel and
     * leaves selectedPosition alone. Needs cycleChannelInfo set and at least one channel.
     */
    public void updateCurrentChannel() {

        int channelId = playbackController.getChannelId();

        if (-1 != channelId) {
            for (int i = 0; i < cycleChannelInfo.channels.size(); i++) {
                if (channelId == cycleChannelInfo.channels.get(i).id) {
                    currentChannel = cycleChannelInfo.channels.get(i);
                    cycleViewHolder.channelList.selectedPosition = i;
                    break;
                }
            }
            if (currentChannel == null) {
                currentChannel = cycleChannelInfo.channels.get(0);
                cycleViewHolder.channelList.selectedPosition = 0;
            }
        } else {
            if (cycleChannelInfo.channels != null) {
                currentChannel = cycleChannelInfo.channels.get(0);
            }
        }
    }

    /**
     * Only ACTION_DOWN is examined; key-up events and unlisted keys return true as consumed. For
     * each key an open menu or channel list gets the event first. Left/right change volume and
     * up/down switch channels only when both are closed. Back returns false only when nothing is
     * open, leaving it to the caller.
     */
    public boolean handleKeyDown(KeyEvent event) {

        boolean consume = true;

        logger.logDebug("onKeyDownKeyEvent event:" + event.getKeyCode());

        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (event.getKeyCode()) {

                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (cycleViewHolder.menuShown) {
                            cycleViewHolder.scheduleMenuHide();
                            consume = cycleViewHolder.menuView.dispatchKeyEvent(event);

                        } else if (cycleViewHolder.channelListShown) {
                            cycleViewHolder.scheduleHide();
                            consume = cycleViewHolder.channelLayout.dispatchKeyEvent(event);
                        } else {
                            playbackController.adjustVolume(event.getKeyCode(), cycleViewHolder.isVolumeShown());
                        }
                        break;

                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (cycleViewHolder.channelListShown) {
                            cycleViewHolder.channelList.dispatchKeyEvent(event);
                            cycleViewHolder.scheduleHide();
                        } else if (cycleViewHolder.menuShown) {
                            cycleViewHolder.scheduleMenuHide();
                            consume = cycleViewHolder.menuView.dispatchKeyEvent(event);
                        } else {
                            // Play time is reported before the switch, so it counts toward the old
                            // channel.
                            reportPlayTime();
                            playbackController.switchChannel(event.getKeyCode());
                        }
                        break;

                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        if (cycleViewHolder.menuShown) {
                            cycleViewHolder.menuView.dispatchKeyEvent(event);
                        } else if (cycleViewHolder.channelListShown) {
                            cycleViewHolder.channelList.dispatchKeyEvent(event);
                        } else {
                            // Enter with no overlay open brings up the channel list.
                            cycleViewHolder.showChannelList();
                        }
                        break;

                    case KeyEvent.KEYCODE_MENU:
                        if (cycleViewHolder.menuShown) {
                            cycleViewHolder.hideMenu();
                        } else {
                            cycleViewHolder.showMenu();
                        }
                        break;

                    case KeyEvent.KEYCODE_BACK:
                        if (cycleViewHolder.channelListShown) {
                            cycleViewHolder.hideChannelList(true);
                        } else if (cycleViewHolder.menuShown) {
                            cycleViewHolder.hideMenu();
                        } else {
                            consume = false;
                        }
                        break;

                    default:
                        break;
                    }
                    break;

        }
        return consume;
    }
    
    public void onMenuPressed() {
    }
    
    
	/**
	 * The helper is created on first use and reused; keepScreenOn runs on every focus gain, and
	 * releasePlayer releases the lock on focus loss.
	 */
	public void initPlayer() {
    	if (videoPlayer == null) {
    		videoPlayer = new PlaybackSystemHelper();
    	}
    	videoPlayer.keepScreenOn(activity);
    }
    
    public void releasePlayer() {
    	if (videoPlayer != null){
    		videoPlayer.releaseWakeLock();
    	}
    }
    
    /**
     * The host activity must call this and onPause; they report page start and end under the name
     * CyclePlayActivity.
     */
    public void onResume(){
    	logger.logDebug("cycleView onResume ");
		Analytics.onPageStart("CyclePlayActivity");
		Analytics.onResume(activity);
    }
    
    public void onPause(){
    	logger.logDebug("cycleView onPause ");
         
		Analytics.onPageEnd("CyclePlayActivity");
		Analytics.onPause(activity);
    }
    
    /**
     * Undoes the registration made in init; the host has to call it before the activity goes away.
     */
    public void onDestroy(){
    	logger.logDebug("cycleView onDestroy ");
    	unregisterNetworkReceiver();
    }
    
	
	/**
	 * The null check makes repeated calls register only once. The filter adds audio-noisy, a login
	 * callback action, connectivity change and system-dialog closing, with priority 999, but
	 * onReceive acts only on connectivity.
	 */
	public void registerNetworkReceiver() {
		if(networkReceiver == null) {
			networkReceiver = new NetworkReceiver();
			IntentFilter mFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			mFilter.addAction("com.cyvolio.cloud.ACTION_LOGIN_CALLBACK");
			mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			mFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			mFilter.setPriority(999);
			activity.registerReceiver(networkReceiver, mFilter);
		}
	}
	
	public void unregisterNetworkReceiver() {
		if(networkReceiver != null)
			activity.unregisterReceiver(networkReceiver);
	}

    
    /**
     * An inner class, so it can reach playbackController and the view's context.
     * ConnectivityManager.CONNECTIVITY_ACTION is the same string as the filter's connectivity
     * action. When the connection drops it shows a 1000 ms tip, and when it comes back it reloads
     * the stream.
     */
    class NetworkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("receive", "receive broadcast:" + intent.getAction());
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				boolean isConnected = ToastUtil.isNetworkAvailable(context);
				if (!isConnected) {
					ToastUtil.showTip(getContext(), getContext().getString(R.string.player_network_not_available), 1000);
				} else {
					playbackController.reloadStream();
				}
			}
		}
	}
    
    /**
     * Reports whole seconds since lastPlayTime and restarts the window; for example, 95400 ms
     * elapsed gives 95, because integer division drops the remainder. With no channel or no
     * mCycleProgram it reports nothing and the window keeps running.
     */
    public void reportPlayTime() {
		if (currentChannel != null && currentChannel.mCycleProgram != null) {
			long currentPlay = System.currentTimeMillis();
			long playTime = (currentPlay - lastPlayTime) / 1000;
			lastPlayTime = currentPlay;
			StatisticsReporter.getInstance().reportChannelPlayTime(String.valueOf(currentChannel.id), String.valueOf(playTime));
		}
	}
}
