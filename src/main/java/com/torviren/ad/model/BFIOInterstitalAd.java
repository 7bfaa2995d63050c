/*
 * Holds one ad's click-through URLs, video length and per-event tracking URLs, as given to the
 * constructor; TrackingTask asks it for the URL list of one tracking event.
 */
package com.torviren.ad.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.torviren.ad.task.TrackingTask;

public final class BFIOInterstitalAd {

	private List<String> clickThrough;
	private int duration;
	private Map<TrackingTask.TrackingType, List<String>> tracking;
	public BFIOInterstitalAd(List<String> clickThrough, int duration, Map<TrackingTask.TrackingType, List<String>> tracking) {
		this.clickThrough = clickThrough;
		this.duration = duration;
		this.tracking = tracking;
	}
	public List<String> getClickThrough() {
		return clickThrough;
	}
	/**
	 * The video's duration in whole seconds.
	 */
	public int getDuration() {
		return duration;
	}
	public List<String> getTracking(TrackingTask.TrackingType type) {
		// An event with no entry gives an empty list, so callers can loop without a null check; a
		// key mapped to null still returns null.
		return tracking.getOrDefault(type, Collections.emptyList());
	}
}
