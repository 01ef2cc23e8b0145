package com.gg.qipai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.zentevan.qbaoddz.R;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
	private Sdk mSdk;
	private WebView mWeb;
	private GameServer mServer;

	@Before
	public void startAppAndServer() throws Exception {
		EngineShadow.heard.clear();
		mSdk = SdkTest.start();
		mWeb = SdkTest.webView(mSdk);
		mServer = GameServer.start(mSdk);
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private String lastHeard() {
		return EngineShadow.heard.get(EngineShadow.heard.size() - 1);
	}

	@Test
	public void signInStartsGame() throws Exception {
		mSdk.SDKLogin();
		String key = Land3.md5(mSdk.getString(R.string.app_key) + "312qbao");
		assertEquals(SdkTest.WEB_ROOT + "qbao/authorize.php?key=" + key + "&channel=3&ver=12", shadowOf(mWeb).getLastLoadedUrl());
		DeviceWebView.follow(mWeb);
		assertTrue(lastHeard(), lastHeard().matches("SDKStartGame\\(qbao, \\{\"error_code\":0,\"uid\":\\d+,\"token\":\"\\w+\"\\}\\)"));
		assertEquals(View.GONE, mWeb.getVisibility());
	}

	@Test
	public void signInWithForgedTokenFails() throws Exception {
		mSdk.SDKLogin();
		shadowOf(mWeb).getWebViewClient().shouldOverrideUrlLoading(mWeb, SdkTest.WEB_ROOT + "qbao/login.php?uid=1&token=forged");
		DeviceWebView.follow(mWeb);
		assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
		assertFalse(EngineShadow.heard.toString().contains("SDKStartGame"));
	}

	@Test
	public void rechargeShowsPayPageThatAnswersUnpaidThenPaid() throws Exception {
		mSdk.SDKRecharge(7, "p7", 6, 3, 5, 9);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		await(() -> mWeb.getVisibility() == View.VISIBLE);
		String pay = shadowOf(mWeb).getLastLoadedUrl();
		String order = Uri.parse(pay).getQueryParameter("order");
		String key = Land3.md5(mSdk.getString(R.string.app_key) + "3127" + order + "6qbao");
		assertEquals(SdkTest.WEB_ROOT + "qbao/pay.php?key=" + key + "&channel=3&ver=12&order=" + order + "&uid=7&money=6", pay);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		mSdk.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(mSdk.getString(R.string.web_quit_pay), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		DeviceWebView.follow(mWeb);
		assertEquals("支付失败,错误代码:5", ShadowToast.getTextOfLatestToast());

		mSdk.SDKRecharge(7, "p7", 6, 3, 5, 9);
		await(() -> mWeb.getVisibility() == View.VISIBLE);
		mServer.markPaid(Uri.parse(shadowOf(mWeb).getLastLoadedUrl()).getQueryParameter("order"));
		DeviceWebView.follow(mWeb);
		assertEquals("支付成功!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, mWeb.getVisibility());
	}

	private void assertOrderFailed(int message) throws InterruptedException {
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(mSdk.getString(message), ShadowToast.getTextOfLatestToast());
		assertEquals("OnPayResult(3, 5, 2, null)", lastHeard());
		assertEquals(View.GONE, mWeb.getVisibility());
	}

	@Test
	public void rechargeOfNothingFails() throws Exception {
		mSdk.SDKRecharge(7, "p7", 0, 3, 5, 9);
		assertOrderFailed(R.string.place_order_failed);
	}

	@Test
	public void rechargeWithNoServerFails() throws Exception {
		mServer.stop();
		mSdk.SDKRecharge(7, "p7", 6, 3, 5, 9);
		assertOrderFailed(R.string.place_order_failed);
	}

	@Test
	public void rechargeCancelledOnProgressDialog() throws Exception {
		mServer.stop();
		// a server that never answers, so that the back key comes before any answer
		try (ServerSocket silent = new ServerSocket(18765, 5, InetAddress.getLoopbackAddress())) {
			mSdk.SDKRecharge(7, "p7", 6, 3, 5, 9);
			Dialog progress = ShadowDialog.getLatestDialog();
			progress.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertOrderFailed(R.string.place_order_canceled);
	}

	private void upload(int uid, String token, byte[] image) throws Exception {
		mSdk.UploadAvatar(uid, token, SdkTest.WEB_ROOT + "avatar.php");
		ShadowActivity.IntentForResult pick = shadowOf(mSdk).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		File file = File.createTempFile("avatar", ".png");
		Files.write(file.toPath(), image);
		shadowOf(mSdk).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	@Test
	public void avatarUploadsReachServerAndEngine() throws Exception {
		byte[] first = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3 }, second = { (byte) 0xFF, (byte) 0xD8, 9, 8, 7 };
		upload(7, "t7", first);
		await(() -> EngineShadow.heard.contains("OnUploadAvatarSuccess(7)"));
		upload(9, "t9", second);
		await(() -> EngineShadow.heard.contains("OnUploadAvatarSuccess(9)"));
		assertArrayEquals(first, mServer.avatar(7));
		assertArrayEquals(second, mServer.avatar(9));
	}

	@Test
	public void avatarUploadWithoutTokenFails() throws Exception {
		upload(8, "", new byte[] { 1, 2, 3 });
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("头像上传失败", ShadowToast.getTextOfLatestToast());
		assertFalse(EngineShadow.heard.toString().contains("OnUploadAvatarSuccess"));
	}
}
