/*
 * Shows a contest's screens in a four-page pager and switches between them with three buttons.
 * onCreate parses the JSON passed in the intent extra "data", opens the progress page, and hides
 * the ranking or prizes button when the JSON sets that flag to "0". Each click handler moves the
 * pager without animation, asks that page's fragment to refresh from the shared JSON and
 * ImageCache, and disables the button of the current page. The adapter records each fragment it
 * creates in an array that changeToPage reads, and onSaveInstanceState empties that array.
 */
package com.alvivo.android.fifcoclub;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alvivo.android.fifcoclub.fragments.BaseFragment;
import com.alvivo.android.fifcoclub.fragments.FacturarFragment;
import com.alvivo.android.fifcoclub.fragments.PremiosFragment;
import com.alvivo.android.fifcoclub.fragments.ProgresoFragment;
import com.alvivo.android.fifcoclub.fragments.RankingFragment;
import com.alvivo.android.fifcoclub.utils.ImageCache;
import com.alvivo.android.fifcoclub.utils.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ContestActivity extends AppCompatActivity {
	
	/**
	 * Parsed contest JSON, handed to each fragment by refresh and exposed through getData; stays
	 * null when the extra fails to parse.
	 */
	private JSONObject data;
	private ImageCache imageCache;
	private RelativeLayout btnRankingLayout, btnPremiosLayout;
	private SectionsPagerAdapter sectionsPagerAdapter;
	private ViewPager viewPager;
	private Button button2, button3, button4;
	
	@Override
	protected void onDestroy() {
		System.gc();
		Runtime.getRuntime().gc();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);        
		setContentView(R.layout.activity_contest);
		
		UiUtils.setBackActionBar(UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true, this),this);
				
		imageCache = new ImageCache(this);		
		button2 =(Button) findViewById(R.id.ButtonProgreso);
		button3 =(Button) findViewById(R.id.ButtonPremios);
		button4 =(Button) findViewById(R.id.ButtonRanking);
		btnRankingLayout = (RelativeLayout) findViewById(R.id.btnRankingLayout);
		btnPremiosLayout = (RelativeLayout) findViewById(R.id.btnPremioLayout);
		
		UiUtils.setButtonSize(this, button2);
		UiUtils.setButtonSize(this, button3);
		UiUtils.setButtonSize(this, button4);
		
		viewPager = (ViewPager) findViewById(R.id.contentPager);
		sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		
		viewPager.setAdapter(sectionsPagerAdapter);		
		button2.setEnabled(true);
		button3.setEnabled(true);
		button4.setEnabled(true);
		
		String json = getIntent().getStringExtra("data");
		// clickProgreso runs only after parsing succeeds, so on bad JSON no page is refreshed and
		// all three buttons stay enabled.
		try {
			data = new JSONObject(json);
			clickProgreso(null);
			
			// A section is hidden only when its key exists and equals "0"; the has() check keeps a
			// missing key from reaching getString, which would throw.
			if (data.has("RANKING")
					&& data.getString("RANKING").equals("0")) {
				btnRankingLayout.setVisibility(View.GONE);
			}
			if (data.has("PREMIO")
					&& data.getString("PREMIO").equals("0")) {
				btnPremiosLayout.setVisibility(View.GONE);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} 		
	}
	
	public JSONObject getData() {
		return data;
	}
	
	public ImageCache getImageCache() {
		return imageCache;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		sectionsPagerAdapter.clearFragments();
		if (outState != null && outState.size() > 0) {
			super.onSaveInstanceState(outState);
		}		
	}	
	
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Indexed by pager position: 0 FacturarFragment, 1 ProgresoFragment, 2 PremiosFragment, 3
		 * RankingFragment; no button in this screen opens page 0.
		 */
		public BaseFragment[] fragments = new BaseFragment[4];
		
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			BaseFragment fragment = null;
			switch (position) {
			case 0:
				fragment = new FacturarFragment();
				break;
			case 1:
				fragment = new ProgresoFragment();
				break;
			case 2:
				fragment = new PremiosFragment();
				break;
			case 3:
				fragment = new RankingFragment();
				break;
			}
			
			// getCount limits the pager to positions 0 to 3, which all fit the array.
			fragments[position] = fragment;
			
			return fragment;
		}
		
		public void clearFragments() {
			for (int i = 0; i < getCount(); i++) {
				fragments[i] = null;
			}
		}

		@Override
		public int getCount() {
			return 4;
		}
	}
	
	/**
	 * The disabled button marks the current page; for example clickPremios moves to page 2,
	 * enables all three buttons, then disables button3.
	 */
	public void clickProgreso(View v) {
		changeToPage(1);
		enableAll();
		button2.setEnabled(false);
	}
	
	public void clickPremios(View v) {
		changeToPage(2);
		enableAll();
		button3.setEnabled(false);
	}
	
	public void clickRanking(View v) {
		changeToPage(3);
		enableAll();
		button4.setEnabled(false);
	}
	
	private void changeToPage(int position) {
		viewPager.setCurrentItem(position, false);
		try {
			// A slot that clearFragments emptied or that was never filled is filled by calling
			// getItem directly, which builds a new fragment and stores it.
			if (sectionsPagerAdapter.fragments[position] == null) {
				sectionsPagerAdapter.getItem(position);		
			}
			sectionsPagerAdapter.fragments[position].refresh(data,imageCache);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	private void enableAll(){
		button2.setEnabled(true);
		button3.setEnabled(true);
		button4.setEnabled(true);
	}

}
