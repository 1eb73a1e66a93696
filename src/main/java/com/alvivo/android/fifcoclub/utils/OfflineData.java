package com.alvivo.android.fifcoclub.utils;

import java.text.Normalizer;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The points of sale downloaded for offline mode (the "offline_data" file: {"PDVS": [...]}, each
 * shaped like a search result of the screen that reads it).
 */
public class OfflineData {

	private final JSONObject data;

	public OfflineData(JSONObject data) {
		this.data = data;
	}

	/**
	 * The first point of sale whose ID is the text or whose name holds it (ignoring case and
	 * accents), or null.
	 */
	public JSONObject getPdv(String text) throws JSONException {
		String wanted = plain(text).trim();
		JSONArray pdvs = data.getJSONArray("PDVS");
		for (int i = 0; i < pdvs.length() && !wanted.isEmpty(); i++) {
			JSONObject pdv = pdvs.getJSONObject(i);
			if (pdv.getString("ID").equals(wanted) || plain(pdv.getString("PDV")).contains(wanted)) {
				return pdv;
			}
		}
		return null;
	}

	private static String plain(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}
}
