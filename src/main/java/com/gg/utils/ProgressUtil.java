package com.gg.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ProgressUtil {
	/** The back key cancels the dialog and calls listener. */
	public static ProgressDialog show(Context context, int title, int message, DialogInterface.OnCancelListener listener) {
		return ProgressDialog.show(context, context.getString(title), context.getString(message), true, true, listener);
	}
}
