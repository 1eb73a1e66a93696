/*
 * Shows notification history entries, one per row, each either an image banner or a text message
 * with its date. getView hides the optional views first, then shows only those the entry's TIPO
 * needs.
 */
package com.alvivo.android.fifcoclub.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.fifcoclub.NotifsHistoryActivity;
import com.alvivo.android.fifcoclub.R;
import com.alvivo.android.fifcoclub.utils.ImageCache;
import com.alvivo.android.fifcoclub.utils.UiUtils;

import org.json.JSONObject;

public class NotifsAdapter extends ArrayAdapter<JSONObject> {

    NotifsHistoryActivity context;
    int layoutResourceId;
    /**
     * Public, and read by both getCount and getView, so both follow this field even if it is
     * replaced after construction, while the superclass list stays built from the constructor's
     * array.
     */
    public JSONObject data[] = null;
    ImageCache cache;

    public NotifsAdapter(NotifsHistoryActivity context, 
    		JSONObject[] data, ImageCache cache) {
        super(context, R.layout.row_notif, data);       
        this.context = context;
        this.data = data;
        this.cache = cache;
        this.layoutResourceId = R.layout.row_notif;
        
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        NotifHolder holder = null;
        
        if (row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            
            holder = new NotifHolder();
            holder.layout = 	(RelativeLayout)row.
            		findViewById(R.id.rowLayout);
            holder.titulo = 	(TextView)row.
            		findViewById(R.id.titulo_label);
            holder.fecha = 		(TextView)row.
            		findViewById(R.id.fecha_label);
            holder.texto =  	(TextView)row.
            		findViewById(R.id.texto_label);
            holder.banner = 	(UrlImageView)row.
            		findViewById(R.id.notif_image);
            
            row.setTag(holder);
        } else {
            holder = (NotifHolder)row.getTag();
        }
        
        // Hidden first because rows are recycled, and a banner row can turn into a text row or the
        // reverse. The date label always stays shown and is always overwritten.
        holder.titulo.setVisibility(View.GONE);
        holder.texto.setVisibility(View.GONE);
        holder.banner.setVisibility(View.GONE);
        
        JSONObject element = data[position];
        
        try {
        	holder.fecha.setText(element.getString("FECHA"));
        	// Only a TIPO of exactly BANNER counts as a banner, with CONTENIDO treated as an image
        	// URL. Any other type shows CONTENIDO as text, and the title label is made visible
        	// without its text being set here.
        	if("BANNER".equals(element.getString("TIPO"))){
        		holder.banner.setVisibility(View.VISIBLE);
        		UiUtils.loadImageUrl(cache, holder.banner, 
        				element.getString("CONTENIDO"));
        	}else{
        		holder.titulo.setVisibility(View.VISIBLE);
        		holder.texto.setVisibility(View.VISIBLE);
        		holder.texto.setText(element.getString("CONTENIDO"));
        	}
        } catch (Exception e) {
        	// Any failure, such as a missing key, is printed, and the row is returned with
        	// whatever was bound before it.
        	e.printStackTrace();
        }
        return row;
    }

	@Override
	public int getCount() {
		return data.length;
	}
    
    /**
     * Row views kept in the row's tag, so they are looked up only when a row is inflated.
     */
    private static class NotifHolder {
        RelativeLayout layout;
        TextView titulo;
        TextView fecha;
        TextView texto;
        UrlImageView banner;
    }
}
