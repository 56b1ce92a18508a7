/*
 * Keeps the view's surface holder in step with the surface's life: it stores the holder when the
 * surface is created, and on destruction clears it and calls the view's release. Size and format
 * changes are ignored.
 */
package com.example.videoplayerinterface;

import android.view.SurfaceHolder;

final class VideoSurfaceCallback implements SurfaceHolder.Callback {
	
	private VideoView videoView;
	
	VideoSurfaceCallback(VideoView videoView) {
		this.videoView = videoView;
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	// 创建surfaceView时回调，获取SurfaceHolder对象
	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		videoView.surfaceHolder = holder;
	}

	// 销毁surfaceView时回调，并调用release()
	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		videoView.surfaceHolder = null;
		videoView.release();
	}
}
