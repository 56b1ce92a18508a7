/*
 * Runs live-TV playback and list loading for a host app. The constructor builds the VideoView
 * player on the given surface and a main-thread handler that turns traffic samples into speed
 * events, then announces itself by broadcast. PlayVideo hands the first address to the player and
 * starts one traffic monitor, which runs until onStop clears running. callBackErrorAndInfo sends
 * every player event and speed sample to all handlers registered with addEventHandler.
 * readAllBytes is the stream reader shared by the list loaders.
 */
package com.example.videoplayerinterface;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The live-TV player interface. Lists (channels, programme guide) load on worker threads and come
 * back as broadcasts on the context ("com.qipo.video.channel", "...epglist", "...exception");
 * "com.qipo.video.init" is sent once the interface is made. Playback events go to the handlers
 * added with addEventHandler, as messages whose data holds "event" and, for some, "code_1" and
 * "code_2": 279 prepared, 280 finished, 281 error (what, extra), 288 info (what, extra), 289
 * download speed in bits per second while playing, 290 video size (width, height).
 */
public class QiPoInterface {
	Context context;
	String macAddress;
	/**
	 * This is volatile because it is read off the main thread by the traffic monitor, and cleared
	 * on the main thread by onStop.
	 */
	volatile boolean running = false;
	/**
	 * A running count of received bytes; the handler samples it, and the change between two
	 * samples gives the speed.
	 */
	long totalBytes;
	Handler playerHandler;

	private VideoView videoView;
	private ArrayList<Handler> eventHandlers = new ArrayList<Handler>();
	private long lastBytes;
	private long lastTime;

	public QiPoInterface(Context context, SurfaceView surfaceView) {
		this.context = context;
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The MAC address stays null when the WiFi service is unavailable.
		macAddress = wifi != null ? wifi.getConnectionInfo().getMacAddress() : null;
		videoView = new VideoView(context, surfaceView, this);
		playerHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// 15: the traffic monitor has read the received bytes; the first reading only
				// sets the baseline.
				if (msg.what == 15) {
					long now = SystemClock.elapsedRealtime();
					if (lastTime > 0 && now > lastTime) {
						// For example, 500000 bytes in 2000 ms give 500000 * 8 * 1000 / 2000 =
						// 2000000 bits per second. The check on now guards against dividing by
						// zero.
						callBackErrorAndInfo(289, (int) ((totalBytes - lastBytes) * 8 * 1000 / (now - lastTime)), 0);
					}
					lastBytes = totalBytes;
					lastTime = now;
				}
			}
		};
		new StatisticsTask(this).execute();
		context.sendBroadcast(new Intent("com.qipo.video.init"));
	}

	public synchronized void addEventHandler(Handler handler) {
		eventHandlers.add(handler);
	}

	/** Loads the channel list; it comes back as "com.qipo.video.channel". */
	public void getChannel() {
		new ChannelDataThread(this, 2, Contacts.CHANNEL_URL, 0).start();
	}

	/** Loads the programme guide of the named channel; it comes back as "com.qipo.video.epglist". */
	public void GetEpg(String name) {
		// The channel name is URL-encoded, so spaces and other reserved characters survive as part
		// of the query.
		new ChannelDataThread(this, 5, Contacts.EPG_URL + Uri.encode(name), 0).start();
	}

	/**
	 * Plays the first address of urls, and reports the download speed while playing. back marks
	 * an address from a back list; it plays the same way.
	 */
	public void PlayVideo(ArrayList urls, boolean back) {
		// A null or empty list is ignored, and the current playback continues.
		if (urls == null || urls.isEmpty()) {
			return;
		}
		videoView.play((String) urls.get(0));
		// Only one monitor runs at a time; a new address while one is running reuses it. Zeroing
		// lastTime makes the next sample a fresh baseline.
		if (!running) {
			running = true;
			lastTime = 0;
			new TrafficMonitorThread(this).start();
		}
	}

	public int getCurrentPosition() {
		return videoView.getCurrentPosition();
	}

	/** Stops playback and the speed reports; PlayVideo starts again. */
	public void onStop() {
		// Clearing running lets the next PlayVideo start a new monitor.
		running = false;
		videoView.release();
	}

	/** Stops everything and forgets the event handlers. */
	public synchronized void release() {
		onStop();
		// Samples still queued are discarded, so no speed event arrives after release.
		playerHandler.removeMessages(15);
		eventHandlers.clear();
	}

	void callback(int event) {
		callBackErrorAndInfo(event, 0, 0);
	}

	/**
	 * This is synchronized with addEventHandler and release, so the handler list never changes
	 * during the loop. Each handler gets its own Message and Bundle, and the two codes are always
	 * present, zero when unused.
	 */
	synchronized void callBackErrorAndInfo(int event, int code1, int code2) {
		for (Handler handler : eventHandlers) {
			Message msg = handler.obtainMessage();
			Bundle data = new Bundle();
			data.putInt("event", event);
			data.putInt("code_1", code1);
			data.putInt("code_2", code2);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}

	/** The whole stream as bytes; the stream is closed. */
	static byte[] readAllBytes(InputStream in) throws IOException {
		// The finally closes the stream even when a read fails.
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
