/*
 * Process-wide single player for one fixed preview clip, created on the first getInstance call and
 * shared by every caller. playVideo binds the stored display and plays videoUrl, whose host part
 * can be swapped through the simplemediaplayer.host system property.
 */
package com.cyvolio.cloud.media;

import android.view.SurfaceHolder;

import com.cyvolio.cloud.util.LogUtil;

public class SimpleMediaPlayer extends BasicMediaPlayer {
	String videoUrl = "http://203.0.113.10/youku/6775F0A04F04C8442954C4404F/0300200100537D88CD660C08EB519788BC3C2E-150E-12A5-FD60-43609D421EEB.mp4";

	private static SimpleMediaPlayer instance;

	private SimpleMediaPlayer() {

	}

	public static SimpleMediaPlayer getInstance() {
		if (null == instance) {
			instance = new SimpleMediaPlayer();

		}
		return instance;
	}

	@Override
	public void setSurfaceHolder(SurfaceHolder sh) {
		super.setSurfaceHolder(sh);
		LogUtil.logDebug("mzh", "SimpleMdeia init;");
	}

	private boolean hasStarted = false;

	public void playVideo() {
		if (!hasStarted) {
			hasStarted = true;
		}
		this.applyDisplay();
		// With the property unset the default leaves the address unchanged; every occurrence of
		// the host text is replaced.
		playUrl(videoUrl.replace("203.0.113.10", System.getProperty("simplemediaplayer.host", "203.0.113.10")));
	}

	private void playUrl(String videoUrl) {
		// reset returns the player to idle, which setDataSource requires on a player that was used
		// before.
		reset();
		try {
			this.setSource(videoUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
