/*
 * Runs the game's SDK login and payment inside a WebView added over the activity and hidden until
 * needed. For login, SDKLogin has the UI thread show the WebView on a signed authorize URL. A
 * redirect to the result page carrying login data is decoded and handed to the game thread through
 * SDKStartGame. For payment, SDKRecharge places an order over the network through SdkTask, then
 * OnPay loads the signed pay page, and a redirect carrying pay data goes to payResult. mWebQuitTip
 * and mProgress are shared across these callbacks and the back key.
 */
package com.gg.qipai;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.gg.utils.ProgressUtil;
import com.gg.utils.SdkListener;
import com.gg.utils.SdkTask;
import com.zentevan.qbaoddz.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class Sdk extends Land3 {
	private static final String TAG = "Sdk";
	/**
	 * When true, showDebugText logs every WebView event and decoded result.
	 */
	private static boolean DEBUG = true;

	/**
	 * Created in onCreate and reused by both the login and the pay flows.
	 */
	private WebView mWebView = null;
	/**
	 * Set when the login.php redirect is seen and dismissed and cleared in loginGame, so only one
	 * login progress dialog exists at a time.
	 */
	private ProgressDialog mProgress = null;
	/**
	 * String resource id of the back-key confirmation text; 0 means the back key hides the WebView
	 * without asking.
	 */
	private int mWebQuitTip = 0;
	
	@Override
	public boolean SDKLogin() {
		// WebView calls are posted to the UI thread; true is returned at once, before any login
		// happens.
		runOnUiThread(new Runnable() {
			public void run() {
				doLogin();
			}
		});
		return true;
	}
	
	@Override
	public boolean SDKRecharge(final int uid, String name, final int money, final int payFor, final int pid, final int receiver) {
		// The order request also runs on the UI thread; money is multiplied by 100 later, in
		// placePayOrder.
		runOnUiThread(new Runnable() {
			public void run() {
				placePayOrder(money, uid, payFor, pid, receiver);
			}
		});
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SetAppConfig(APP_CFG_SDK | APP_CFG_SDK_LOGIN | APP_CFG_RECHARGE | APP_CFG_VISITOR_RECHARGE);
		super.onCreate(savedInstanceState);
		InitWebView();
	}

	@SuppressLint({ "RtlHardcoded", "SetJavaScriptEnabled" })
	private void InitWebView() {
		mWebView = new WebView(_activity);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		layoutParams.leftMargin = 0;
		layoutParams.topMargin = 0;
		_activity.addContentView(mWebView, layoutParams);
		// Starts hidden; only doLogin and OnPay make it visible.
		mWebView.setVisibility(View.GONE);
		mWebView.setBackgroundColor(0xffffffff);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				showDebugText("shouldOverrideUrlLoading:" + url);
				// Result page: the view is hidden and reset first, then login data is checked
				// before pay data; if neither is found, the URL falls through to loadUrl below.
				if (url.startsWith(getString(R.string.web_result_page))) {
					mWebView.setVisibility(View.GONE);
					mWebView.stopLoading();
					mWebView.clearView();
					mWebQuitTip = 0;
					//解码URL请求
					String data = decodeResult(url, getString(R.string.rlt_name_login));
					if (data != null) {
						loginGame(data);
						return true;
					}
					data = decodeResult(url, getString(R.string.rlt_name_pay));
					if (data != null) {
						payResult(data);
						return true;
					}
				} else if (url.startsWith(getWebRoot() + getString(R.string.sdk) + "/login.php")) {
					int channel = getChannelCode();
					int version = getVersionCode();
					url += "&ver=" + version + "&channel=" + channel;
					view.setVisibility(View.GONE);
					mWebView.clearView();
					mWebQuitTip = 0;
					if (mProgress == null) { //防止重复显示
						mProgress = ProgressUtil.show(Sdk.this, R.string.login_title, R.string.login_message, null);
					}
				} else if (url.startsWith(getWebRoot() + getString(R.string.sdk) + "/paysuccess.php")) {
					view.setVisibility(View.GONE);
					mWebView.clearView();
					mWebQuitTip = 0;
					Toast.makeText(Sdk.this, "支付成功!", Toast.LENGTH_LONG).show();
					return true;
				}
				// Every other URL, including the extended login URL, loads in this same WebView;
				// returning true stops the WebView from loading the original URL as well.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				showDebugText("onReceivedHttpAuthRequest=" + realm + ",host=" + host);
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				showDebugText("onPageStarted:" + url);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				showDebugText("onPageFinished:" + url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				showDebugText("onReceivedError:errorCode=" + errorCode + ",description=" + description + ",failingUrl=" + failingUrl);
				super.onReceivedError(view, errorCode, description, failingUrl);
				// A toast is shown for any load error.
				Toast.makeText(getApplicationContext(), "网络连接失败 ,请连接网络。", Toast.LENGTH_SHORT).show();
			}

			@SuppressLint("NewApi")
			@Override
			public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
				super.onReceivedLoginRequest(view, realm, account, args);
				showDebugText("onReceivedLoginRequest:realm=" + realm + ",account=" + account + ",args=" + args);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Cancelling the handler stops any page with a certificate error from loading.
				handler.cancel(); 
				showDebugText("onReceivedSslError:" + error);
			}
			
		});
	}
	
	@SuppressLint({ "RtlHardcoded", "SetJavaScriptEnabled" })
	private void doLogin() {
		// Set before loading, so a back press during login asks for confirmation.
		mWebQuitTip = R.string.web_quit_login;
		int channel = getChannelCode();
		int ver = getVersionCode();
		String sdk = getString(R.string.sdk);
		// Signed data is app_key + channel + ver + sdk; with channel 3 and ver 12 that is app_key
		// + "312" + sdk, passed to md5. The authorize path is fixed and does not use the sdk
		// resource.
		String data = getString(R.string.app_key) + channel + ver + sdk;
		String key = md5(data);
		String url = getWebRoot() + "qbao/authorize.php?key=" + key + "&channel=" + channel + "&ver=" + ver;
		mWebView.setVisibility(View.VISIBLE);
		mWebView.loadUrl(url);
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the activity tears down.
		mWebView.destroy();
		super.onDestroy();
	}
	
	public void onPause() {
		mWebView.onPause();
		// pauseTimers pauses JavaScript timers for all WebViews in the process, not just this one.
		mWebView.pauseTimers();
		super.onPause();
	}

	public void onResume() {
		super.onResume();
		mWebView.onResume();
		mWebView.resumeTimers();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// If the WebView is visible and a tip is set, a dialog asks first and the key is consumed.
		// Otherwise the WebView is hidden and the key still goes on to super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
			if (mWebView.isShown()) {
				if (mWebQuitTip != 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(_activity); 
					builder.setMessage(getString(mWebQuitTip));
				    builder.setTitle("游戏提示");
				    // Confirm resets the WebView the same way a result redirect does, including
				    // clearing the tip.
				    builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() { 
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mWebView.stopLoading();
							mWebView.clearFocus();
				    		mWebView.clearView();
							mWebView.setVisibility(View.GONE);
							mWebQuitTip = 0;
						}
					});
				    builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() { 
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
					return true;
				} else {
					mWebView.stopLoading();
					mWebView.setVisibility(View.GONE);
				}				
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void OnPay(final int money, final String productName, 
			final String orderId, final int uid, final int payfor, final int pid, final int receiver) {
		int channel = getChannelCode();
		int version = getVersionCode();
		String sdk = getString(R.string.sdk);
		// Signed data adds uid, orderId and money; e.g. uid 7, order "A1" and money 6 give app_key
		// + channel + version + "7A16" + sdk.
		String data = getString(R.string.app_key) + channel + version + uid + orderId + money + sdk;
		String key = md5(data);
		String url = getWebRoot() + sdk + "/pay.php?key=" + key + "&channel=" + channel + "&ver=" + version + 
				"&order=" + orderId + "&uid=" + uid + "&money=" + money;
		mWebView.setVisibility(View.VISIBLE);
		mWebView.loadUrl(url);
		// The quit tip is set after loadUrl, which is harmless because both run on the UI thread.
		mWebQuitTip = R.string.web_quit_pay;
	}
	
	private void placePayOrder(final int money, final int uid, final int payFor, final int id, final int receiver) {
		final SdkTask task = SdkTask.newInstance();
		// Cancelling the progress dialog cancels the pending order request.
		final ProgressDialog progress = ProgressUtil.show(this, R.string.place_order_title, R.string.place_order_message, 
				new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (task != null) {
					task.doCancel(); 
				}
			}
		});
		// The amount is sent multiplied by 100, e.g. money 6 becomes 600.
		String url = makePlaceOrderUrl(getString(R.string.app_key), getString(R.string.sdk), money * 100, uid, payFor, id, receiver, null);
		task.doRequest(this, url, new SdkListener() {
			@Override
			public void onResponse(String response) {
				progress.dismiss();
				try {
					JSONObject dataJsonObj = new JSONObject(response);
					// A response without error_code counts as success.
					int errorCode = dataJsonObj.optInt("error_code", 0);
					if (errorCode == 0) { //成功
						String order = dataJsonObj.getString("order");
						String pname = dataJsonObj.getString("pname");
						Log.d(TAG, "下单成功!Order=" + order + "商品名称=" + pname);
						// The order number returned by the server is what OnPay signs and sends to
						// the pay page.
						OnPay(money, pname, order, uid, payFor, id, receiver);
						return;
					} else {
						String error = dataJsonObj.getString("error");
						Log.d(TAG, "errorCode=" + errorCode + error);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Reached on a non-zero error_code or on any JSON error; the game is told the
				// payment was cancelled.
				Toast.makeText(Sdk.this, getString(R.string.place_order_failed), Toast.LENGTH_LONG).show();
				OnNotifyPayResult(payFor, id, PAY_RLT_CANCEL, null);
			}

			@Override
			public void onCancelled() {
				progress.dismiss();
				Toast.makeText(Sdk.this, getString(R.string.place_order_canceled), Toast.LENGTH_LONG).show();
				OnNotifyPayResult(payFor, id, PAY_RLT_CANCEL, null);
			}
		});
	}
	
	private void loginGame(String response) {
		// Closes the dialog opened on the login.php redirect.
		mProgress.dismiss(); mProgress = null;
		try {
			JSONObject dataJsonObj = new JSONObject(response);
			int errorCode = dataJsonObj.optInt("error_code", 0);
			if (errorCode == 0) { //成功
				// SDKStartGame is queued on the Cocos2dx GL thread, not run on the UI thread.
				Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						SDKStartGame(getString(R.string.sdk), response);
					}
				});
				return;
			} else {
				String error = dataJsonObj.getString("error");
				Log.d(TAG, "errorCode=" + errorCode + error);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Toast.makeText(Sdk.this, "登录失败", Toast.LENGTH_LONG).show();
	}
	
	private void payResult(String response) {
		mWebQuitTip = 0;
		try {
			JSONObject dataJsonObj = new JSONObject(response);
			int errorCode = dataJsonObj.optInt("error_code", 0);
			// Success produces no message here; only errors are reported.
			if (errorCode != 0) {
				Log.d(TAG, "errorCode=" + errorCode + ",error=" + dataJsonObj.getString("error"));
				Toast.makeText(Sdk.this, "支付失败,错误代码:" + errorCode, Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			// Unparsable data is shown raw in the failure toast.
			e.printStackTrace();
			Toast.makeText(Sdk.this, "支付失败:" + response, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Finds head + "=" and takes everything after it to the end of the URL, then URL-decodes it as
	 * UTF-8. For head "a", ".../r?a=%7B%7D" gives "{}". Returns null if the marker is absent or
	 * nothing follows it.
	 */
	private String decodeResult(String url, String head) {
		head += "=";
		int iIndex = url.indexOf(head);
		if ((iIndex != -1)) {
			String urldata = url.substring(iIndex + head.length());
			if (urldata != null && !urldata.isEmpty()) {
				try {
					urldata = URLDecoder.decode(urldata, "UTF-8");
					showDebugText("ResultJson:" + urldata);
					return urldata;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	//调试
	public static void showDebugText(String msg) {
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}
}
