package com.alvivo.android.fifcoclub.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Dialogs and action-bar helpers shared by every screen.
 */
public class UiUtils {

	/**
	 * An alert with one OK button. A context without a window (a service or the application,
	 * as when ServerClient reports for an upload service) gets a toast instead.
	 */
	public static void showErrorAlert(Context context, String title, String msg) {
		if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
			Log.e("UiUtils", title + ": " + msg);
			Toast.makeText(context, title + ": " + msg, Toast.LENGTH_LONG).show();
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
