/*
 * Plays a video ad full-screen inside a dialog, reports its lifecycle to a listener and fires
 * tracking tasks for its events. onCreate builds the layout, onStart loads the URI, starts
 * playback and derives the quartile marks, and onPrepared hides the spinner, schedules the
 * Continue button and starts a background poller that reads those marks. Completion, error, the
 * button and a touch with a click-through link each end in dismiss, which stops the poller and
 * playback before closing.
 */
package com.torviren.ad.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.torviren.ad.BFIOInterstitial;
import com.torviren.ad.model.BFIOInterstitalAd;
import com.torviren.ad.task.TrackingTask;
import com.torviren.ad.utils.Utils;

public  final  class InterestitalViewDialog extends Dialog implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,View.OnClickListener {

	private VideoView videoView;
	private BFIOInterstitalAd ad;
	private ProgressBar progressBar;
	private String url;
	private BFIOInterstitial.InterstitialListener listener;
	private Handler handler = new Handler();
	private int videoDuration;
	private int firstQuartile;
	private int secondQuartile;
	private int thirdQuartile;
	/**
	 * Set to this in onCreate and used as the Continue button's click listener.
	 */
	private InterestitalViewDialog instance;
	private VideoProgressTracker videoProgressTracker;
	private Button closeButton = null;
	public InterestitalViewDialog(Context context, String url,BFIOInterstitial.InterstitialListener listener,BFIOInterstitalAd ad) {
		// The no-title black theme makes the dialog cover the screen.
		super(context,android.R.style.Theme_Black_NoTitleBar);
		this.url = url;
		this.listener = listener;
		this.ad = ad;
		
	}
	/**
	 * Left empty so the back key cannot close the ad.
	 */
	@Override
	public void onBackPressed() {
	}


	/**
	 * Posted five seconds after the video is prepared.
	 */
	private Runnable showClose = new Runnable(){
		@Override
		public void run() {
			
			closeButton.setVisibility(View.VISIBLE);
		}
	
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	     
		super.onCreate(savedInstanceState);
		this.instance = this;
		RelativeLayout relativeLayout = new RelativeLayout(getContext());
		relativeLayout.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		videoView =  new VideoView(getContext());
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnTouchListener(new View.OnTouchListener()
		{
		public boolean onTouch(View v, MotionEvent event)
			{
		
			 // Runs on every touch event, not only a release; with no click-through link it does
			 // nothing. Otherwise it opens the first link, reports the click and closes. Returning
			 // false leaves the event unconsumed.
			 if(!ad.getClickThrough().isEmpty()){
					Uri uri = Uri.parse(ad.getClickThrough().get(0));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					getContext().startActivity(intent);
					listener.onInterstitialClicked();
					Utils.execute(new TrackingTask(ad, TrackingTask.TrackingType.clickTracking),new String[0]);	
					dismiss();
			 }
					
					return false;
			}
		});
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoView.setLayoutParams(lp);
		videoView.setBackgroundColor(Color.TRANSPARENT);
		relativeLayout.addView(videoView);
		
		progressBar = new ProgressBar(getContext());
		RelativeLayout.LayoutParams proLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		proLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		progressBar.setLayoutParams(proLayoutParams);
		relativeLayout.addView(progressBar);
		closeButton = new Button(getContext());
		closeButton.setText("Continue");
		closeButton.setLayoutParams(buttonLayoutParams);
		relativeLayout.addView(closeButton);
		closeButton.setOnClickListener(instance);
		closeButton.setVisibility(View.GONE);
		setContentView(relativeLayout, rlp);
		
	}


	@Override
	protected void onStart()
	{

		videoView.setVideoURI(Uri.parse(url));
		videoView.requestFocus();
		videoView.start();
		// Integer division sets the marks; a duration of 30 gives 7, 15 and 22. The poller
		// compares them with whole-second positions.
		videoDuration = ad.getDuration();
		firstQuartile = videoDuration/4;
		secondQuartile = videoDuration/2;
		thirdQuartile = (videoDuration*3)/4;
		Log.i("BFIO",videoDuration+" "+firstQuartile+ " "+ secondQuartile + " "+thirdQuartile);
		super.onStart();
	}
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Stopping playback and closing comes before the dismissal callback.
		dismiss();
		listener.onInterstitialDismissed();
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		
		// Expects onPrepared to have created the poller already; it is stopped before the complete
		// event is sent.
		videoProgressTracker.stopThread();
		Utils.execute(new TrackingTask(ad, TrackingTask.TrackingType.complete),new String[0]);
		dismiss();
		listener.onInterstitialCompleted();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		progressBar.setVisibility(View.GONE);
		// The button appears five seconds after each preparation.
		handler.postDelayed(showClose, 5*1000);
		// Any earlier poller is stopped so only one thread sends quartile events.
		if(videoProgressTracker!=null)
		{
			videoProgressTracker.stopThread();
			videoProgressTracker = null;
		}
		videoProgressTracker = new VideoProgressTracker();
		new Thread(videoProgressTracker).start();
		Utils.execute(new TrackingTask(ad,TrackingTask.TrackingType.impression),new String[0]);
		Utils.execute(new TrackingTask(ad, TrackingTask.TrackingType.start),new String[0]);
	}

	@Override
	public void onClick(View v) {
		// Only the Continue button is registered with this listener.
		if(v.getId() == this.closeButton.getId()){
			dismiss();
			this.listener.onInterstitialDismissed();
		}
	}
	@Override
	public void dismiss()
	{
		// The poller is stopped and playback is ended inside the try, so a failure is logged and
		// the dialog still closes.
		try{
		if(videoProgressTracker != null){
			videoProgressTracker.stopThread();
		}
		videoView.stopPlayback();
		}
		catch(Exception ex)
		{
			Log.e("BFIO", "Failed in dismiss");
		}
		super.dismiss();
	}
	// Polls the playback position once a second and fires the quartile tracking events;
	// stops after the position has stayed the same more than five times.
	class VideoProgressTracker implements Runnable{

		/**
		 * Starting at -1 makes the first reading count as a change. count holds consecutive
		 * unchanged readings.
		 */
		Integer position = -1;
		int count = 0;
		boolean toRun = true;
		public VideoProgressTracker() {
			super();
		}

		public void run() {
			
			// The loop ends when toRun is cleared by stopThread or by a stall.
			while(videoView != null && toRun)
			{
				try {
					Thread.sleep(1000);
					// Milliseconds become whole seconds, so 7800 ms reads as 7.
					Integer cp = videoView.getCurrentPosition() / 1000;
					Log.i("BFIO", cp.toString());
					// Six unchanged readings in a row end the polling; an unchanged reading sends
					// nothing.
					if(cp.equals(position))
					{
						count++;
						if(count>5)
							toRun = false;
						continue;
					}
					// A changed reading resets the stall count.
					count = 0;
					position = cp;
					
					
					// An event fires on a poll whose whole-second position has moved onto a mark, and
					// only the first matching mark is checked per poll.
					if(cp == firstQuartile)
					{
						Utils.execute(new TrackingTask(ad,TrackingTask.TrackingType.firstQuartile), new String[0]);
					}
						
					else if(cp == secondQuartile)
					{
						Utils.execute(new TrackingTask(ad,TrackingTask.TrackingType.midPoint), new String[0]);
					}
						
					else if(cp == thirdQuartile)
					{
						Utils.execute(new TrackingTask(ad,TrackingTask.TrackingType.thirdQuartile), new String[0]);
					}
						
				} catch (InterruptedException e) {
				}
				catch(Exception e)
				{
					
				}
			}
		}
		/**
		 * The loop exits only after its current one-second sleep ends.
		 */
		public void stopThread()
		{
			toRun = false;
		}
	
	}

}
