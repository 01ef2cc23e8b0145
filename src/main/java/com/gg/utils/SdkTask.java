/*
 * Runs an HTTP GET through SdkHttpTask and keeps the pending task, so doCancel can stop it; the
 * wrapper listener forwards results to the caller's listener, then drops the stored task.
 */
package com.gg.utils;

import android.content.Context;
import android.util.Log;

public class SdkTask {
	private static final String TAG = "SdkTask";
	private SdkHttpTask mSdkHttpTask;
	
	public static SdkTask newInstance() {
		return new SdkTask();
	}

	public void doRequest(Context context, String url, final SdkListener listener) {

		// A new request cancels the earlier one before replacing it.
		if (mSdkHttpTask != null) {
			mSdkHttpTask.cancel(true);
		}
		
		final SdkHttpTask httpTask = new SdkHttpTask(context);
		mSdkHttpTask = httpTask;
		mSdkHttpTask.doGet(new SdkListener() {

			@Override
			public void onResponse(String response) {
				Log.d(TAG, "onResponse=" + response);
				if (listener != null) {
					listener.onResponse(response);
				}
				mSdkHttpTask = null;
			}

			@Override
			public void onCancelled() {
				if (listener != null) {
					listener.onCancelled();
				}
				// A request cancelled by a newer one must not clear the newer one.
				if (mSdkHttpTask == httpTask) {
					mSdkHttpTask = null;
				}
			}
		}, url);
		Log.d(TAG, "doRequest:url=" + url);
	}

	public boolean doCancel() {
		// False when no request is pending; otherwise returns cancel(true).
		if (mSdkHttpTask != null) {
			return mSdkHttpTask.cancel(true);
		}
		return false;
	}
}
