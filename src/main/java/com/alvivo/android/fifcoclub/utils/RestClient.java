/*
 * Sends GET and POST requests through one shared asynchronous client, turning relative paths into
 * absolute URLs by prefixing BASE_URL. Results reach the caller only through the given handler.
 * Each call reconfigures the shared client before sending.
 */
package com.alvivo.android.fifcoclub.utils;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class RestClient {
	public static final String BASE_URL = "https://rewards-api.example/";

	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		// Sets 2 retries with a 90,000 ms timeout.
		client.setMaxRetriesAndTimeout(2, 90*1000);
		client.get(getAbsoluteUrl(url), params, responseHandler);
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		Log.e("- DEBUG - POST: ", getAbsoluteUrl(url));

		// The one-connection limit stays on the shared client, so it also applies to later gets.
		client.setMaxConnections(1);
		client.setTimeout(90*1000);
		client.setMaxRetriesAndTimeout(2, 90*1000);
		
		client.post(getAbsoluteUrl(url), params, responseHandler);
	}

	private static String getAbsoluteUrl(String relativeUrl) {
		return BASE_URL + relativeUrl;
	}
}
