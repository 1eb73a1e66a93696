/*
 * Shows the notification history for the stored company and user, loading it again on every
 * onResume. refresh starts a RetrieveData task unless one is running. The task builds the request
 * URL from UserPreferences, calls resetCheckedNotifs and downloads JSON off the main thread. Its
 * RESULTS array then becomes a new NotifsAdapter on the list.
 */
package com.alvivo.android.fifcoclub;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.fifcoclub.ui.NotifsAdapter;
import com.alvivo.android.fifcoclub.utils.ImageCache;
import com.alvivo.android.fifcoclub.utils.JSONParser;
import com.alvivo.android.fifcoclub.utils.UiUtils;
import com.alvivo.android.fifcoclub.utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifsHistoryActivity extends AppCompatActivity {

    /**
     * The first %s is the company id and the second is the user id, filled in doInBackground.
     */
    private String dataUrl = "https://notifs-app.example/getNotifsHistory?company=%s&user=%s";

    private ListView notifsList;
    private ProgressBar listProgress;

    private ImageCache imageCache;
    private NotifsAdapter adapter;
    private Context context;

    /**
     * True from refresh until onPostExecute, so repeated resumes never start a second overlapping
     * task.
     */
    private boolean refreshing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifs_history);

        UiUtils.setBackActionBar(UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true, this), this);
        context = this;

        notifsList = (ListView) findViewById(R.id.notifsList);
        listProgress = (ProgressBar) findViewById(R.id.listProgress);
        imageCache = new ImageCache(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    public void refresh() {
        if (refreshing)
            return;

        refreshing = true;
        listProgress.setVisibility(View.VISIBLE);
        new RetrieveData().execute("");
    }

    private class RetrieveData extends AsyncTask<String, Void, JSONObject> {
        public RetrieveData() {
        }

        @Override
        protected JSONObject doInBackground(String... arg0) {
            UserPreferences userPreferences = new UserPreferences(context);
            // Runs on every refresh, before the download, whatever the download's outcome.
            userPreferences.resetCheckedNotifs();
            String url = String.format(dataUrl, userPreferences.getCompanyId(), userPreferences.getUserId());
            JSONParser jParser = new JSONParser();
            JSONObject json = jParser.getJSONFromUrl(url);
            return json;
        }

        @Override
        protected void onPostExecute(final JSONObject json) {
            // A null result keeps the current list and leaves the progress bar showing. refreshing
            // is still cleared, so the next resume tries again.
            if (json != null) {
                try {
                    // onPostExecute already runs on the UI thread, where runOnUiThread runs the
                    // Runnable at once. reload therefore finishes before refreshing is cleared.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reload(json);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            refreshing = false;
        }
    }

    /**
     * A missing RESULTS key is logged and yields an empty array, and the list is still replaced
     * with an empty adapter.
     */
    private void reload(JSONObject jObj) {
        JSONObject[] notifs = new JSONObject[]{};
        try {
            JSONArray array = jObj.getJSONArray("RESULTS");
            // Sized to the array. For example, three results fill notifs[0] to notifs[2] in server
            // order.
            notifs = new JSONObject[array.length()];
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    notifs[i] = array.getJSONObject(i);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listProgress.setVisibility(View.GONE);
        adapter = new NotifsAdapter(this, notifs, imageCache);
        notifsList.setAdapter(adapter);
    }
}
