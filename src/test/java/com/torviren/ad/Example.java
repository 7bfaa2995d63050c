package com.torviren.ad;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.torviren.ad.model.BFIOInterstitalAd;
import com.torviren.ad.task.TrackingTask.TrackingType;
import com.torviren.ad.view.InterestitalViewDialog;

// An app showing the ad; README says how to run it. It plays the media player's part that
// Robolectric's VideoView does not: prepared, one second a second up to the duration, completion.
@RunWith(RobolectricTestRunner.class)
public class Example {

	public static class AppActivity extends Activity implements BFIOInterstitial.InterstitialListener {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Map<TrackingType, List<String>> tracking = new EnumMap<>(TrackingType.class);
			for(TrackingType type : TrackingType.values())
				tracking.put(type, List.of(System.getProperty("tracking") + "/" + type));
			BFIOInterstitalAd ad = new BFIOInterstitalAd(List.of(System.getProperty("click")), Integer.getInteger("duration"), tracking);
			new InterestitalViewDialog(this, System.getProperty("video"), this, ad).show();
		}
		public void onInterstitialClicked() {
			System.out.println("onInterstitialClicked");
		}
		public void onInterstitialDismissed() {
			System.out.println("onInterstitialDismissed");
		}
		public void onInterstitialCompleted() {
			System.out.println("onInterstitialCompleted");
		}
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Robolectric.buildActivity(AppActivity.class).setup();
		ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		VideoView videoView = (VideoView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		ShadowVideoView player = shadowOf(videoView);
		player.getOnPreparedListener().onPrepared(null);
		// Half a second apart from the dialog's once-a-second poll, so that it reads every second.
		Thread.sleep(500);
		for(int second = 1; second <= Integer.getInteger("duration"); second++)
		{
			Thread.sleep(1000);
			videoView.seekTo(second * 1000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		player.getOnCompletionListener().onCompletion(null);
		// The last pings go out on other threads.
		Thread.sleep(1000);
	}
}
