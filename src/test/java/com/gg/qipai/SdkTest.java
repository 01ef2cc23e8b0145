package com.gg.qipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
	static final String WEB_ROOT = "http://127.0.0.1:18765/";

	@Before
	public void engineHeardNothing() {
		EngineShadow.heard.clear();
	}

	static Sdk start() {
		return Robolectric.buildActivity(Sdk.class).setup().get();
	}

	static WebView webView(Sdk sdk) {
		return (WebView) ((ViewGroup) sdk.findViewById(android.R.id.content)).getChildAt(1);
	}

	private static AlertDialog click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void startTellsEngineAndHidesWebViewOverGame() {
		Sdk sdk = start();
		assertEquals(Arrays.asList("SetAppConfig(147)", "SetWebRoot(" + WEB_ROOT + ")"), EngineShadow.heard);
		assertTrue((sdk.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		ViewGroup content = sdk.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertEquals(View.GONE, webView(sdk).getVisibility());
	}

	@Test
	public void shortcutOnFirstStartOnly() {
		Sdk sdk = start();
		List<Intent> sent = shadowOf(sdk.getApplication()).getBroadcastIntents();
		assertEquals(1, sent.size());
		Intent shortcut = sent.get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("斗地主", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals("com.zentevan.qbaoddz:drawable/icon", icon.resourceName);
		Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertNotNull(sdk.getPackageManager().resolveActivity(launch, 0));
		start();
		assertEquals(1, shadowOf(sdk.getApplication()).getBroadcastIntents().size());
	}

	@Test
	public void backKeyOnWebPageAsksWhileSignInShows() {
		Sdk sdk = start();
		WebView web = webView(sdk);
		sdk.SDKLogin();
		assertTrue(sdk.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("确定要放弃登录吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(View.VISIBLE, web.getVisibility());
		sdk.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.GONE, web.getVisibility());
		// no tip now: the page hides at once
		web.setVisibility(View.VISIBLE);
		sdk.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, web.getVisibility());
	}

	@Test
	public void exitDialogCancels() {
		Sdk sdk = start();
		sdk.backButtonClicked();
		assertEquals("您确认要退出游戏？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(click(DialogInterface.BUTTON_NEGATIVE).isShowing());
		assertFalse(sdk.isFinishing());
	}

	@Test
	public void updateLaterTellsEngine() {
		Sdk sdk = start();
		sdk.ShowUpdateDlg(WEB_ROOT + "ddz.apk", false);
		assertEquals("检测到新版本，是否立即更新？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(click(DialogInterface.BUTTON_NEGATIVE).isShowing());
		assertEquals("CancelUpdate()", EngineShadow.heard.get(EngineShadow.heard.size() - 1));
	}

	@Test
	public void openInBrowserViewsUrl() {
		Sdk sdk = start();
		Land3.openInBrowser(WEB_ROOT + "news.php");
		Intent view = shadowOf(sdk).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(WEB_ROOT + "news.php", view.getDataString());
	}

	@Test
	public void vibrateRunsThenStops() {
		Sdk sdk = start();
		ShadowVibrator vibrator = shadowOf(sdk.getSystemService(Vibrator.class));
		Land3.openVibrate(300);
		assertTrue(vibrator.isVibrating());
		assertEquals(300, vibrator.getMilliseconds());
		Land3.stopVibrate();
		assertFalse(vibrator.isVibrating());
	}

	@Test
	public void deviceAndNetworkFacts() {
		Sdk sdk = start();
		ContentResolver resolver = sdk.getContentResolver();
		ShadowTelephonyManager tm = shadowOf(sdk.getSystemService(TelephonyManager.class));
		tm.setDeviceId("860000000000001");
		assertEquals("860000000000001", sdk.GetUUID());
		tm.setDeviceId(null);
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SN2026");
		assertEquals("SN2026", sdk.GetUUID());
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", Build.UNKNOWN);
		Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a1b2c3d4");
		assertEquals("a1b2c3d4", sdk.GetUUID());

		assertFalse(Land3.isAirplaneMode());
		ShadowSettings.setAirplaneMode(true);
		assertTrue(Land3.isAirplaneMode());
		tm.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertFalse(Land3.isSimReady());
		tm.setSimState(TelephonyManager.SIM_STATE_READY);
		assertTrue(Land3.isSimReady());
		assertTrue(Land3.isOpenNetwork());
		shadowOf(sdk.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(Land3.isOpenNetwork());
	}

	@Test
	public void appFactsFromManifest() {
		start();
		assertEquals(12, Land3.getVersionCode());
		assertEquals("1.2.0", Land3.getVersionName());
		assertEquals(3, Land3.getChannelCode());
		assertEquals(WEB_ROOT, Land3.getWebRoot());
		assertEquals(WEB_ROOT, Land3.getMetaString("WEB_ROOT"));
		assertEquals(3, Land3.getMetaInt("CHANNEL_CODE"));
	}

	@Test
	public void signedOrderUrls() {
		start();
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Land3.md5("abc"));
		String order = WEB_ROOT + "order.php?act=place_order&sdk=qbao&channel=3&uid=7&key=" + Land3.md5("k7356009")
				+ "&money=600&payfor=3&id=5&receiver=9";
		assertEquals(order, Land3.makePlaceOrderUrl("k", "qbao", 600, 7, 3, 5, 9, null));
		assertEquals(order + "&sdkuid=u7", Land3.makePlaceOrderUrl("k", "qbao", 600, 7, 3, 5, 9, "u7"));
		assertEquals(WEB_ROOT + "order.php?act=cancel_order&sdk=qbao&uid=7&key=" + Land3.md5("k710001600f")
				+ "&order=10001&money=600&flag=f", Land3.makeCancelUrl("k", "qbao", "10001", 600, 7, "f"));
		String complete = WEB_ROOT + "order.php?act=complete_order&sdk=qbao&uid=7&key=" + Land3.md5("k710001600web")
				+ "&order=10001&money=600&paytype=web";
		assertEquals(complete, Land3.makeCompleteUrl("k", "qbao", "10001", 600, 7, "web", null));
		assertEquals(complete + "&sdkorder=s1", Land3.makeCompleteUrl("k", "qbao", "10001", 600, 7, "web", "s1"));
	}

	@Test
	public void lifecyclePausesResumesAndDestroysWebView() {
		ActivityController<Sdk> controller = Robolectric.buildActivity(Sdk.class).create().start().postCreate(null);
		WebView web = webView(controller.get());
		assertFalse(shadowOf(web).wasOnResumeCalled());
		controller.resume();
		assertTrue(shadowOf(web).wasOnResumeCalled());
		controller.pause();
		assertTrue(shadowOf(web).wasOnPauseCalled());
		controller.stop().destroy();
		assertTrue(shadowOf(web).wasDestroyCalled());
	}
}
