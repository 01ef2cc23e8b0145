// Stand-in for the engine's native library "game" (C++, not rebuilt): Land3's ten native methods,
// each call recorded in order with its arguments for runs and tests to read. Robolectric routes
// the native methods here and skips the library load (robolectric.properties names this shadow).
package com.gg.qipai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Land3.class)
public class EngineShadow extends ShadowActivity {
	/** What the engine heard, as "Name(arg, arg)", oldest first; tests clear it before they start. */
	public static final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

	private static void hear(String name, Object... args) {
		StringBuilder sb = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			sb.append(i == 0 ? "" : ", ").append(args[i]);
		}
		heard.add(sb.append(')').toString());
	}

	@Implementation
	protected static void OnPayResult(int sidPortal, int pid, int rlt, String url) {
		hear("OnPayResult", sidPortal, pid, rlt, url);
	}

	@Implementation
	protected static void OnUploadAvatarSuccess(int uid) {
		hear("OnUploadAvatarSuccess", uid);
	}

	@Implementation
	protected static void OnSDKQuitAccount(int uid) {
		hear("OnSDKQuitAccount", uid);
	}

	@Implementation
	protected static void SetAppConfig(int cfg) {
		hear("SetAppConfig", cfg);
	}

	@Implementation
	protected static void SetWebRoot(String root) {
		hear("SetWebRoot", root);
	}

	@Implementation
	protected static void CheckUpdate() {
		hear("CheckUpdate");
	}

	@Implementation
	protected static void CancelUpdate() {
		hear("CancelUpdate");
	}

	@Implementation
	protected static void SetServicePhone(String phone) {
		hear("SetServicePhone", phone);
	}

	@Implementation
	protected static void SetSoundEnable(boolean bEnable) {
		hear("SetSoundEnable", bEnable);
	}

	@Implementation
	protected static boolean SDKStartGame(String key, String sdk_name) {
		hear("SDKStartGame", key, sdk_name);
		return true;
	}
}
