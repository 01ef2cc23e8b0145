package com.gg.utils;

public interface SdkListener {
	void onResponse(String response);

	void onCancelled();
}
