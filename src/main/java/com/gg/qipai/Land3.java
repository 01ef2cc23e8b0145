/*
 * Hosts a Cocos2d-x game as an Android activity: it loads the native "game" library, declares
 * native entry points into it, and wraps platform services such as dialogs, vibration, device
 * state, manifest meta-data and browser launches. onCreate stores the activity in the static
 * _activity, and most static helpers go through that field, so they only work after onCreate has
 * run. Work that touches views is posted to the UI thread, and calls into native code that come
 * from dialogs or pay results are queued on the GL thread with queueEvent. Order URLs combine the
 * WEB_ROOT and CHANNEL_CODE meta-data with an MD5 signature built from a caller-supplied key.
 */
package com.gg.qipai;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zentevan.qbaoddz.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class Land3 extends Cocos2dxActivity {
	/**
	 * Returns the activity stored by onCreate, or null before the first onCreate.
	 */
	public static final Object getInstance() {
		return _activity;
	}

	/**
	 * Configuration bits, each a distinct power of two, so they can be combined with OR and tested
	 * with AND; for example SDK plus SMS_PAY is 1 | 8 = 9.
	 */
	public static int APP_CFG_SDK = 1 << 0;
	public static int APP_CFG_SDK_LOGIN = 1 << 1;
	public static int APP_CFG_VISITOR_LOGIN = 1 << 2;
	public static int APP_CFG_SMS_PAY = 1 << 3;
	public static int APP_CFG_RECHARGE = 1 << 4;
	public static int APP_CFG_REAL_NAME = 1 << 5;
	public static int APP_CFG_VISITOR_SMS_PAY = 1 << 6;
	public static int APP_CFG_VISITOR_RECHARGE = 1 << 7;
	public static int APP_CFG_FORCE_EVEN_PAY = 1 << 8;
	public static int APP_CFG_HIDE_VISITOR_LOGIN = 1 << 9;
	public static int APP_CFG_SHOW_SDK_LOGO = 1 << 10;
	public static int APP_CFG_SINGLE_MODE = 1 << 11;

	/**
	 * Four distinct pay result codes, 0 to 3.
	 */
	public static int PAY_RLT_SUCCESSED = 0;
	public static int PAY_RLT_FAILED = 1;
	public static int PAY_RLT_CANCEL = 2;
	public static int PAY_RLT_GET_FAILED = 3;

	/**
	 * Static helpers dereference this without a null check, so calling them before onCreate throws
	 * NullPointerException.
	 */
	public static Land3 _activity = null;

	/**
	 * The SDK hooks here all do nothing and return false.
	 */
	public boolean SDKLogin() {
		return false;
	}

	public boolean SDKSwitchAccounts() {
		return false;
	}

	public boolean SDKRecharge(int uid, String strUid, int money, int sid, int pid, int receiver) {
		return false;
	}

	public boolean SDKRealNameReg() {
		return false;
	}

	public boolean SDKUpgradeAccounts(int uid) {
		return false;
	}

	public boolean SDKSmsPay(int uid, int money, int sid, int pid, int receiver) {
		return false;
	}

	/**
	 * Created lazily on the first upload and kept, so onActivityResult can forward picker results
	 * to the same instance.
	 */
	private UploadAvatar mUploadAvatar = null;

	/**
	 * Returns true as soon as the work is posted to the UI thread, so the result only means the
	 * upload was scheduled, not that it succeeded.
	 */
	public boolean UploadAvatar(final int uid, final String token, final String url) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mUploadAvatar == null) {
					mUploadAvatar = new UploadAvatar(Land3.this);
				}
				mUploadAvatar.doUploadAvatar(url, uid, token, getChannelCode(), Land3.getVersionCode());
			}
		});

		return true;
	}

	/**
	 * Can be called from any thread; the native OnPayResult runs later on the GL renderer thread
	 * through queueEvent.
	 */
	public static void OnNotifyPayResult(final int sidPortal, final int pid, final int rlt, final String url) {
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				Land3.OnPayResult(sidPortal, pid, rlt, url);
			}
		});
	}

	static { System.loadLibrary("game"); }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be assigned before SetWebRoot, because getWebRoot reads the meta-data through
		// _activity.
		_activity = this;

		// Passes null to the native side if WEB_ROOT is missing or the meta-data lookup fails.
		SetWebRoot(getWebRoot());

		// 防止锁屏
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        checkAndCreate();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are forwarded, and only after an upload has created
		// mUploadAvatar.
		if (resultCode == RESULT_OK) {
			if (mUploadAvatar != null) {
				mUploadAvatar.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * A missing preference counts as a first launch because the default is true. The flag is then
	 * written false on every launch, so the shortcut request is sent only once per install or data
	 * wipe.
	 */
	private void checkAndCreate(){
		SharedPreferences prefs = getSharedPreferences("isfrist_file", 0);
		boolean firstLogin = prefs.getBoolean("isfrist", true);
		if (firstLogin) {
			createShortCut();
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("isfrist", false);
		editor.commit();
	}


	private void createShortCut() {
		// Legacy launcher broadcast; "duplicate" set to false asks the launcher not to add a
		// second copy.
		Intent shortcutintent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// 不允许重复创建
		shortcutintent.putExtra("duplicate", false);
		// 应该和屏幕是一样的
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.app_name));
		// 设置相应的图标
		Parcelable icon = Intent.ShortcutIconResource.fromContext(
				getApplicationContext(), R.drawable.icon);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		// 设置点击快捷方式激活的另外一个Intent
		Intent intent = new Intent(getApplicationContext(), getClass());
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		// 发送快捷方式创建的通知
		sendBroadcast(shortcutintent);
	}

	public void moreButtonClicked() {
	}

	/**
	 * Builds the dialog on the UI thread. Confirm finishes the activity and ends the process with
	 * System.exit(0); cancel only dismisses the dialog.
	 */
	public void backButtonClicked() {
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
				builder.setMessage("您确认要退出游戏？");
				builder.setTitle("退出游戏");

				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						_activity.finish();
						System.exit(0);
					}
				});

				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				builder.create().show();
			}
		});
	}

	/**
	 * Returns 0 if the package lookup fails.
	 */
	public static int getVersionCode() {
		int version = 0;
		try {
			PackageManager manager = _activity.getPackageManager();
			PackageInfo info = manager.getPackageInfo(_activity.getPackageName(), 0);
			version = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Land3", "+++++++++GetVersionCodeFailed:" + e.getMessage());
		}
		return version;
	}

	/**
	 * Returns "" on failure, but it returns null if the package has no versionName.
	 */
	public static String getVersionName() {
		String version = "";
		try {
			PackageManager manager = _activity.getPackageManager();
			PackageInfo info = manager.getPackageInfo(_activity.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Land3", "+++++++++GetVersionFailed:" + e.getMessage());
		}
		return version;
	}

	/**
	 * Bundle.getInt returns 0 when CHANNEL_CODE is absent.
	 */
	public static int getChannelCode() {
		int code = getMetaData().getInt("CHANNEL_CODE");
		Log.d("Land3", "+++++++++ChannelCode=" + code);
		return code;
	}

	public static String getWebRoot() {
		return getMetaString("WEB_ROOT");
	}


	/**
	 * Returns null when the lookup fails or the application declares no meta-data.
	 */
	public static Bundle getMetaData() {
		Bundle bundle = null;
		try {
			PackageManager manager = _activity.getPackageManager();
			ApplicationInfo info = manager.getApplicationInfo(_activity.getPackageName(), PackageManager.GET_META_DATA);

			bundle = info.metaData;

		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Land3", "+++++++++getMetaDataFailed:" + e.getMessage());
		}
		return bundle;
	}

	/**
	 * Returns null when the key is absent. It also returns null when metaData is null, because the
	 * resulting NullPointerException is caught.
	 */
	public static String getMetaString(String name) {
		String str = null;
		try {
			PackageManager manager = _activity.getPackageManager();
			ApplicationInfo info = manager.getApplicationInfo(_activity.getPackageName(), PackageManager.GET_META_DATA);

			str = info.metaData.getString(name);

		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Land3", "+++++++++getMetaStringFailed:" + e.getMessage());
		}
		return str;
	}

	/**
	 * Returns 0 when the key is absent, when there is no meta-data, or when the lookup fails.
	 */
	public static int getMetaInt(String name) {
		int i = 0;
		try {
			PackageManager manager = _activity.getPackageManager();
			ApplicationInfo info = manager.getApplicationInfo(_activity.getPackageName(), PackageManager.GET_META_DATA);

			i = info.metaData.getInt(name);

		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Land3", "+++++++++getMetaIntFailed:" + e.getMessage());
		}
		return i;
	}

	public static void openInBrowser(final String url) {
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
	}

	/**
	 * The dialog cannot be cancelled, so the user must pick a button. When bForce is set, both
	 * buttons end the process. Otherwise "later" dismisses the dialog and queues the native
	 * CancelUpdate on the GL thread.
	 */
	public void ShowUpdateDlg(final String url, final boolean bForce) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(_activity);

				alertBuilder.setCancelable(false);

				String message = bForce ? "当前版本必须更新才能继续使用，是否立即更新？" : "检测到新版本，是否立即更新？";
				alertBuilder.setMessage(message);
				alertBuilder.setTitle("游戏更新");
				alertBuilder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the download URL, then finishes the activity and exits whichever
						// mode is active.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						finish();
						System.exit(0);
					}
				});
				alertBuilder.setNegativeButton("稍后更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if( bForce ) {
							_activity.finish();
							System.exit(0);
						} else {
							dialog.dismiss();

							Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
								@Override
								public void run() {
									CancelUpdate();
								}
							});
						}
					}
				});

				alertBuilder.create().show();
			}
		});
	}

	public static void openVibrate(int millisecond) {
		Vibrator vib = (Vibrator) _activity.getSystemService(VIBRATOR_SERVICE);
		vib.vibrate(millisecond);
	}

	public static void stopVibrate() {
		Vibrator vib = (Vibrator) _activity.getSystemService(VIBRATOR_SERVICE);
		vib.cancel();
	}

	/**
	 * Tries the telephony device ID first, then Build.SERIAL when that is null or empty, then
	 * ANDROID_ID when the serial equals Build.UNKNOWN.
	 */
	public String GetUUID(){
		TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);

		String serialnum = tm.getDeviceId();

		if (serialnum == null || serialnum.isEmpty()) {
			serialnum = Build.SERIAL;
			if (Build.UNKNOWN.equals(serialnum)) {
				serialnum = Settings.Secure.getString(getContext().getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}
		}

		return serialnum;
	}

    public static boolean isAirplaneMode()
    {
        // Reads the airplane-mode setting with a default of 0, so the method returns true only
        // when the stored value is exactly 1.
        int isAirplaneMode = Settings.System.getInt(
                _activity.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0);
        return 1 == isAirplaneMode;
    }

    public static boolean isSimReady()
    {
        TelephonyManager tm = (TelephonyManager) _activity.getSystemService(TELEPHONY_SERVICE);

        int simStatus = tm.getSimState();
        return simStatus == TelephonyManager.SIM_STATE_READY;
    }

    public static boolean isOpenNetwork()
    {
        ConnectivityManager connManager = (ConnectivityManager) _activity.getSystemService(CONNECTIVITY_SERVICE);
        // True only when there is an active network and it reports itself available.
        return (connManager.getActiveNetworkInfo() != null && connManager.getActiveNetworkInfo().isAvailable());
    }

    /**
     * Maps a 4-bit value to a lowercase hex character.
     */
    private static final char[] HEX_DIGITS = {
        '0', '1', '2', '3', '4', '5', '6', '7','8', '9', 'a', 'b', 'c', 'd', 'e', 'f' 
    };

	/**
	 * Hashes text.getBytes() in the platform default charset, and the 16-byte digest becomes 32
	 * lowercase hex characters. It returns null if MD5 is unavailable.
	 */
	public static final String md5( String text) {
		String result = null;
		try {
			MessageDigest md = MessageDigest.getInstance( "MD5" );
			md.update(text.getBytes());
			byte[] bytes = md.digest();
			StringBuilder sb = new StringBuilder(bytes.length * 2);  
			for (int i = 0; i < bytes.length; i++)  
			{  
				// Masking with 0xf0 before the unsigned shift keeps negative bytes in range. Byte
				// 0x3c gives 3 and c, so "3c"; byte -1 (0xff) gives (0xf0)>>>4 = 15, so 'f'.
				sb.append(HEX_DIGITS[(bytes[i] & 0xf0) >>> 4]);  
				sb.append(HEX_DIGITS[bytes[i] & 0xf]);  
			}

			result = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}

		return result;
	}

	public static final String makePlaceOrderUrl(String key, String sdk, int money, int uid,
												 int sid, int id, int receiver, String sdkUid) {
		// The signature is md5 of key, uid, sid, id, money and receiver concatenated as decimal
		// strings with no separators. Key "k" with uid 5, sid 1, id 2, money 600 and receiver 0
		// hashes "k5126000". "order.php" is appended directly, so the web root is expected to end
		// with a slash.
		String url = getWebRoot() + "order.php?act=place_order&sdk=" + sdk + "&channel="
				+ getChannelCode() + "&uid=" + uid + "&key="
				+ md5(key + uid + sid + id + money + receiver) + "&money=" + money
				+ "&payfor=" + sid + "&id=" + id + "&receiver=" + receiver;

		// sdkuid is added only when it is non-null, and it is not part of the signature.
		if( sdkUid != null )
			url += "&sdkuid=" + sdkUid;
		return url;
	}

	public static final String makeCancelUrl(String key, String sdk, String order, int money, int uid, String flag) {
		// Signed over key, uid, order, money and flag in that order.
		String url = getWebRoot() + "order.php?act=cancel_order&sdk=" + sdk
				+ "&uid=" + uid + "&key=" + md5(key + uid + order + money + flag)
				+ "&order=" + order + "&money=" + money + "&flag=" + flag;
		return url;
	}

	public static final String makeCompleteUrl(String key, String sdk, String order, int money, int uid, String payType, String sdkorder) {
		// Signed over key, uid, order, money and payType; the optional sdkorder is appended
		// afterwards and is not signed.
		String url = getWebRoot() + "order.php?act=complete_order&sdk=" + sdk
				+ "&uid=" + uid + "&key=" + md5(key + uid + order + money + payType)
				+ "&order=" + order + "&money=" + money + "&paytype=" + payType;

		if( sdkorder != null ) {
			url += "&sdkorder=" + sdkorder;
		}

		return url;
	}

	/**
	 * Implemented in the "game" library loaded by the static block. OnNotifyPayResult and the
	 * update dialog call these from the GL thread queue.
	 */
	public static native void OnPayResult(int sidPortal, int pid, int rlt, String url);
	public static native void OnUploadAvatarSuccess(int uid);
	public static native void OnSDKQuitAccount(int uid);
	public static native void SetAppConfig(int cfg);
	public static native void SetWebRoot(String root);
	public static native void CheckUpdate();
	public static native void CancelUpdate();
	public static native void SetServicePhone(String phone);
	public static native void SetSoundEnable(boolean bEnable);
	public static native boolean SDKStartGame(String key, String sdk_name);
}
