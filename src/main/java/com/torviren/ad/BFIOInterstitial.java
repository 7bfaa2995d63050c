package com.torviren.ad;

public final class BFIOInterstitial {

	// What the app hears of the ad that InterestitalViewDialog shows.
	public interface InterstitialListener {
		void onInterstitialClicked();
		void onInterstitialDismissed();
		void onInterstitialCompleted();
	}
}
