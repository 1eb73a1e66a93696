package com.alvivo.android.fifcoclub.utils;

import android.util.Log;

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
		byte[] body = DataUtils.download(url);
		try {
			return body == null ? null : new JSONObject(new String(body, "UTF-8"));
		} catch (Exception e) {
			Log.e("JSONParser", url + ": " + e);
			return null;
		}
	}
}
