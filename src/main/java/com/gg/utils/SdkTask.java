package com.gg.utils;

import android.content.Context;
import android.util.Log;

public class SdkTask {
	private static final String TAG = "SdkTask";
	private SdkHttpTask sSdkHttpTask;
	
	public static SdkTask newInstance() {
		SdkTask task = new SdkTask();
		return task;
	}

	public void doRequest(Context context, String url, final SdkListener listener) {

		// Only one request is tracked per instance, so a new call cancels the pending one first.
		if (sSdkHttpTask != null) {
			sSdkHttpTask.cancel(true);
		}
		
		final SdkHttpTask httpTask = new SdkHttpTask(context);
		sSdkHttpTask = httpTask;
		sSdkHttpTask.doGet(new SdkListener() {

			@Override
			public void onResponse(String response) {
				Log.d(TAG, "onResponse=" + response);
				if (listener != null) {
					listener.onResponse(response);
				}
				// Clearing the field makes doCancel return false after completion.
				sSdkHttpTask = null;
			}

			@Override
			public void onCancelled() {
				if (listener != null) {
					listener.onCancelled();
				}
				// A request cancelled by a newer one must not clear the newer one.
				if (sSdkHttpTask == httpTask) {
					sSdkHttpTask = null;
				}
			}
		}, url);
		Log.d(TAG, "doRequest:url=" + url);
	}

	/**
	 * Returns false when nothing is pending.
	 */
	public boolean doCancel() {
		if (sSdkHttpTask != null) {
			return sSdkHttpTask.cancel(true);
		}
		return false;
	}
}
