/*
 * Sends one statistics request in the background. It builds a GET URL from the owner's MAC address
 * and the OS release, passes it through Contacts.getVendorUrl, opens it and asks for the input
 * stream, ignoring the response and any exception.
 */
package com.example.videoplayerinterface;

import android.os.AsyncTask;
import android.os.Build;

import java.net.HttpURLConnection;
import java.net.URL;

final class StatisticsTask extends AsyncTask {

	private QiPoInterface qipo;

	StatisticsTask(QiPoInterface qpi) {
		this.qipo = qpi;
	}

	private Void sendStatistics() {
		try {
			String url = "http://down.stats-host.example/api/statistics.php?mac="
					+ qipo.macAddress
					+ "&appver=2.3.1&boxver="
					+ Build.VERSION.RELEASE
					+ "&type=3&channel=AliLive_xunlei";
			
			url = Contacts.getVendorUrl(url);
			
			URL u = new URL(url);
			
			HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
	        urlConnection.setDoInput(true);
	        urlConnection.connect();
	        // Asking for the input stream makes the request go through; the body is not read.
	        urlConnection.getInputStream();
		} catch (Exception ex) {
		}
		
		return null;
	}

	@Override
	protected final Object doInBackground(Object... e) {
		return sendStatistics();
	}
}
