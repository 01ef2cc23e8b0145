package com.gg.qipai;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.gg.utils.SdkHttpTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;

/** Lets the player pick an image and posts it to the game's avatar page. */
public class UploadAvatar {
	private static final String TAG = "UploadAvatar";
	private static final int REQUEST_PICK_IMAGE = 0x2A01;

	private Land3 mActivity;
	private String mUploadUrl;
	private int mUid;

	public UploadAvatar(Land3 activity) {
		mActivity = activity;
	}

	public void doUploadAvatar(String url, int uid, String token, int channel, int version) {
		mUploadUrl = url + (url.contains("?") ? "&" : "?") + "uid=" + uid + "&token=" + token
				+ "&channel=" + channel + "&ver=" + version;
		mUid = uid;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		mActivity.startActivityForResult(intent, REQUEST_PICK_IMAGE);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PICK_IMAGE || data == null || data.getData() == null) {
			return;
		}
		final Uri image = data.getData();
		final String url = mUploadUrl;
		final int uid = mUid;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (post(url, image)) {
					Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
						@Override
						public void run() {
							Land3.OnUploadAvatarSuccess(uid);
						}
					});
				} else {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mActivity, "头像上传失败", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}, TAG).start();
	}

	private boolean post(String url, Uri image) {
		HttpURLConnection conn = null;
		try {
			byte[] bytes = SdkHttpTask.readAll(mActivity.getContentResolver().openInputStream(image));
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			String response = new String(SdkHttpTask.readAll(conn.getInputStream()), "UTF-8");
			Log.d(TAG, "upload response=" + response);
			return new JSONObject(response).optInt("error_code", -1) == 0;
		} catch (Exception e) {
			Log.d(TAG, "upload failed:" + e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
