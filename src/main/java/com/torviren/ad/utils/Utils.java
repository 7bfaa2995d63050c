package com.torviren.ad.utils;

import android.os.AsyncTask;

public final class Utils {

	// Runs the task on the shared thread pool, so tasks started from any thread run in parallel.
	public static void execute(AsyncTask<String, ?, ?> task, String[] params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
