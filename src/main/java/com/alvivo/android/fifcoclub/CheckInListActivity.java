/*
 * Fetches the current user's check-ins from the backend off the UI thread and hands the RESULTS
 * array to CheckInsAdapter. The progress bar is hidden when the reply comes, whether it succeeded
 * or failed.
 */
package com.alvivo.android.fifcoclub;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.fifcoclub.ui.CheckInsAdapter;
import com.alvivo.android.fifcoclub.utils.DataUtils;
import com.alvivo.android.fifcoclub.utils.JSONParser;
import com.alvivo.android.fifcoclub.utils.UiUtils;
import com.alvivo.android.fifcoclub.utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's past check-ins, newest first; CheckInsAdapter shows each one and its photos.
 */
public class CheckInListActivity extends AppCompatActivity {

	private static final String CHECKINS_URL = "https://club-backend.example/getCheckIns?user=%s";

	private ListView checkInsList;
	private ProgressBar listProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_in_list);
		UiUtils.setBackActionBar(UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true, this), this);
		checkInsList = (ListView) findViewById(R.id.checkInsList);
		listProgress = (ProgressBar) findViewById(R.id.listProgress);
		// The user's id is the task's only parameter, and doInBackground formats it into
		// CHECKINS_URL.
		new RetrieveCheckIns().execute(new UserPreferences(this).getUserId());
	}

	private class RetrieveCheckIns extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... user) {
			return new JSONParser().getJSONFromUrl(String.format(CHECKINS_URL, user[0]));
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			listProgress.setVisibility(View.GONE);
			// A failed fetch gives null. Either that or a reply without RESULTS shows an error
			// alert and leaves the list empty.
			JSONArray results = json == null ? null : json.optJSONArray("RESULTS");
			if (results == null) {
				UiUtils.showErrorAlert(CheckInListActivity.this, R.string.error_label, R.string.server_error_msg);
				return;
			}
			// The adapter receives the objects in the order the server returned them.
			checkInsList.setAdapter(new CheckInsAdapter(CheckInListActivity.this, DataUtils.toObjects(results)));
		}
	}
}
