/*
 * Binds prize JSON objects to rows that show a banner image, loaded through the ImageCache passed
 * at construction. A prize whose SIN_PREMIO is TRUE has its banner area hidden. Any other prize
 * gets BANNER_A loaded and is dimmed once its FINAL date has passed. setSelectedPosition only
 * toggles the stored index.
 */
package com.alvivo.android.fifcoclub.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.alvivo.android.fifcoclub.R;
import com.alvivo.android.fifcoclub.utils.ImageCache;
import com.alvivo.android.fifcoclub.utils.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PremiosAdapter extends ArrayAdapter<JSONObject> {

    Activity context;
    int layoutResourceId;
    int selectedPosition = -1;
    JSONObject[] data;
    ImageCache cache;


    public PremiosAdapter(Activity context, JSONObject[] data, ImageCache imageCache) {

        super(context, R.layout.row_premio, data);
        this.context = context;
        layoutResourceId = R.layout.row_premio;
        this.data = data;
        this.cache = imageCache;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        PremioHolder holder = null;

        if (row == null) {

            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new PremioHolder();

            holder.openLayout = (RelativeLayout) row.findViewById(R.id.openLayout);
            holder.openImage  = (TouchImageView) row.findViewById(R.id.imgPremioOpen);
            row.setTag(holder);

        } else {
            holder = (PremioHolder) row.getTag();
        }

        final JSONObject premio = data[position];
        try {
            String sinPremio = premio.getString("SIN_PREMIO");

            // The match is exact and case-sensitive, so only the string TRUE hides the banner.
            if ("TRUE".equals(sinPremio)) {

                holder.openLayout.setVisibility(View.GONE);

            } else {
                holder.openLayout.setVisibility(View.VISIBLE);
                final String finalDate = premio.getString("FINAL");
                final String bannerUrl = premio.getString("BANNER_A");

                UiUtils.loadImageUrl(cache, holder.openImage, bannerUrl);

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                float alpha = 1f;

                // Expired prizes are dimmed
                try {
                    // FINAL parses to midnight starting that day, so a prize ending today is
                    // already before now and is dimmed; an unparsable date leaves alpha at 1.
                    Date finalDt = format.parse(finalDate);
                    Date today = new Date();

                    if (finalDt.before(today)) {
                        alpha = 0.3f;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                holder.openImage.setAlpha(alpha);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }

        return row;
    }

    /**
     * Calling twice with the same index clears the selection to -1.
     */
    public void setSelectedPosition(int position, View view) {

        if ( selectedPosition == position ) {
            selectedPosition = -1;
        } else {
            selectedPosition = position;
        }

    }

    public class PremioHolder {
        RelativeLayout openLayout;
        TouchImageView openImage;
    }
}
