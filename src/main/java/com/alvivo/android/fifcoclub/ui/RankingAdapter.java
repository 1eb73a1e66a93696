/*
 * Fills a list of ranking rows from an array of JSON user entries, reusing each row through a
 * holder kept in the view's tag. Each row shows the position, name and amount, with a background
 * image chosen by position. The row whose ID matches the user ID stored in UserPreferences is
 * highlighted. For admins, a button asks the RankingFragment for that user's details. No row can
 * be selected, because isEnabled and areAllItemsEnabled both return false.
 */
package com.alvivo.android.fifcoclub.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.fifcoclub.R;
import com.alvivo.android.fifcoclub.fragments.RankingFragment;
import com.alvivo.android.fifcoclub.utils.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class RankingAdapter extends ArrayAdapter<JSONObject>{

	Activity context;
    int layoutResourceId;
    String userId;
    JSONObject data[] = null;
    boolean isAdmin;
    
    RankingFragment fragment;    
    
    public RankingAdapter(Activity context,RankingFragment fragment, JSONObject[] data, boolean isAdmin) {
        super(context, R.layout.row_ranking,data);
        this.context = context;
        this.fragment = fragment;
        this.layoutResourceId = R.layout.row_ranking;
        this.data = data;
        this.isAdmin = isAdmin;
        
        // Read once here, so every row is compared against the same stored ID.
        this.userId = new UserPreferences(context).getUserId();
    }
	
    @Override
    public boolean isEnabled(int position) {
    	return false;
    }
    @Override
    public boolean areAllItemsEnabled () {
    	return false;
    }
    
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RankingHolder holder = null;

        if (row == null) {
            LayoutInflater inflater = this.context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent,false);

            holder = new RankingHolder();
            holder.rowLayout = (RelativeLayout) row.findViewById(R.id.rowLayout);
            holder.fondo = (ImageView) row.findViewById(R.id.imageFondo);
            holder.posicionLabel = (TextView) row.findViewById(R.id.posicionLabel);
            holder.nombreLabel = (TextView) row.findViewById(R.id.nombreLabel);
            holder.montoLabel = (TextView) row.findViewById(R.id.montoLabel);
            holder.button = (Button) row.findViewById(R.id.button);
            
            row.setTag(holder);
        } else {
        	holder = (RankingHolder) row.getTag();
        }
        
        JSONObject rankedUser = data[position];
        
        try {
			int posicion = rankedUser.getInt("POSICION");
			
			// A reused row may come from first place, where the number was hidden, so it is shown
			// again before the branch.
			holder.posicionLabel.setVisibility(View.VISIBLE);
			
			// Positions 1 to 3 get their own background, and only first place hides its number.
			// For example, POSICION 2 shows ranking2 with the label "2", and POSICION 7 falls
			// through to rankingx.
			if (posicion == 1) {
				holder.fondo.setImageResource(R.drawable.ranking1);
				holder.posicionLabel.setVisibility(View.INVISIBLE);
			}else if (posicion == 2) {
				holder.fondo.setImageResource(R.drawable.ranking2);
			}else if (posicion == 3) {
				holder.fondo.setImageResource(R.drawable.ranking3);
			}else{
				holder.fondo.setImageResource(R.drawable.rankingx);
			}
			
			String id = rankedUser.getString("ID");
			
			if (userId.equals(id)) {
				holder.rowLayout.setBackgroundColor(Color.parseColor("#0A2B48"));
			}else{
				// Reset explicitly, so a reused row that once held the user's highlight does not
				// keep it.
				holder.rowLayout.setBackgroundColor(Color.TRANSPARENT);
			}
			
			holder.posicionLabel.setText(String.valueOf(posicion));
			holder.nombreLabel.setText(rankedUser.getString("NOMBRE"));
			holder.montoLabel.setText(rankedUser.getString("MONTO"));
			
			// Non-admin rows hide the button and get no new listener. For admins, idUsuario is
			// captured on each bind, so a click reports the ID of the user currently shown.
			holder.button.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
			
			if (isAdmin) {
				String idUsuario = rankedUser.getString("ID");
				holder.button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						fragment.showDetails(idUsuario);
					}
				});
			}
			
		} catch (JSONException e) {
			// A missing key ends the bind, leaving the row partly updated from this bind or an
			// earlier one.
			e.printStackTrace();
		}
        return row;

    }

    
    public class RankingHolder{
    	
    	RelativeLayout rowLayout;
    	Button button;
    	ImageView fondo;
    	TextView posicionLabel;
    	TextView nombreLabel;
    	TextView montoLabel;
    	
    }
}
