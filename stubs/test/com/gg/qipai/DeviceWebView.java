// Stand-in for a device WebView's page loading, which Robolectric's WebView does not do: it GETs
// the URL that the WebView last loaded, without following redirects, and hands each redirect's
// Location to the app's WebViewClient, again while the app loads a new URL.
package com.gg.qipai;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;

public class DeviceWebView {
	public static void follow(WebView view) throws Exception {
		String loaded = null;
		while (shadowOf(view).getLastLoadedUrl() != null && !shadowOf(view).getLastLoadedUrl().equals(loaded)) {
			loaded = shadowOf(view).getLastLoadedUrl();
			HttpURLConnection conn = (HttpURLConnection) new URL(loaded).openConnection();
			conn.setInstanceFollowRedirects(false);
			String location = conn.getResponseCode() / 100 == 3 ? conn.getHeaderField("Location") : null;
			conn.disconnect();
			if (location == null) {
				return;
			}
			shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, location);
		}
	}
}
