/*
 * Lays out main-menu entries two per row as image buttons, and each tap opens the activity chosen
 * by the entry's TIPO. getCount and getView share the same arithmetic: the row count is half the
 * entry count, rounded up. For admins, one extra final row shows only the notification button,
 * which opens NotifsActivity with the raw menu data. setMenuButton loads an entry's ICONO image
 * and wires its route.
 */
package com.alvivo.android.fifcoclub.ui;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import com.alvivo.android.fifcoclub.FifcoSubMenuActivity;
import com.alvivo.android.fifcoclub.NotifsActivity;
import com.alvivo.android.fifcoclub.R;
import com.alvivo.android.fifcoclub.ReporteFotograficoActivity;
import com.alvivo.android.fifcoclub.ReporteTercerosActivity;
import com.alvivo.android.fifcoclub.WowSupermercadosActivity;
import com.alvivo.android.fifcoclub.utils.ImageCache;
import com.alvivo.android.fifcoclub.utils.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FifcoMainMenuAdapter extends ArrayAdapter<JSONObject> {

    Activity context;
    int layoutResourceId;
    JSONObject data[] = null;
    /**
     * The whole menu response, used only as the data extra for NotifsActivity from the admin row.
     */
    JSONObject rawData = null;
    ImageCache imageCache;
    /**
     * When true, adds the notification row at the end; getCount and getView both check it.
     */
    boolean isAdmin;
    private ProgressBar progress;  

    public FifcoMainMenuAdapter(Activity context, JSONObject[] data, 
    		ImageCache imageCache, boolean isAdmin, JSONObject rawData) {
        super(context, R.layout.row_fifco_main_menu, data);
        
        this.context = context;
        this.data = data;
        this.imageCache = imageCache;
        this.layoutResourceId = R.layout.row_fifco_main_menu;
        this.isAdmin = isAdmin;
        this.rawData = rawData;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ContestHolder holder = null;
        
        if (row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            
            holder = new ContestHolder();
            holder.buttonLeft = (UrlImageButton)row.
            		findViewById(R.id.buttonLeft);
            holder.buttonRight = (UrlImageButton)row.
            		findViewById(R.id.buttonRight);
            holder.notifButton = (UrlImageButton)row.
            		findViewById(R.id.notifButton);
            
            row.setTag(holder);
        } else {
            holder = (ContestHolder)row.getTag();
        }
        
        // A recycled row may carry a previous layout, so both menu buttons are shown and the
        // notification button hidden before deciding what this row is.
        holder.buttonLeft.setVisibility(View.VISIBLE);
        holder.buttonRight.setVisibility(View.VISIBLE);
        holder.notifButton.setVisibility(View.GONE);
        
        // Each row shows two menu entries; admins get an extra last row for notifications
        if(isAdmin && (position >= 
    			(data.length/2) + (data.length%2))){
        	// With 5 entries, the first index past the menu rows is 5/2 + 5%2 = 3, so for an
        	// admin, position 3 becomes the notification-only row.
        	holder.buttonLeft.setVisibility(View.GONE);
        	holder.buttonRight.setVisibility(View.GONE);
        	
        	holder.notifButton.setVisibility(View.VISIBLE);
            
            holder.notifButton.setOnClickListener(
            		new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
	                		Intent intent = new Intent(context, 
    	        					NotifsActivity.class);
	                	    intent.addFlags(
	                	    		Intent.FLAG_ACTIVITY_NEW_TASK);
	                	    intent.putExtra("data", 
	                	    		rawData.toString());
	                	    context.startActivity(intent);
    					}
                    
            });
        }else{
	        // Row position p shows entries 2p and 2p+1: row 0 has entries 0 and 1, and row 1 has
	        // entries 2 and 3.
	        final JSONObject menu = data[position*2];
	      	setMenuButton(holder.buttonLeft, menu);

	      	if(data.length > (position*2)+1){
	      		final JSONObject menuR = data[(position*2)+1];
	      		setMenuButton(holder.buttonRight, menuR);
	      	}else{
	      		// With an odd count, the last menu row has no right entry; INVISIBLE, unlike GONE,
	      		// keeps the button's space in the row.
	      		holder.buttonRight.setVisibility(View.INVISIBLE);
	      	}
        }
      	return row;
    }
    
    /**
     * Uses the same routes as the contest adapter, but keyed on TIPO and with ICONO for the image.
     * A missing key prints the exception and stops before the listener is set.
     */
    private void setMenuButton(final UrlImageButton button, final JSONObject menu){
    	try {
    		button.url = menu.getString("ICONO");
    		UiUtils.loadImageUrl(imageCache, button, 
    				button.url);
    		
    		// Read once at bind time and captured, so a click does not read the JSON again.
    		final String tipo = menu.getString("TIPO");
    		button.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				// REP_TERCEROS and REP_FOTO pass the entry as data, and WOW passes nothing.
    				// NO_UNIDAD and any other TIPO open the same activity with the entry, and
    				// NO_UNIDAD adds SUBMENU set to NO.
    				if(tipo.equals("REP_TERCEROS")){
    	    			Intent intent = new Intent(context, 
    		    				ReporteTercerosActivity.class);
    				    intent.addFlags(
    				    		Intent.FLAG_ACTIVITY_NEW_TASK);
    				    intent.putExtra(
    				    		"data", menu.toString());
    				    Log.e(" - DEBUG - ", menu.toString());
    				    context.startActivity(intent);
    				}else if(tipo.equals("REP_FOTO")){
    	    			Intent intent = new Intent(context, 
    		    				ReporteFotograficoActivity.class);
    				    intent.addFlags(
    				    		Intent.FLAG_ACTIVITY_NEW_TASK);
    				    intent.putExtra(
    				    		"data", menu.toString());
    				    Log.e(" - DEBUG - ", menu.toString());
    				    context.startActivity(intent);
    				}else if(tipo.equals("WOW")){
    	    			Intent intent = new Intent(context, 
    		    				WowSupermercadosActivity.class);
    				    intent.addFlags(
    				    		Intent.FLAG_ACTIVITY_NEW_TASK);
    				    context.startActivity(intent);
    				}else if(tipo.equals("NO_UNIDAD")){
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
    
    @Override
	public int getCount() {
    	// Entries halved and rounded up: 5 entries give 2 + 1 = 3 rows and 4 give 2, and an admin
    	// gets one more.
    	int count = (data.length/2) + (data.length%2);
    	if(isAdmin){
    		count++;
    	}
		return count;
	}
    
    /**
     * Row views kept as the row's tag; notifButton is the only one shown on the admin row.
     */
    private static class ContestHolder {
        UrlImageButton buttonLeft;
        UrlImageButton buttonRight;
        UrlImageButton notifButton;
    }
}
