package com.alvivo.android.fifcoclub.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.alvivo.android.fifcoclub.NotifsHistoryActivity;
import com.alvivo.android.fifcoclub.R;
import com.alvivo.android.fifcoclub.SettingsActivity;
import com.alvivo.android.fifcoclub.ui.UrlImageButton;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Dialogs, the custom action bar and image loading shared by every screen.
 */
public class UiUtils {

	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	private static final ExecutorService IMAGES = Executors.newFixedThreadPool(3);
	/** The URL each view should show now; a load that finishes for an older one is dropped. */
	private static final Map<ImageView, String> wanted = new WeakHashMap<>();

	/**
	 * Puts the app's own bar (R.layout.action_bar) on the action bar and returns its view; the
	 * back button stays hidden until setBackActionBar. hideTitle hides the default title.
	 */
	public static View setActionBar(ActionBar actionBar, LayoutInflater inflater, boolean hideTitle, Activity activity) {
		View view = inflater.inflate(R.layout.action_bar, null);
		actionBar.setDisplayShowTitleEnabled(!hideTitle);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(view, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return view;
	}

	/** Shows the bar's back button, which closes the activity. */
	public static void setBackActionBar(View actionBarView, final Activity activity) {
		View back = actionBarView.findViewById(R.id.backButton);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/** Shows the bar's settings button, which opens SettingsActivity. */
	public static void setSettingsActionBar(View actionBarView, final Activity activity) {
		View settings = actionBarView.findViewById(R.id.settingsButton);
		settings.setVisibility(View.VISIBLE);
		settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, SettingsActivity.class));
			}
		});
	}

	/** Shows and returns the bar's notifications button, which opens NotifsHistoryActivity. */
	public static Button setNotifsActionBar(View actionBarView, final Activity activity) {
		Button notifs = (Button) actionBarView.findViewById(R.id.notifButton);
		notifs.setVisibility(View.VISIBLE);
		notifs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, NotifsHistoryActivity.class));
			}
		});
		return notifs;
	}

	/** Makes the button a third of the screen wide, so that three fit side by side. */
	public static void setButtonSize(Activity activity, Button button) {
		ViewGroup.LayoutParams params = button.getLayoutParams();
		params.width = activity.getResources().getDisplayMetrics().widthPixels / 3;
		button.setLayoutParams(params);
	}

	/**
	 * Shows the image at url in the view, from the cache or the network (off the UI thread). A
	 * UrlImageButton's progress bar shows while it loads. Nothing happens without a view or url.
	 */
	public static void loadImageUrl(final ImageCache cache, final ImageView view, final String url) {
		if (view == null || url == null || url.isEmpty()) {
			return;
		}
		wanted.put(view, url);
		final ProgressBar bar = view instanceof UrlImageButton ? ((UrlImageButton) view).getProgressBar() : null;
		Bitmap inMemory = cache.getFromMemory(url);
		if (inMemory != null) {
			view.setImageBitmap(inMemory);
			if (bar != null) bar.setVisibility(View.GONE);
			return;
		}
		if (bar != null) bar.setVisibility(View.VISIBLE);
		IMAGES.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = cache.getBitmap(url);
				MAIN.post(new Runnable() {
					@Override
					public void run() {
						if (!url.equals(wanted.get(view))) {
							return;
						}
						if (bitmap != null) view.setImageBitmap(bitmap);
						if (bar != null) bar.setVisibility(View.GONE);
					}
				});
			}
		});
	}

	/** Fetches the image at url into the cache, for a view that will show it later. */
	public static void loadImageUrlToCache(final ImageCache cache, final String url) {
		IMAGES.execute(new Runnable() {
			@Override
			public void run() {
				cache.getBitmap(url);
			}
		});
	}

	/** Shows the bitmap whole in a dialog. */
	public static void showBannerDialog(Activity activity, Bitmap bitmap, LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.alert_dialog_banner, null);
		((ImageView) view.findViewById(R.id.bannerDialogImage)).setImageBitmap(bitmap);
		new AlertDialog.Builder(activity).setView(view).setPositiveButton(R.string.ok_label, null).show();
	}

	/** Shows the web page at url (terms, privacy, a banner link) in a dialog. */
	public static void showPolicyWithUrl(String url, Activity activity) {
		View view = activity.getLayoutInflater().inflate(R.layout.alert_dialog_terms, null);
		WebView webView = (WebView) view.findViewById(R.id.termsWebView);
		final ProgressBar progress = (ProgressBar) view.findViewById(R.id.termsProgress);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progress.setVisibility(View.GONE);
			}
		});
		webView.loadUrl(url);
		new AlertDialog.Builder(activity).setView(view).setPositiveButton(R.string.ok_label, null).show();
	}

	/** Shows the image at url whole in a dialog. */
	public static void showBannerDialog(Activity activity, String url, ImageCache cache, LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.alert_dialog_banner, null);
		loadImageUrl(cache, (ImageView) view.findViewById(R.id.bannerDialogImage), url);
		new AlertDialog.Builder(activity).setView(view).setPositiveButton(R.string.ok_label, null).show();
	}

	/**
	 * An alert with one OK button. A context without a window (a service or the application,
	 * as when ServerClient reports for an upload service) gets a toast instead.
	 */
	public static void showErrorAlert(Context context, String title, String msg) {
		if (!hasWindow(context)) {
			Log.e("UiUtils", title + ": " + msg);
		}
		showInfoDialog(context, title, msg, null);
	}

	/** An alert that asks to go on: onAccept runs on its accept button; cancel closes it. */
	public static void showErrorAlert(Context context, String title, String msg, DialogInterface.OnClickListener onAccept) {
		showAceptanceAlert(context, title, msg, onAccept, null);
	}

	public static void showErrorAlert(Context context, int title, int msg) {
		showErrorAlert(context, context.getString(title), context.getString(msg));
	}

	public static void showInfoDialog(Context context, int title, int msg) {
		showInfoDialog(context, context.getString(title), context.getString(msg));
	}

	public static void showInfoDialog(Context context, String title, String msg) {
		showInfoDialog(context, title, msg, null);
	}

	/** An information dialog; onOk, when given, runs on its OK button. */
	public static void showInfoDialog(Context context, String title, String msg, DialogInterface.OnClickListener onOk) {
		if (!hasWindow(context)) {
			Toast.makeText(context, title + ": " + msg, Toast.LENGTH_LONG).show();
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(R.string.ok_label, onOk)
				.show();
	}

	/** Asks to accept or cancel; onAccept runs on accept, onCancel (when given) on cancel. */
	public static void showAceptanceAlert(Context context, String title, String msg,
			DialogInterface.OnClickListener onAccept, DialogInterface.OnClickListener onCancel) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(R.string.aceptar, onAccept)
				.setNegativeButton(R.string.cancelar, onCancel)
				.show();
	}

	/** A "loading data" dialog, already shown; the caller dismisses it. */
	public static ProgressDialog showLoadingDataDialog(Context context) {
		return ProgressDialog.show(context, context.getString(R.string.loading_data_title), context.getString(R.string.loading_data_msg), true, false);
	}

	/** A "sending data" dialog, already shown; the caller dismisses it. */
	public static ProgressDialog showSendingDataDialog(Context context) {
		return ProgressDialog.show(context, context.getString(R.string.enviando_title), context.getString(R.string.enviando_msg), true, false);
	}

	private static boolean hasWindow(Context context) {
		return context instanceof Activity && !((Activity) context).isFinishing();
	}
}
