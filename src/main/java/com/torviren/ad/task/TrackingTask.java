/*
 * Fires the tracking pings for one event of one ad on an AsyncTask worker thread. doInBackground
 * asks the ad for that event's URLs and requests each in list order. Outcomes go only to the log,
 * and nothing is returned to the caller.
 */
package com.torviren.ad.task;

import java.net.HttpURLConnection;
import java.net.URL;

import android.os.AsyncTask;
import android.util.Log;

import com.torviren.ad.model.BFIOInterstitalAd;

// Sends an HTTP GET to every URL that the ad holds for one tracking event.
public final class TrackingTask extends AsyncTask<String, Void, Void> {

	public enum TrackingType {
		impression, start, firstQuartile, midPoint, thirdQuartile, complete, clickTracking
	}
	private BFIOInterstitalAd ad;
	private TrackingType type;
	public TrackingTask(BFIOInterstitalAd ad, TrackingType type) {
		this.ad = ad;
		this.type = type;
	}

	@Override
	protected Void doInBackground(String... params) {
		for(String url : ad.getTracking(type))
		{
			try {
				// openConnection alone sends nothing; getResponseCode makes the GET request and
				// waits for the reply, so the log line shows the server's status code.
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				Log.i("BFIO", type + " " + connection.getResponseCode());
				connection.disconnect();
			}
			catch(Exception e)
			{
				Log.e("BFIO", "Failed to track " + url, e);
			}
		}
		return null;
	}
}
