/*
 * Robolectric tests of InterestitalViewDialog against a local HTTP server that records the path of
 * every request in pings. show builds the dialog with an ad whose tracking event "x" points to
 * base/x, so a ping appears as "/x", and it records listener callbacks in heard. Tracking requests
 * come from other threads, so tests wait for them with awaitPings instead of asserting at once.
 * Playback is driven by hand: prepared() fires the VideoView's prepared listener, seekTo sets its
 * position, and the main looper is idled to run delayed work.
 */
package com.torviren.ad.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;
import com.torviren.ad.BFIOInterstitial;
import com.torviren.ad.model.BFIOInterstitalAd;
import com.torviren.ad.task.TrackingTask;
import com.torviren.ad.task.TrackingTask.TrackingType;
import com.torviren.ad.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class InterestitalViewDialogTest {

	private HttpServer server;
	private String base;
	/**
	 * Synchronized because the server's handler thread appends while the test thread reads.
	 */
	private final List<String> pings = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Tests compare it with whole lists, so both the order and the number of callbacks are
	 * checked.
	 */
	private final List<String> heard = new ArrayList<>();
	private Activity activity;
	private InterestitalViewDialog dialog;
	private VideoView videoView;
	private View spinner;
	private Button continueButton;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, and base below reads the real one back. A
		// backlog of 0 means the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			pings.add(exchange.getRequestURI().getPath());
			// Length -1 sends a 200 with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Zero delay stops the server without waiting for open exchanges.
		server.stop(0);
	}

	/**
	 * putIfAbsent keeps any URLs the caller set. For example, the failing-URL test sets only
	 * impression, and every other event still gets base/<event>.
	 */
	private BFIOInterstitalAd ad(List<String> clickThrough, Map<TrackingType, List<String>> tracking) {
		for(TrackingType type : TrackingType.values())
			tracking.putIfAbsent(type, List.of(base + "/" + type));
		// 30 is the duration in seconds that the quartile seeks below are chosen for.
		return new BFIOInterstitalAd(clickThrough, 30, tracking);
	}

	private void show(List<String> clickThrough) {
		dialog = new InterestitalViewDialog(activity, base + "/ad.mp4", new BFIOInterstitial.InterstitialListener() {
			public void onInterstitialClicked() { heard.add("clicked"); }
			public void onInterstitialDismissed() { heard.add("dismissed"); }
			public void onInterstitialCompleted() { heard.add("completed"); }
		}, ad(clickThrough, new EnumMap<>(TrackingType.class)));
		dialog.show();
		// The window's content frame holds the dialog's layout as its first child. The indices
		// below rely on the order video, spinner, button.
		ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		videoView = (VideoView) layout.getChildAt(0);
		spinner = layout.getChildAt(1);
		continueButton = (Button) layout.getChildAt(2);
	}

	private void prepared() {
		// Robolectric's VideoView never prepares media itself, so the test fires the listener with
		// a null player.
		shadowOf(videoView).getOnPreparedListener().onPrepared(null);
	}

	private void awaitPings(String... paths) throws InterruptedException {
		// Waits up to 100 × 100 ms, about 10 s. containsAll ignores order and extra pings.
		for(int i = 0; i < 100 && !pings.containsAll(List.of(paths)); i++)
			Thread.sleep(100);
		assertTrue(pings + " lacks " + List.of(paths), pings.containsAll(List.of(paths)));
	}

	@Test
	public void showsAndPlaysTheVideo() {
		show(List.of());
		assertTrue(dialog.isShowing());
		// Before preparing, the spinner shows and Continue stays hidden.
		assertEquals(base + "/ad.mp4", shadowOf(videoView).getVideoURIString());
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertEquals("Continue", continueButton.getText().toString());
		assertEquals(View.GONE, continueButton.getVisibility());
	}

	@Test
	public void preparedSendsStartThenQuartilesAndShowsContinueAfterFiveSeconds() throws Exception {
		show(List.of());
		prepared();
		assertEquals(View.GONE, spinner.getVisibility());
		awaitPings("/impression", "/start");
		// Idles 4900 ms and then 100 ms more, so Continue must appear at exactly five seconds of
		// looper time and not earlier.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertEquals(View.GONE, continueButton.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.VISIBLE, continueButton.getVisibility());
		// Five seconds at position zero must not count as a quarter of the video.
		assertFalse(pings.contains("/firstQuartile"));
		for(int second = 1; second <= 3; second++) {
			videoView.seekTo(second * 1000);
			Thread.sleep(3500);
		}
		// For the 30-second ad, 7000, 15000 and 22900 ms are the positions used for the first
		// quartile, midpoint and third quartile. Each ping is awaited before the next seek.
		videoView.seekTo(7000);
		awaitPings("/firstQuartile");
		videoView.seekTo(15000);
		awaitPings("/midPoint");
		videoView.seekTo(22900);
		awaitPings("/thirdQuartile");
	}

	@Test
	public void completionSendsCompleteAndCloses() throws Exception {
		show(List.of());
		prepared();
		shadowOf(videoView).getOnCompletionListener().onCompletion(null);
		// The dismissal and callback are checked at once, but the complete ping must be awaited.
		assertFalse(dialog.isShowing());
		assertEquals(List.of("completed"), heard);
		awaitPings("/complete");
	}

	@Test
	public void touchOpensFirstClickThroughOnlyWhenThereIsOne() throws Exception {
		show(List.of());
		// An ACTION_DOWN at (1, 1) with zero times and meta state, reused for both dialogs.
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
		videoView.dispatchTouchEvent(touch);
		assertTrue(dialog.isShowing());
		assertTrue(heard.isEmpty());
		// A second dialog replaces the fields, now with two click-through URLs, of which only the
		// first is expected.
		show(List.of("http://landing.test/a", "http://landing.test/b"));
		videoView.dispatchTouchEvent(touch);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://landing.test/a", intent.getDataString());
		assertEquals(List.of("clicked"), heard);
		assertFalse(dialog.isShowing());
		awaitPings("/clickTracking");
	}

	@Test
	public void backKeepsTheDialogAndContinueDismissesIt() {
		show(List.of());
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		// performClick works even while the button is GONE.
		continueButton.performClick();
		assertFalse(dialog.isShowing());
		assertEquals(List.of("dismissed"), heard);
	}

	@Test
	public void playbackErrorDismisses() {
		show(List.of());
		// 1 is MediaPlayer's unknown-error code.
		shadowOf(videoView).getOnErrorListener().onError(null, 1, 0);
		assertFalse(dialog.isShowing());
		assertEquals(List.of("dismissed"), heard);
	}

	@Test
	public void trackingSendsEveryUrlPastOneThatFails() throws Exception {
		Map<TrackingType, List<String>> tracking = new EnumMap<>(TrackingType.class);
		// Loopback port 1 normally refuses connections, so the first URL fails before the two that
		// succeed.
		tracking.put(TrackingType.impression, List.of("http://127.0.0.1:1/down", base + "/one", base + "/two"));
		// The task takes its URLs from the ad, so it gets an empty params array.
		Utils.execute(new TrackingTask(ad(List.of(), tracking), TrackingType.impression), new String[0]);
		awaitPings("/one", "/two");
		// Exact equality also checks that the order holds and that no other event was pinged.
		assertEquals(List.of("/one", "/two"), pings);
	}
}
