/*
 * Drives the live-channel carousel screen: it turns remote-control keys into volume steps and
 * channel changes, stores the chosen clarity and last channel id in SharedPreferences, and builds
 * signed stream URLs. It keeps no playback state of its own. Instead it reads and writes fields on
 * the HotplayCycleView it was given (currentChannel, cycleChannelInfo, playQuality,
 * cycleViewHolder) and the volume widgets on the CycleChannelController. Every path that starts
 * playback builds its URL with buildLiveUrl and the saved clarity, then hands that URL to the view
 * holder. initVolume must run before adjustVolume.
 */
package com.cyvolio.cloud.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;

import com.cyvolio.common.crypto.UrlSigner;
import com.cyvolio.cloud.model.CycleChannelController;
import com.cyvolio.cloud.util.bitmap.BaseImageLoader;
import com.cyvolio.cloud.widget.HotplayCycleView;
import com.cyvolio.tvcloud.R;

import java.text.MessageFormat;

public class HotplayController {
	
	/**
	 * The on-screen volume scale runs from 0 to 10 and feeds the progress bar and the label;
	 * adjustVolume converts between this scale and the system music-stream range.
	 */
	private final int maxVolumeLevel = 10;
	private Activity activity = null;
	private CycleChannelController channelController = null;
	private HotplayCycleView cycleView = null;
	private BaseImageLoader imageCache = null;
	private AudioManager audioManager = null;
	/**
	 * Holds the system maximum for STREAM_MUSIC. It is filled by initVolume and stays zero until
	 * then.
	 */
	private int streamMaxVolume = 0;
	
	public HotplayController(
			CycleChannelController controller,
			Activity activity,
			HotplayCycleView cycleView){
		this.channelController = controller;
		this.activity = activity;
		this.cycleView = cycleView;
	}
	
	
	/**
	 * Hides the volume overlay and caches the audio service and its music-stream maximum. Call
	 * this before adjustVolume, which uses both values.
	 */
	public void initVolume(Context context){
		this.channelController.volumeLayout.setVisibility(View.GONE);
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.streamMaxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		this.channelController.volumeProgress.setMax(maxVolumeLevel);
	}
	
	private void showVolume(int volumeLevel){
		if(this.channelController.volumeLayout.getVisibility() != View.VISIBLE){
			this.channelController.volumeLayout.setVisibility(View.VISIBLE);
		}
		// Icon thresholds: level 0 shows the muted icon, levels 1–2 the low icon, and 3 and up the
		// full icon.
		if(volumeLevel == 0){
			this.channelController.volumeIcon.setImageResource(R.drawable.no_volume);
		}else if(volumeLevel < 3){
			this.channelController.volumeIcon.setImageResource(R.drawable.little_volume);
		}else{
			this.channelController.volumeIcon.setImageResource(R.drawable.volume);
		}
		this.channelController.volumeText.setText(String.valueOf(volumeLevel));
		this.channelController.volumeProgress.setProgress(volumeLevel);
		
		// Restarts the 8-second delayed message 1 on the view's focus handler, so each volume
		// press pushes that message back.
		this.cycleView.focusController.removeMessages(1);
		this.cycleView.focusController.sendEmptyMessageDelayed(1, 8000L);
	}
	
	/**
	 * On key-down this only shows the current level; on key-up, right or left moves one level and
	 * writes it back. Example with a stream maximum of 15 and a current volume of 7:
	 * floor(7/15*10) gives level 4. Right gives level 5, ceil(5*15/10) = ceil(7.5) gives 8, and
	 * the next read gives floor(8/15*10) = 5, so the level holds steady.
	 */
	public void adjustVolume(int keyCode, boolean isKeyUp){
		int volumeLevel = (int) Math.floor(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) this.streamMaxVolume * maxVolumeLevel);
		if(!isKeyUp){
			if(volumeLevel <= 10){
				showVolume(volumeLevel);
			}
			return;
		}
		
		if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
			// At either end of the 0–10 scale, the method returns without touching the stream or
			// the overlay.
			if(++volumeLevel > 10){
				return;
			}
		}else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
			if(--volumeLevel < 0){
				return;
			}
		}else{
			return;
		}
		
		int targetVolume = (int) Math.ceil((float) volumeLevel * this.streamMaxVolume / maxVolumeLevel);
		// A flags value of 0 asks for no system volume panel, so only this overlay shows the
		// change.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
		showVolume(volumeLevel);
	}
	
	/**
	 * Sets playQuality on the view and stores the value under the same preferences file and key
	 * that loadClarity and readClarity read. commit writes before it returns.
	 */
	public void saveClarity(String data) {
		this.cycleView.playQuality = data;
		SharedPreferences sp = this.activity
				.getSharedPreferences("cycle_clarity", Activity.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("cycle_clarity", data);
		editor.commit();
	}

	/**
	 * Returns "hd" when no clarity has been saved.
	 */
	public String loadClarity() {
		SharedPreferences sp = this.activity
				.getSharedPreferences("cycle_clarity", Activity.MODE_PRIVATE);
		return sp.getString("cycle_clarity", "hd");
	}
	
	/**
	 * Saves the id of the current channel, so currentChannel must already be set.
	 */
	public void saveChannelId(){
		SharedPreferences sp = this.activity.getSharedPreferences("channel_info", Activity.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt("channelID", this.cycleView.currentChannel.id);
		editor.commit();
	}
	
	public int getChannelId(){
		SharedPreferences sp = this.activity.getSharedPreferences("channel_info", Activity.MODE_PRIVATE);
		// A result of -1 means no channel has been saved yet.
		return sp.getInt("channelID", -1);
	}
	
	/**
	 * For the toast label, any type other than "hd" shows the SD string. If type already equals
	 * playQuality, only a tip is shown. Otherwise the method saves the clarity, rebuilds and sets
	 * the stream URL, refreshes the source buttons and hides the menu one second later.
	 */
	public void switchClarity(String type){
		String clarity = this.cycleView.getResources().getString(R.string.cycle_sd);
		if("hd".equals(type)){
			clarity = this.cycleView.getResources().getString(R.string.cycle_hd);
		}
		if (this.cycleView.playQuality != null && this.cycleView.playQuality.equals(type)) { // 当前已经为该清晰度
			String msg = MessageFormat.format(this.cycleView.getResources().getString(R.string.cur_screen_tip), clarity);
			ToastUtil.showToast(this.activity, msg, 0);
			return;
		} else { // 切换清晰度
			this.saveClarity(type);
			String streamUrl = buildLiveUrl(this.cycleView.cycleChannelInfo.playUrl,this.cycleView.currentChannel.id, type);
			this.cycleView.cycleViewHolder.mediaView.setPlayUrl(streamUrl);
			String msg = MessageFormat.format(this.cycleView.getResources().getString(R.string.change_screen_tip), clarity);
			ToastUtil.showToast(this.activity, msg, 0);
			this.cycleView.cycleViewHolder.updateSourceButtons();
			this.cycleView.postDelayed(new Runnable(){
				@Override
				public void run() {
					cycleView.cycleViewHolder.hideMenu();
				}}, 1000);
		}
	}

	
	
	/**
	 * The cc value is UrlSigner.sign over the channel id, quality, "m3u8", app id and key, joined
	 * with no separators. Because int plus String concatenates, channel 12 with "hd" starts the
	 * signed text with "12hd". Any change to the query values needs the same change in the signed
	 * string.
	 */
	public static String buildLiveUrl(String baseUrl, int channelId,String quality) {
		StringBuffer buffer = new StringBuffer(baseUrl);
		buffer.append("/live?channel_id=")
				.append(channelId).append("&spec_id=").append(quality)
				.append("&ext=m3u8&appid=").append("YOUR_APP_ID")
				.append("&cc=")
				.append(UrlSigner.sign(channelId+quality + "m3u8"
								+ "YOUR_APP_ID" + "YOUR_SECRET_KEY"));
		return buffer.toString();
	}

	public static String buildLiveInfoUrl(String baseUrl) {
		return new StringBuilder().append(baseUrl)
				.append("/get_live_info?channel_id=")
				.append(0).toString();
	}

	public static String readClarity(Activity activity) {
		SharedPreferences sp = activity
				.getSharedPreferences("cycle_clarity", Activity.MODE_PRIVATE);
		return sp.getString("cycle_clarity","hd");
	}

	// resolution query parameter from the saved clarity
	public static String buildResolutionParam(Activity activity) {
		String clarity = readClarity(activity);
		// With no saved clarity, readClarity returns "hd", so the result is "resolution=1"; any
		// other saved value gives "resolution=0".
		String represation = "0";
		if ("hd".equals(clarity)) {
			represation = "1";
		}
		return "resolution="+represation;
	}

	/**
	 * Up and down move the list selection; any other key keeps the current selection and replays
	 * that channel. The list position is used directly as an index into channels, so both must be
	 * in the same order.
	 */
	public void switchChannel(int keyCode) {
		int position = this.cycleView.cycleViewHolder.channelList.selectedPosition;
		this.cycleView.updateCurrentChannel();
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			position = this.cycleView.cycleViewHolder.channelList.selectPrevious();
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			position = this.cycleView.cycleViewHolder.channelList.selectNext();
			break;
		default:
			break;
		}
		this.cycleView.currentChannel = this.cycleView.cycleChannelInfo.channels.get(position);
		String streamUrl = buildLiveUrl(this.cycleView.cycleChannelInfo.playUrl,this.cycleView.currentChannel.id, loadClarity());
		this.cycleView.cycleViewHolder.play(streamUrl);

	}

	/**
	 * Replays the current channel with the saved clarity. Until both the channel info and the
	 * current channel exist, it does nothing.
	 */
	public void reloadStream() {
		if(this.cycleView.cycleChannelInfo != null && this.cycleView.currentChannel != null){
			String streamUrl =buildLiveUrl(this.cycleView.cycleChannelInfo.playUrl,this.cycleView.currentChannel.id, loadClarity());
			this.cycleView.cycleViewHolder.play(streamUrl);
		}
	}
	
	/**
	 * Loads the current channel's poster into the holder's poster image, but only when that view
	 * exists. Exceptions from the loader are caught and dropped.
	 */
	public void loadPoster(){
		if(this.cycleView.cycleViewHolder.posterImage != null){
			String posterUrl = this.cycleView.currentChannel.poster;
			if (posterUrl != null && !"".endsWith(posterUrl)) {
				try {
					com.android.bitmapfun.cache.CacheBitmapFetcher.getInstance().loadImage(new com.android.bitmapfun.cache.UrlImageRequest(posterUrl, null), 
							this.cycleView.cycleViewHolder.posterImage);
				} catch (Exception e) {}
			} 
		}
	}
	
}
