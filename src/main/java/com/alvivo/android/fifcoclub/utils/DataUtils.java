package com.alvivo.android.fifcoclub.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local data files, app version and bitmap helpers. Data files are JSON objects in the app's
 * private files, named by the caller ("fifco", "offline_data", "ranking12", ...).
 */
public class DataUtils {

	/**
	 * The saved JSON object, or null when there is none (or no context, as for a fragment that is
	 * not attached).
	 */
	public static JSONObject getLocalData(Context context, String fileName) {
		if (context == null || !context.getFileStreamPath(fileName).exists()) {
			return null;
		}
		try (FileInputStream in = context.openFileInput(fileName)) {
			byte[] bytes = new byte[(int) context.getFileStreamPath(fileName).length()];
			int read = 0;
			while (read < bytes.length) {
				read += in.read(bytes, read, bytes.length - read);
			}
			return new JSONObject(new String(bytes, "UTF-8"));
		} catch (Exception e) {
			Log.e("DataUtils", fileName + ": " + e);
			return null;
		}
	}

	/**
	 * Saves the object under fileName. A null object saves nothing.
	 */
	public static void saveJsonObject(Context context, JSONObject json, String fileName) {
		if (context == null || json == null) {
			return;
		}
		try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			Log.e("DataUtils", fileName + ": " + e);
		}
	}

	/** The objects of a JSON array, as the list adapters take them; a null array gives none. */
	public static JSONObject[] toObjects(JSONArray array) {
		JSONObject[] objects = new JSONObject[array == null ? 0 : array.length()];
		for (int i = 0; i < objects.length; i++) {
			objects[i] = array.optJSONObject(i);
		}
		return objects;
	}

	/**
	 * True when fileName was saved less than interval seconds ago.
	 */
	public static boolean isFresh(Context context, String fileName, int interval) {
		File file = context.getFileStreamPath(fileName);
		return file.exists() && System.currentTimeMillis() - file.lastModified() < interval * 1000L;
	}

	/**
	 * Fetches url (a GET, on the caller's thread) and saves the reply under fileName, unless the
	 * saved copy is younger than interval seconds; 0 always fetches. Returns the new data, or null
	 * when the saved copy is still fresh or the fetch failed.
	 */
	public static JSONObject refreshDataIfNeeded(Context context, String url, String fileName, int interval) {
		if (context == null || (interval > 0 && isFresh(context, fileName, interval))) {
			return null;
		}
		JSONObject json = new JSONParser().getJSONFromUrl(url);
		saveJsonObject(context, json, fileName);
		return json;
	}

	/**
	 * The body of a GET of url (on the caller's thread), or null when the request fails or the
	 * status is not 2xx.
	 */
	public static byte[] download(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30 * 1000);
			connection.setReadTimeout(60 * 1000);
			if (connection.getResponseCode() / 100 != 2) {
				Log.e("DataUtils", url + " answered " + connection.getResponseCode());
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			}
			return out.toByteArray();
		} catch (Exception e) {
			Log.e("DataUtils", url + ": " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public static void deleteData(Context context, String fileName) {
		context.deleteFile(fileName);
	}

	public static String getAppVersionsName(Context context) {
		return packageInfo(context).versionName;
	}

	public static int getAppVersionsCode(Context context) {
		return packageInfo(context).versionCode;
	}

	private static PackageInfo packageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Scales the bitmap so that its longest side is at most maxSize, keeping its ratio. A smaller
	 * bitmap comes back as it is.
	 */
	public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
		int width = image.getWidth();
		int height = image.getHeight();
		if (width <= maxSize && height <= maxSize) {
			return image;
		}
		float ratio = (float) width / (float) height;
		if (ratio > 1) {
			width = maxSize;
			height = Math.max(1, (int) (width / ratio));
		} else {
			height = maxSize;
			width = Math.max(1, (int) (height * ratio));
		}
		return Bitmap.createScaledBitmap(image, width, height, true);
	}
}
