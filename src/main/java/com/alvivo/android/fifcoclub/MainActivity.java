package com.alvivo.android.fifcoclub;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.fifcoclub.ui.ContestAdapter;
import com.alvivo.android.fifcoclub.utils.DataUtils;
import com.alvivo.android.fifcoclub.utils.ImageCache;
import com.alvivo.android.fifcoclub.utils.UiUtils;
import com.alvivo.android.fifcoclub.utils.UserPreferences;

import org.json.JSONObject;

/**
 * Home screen of users without FIFCO2: the company's contests, links and menu entries (HOME), with
 * a check-in row and an admin row as the company data says. The data is drawn from the "company"
 * file first and refreshed from the club backend, as Fifco2Activity does with "fifco"; like it,
 * this screen stores what the reports read (gallery permission, incidents) and sends a user that
 * the server put "OUT" back to the intro.
 */
public class MainActivity extends AppCompatActivity {

	private static final String DATA_URL = "https://club-backend.example/getFifcoCompany?user=%s&deviceId=%s&version=%s&os=ANDROID";
	private static final String LOCAL_FILE = "company";
	private static final int INTERVAL = 1800;

	private ListView list;
	private ImageCache imageCache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		android.view.View bar = UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true, this);
		UiUtils.setSettingsActionBar(bar, this);
		UiUtils.setNotifsActionBar(bar, this);
		list = (ListView) findViewById(R.id.contestList);
		imageCache = new ImageCache(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JSONObject cached = DataUtils.getLocalData(this, LOCAL_FILE);
		if (cached != null) {
			reload(cached);
		}
		new RetrieveData().execute();
	}

	private class RetrieveData extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... nothing) {
			UserPreferences prefs = new UserPreferences(MainActivity.this);
			String url = String.format(DATA_URL, prefs.getUserId(), prefs.getDeviceId(MainActivity.this), DataUtils.getAppVersionsName(MainActivity.this));
			return DataUtils.refreshDataIfNeeded(MainActivity.this, url, LOCAL_FILE, INTERVAL);
		}

		@Override
		protected void onPostExecute(JSONObject data) {
			if (data != null) {
				reload(data);
			}
		}
	}

	private void reload(JSONObject data) {
		UserPreferences prefs = new UserPreferences(this);
		if ("OUT".equals(data.optString("USER_TYPE"))) {
			prefs.clear();
			DataUtils.deleteData(this, LOCAL_FILE);
			startActivity(new Intent(this, IntroActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			finish();
			return;
		}
		boolean isAdmin = "ADMIN".equals(data.optString("USER_TYPE"));
		prefs.saveCompanyId(data.optString("ID"));
		prefs.setIsAdmin(isAdmin);
		prefs.savePermisoGaleria(data.optString("PERMISOGALERIA"));
		if (data.has("INCIDENCIAS")) {
			prefs.setIncidencias(Html.fromHtml(data.optJSONArray("INCIDENCIAS").toString()).toString());
		}
		list.setAdapter(new ContestAdapter(this, DataUtils.toObjects(data.optJSONArray("HOME")), imageCache, isAdmin, "1".equals(data.optString("CHECKIN")), data));
	}
}
