package com.alvivo.android.fifcoclub.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches a JSON object with a plain GET. Callers run it off the UI thread.
 */
public class JSONParser {

	/**
	 * Returns the parsed object, or null when the request fails, the status is not 2xx or the body
	 * is not a JSON object.
	 */
	public JSONObject getJSONFromUrl(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30 * 1000);
			connection.setReadTimeout(60 * 1000);
			if (connection.getResponseCode() / 100 != 2) {
				Log.e("JSONParser", url + " answered " + connection.getResponseCode());
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return new JSONObject(out.toString("UTF-8"));
		} catch (Exception e) {
			Log.e("JSONParser", url + ": " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
