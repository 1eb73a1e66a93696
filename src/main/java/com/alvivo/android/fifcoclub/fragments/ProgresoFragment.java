/*
 * Shows the user's progress toward each goal of a contest, plus a tips dialog and an optional
 * details page. onActivityCreated reads the user and device IDs from UserPreferences and the
 * contest from ContestActivity. refresh then loads the logo, shows the details button only when
 * URL_DETALLES exists, and starts a RetrieveData task. That task first shows any copy cached under
 * "progress" plus the contest ID, then fetches from dataUrl through DataUtils.refreshDataIfNeeded
 * and shows the result. reload keys the fetched goals by their GOAL value and gives that map, with
 * the contest's own goals, to ProgresoAdapter.
 */
package com.alvivo.android.fifcoclub.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.alvivo.android.fifcoclub.ContestActivity;
import com.alvivo.android.fifcoclub.R;
import com.alvivo.android.fifcoclub.ui.ProgresoAdapter;
import com.alvivo.android.fifcoclub.ui.UrlImageView;
import com.alvivo.android.fifcoclub.utils.DataUtils;
import com.alvivo.android.fifcoclub.utils.ImageCache;
import com.alvivo.android.fifcoclub.utils.JsonContentScrollView;
import com.alvivo.android.fifcoclub.utils.UiUtils;
import com.alvivo.android.fifcoclub.utils.UserPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgresoFragment extends BaseFragment
{

	private ListView listView;
	private UrlImageView contestLogo;
	private Button detailsButton;

	private String contestId;
	private String detallesUrl;
	private ProgressBar progress;
	private String deviceId;
	
	/**
	 * Cache file names are this prefix plus the contest ID; for example, contest 7 uses
	 * "progress7".
	 */
	private String localFile = "progress";
	/**
	 * RetrieveData fills this in order with the contest ID, the user ID and the device ID.
	 */
	private String dataUrl = "https://progress-api.example/getProgress?contest=%s&userId=%s&deviceId=%s";
	/**
	 * Passed to refreshDataIfNeeded on ordinary loads; a load flagged as a refresh passes 0
	 * instead.
	 */
	private int interval = 10;
	
	private String userId;
	private JSONObject data;
	private ImageCache imageCache;
	private ProgresoAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_progreso, container, false);

		contestLogo = (UrlImageView) rootView.findViewById(R.id.contestLogo);
		listView = (ListView) rootView.findViewById(R.id.progressList);
		detailsButton = (Button) rootView.findViewById(R.id.detailsButton);
		detailsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDetails();				
			}
		});
		
		Button tipsButton = (Button) rootView.findViewById(R.id.tipsButton);
		tipsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showTips(null);
			}
		});

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		ContestActivity contestActivity = (ContestActivity) getActivity();
		UserPreferences prefs = new UserPreferences(getActivity());
		
		this.userId = prefs.getUserId();
		// Both IDs must be set before refresh, since RetrieveData and the details URL use them.
		this.deviceId = prefs.getDeviceId(contestActivity);
		
		this.data = contestActivity.getData();
		this.imageCache = contestActivity.getImageCache();

		refresh(data, imageCache);
	}

	@Override
	public void refresh(JSONObject data, ImageCache imageCache)
	{
		// A null contest leaves the current views and the stored contest unchanged.
		if (data == null)
			return;
		this.data = data;

		try
		{
			String imageSrc = data.getString("LOGO");
			UiUtils.loadImageUrl(imageCache, contestLogo, imageSrc);
			
			contestId = data.getString("ID");
			
			// This is always a non-refresh load, so a cached copy, if there is one, is shown
			// first.
			new RetrieveData(false, data.getString("ID"), userId).execute("");
			
			// Hidden first so that a contest without URL_DETALLES does not keep the button from a
			// previous contest.
			detailsButton.setVisibility(View.INVISIBLE);
			
			if (data.has("URL_DETALLES"))
			{
				detailsButton.setVisibility(View.VISIBLE);
				detallesUrl = data.getString("URL_DETALLES");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Goals without a GOAL key are left out of the map; for a duplicate GOAL value the last entry
	 * wins.
	 */
	private void reload(JSONObject data) throws Exception
	{
		JSONArray goals = data.getJSONArray("GOALS");
		Map<String, JSONObject> metas = new HashMap<String, JSONObject>();

		for (int i = 0; i < goals.length(); i++)
		{
			JSONObject meta = goals.getJSONObject(i);
			
			if (meta.has("GOAL"))
				metas.put(meta.getString("GOAL"), meta);
		}

		// Todas las metas del concurso; el progreso de cada una se busca en el mapa
		JSONArray allGoals = this.data.getJSONArray("GOALS");
		// Built from this.data, so it reflects whichever contest refresh stored last.
		JSONObject[] allAwards = new JSONObject[allGoals.length()];

		for (int i = 0; i < allGoals.length(); i++)
		{
			allAwards[i] = allGoals.getJSONObject(i);
		}

		// A new adapter replaces the list's adapter on each call, whether the data came from the
		// cache or the network.
		adapter = new ProgresoAdapter(getActivity(), allAwards, metas);
		listView.setAdapter(adapter);
	}
	
	public void showTips(View view)
	{
		showJsonView("TIPS");
	}
	
	private void showJsonView(String key)
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View jsonLayout = inflater.inflate(R.layout.alert_dialog_json, null);
		ScrollView scrollView = (ScrollView) jsonLayout.findViewById(R.id.scrollView);
		
		JsonContentScrollView jsonView = new JsonContentScrollView(getActivity(), scrollView, imageCache);
		
		try
		{
			JSONArray legalContent = data.getJSONArray(key);
			
			jsonView.loadContent(legalContent);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		new AlertDialog.Builder(getActivity()).setPositiveButton(getString(R.string.ok_label), null).setView(jsonLayout).create().show();
	}
	
	private void showDetails()
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View termsLayout = inflater.inflate(R.layout.alert_dialog_terms, null);
		WebView termsWebView = (WebView) termsLayout.findViewById(R.id.termsWebView);
		// JavaScript is on for the details page, which gets the user and contest IDs appended to
		// detallesUrl, for example "?user=5&contest=7".
		termsWebView.getSettings().setJavaScriptEnabled(true);
		progress = (ProgressBar) termsLayout.findViewById(R.id.termsProgress);
		progress.setVisibility(View.VISIBLE);
		termsWebView.loadUrl(String.format("%s?user=%s&contest=%s", detallesUrl, userId, contestId));
		
		termsWebView.setWebViewClient(new WebViewClient() 
		{
		    @Override
		    public void onPageFinished(WebView view, String url)
		    {
		        super.onPageFinished(view, url);
		        // The spinner is hidden once the page finishes loading; the progress field holds
		        // the spinner of the latest dialog.
		        progress.setVisibility(View.GONE);
		    }
		});
		
		new AlertDialog.Builder(getActivity()).setPositiveButton(getString(R.string.ok_label), null).setView(termsLayout).create().show();
	}
	
	private class RetrieveData extends AsyncTask<String, Void, JSONObject>
	{
		boolean isRefresh;
		String contest;
		String userId;
		// Taken when the load starts, as the fragment may be detached before the fetch ends.
		Context context = getActivity();
		
		public RetrieveData(boolean isRefresh, String contest, String userId)
		{
			this.isRefresh = isRefresh;
			this.contest = contest;
			this.userId = userId;
		}
		
		@Override
	    protected JSONObject doInBackground(String... args)
	    {
			// A cached copy is read before any network work; a refresh load does not show it.
			final JSONObject json = DataUtils.getLocalData(context, localFile + contest);
			
			if (json != null && isRefresh == false)
			{
				try
				{
					// doInBackground runs off the main thread, so the cached reload is posted to
					// the UI thread. Exceptions, such as getActivity returning null after the
					// fragment is detached, are caught and printed.
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								reload(json);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					});
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
	        String url = String.format(dataUrl, contest, userId, deviceId);
	        
	        // With isRefresh false the interval is 10, otherwise it is 0; the returned JSON, or
	        // null, goes to onPostExecute.
	        return DataUtils.refreshDataIfNeeded(context, url, localFile + contest, isRefresh ? 0 : interval);
	    }

	    @Override
	    protected void onPostExecute(final JSONObject result)
	    {
	    	try
			{
				if (result != null)
				{
					// onPostExecute already runs on the main thread, where runOnUiThread calls
					// reload at once; the try blocks catch a null activity and any errors from
					// reload.
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								reload(result);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					});
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	    }
	}

}
