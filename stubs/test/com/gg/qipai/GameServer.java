// Stand-in for the game's web server at WEB_ROOT (a game's server, with its sign-in and billing
// pages, not rebuilt): JDK HttpServer on the loopback port of the manifest's WEB_ROOT, with only
// the pages the app calls, checking the md5 keys it sends. Billing answers unpaid unless a test
// calls markPaid.
package com.gg.qipai;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zentevan.qbaoddz.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {
	private static final String SDK = "qbao";
	private final HttpServer mServer;
	private final String mWebRoot, mAppKey, mResultPage;
	private final Map<String, String> mTokens = new ConcurrentHashMap<>();   // uid -> token
	private final Map<String, String[]> mOrders = new ConcurrentHashMap<>(); // order -> uid, money
	private final Set<String> mPaid = ConcurrentHashMap.newKeySet();
	private final Map<Integer, byte[]> mAvatars = new ConcurrentHashMap<>();
	private int mNext = 10000;

	/** Serves the app's WEB_ROOT, with its app_key and web_result_page. */
	public static GameServer start(Context app) throws Exception {
		String webRoot = app.getPackageManager().getApplicationInfo(app.getPackageName(),
				android.content.pm.PackageManager.GET_META_DATA).metaData.getString("WEB_ROOT");
		return new GameServer(webRoot, app.getString(R.string.app_key), app.getString(R.string.web_result_page));
	}

	private GameServer(String webRoot, String appKey, String resultPage) throws IOException {
		mWebRoot = webRoot;
		mAppKey = appKey;
		mResultPage = resultPage;
		URI root = URI.create(webRoot);
		mServer = HttpServer.create(new InetSocketAddress(root.getHost(), root.getPort()), 0);
		mServer.createContext(root.getPath(), this::handle);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** A test's own call: the player paid this order. */
	public void markPaid(String order) {
		mPaid.add(order);
	}

	public byte[] avatar(int uid) {
		return mAvatars.get(uid);
	}

	private void handle(HttpExchange ex) throws IOException {
		String page = ex.getRequestURI().getPath().substring(URI.create(mWebRoot).getPath().length());
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		try {
			switch (page) {
				case "order.php": placeOrder(ex, q); break;
				case SDK + "/authorize.php": authorize(ex, q); break;
				case SDK + "/login.php": login(ex, q); break;
				case SDK + "/pay.php": pay(ex, q); break;
				case "avatar.php": avatar(ex, q); break;
				default: answer(ex, 404, "no such page: " + page);
			}
		} finally {
			ex.close();
		}
	}

	private void placeOrder(HttpExchange ex, Map<String, String> q) throws IOException {
		String key = md5(mAppKey + q.get("uid") + q.get("payfor") + q.get("id") + q.get("money") + q.get("receiver"));
		if (!"place_order".equals(q.get("act")) || !key.equals(q.get("key"))) {
			answer(ex, 200, "{\"error_code\":1,\"error\":\"bad key\"}");
		} else if (number(q.get("money")) <= 0) {
			answer(ex, 200, "{\"error_code\":2,\"error\":\"bad money\"}");
		} else {
			String order = String.valueOf(++mNext);
			mOrders.put(order, new String[] { q.get("uid"), q.get("money") });
			answer(ex, 200, "{\"error_code\":0,\"order\":\"" + order + "\",\"pname\":\"金币" + order + "\"}");
		}
	}

	private void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
		if (!md5(mAppKey + q.get("channel") + q.get("ver") + SDK).equals(q.get("key"))) {
			answer(ex, 200, "<html><body>key error</body></html>");
			return;
		}
		String uid = String.valueOf(++mNext), token = UUID.randomUUID().toString().replace("-", "");
		mTokens.put(uid, token);
		redirect(ex, mWebRoot + SDK + "/login.php?uid=" + uid + "&token=" + token);
	}

	private void login(HttpExchange ex, Map<String, String> q) throws IOException {
		String uid = q.get("uid"), token = q.get("token");
		boolean ok = token != null && token.equals(mTokens.get(uid)) && q.get("ver") != null && q.get("channel") != null;
		redirect(ex, mResultPage + "?login=" + encode(ok ? "{\"error_code\":0,\"uid\":" + uid + ",\"token\":\"" + token + "\"}"
				: "{\"error_code\":3,\"error\":\"bad token\"}"));
	}

	private void pay(HttpExchange ex, Map<String, String> q) throws IOException {
		String order = q.get("order");
		String[] placed = order == null ? null : mOrders.get(order);
		String key = md5(mAppKey + q.get("channel") + q.get("ver") + q.get("uid") + order + q.get("money") + SDK);
		if (placed == null || !key.equals(q.get("key")) || !placed[0].equals(q.get("uid"))
				|| number(placed[1]) != number(q.get("money")) * 100) {
			redirect(ex, mResultPage + "?pay=" + encode("{\"error_code\":4,\"error\":\"bad order\"}"));
		} else if (mPaid.contains(order)) {
			redirect(ex, mWebRoot + SDK + "/paysuccess.php?order=" + order);
		} else {
			redirect(ex, mResultPage + "?pay=" + encode("{\"error_code\":5,\"error\":\"unpaid\"}"));
		}
	}

	private void avatar(HttpExchange ex, Map<String, String> q) throws IOException {
		byte[] image = ex.getRequestBody().readAllBytes();
		String token = q.get("token");
		if (token == null || token.isEmpty() || image.length == 0) {
			answer(ex, 200, "{\"error_code\":6,\"error\":\"no token or image\"}");
			return;
		}
		mAvatars.put((int) number(q.get("uid")), image);
		answer(ex, 200, "{\"error_code\":0}");
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		answer(ex, 302, "");
	}

	private static void answer(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static long number(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String md5(String text) throws IOException {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
