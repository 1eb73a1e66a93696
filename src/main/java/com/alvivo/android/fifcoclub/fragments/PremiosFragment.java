/*
 * Shows a contest's logo and its list of awards, and opens the contest's legal text in a dialog.
 * onActivityCreated reads the contest JSON and image cache from ContestActivity and hands them to
 * refresh. refresh builds a PremiosAdapter from the GOALS array; tapping a row marks it selected
 * and redraws the list. showLegal renders the POLITICA array through JsonContentScrollView inside
 * an alert.
 */
package com.alvivo.android.fifcoclub.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;

import com.alvivo.android.fifcoclub.ContestActivity;
import com.alvivo.android.fifcoclub.R;
import com.alvivo.android.fifcoclub.ui.PremiosAdapter;
import com.alvivo.android.fifcoclub.ui.UrlImageView;
import com.alvivo.android.fifcoclub.utils.ImageCache;
import com.alvivo.android.fifcoclub.utils.JsonContentScrollView;
import com.alvivo.android.fifcoclub.utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PremiosFragment extends BaseFragment
{
	private UrlImageView contestLogo;
	private ListView listView;
	
	private JSONObject data;
	private ImageCache imageCache;
	private PremiosAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_premios, container, false);

		contestLogo = (UrlImageView) rootView.findViewById(R.id.contestLogo);
		listView = (ListView) rootView.findViewById(R.id.contentList);
		
		Button legalButton = (Button) rootView.findViewById(R.id.legalButton);
		legalButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showLegal(null);
			}
		});

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// The cast requires the host to be a ContestActivity.
		ContestActivity contestActivity = (ContestActivity) getActivity();
		
		this.data = contestActivity.getData();
		this.imageCache = contestActivity.getImageCache();

		refresh(data, imageCache);
	}

	/**
	 * The arguments are used only for this pass; the data and imageCache fields, which the legal
	 * dialog reads, keep the values set in onActivityCreated.
	 */
	@Override
	public void refresh(JSONObject data, ImageCache imageCache)
	{
		try
		{
			String imageSrc = data.getString("LOGO");
			UiUtils.loadImageUrl(imageCache, contestLogo, imageSrc);
			
			JSONArray goals = data.getJSONArray("GOALS");
			
			// GOALS is copied into a plain array, the form PremiosAdapter takes; an empty GOALS
			// gives an empty list.
			JSONObject[] awards = new JSONObject[goals.length()];
			
			for (int i = 0; i < goals.length(); i++)
				awards[i] = goals.getJSONObject(i);
			
			// A new adapter replaces the old one on each refresh, so any earlier selection is
			// lost.
			adapter = new PremiosAdapter(getActivity(), awards, imageCache);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// The tapped view is passed along with its position, and notifyDataSetChanged
					// then redraws the rows.
					adapter.setSelectedPosition(position, view);
					adapter.notifyDataSetChanged();
				}
			});
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public void showLegal(View view)
	{
		showJsonView("POLITICA");
	}
	
	private void showJsonView(String key)
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View jsonLayout = inflater.inflate(R.layout.alert_dialog_json, null);
		ScrollView scrollView = (ScrollView) jsonLayout.findViewById(R.id.scrollView);
		
		JsonContentScrollView jsonView = new JsonContentScrollView(getActivity(), scrollView, imageCache);
		
		// If the key is missing, the dialog still opens, with nothing loaded into the scroll view.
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
	
}
