/*
 * Binds an array of contest JSON objects to list rows, one image button per row, and sends a tap
 * to the screen the entry asks for. Entries with CONTEST 0 are links. A NOMBRE holding a goto
 * query parameter is dispatched by route name through setMenuButton. Any other NOMBRE opens in
 * HomeLinkActivity, after a location check when GPS is 1. Other entries are contests: after a
 * once-per-contest policy acceptance, cargaContest opens ContestActivity from a cached file or
 * starts RetrieveData, which downloads, caches and then opens the same screen.
 */
package com.alvivo.android.fifcoclub.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alvivo.android.fifcoclub.ContestActivity;
import com.alvivo.android.fifcoclub.FifcoSubMenuActivity;
import com.alvivo.android.fifcoclub.HomeLinkActivity;
import com.alvivo.android.fifcoclub.R;
import com.alvivo.android.fifcoclub.ReporteFotograficoActivity;
import com.alvivo.android.fifcoclub.ReporteTercerosActivity;
import com.alvivo.android.fifcoclub.WowSupermercadosActivity;
import com.alvivo.android.fifcoclub.utils.DataUtils;
import com.alvivo.android.fifcoclub.utils.ImageCache;
import com.alvivo.android.fifcoclub.utils.JSONParser;
import com.alvivo.android.fifcoclub.utils.JsonContentScrollView;
import com.alvivo.android.fifcoclub.utils.MyLocation;
import com.alvivo.android.fifcoclub.utils.UiUtils;
import com.alvivo.android.fifcoclub.utils.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class FifcoContestAdapter extends ArrayAdapter<JSONObject> {

    Activity context;
    int layoutResourceId;
    /**
     * Read by both getView and getCount, so it sets the row count and the entry shown at each
     * position; it is the same array handed to the superclass constructor.
     */
    JSONObject data[] = null;
    ImageCache imageCache;
    /**
     * Set by cargaContest just before a download starts and dismissed by
     * RetrieveData.onPostExecute; it holds only the most recently shown dialog.
     */
    ProgressDialog progressDialog;
    /**
     * Passed unchanged as the submenu extra to HomeLinkActivity when a link entry is opened.
     */
    String subMenuId;

    public FifcoContestAdapter(Activity context, 
    		JSONObject[] data, ImageCache imageCache, String subMenuId) {
        super(context, R.layout.row_contests, data);       
        this.context = context;
        this.data = data;
        this.imageCache = imageCache;
        this.layoutResourceId = R.layout.row_contests;
        this.subMenuId = subMenuId;
    }

    /**
     * Builds or recycles a row, resets it and then binds data[position] according to its CONTEST
     * value. A JSONException from a missing key is printed, and the row is returned only partly
     * bound.
     */
    @Override
    public View getView(final int position, View convertView, 
    		ViewGroup parent) {
        View row = convertView;
        ContestHolder holder = null;
       
        // A row is inflated only when none is recycled; its child views are looked up once and
        // kept in a ContestHolder set as the row's tag.
        if (row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            
            holder = new ContestHolder();
            holder.button = (UrlImageButton)row.
            		findViewById(R.id.contestButton);
            holder.notifButton = (UrlImageButton)row.
            		findViewById(R.id.notifButton);
            holder.checkInButton = (UrlImageButton)row.
            		findViewById(R.id.checkInButton);
            holder.updatedLabel = (TextView)row.
            		findViewById(R.id.updatedLabel);
            holder.progressBar = (ProgressBar)row.
            		findViewById(R.id.progressBar);
            
            row.setTag(holder);
        } else {
            holder = (ContestHolder)row.getTag();
        }
        
        // Rows are recycled, so every view state, the label, the image and the listener are reset
        // before binding. Otherwise a previous row's would show. notifButton and checkInButton
        // always stay hidden in this adapter.
        holder.button.setVisibility(View.VISIBLE);
        holder.button.setImageDrawable(null);
        holder.button.setOnClickListener(null);
        holder.updatedLabel.setVisibility(View.VISIBLE);
        
        holder.notifButton.setVisibility(View.GONE);
        holder.checkInButton.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);

		holder.updatedLabel.setText("");

		final JSONObject contest = data[position];
        try {
        	// getInt throws when CONTEST is absent, which skips all binding for this row after the
        	// reset above.
        	if(contest.getInt("CONTEST") == 0){
        		String logo = contest.getString("LOGO");
        		final String url = contest.getString("NOMBRE");
        		// These flags are strings, and only the exact value "1" turns zoom or GPS on; any
        		// other text, such as "true", counts as off.
        		final boolean zoomEnabled = contest.getString("ZOOMABLE").equals("1");
        		final boolean gps = contest.getString("GPS").equals("1");
        		if(url.contains("goto")){
        			Uri contestUri = Uri.parse(url);
        			String actionTo = contestUri.getQueryParameter("goto");
        			if(actionTo != null){
        				setMenuButton(holder.button, contest, actionTo);
        			}
        		}else{
	        		// Plain links show the LOGO image, and the row's progress bar is handed to the
	        		// button for the load.
	        		holder.button.url = logo;
	        		holder.button.setProgressBar(holder.progressBar);
	        		UiUtils.loadImageUrl(imageCache, holder.button, 
	        				holder.button.url);
	
	                holder.updatedLabel.setText("");
	        		holder.button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Stays false unless GPS is required. In that case it takes the
							// boolean returned by MyLocation.getLocation, whose callback here does
							// nothing, so only that return value decides whether the link opens.
							boolean locationAccess=false;
							if(gps){
								MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
								    @Override
								    public void gotLocation(Location location) {
								    }
								};							
								
								MyLocation myLocation = new MyLocation(context);
								locationAccess = myLocation.
					    				getLocation(context, locationResult);
							}
							
							// Opens when no GPS is needed or the location request reported access;
							// the else-if below can only be reached with gps true and access
							// false.
							if(!gps || locationAccess){
				    			// HomeLinkActivity receives the url, the zoom and gps flags as "1"
				    			// or "0" strings, and the submenu id.
				    			Intent intent = new Intent(context, 
					    				HomeLinkActivity.class);
							    intent.addFlags(
							    		Intent.FLAG_ACTIVITY_NEW_TASK);
							    intent.putExtra("url", url);
							    intent.putExtra("zoom", zoomEnabled ? "1" : "0");
							    intent.putExtra("gps", gps ? "1" : "0");
							    intent.putExtra("submenu", subMenuId);
							    context.startActivity(intent);
							}else if(gps && !locationAccess){
								UiUtils.showErrorAlert(context, 
		                				"Alerta", 
		                			    "No se puede acceder a este componente " +
		                			    "porque requiere acceso a la ubicación, " +
			                				"ingresa a la configuración de tú teléfono " +
			                				"y activa el gps y el permiso de acceso a " +
			                				"la ubicación para la aplicación Fifco Club.");
							}
						}
	        		});
        		}
        	}else{
	    		// UPDATED must exist as a key even when empty, since getString throws for a
	    		// missing one; an empty value leaves the label blank.
	    		String logo = contest.getString("LOGO");
	    		String updated = contest.getString("UPDATED");
	    		if(!updated.isEmpty()){
	    			holder.updatedLabel.setText("Updated: " + updated);
	    		}
	    		holder.button.url = logo;
	    		holder.button.setProgressBar(holder.progressBar);
	    		UiUtils.loadImageUrl(imageCache, holder.button, holder.button.url);
	    		
	    		// Captured as a final local because the listener runs later and must hand this
	    		// same button to cargaContest.
	    		final UrlImageButton button = holder.button;
	    		holder.button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Both keys are read at tap time, so a missing ACCEPT_POLITICA or ID
							// fails only when clicked, and the catch below prints it.
							String acceptPolitica =  contest.getString("ACCEPT_POLITICA");
							final String contestId =  contest.getString("ID");
							final UserPreferences prefs = new UserPreferences(context);
							
							// The contest policy must be accepted once before the contest can be opened
							if(acceptPolitica.equals("1") && !prefs.isAccPolitica(contestId)){
								LayoutInflater inflater = context.getLayoutInflater();
								// The policy body comes from the POLITICA array, which
								// JsonContentScrollView renders into the dialog's scroll view.
								View dialogView = inflater.inflate(R.layout.alert_dialog_json, null);
								ScrollView scrollView = (ScrollView)dialogView.findViewById(R.id.scrollView);
		        				JsonContentScrollView contentScroller = new JsonContentScrollView(context, 
		        						scrollView, imageCache);
		        				contentScroller.loadContent(contest.getJSONArray("POLITICA"));
								AlertDialog alertDialog = new AlertDialog.Builder(context)
		        				.setTitle("Política del Concurso")
		        				.setPositiveButton("ACEPTO", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Accepting only records the acceptance for this contest
										// id. This tap does not open the contest; the next tap
										// goes straight to cargaContest.
										prefs.setAccPolitica(contestId);
									}
									
								})
		        				.setNegativeButton("CANCELAR", null)
		        				.setView(dialogView)
		        				.create();

								alertDialog.show();
							}else{
								// Reached when no policy is required or it was already accepted
								// for this contest id.
								cargaContest(contest.getString("ID"), button);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
	    		});
        	}
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return row;
    }
    
    /**
     * Opens a contest either from the per-user cached file or after a download; the shared file
     * name ties both paths together.
     */
    private void cargaContest(String contestId, UrlImageButton button){
		UserPreferences preferences = new UserPreferences(context);
		
		// For contest 12 and user 7 the name is contest_12_user_7, so each user keeps a separate
		// cache per contest. RetrieveData saves its download under this same name, which is the
		// file the freshness check looks at next time.
		String filename = String.format("contest_%s_user_%s", 
			contestId, preferences.getUserId());
		// Use the locally cached contest while it is still fresh, otherwise download it
		if(DataUtils.isFresh(context, filename, 3600)){
			JSONObject jsonObj = DataUtils.getLocalData(context, filename);
			Intent intent = new Intent(context, 
					ContestActivity.class);
		    intent.addFlags(
		    		Intent.FLAG_ACTIVITY_NEW_TASK);
		    // The cached object is passed as a JSON string in the data extra, the same form
		    // RetrieveData uses after a download.
		    intent.putExtra("data", jsonObj.toString());
		    context.startActivity(intent);
		}else{
			String url = String.format("https://club-backend.example/getFifcoCompany?user=%s&contest=%s",
					preferences.getUserId(), contestId);
	    	// Kept in the field so onPostExecute can dismiss it once the request ends.
	    	progressDialog = UiUtils.showLoadingDataDialog(context);
	    	RetrieveData retrieveData = new RetrieveData(url, filename);
	    	// doInBackground ignores this argument; the URL and the file name travel in the
	    	// constructor.
	    	retrieveData.execute("");
		}
    }
    
    /**
     * Dispatches a goto route by loading the LOGO image and wiring a tap to the activity that
     * matches ruta. If LOGO is missing, the JSONException is printed and the button gets neither
     * an image nor a listener.
     */
    private void setMenuButton(final UrlImageButton button, 
    		final JSONObject menu, final String ruta){
  		try {
      		button.url = menu.getString("LOGO");
      		UiUtils.loadImageUrl(imageCache, button, 
      				button.url);
      		button.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
					// REP_TERCEROS and REP_FOTO pass the whole entry as data, and WOW passes no
					// extras. NO_UNIDAD and any unmatched route open the same activity with the
					// entry; only NO_UNIDAD adds SUBMENU set to NO.
					if(ruta.equals("REP_TERCEROS")){
		    			Intent intent = new Intent(context, 
			    				ReporteTercerosActivity.class);
					    intent.addFlags(
					    		Intent.FLAG_ACTIVITY_NEW_TASK);
					    intent.putExtra(
					    		"data", menu.toString());
					    Log.e(" - DEBUG - ", menu.toString());
					    context.startActivity(intent);
					}else if(ruta.equals("REP_FOTO")){
		    			Intent intent = new Intent(context, 
			    				ReporteFotograficoActivity.class);
					    intent.addFlags(
					    		Intent.FLAG_ACTIVITY_NEW_TASK);
					    intent.putExtra(
					    		"data", menu.toString());
					    Log.e(" - DEBUG - ", menu.toString());
					    context.startActivity(intent);
					}else if(ruta.equals("WOW")){
		    			Intent intent = new Intent(context, 
			    				WowSupermercadosActivity.class);
					    intent.addFlags(
					    		Intent.FLAG_ACTIVITY_NEW_TASK);
					    context.startActivity(intent);
					}else if(ruta.equals("NO_UNIDAD")){
						Intent intent = new Intent(context, 
			    				FifcoSubMenuActivity.class);
					    intent.addFlags(
					    		Intent.FLAG_ACTIVITY_NEW_TASK);
					    intent.putExtra(
					    		"data", menu.toString());
					    intent.putExtra(
					    		"SUBMENU", "NO");
					    context.startActivity(intent);
					}else{
						Intent intent = new Intent(context, 
			    				FifcoSubMenuActivity.class);
					    intent.addFlags(
					    		Intent.FLAG_ACTIVITY_NEW_TASK);
					    intent.putExtra(
					    		"data", menu.toString());
					    context.startActivity(intent);
					}
    			}
      	    });
      	} catch (JSONException e) {
              e.printStackTrace();
          }
    }
    
    /**
     * Holds a row's child views so that recycled rows skip findViewById; it is stored as the row's
     * tag.
     */
    private static class ContestHolder {
        UrlImageButton button;
        UrlImageButton notifButton;
        UrlImageButton checkInButton;
        TextView updatedLabel;
        ProgressBar progressBar;
    }
    
    /**
     * Downloads one contest off the UI thread, then caches it and opens it; the constructor fixes
     * url and filename for each task.
     */
    private class RetrieveData extends AsyncTask<String, Void, JSONObject> {
    	String url;
    	String filename;
    	
    	public RetrieveData(String url, String filename){
    		this.url = url;
    		this.filename = filename;
    	}
		
		protected JSONObject doInBackground(String... params) {
	    	JSONParser jsonParser = new JSONParser();
	
	    	// A null return stands for a failed request, and onPostExecute handles it.
	    	return jsonParser.getJSONFromUrl(url);
	    }
	    
	    protected void onPostExecute(final JSONObject result) {
	    	// Only a non-null result is saved and opened; a failed download is told to the user.
	    	if(result != null){
	    		try {
	    			// Saving comes before the launch, so the next cargaContest call for this
	    			// contest can read the file. An exception here is printed, and the launch
	    			// below does not happen.
	    			DataUtils.saveJsonObject(context, result, filename);
	    			
	    			context.runOnUiThread(new Runnable() {
					    public void run() {
					    	progressDialog.dismiss();
					    	Intent intent = new Intent(context, 
				    				ContestActivity.class);
						    intent.addFlags(
						    		Intent.FLAG_ACTIVITY_NEW_TASK);
						    intent.putExtra(
						    		"data", result.toString());
						    context.startActivity(intent);
					     }    
	    			});
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	}else{
	    		// The shared progressDialog field is dismissed before the error alert is shown.
	    		progressDialog.dismiss();
	    		UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
	    	}
	    }
    }

	/**
	 * Counts from the data field, the same array getView indexes.
	 */
	@Override
	public int getCount() {
		return data.length;
	}
}
