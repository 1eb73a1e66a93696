/*
 * Shows a contest's ranking in a list, with a search field and a per-user details dialog. The host
 * ContestActivity is read in onActivityCreated, which then calls refresh with the activity's event
 * data. refresh loads the logo, records the contest id and optional details URL, clears the list
 * and starts a RetrieveData task. That task may show the cached ranking first, then fetches the
 * ranking URL through DataUtils and rebuilds the list in reload. The search button and the
 * keyboard's search action rerun the task with the encoded search text, and showDetails opens a
 * WebView dialog for one user.
 */
package com.alvivo.android.fifcoclub.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alvivo.android.fifcoclub.ContestActivity;
import com.alvivo.android.fifcoclub.R;
import com.alvivo.android.fifcoclub.ui.RankingAdapter;
import com.alvivo.android.fifcoclub.ui.UrlImageView;
import com.alvivo.android.fifcoclub.utils.DataUtils;
import com.alvivo.android.fifcoclub.utils.ImageCache;
import com.alvivo.android.fifcoclub.utils.UiUtils;
import com.alvivo.android.fifcoclub.utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingFragment extends BaseFragment {

    /**
     * Kept so onActivityCreated can attach the touch listener that hides the keyboard.
     */
    private View rootView;
    /**
     * Null until onActivityCreated runs, so the listeners and refresh depend on that having
     * happened first.
     */
    private ContestActivity activity;

    private UrlImageView contestLogo;
    private ListView listView;
    private EditText searchField;
    private ProgressBar progress;
    private ImageButton searchButton;

    /**
     * Set by refresh from the event's "ID" field, and used in the fetch URL, the cache name and
     * the details URL.
     */
    private String contestId;
    private RankingAdapter adapter;
    /**
     * The current ranking rows; reload replaces the whole array each time.
     */
    private JSONObject[] data;
    /**
     * Prefix of the cache name; with the contest id appended, contest "12" reads and writes
     * "ranking12".
     */
    private String localFile = "ranking";

    /**
     * The three %s slots take, in order, the contest id, the user id and the already encoded
     * search text.
     */
    private String dataUrl = "https://contest-server.example/getRanking?contest=%s&user=%s&search=%s";
    /**
     * Passed to DataUtils.refreshDataIfNeeded for normal loads, while forced refreshes pass 0
     * instead.
     */
    private int interval = 0;
    /**
     * Stays null unless the event data has URL_DETALLES, and showDetails does nothing while it is
     * null.
     */
    private String detallesUrl;

    private String userId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_ranking, container, false);

        contestLogo = (UrlImageView) rootView.findViewById(R.id.contestLogo);
        listView = (ListView) rootView.findViewById(R.id.contentList);
        searchField = (EditText) rootView.findViewById(R.id.searchField);
        searchButton = (ImageButton) rootView.findViewById(R.id.searchBtn);

        // Captured because inside the anonymous listener `this` refers to the listener, not the
        // fragment.
        final RankingFragment fragment = this;
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserPreferences userPreferences = new UserPreferences(activity);
                // An empty adapter clears the old rows while the new search loads.
                listView.setAdapter(new RankingAdapter(activity, fragment, new JSONObject[0], userPreferences.isAdmin()));
                // The text is encoded for the query string, so "ana lo" becomes "ana%20lo".
                String search = Uri.encode(searchField.getText().toString());
                // A non-empty search skips the cached copy in doInBackground, so only the server's
                // filtered result fills the list.
                new RetrieveData(false, contestId, search).execute("");
                ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow((null == getActivity().getCurrentFocus()) ? null : getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        });

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search action is handled; returning false for other actions leaves them
                // to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    UserPreferences userPreferences = new UserPreferences(activity);
                    listView.setAdapter(new RankingAdapter(activity, fragment, new JSONObject[0], userPreferences.isAdmin()));
                    String search = Uri.encode(searchField.getText().toString());
                    new RetrieveData(false, contestId, search).execute("");
                    ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow((null == getActivity().getCurrentFocus()) ? null : getActivity().getCurrentFocus().getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be a ContestActivity; any other host throws
        // ClassCastException here.
        this.activity = (ContestActivity) getActivity();

        userId = new UserPreferences(getActivity()).getUserId();

        // Must follow the assignment above, since refresh and the task it starts read
        // this.activity.
        refresh(activity.getData(), activity.getImageCache());

        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow((null == getActivity().getCurrentFocus()) ? null : getActivity().getCurrentFocus().getWindowToken(), 0);
                // Returning false leaves the touch unconsumed, so it still reaches the views.
                return false;
            }
        });
        searchField.requestFocus();
    }

    @Override
    public void refresh(JSONObject eventData, ImageCache imageCache) {
        UserPreferences userPreferences = new UserPreferences(this.activity);
        // Clears the list first, so old rows don't stay on screen while the new contest loads.
        listView.setAdapter(new RankingAdapter(activity, this, new JSONObject[0], userPreferences.isAdmin()));

        try {
            // If LOGO or ID is missing, getString throws, and the catch skips the rest, so no
            // fetch starts.
            UiUtils.loadImageUrl(imageCache, contestLogo, eventData.getString("LOGO"));
            contestId = eventData.getString("ID");
            if (eventData.has("URL_DETALLES")) {
                detallesUrl = eventData.getString("URL_DETALLES");
            }

            // The current search text is reused, so a refresh keeps any filter the user typed.
            new RetrieveData(false, contestId, Uri.encode(searchField.getText().toString())).execute("");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the RANKING array into data and installs a fresh adapter; it throws if RANKING is
     * missing, and both callers catch that and print it. It touches views, so it has to run on the
     * UI thread.
     */
    private void reload(JSONObject jsonList) throws Exception {
        JSONArray array = jsonList.getJSONArray("RANKING");
        data = new JSONObject[array.length()];
        for (int i = 0; i < array.length(); i++) {
            data[i] = array.getJSONObject(i);
        }
        UserPreferences userPreferences = new UserPreferences(getActivity());
        adapter = new RankingAdapter(activity, this, data, userPreferences.isAdmin());
        listView.setAdapter(adapter);
    }

    /**
     * doInBackground runs off the UI thread and returns the server result, and onPostExecute then
     * applies it on the UI thread.
     */
    private class RetrieveData extends AsyncTask<String, Void, JSONObject> {

        /**
         * Every caller shown passes false, so the normal interval is always used.
         */
        boolean isRefresh;
        String contest;
        String searchStr;

        public RetrieveData(boolean isRefresh, String contest, String searchStr) {
            this.isRefresh = isRefresh;
            this.contest = contest;
            this.searchStr = searchStr;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // Reads the cached ranking kept under the prefix plus the contest id.
            final JSONObject json = DataUtils.getLocalData(activity, localFile + contest);
            // The cache is shown at once only for a plain load with no search. It is posted to the
            // UI thread because reload changes views, and the outer catch covers getActivity()
            // returning null after the fragment detaches.
            if (json != null && !isRefresh && searchStr.isEmpty()) {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                reload(json);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            UserPreferences userPreferences = new UserPreferences(activity);
            // With contest "12", user "u5" and an empty search, this gives
            // ...getRanking?contest=12&user=u5&search=.
            String newUrl = String.format(dataUrl, contest, userPreferences.getUserId(), searchStr);
            // A null result means nothing new to show, and onPostExecute then leaves the list as
            // it is.
            return DataUtils.refreshDataIfNeeded(activity, newUrl, localFile + contest, isRefresh ? 0 : interval);
        }

        @Override
        protected void onPostExecute(final JSONObject json) {
            // On null, any cached rows or the empty list stay in place.
            if (json != null) {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                reload(json);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void showDetails(String votedUser) {
        if (detallesUrl == null) {
            return;
        }

        View view = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_terms, null);
        WebView webView = (WebView) view.findViewById(R.id.termsWebView);
        // JavaScript is enabled so scripted parts of the details page can run.
        webView.getSettings().setJavaScriptEnabled(true);

        // Stored in the field because the WebViewClient below hides it; each call overwrites it
        // with the new dialog's bar.
        progress = (ProgressBar) view.findViewById(R.id.termsProgress);
        progress.setVisibility(View.VISIBLE);

        // For details URL D, user "5" and contest "12", this gives D?user=5&contest=12.
        String url = String.format("%s?user=%s&contest=%s", detallesUrl, votedUser, contestId);
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The spinner stays visible until the first page finishes loading.
                progress.setVisibility(View.GONE);
            }
        });

        // A null listener on OK means the button only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(getString(R.string.ok_label), null)
                .setView(view);

        AlertDialog alert = builder.create();
        alert.show();
    }
}
