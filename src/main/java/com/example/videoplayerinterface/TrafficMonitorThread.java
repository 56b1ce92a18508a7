/*
 * Once a second, while the owner's running flag is set, stores the device's total received byte
 * count on the owner and posts message 15 to its player handler.
 */
package com.example.videoplayerinterface;

import android.net.TrafficStats;

final class TrafficMonitorThread extends Thread {

	private QiPoInterface owner;

	TrafficMonitorThread(QiPoInterface qpi) {
		this.owner = qpi;
	}

	@Override
	public final void run() {
		super.run();

		while (owner.running) {
			// Removing any pending 15 first keeps at most one such message queued.
			owner.playerHandler.removeMessages(15);

			owner.totalBytes = TrafficStats.getTotalRxBytes();

			owner.playerHandler.sendEmptyMessage(15);

			try {
				sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
