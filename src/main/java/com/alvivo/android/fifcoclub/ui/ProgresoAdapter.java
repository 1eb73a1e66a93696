/*
 * Draws one progress row per goal object, looking up the achieved amount in the progress map by
 * the goal's ID; a missing entry counts as zero. Goals with TOTAL -1 show only the accumulated
 * amount and its unit. Other goals show a target, a coloured bar split by layout weights, and
 * either a percentage with the amount left or a success image. Past end dates and zero targets dim
 * the row, and every row reports as disabled.
 */
package com.alvivo.android.fifcoclub.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.fifcoclub.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgresoAdapter extends ArrayAdapter<JSONObject> {

    Activity context;
    JSONObject[] data;
    int layoutResourceId;
    private final static int MAX_SIZE = 211;
    Map<String, JSONObject> progress;

    public ProgresoAdapter(Activity context, JSONObject[] data, Map<String, JSONObject> progress) {

        super(context, R.layout.row_progreso, data);
        this.context = context;
        layoutResourceId = R.layout.row_progreso;
        this.data = data;
        this.progress = progress;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ProgressHolder holder = null;

        if (row == null) {

            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ProgressHolder();

            holder.layoutNormal = (RelativeLayout) row.findViewById(R.id.layoutNormal);
            holder.layoutPuntos = (RelativeLayout) row.findViewById(R.id.layoutPts);
            holder.fillup = (RelativeLayout) row.findViewById(R.id.fillup);
            holder.oposedFillup = (RelativeLayout) row.findViewById(R.id.oposedFillup);
            holder.percentLabel = (TextView) row.findViewById(R.id.percentLabel);
            holder.totalLabel = (TextView) row.findViewById(R.id.totalLabel);
            holder.fechaLabel = (TextView) row.findViewById(R.id.fechaLabel);
            holder.faltaLabel = (TextView) row.findViewById(R.id.faltaLabel);
            holder.exitoImg = (ImageView) row.findViewById(R.id.exitoImg);
            holder.fondo = (ImageView) row.findViewById(R.id.imageFondo);
            holder.fechaLabelPts = (TextView) row.findViewById(R.id.fechaLabelPts);
            holder.percentLabelPts = (TextView) row.findViewById(R.id.percentLabelPts);
            holder.fondoPts = (ImageView) row.findViewById(R.id.imageFondoPts);

            row.setTag(holder);

        } else {
            holder = (ProgressHolder) row.getTag();
        }

        final JSONObject progreso = data[position];
        try {
            // TOTAL, here and in the progress entry, is stored as a string in the JSON and parsed
            // to int.
            int total = Integer.parseInt(progreso.getString("TOTAL"));
            JSONObject avanza = progress.get(progreso.getString("ID"));

            // A total of -1 marks a points-only entry
            if( total == -1) {
                holder.layoutNormal.setVisibility(View.GONE);
                holder.layoutPuntos.setVisibility(View.VISIBLE);

                String fecha = progreso.getString("TEXTO_FECHA");
                int progressTotal = 0;

                if (avanza != null) {
                    progressTotal = Integer.parseInt(avanza.getString("TOTAL"));
                }

                holder.fechaLabelPts.setText(fecha);
                // US grouping with no decimals, so 1234567 becomes 1,234,567, followed by a space
                // and UNIDAD.
                DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
                formatter.applyPattern("#,###,###,###");
                holder.percentLabelPts.setText(formatter.format(progressTotal) + " " + progreso.getString("UNIDAD"));


            } else {
                holder.layoutNormal.setVisibility(View.VISIBLE);
                holder.layoutPuntos.setVisibility(View.GONE);

                final String finalDate = progreso.getString("FINAL");
                final String fechaTexto = progreso.getString("TEXTO_FECHA");
                final String color = progreso.getString("COLOR");

                // The success image is hidden first because a recycled row may have shown it for a
                // completed goal.
                holder.exitoImg.setVisibility(View.INVISIBLE);

                int progressTotal = 0;

                if (avanza != null) {
                    progressTotal = Integer.parseInt(avanza.getString("TOTAL"));
                }

                // An empty COLOR falls back to AppColors.getFifcoAzul().
                if (!color.isEmpty()) {
                    holder.fillup.setBackgroundColor(Color.parseColor(color));
                } else {
                    holder.fillup.setBackgroundColor(AppColors.getFifcoAzul());
                }

                holder.fechaLabel.setText(fechaTexto);

                // A target of 0 shows a dash. Below one million the target is grouped, so 250000
                // gives 250,000. From one million up it is shown in millions with at most two
                // decimals, so 2500000 gives 2.5M and 1234567 gives 1.23M.
                if (total == 0) {
                    holder.totalLabel.setText("-");
                } else if (total < 1000000) {
                    DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
                    formatter.applyPattern("#,###,###,###.##");
                    formatter.setMaximumFractionDigits(2);
                    holder.totalLabel.setText(formatter.format(total));
                } else {
                    DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
                    formatter.applyPattern("#,###,###,###.##");
                    formatter.setMaximumFractionDigits(2);
                    holder.totalLabel.setText(formatter.format(total / 1000000.0) + "M");
                }

                // Truncated toward zero, so 750 of 1000 gives 75 with falta 250. With total 0 the
                // division by 0.0 yields NaN or infinity, and the branch below sets percent back
                // to 0.
                int percent = (int) ((progressTotal * 100.0) / total);

                int falta = total - progressTotal;

                if (total == 0) {
                    holder.percentLabel.setVisibility(View.VISIBLE);
                    holder.faltaLabel.setVisibility(View.VISIBLE);
                    holder.percentLabel.setText("0%");
                    holder.faltaLabel.setText("");
                    percent = 0;
                } else if (percent < 100) {
                    holder.percentLabel.setVisibility(View.VISIBLE);
                    holder.faltaLabel.setVisibility(View.VISIBLE);
                    holder.percentLabel.setText(percent + "%");
                    // No space separates the remaining amount from UNIDAD.
                    holder.faltaLabel.setText("Falta: " + falta + progreso.getString("UNIDAD"));

                } else {
                    // From 100 percent up the labels give way to the success image. Percent is
                    // clamped to 100 so the remaining weight never goes negative: 1200 of 1000
                    // would otherwise give 120 and -20.
                    holder.percentLabel.setVisibility(View.INVISIBLE);
                    holder.faltaLabel.setVisibility(View.INVISIBLE);
                    holder.exitoImg.setVisibility(View.VISIBLE);
                    percent = 100;
                }

                // The bar is split by layout weights: filled part vs remaining part
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, holder.fillup.getLayoutParams().height, percent);
                // Width 0 lets the weights alone share the width, so percent 75 gives the filled
                // part three quarters; the existing height is kept. Weights only work in a
                // LinearLayout parent.
                holder.fillup.setLayoutParams(params);

                LinearLayout.LayoutParams oposedParams = new LinearLayout.LayoutParams(0, holder.oposedFillup.getLayoutParams().height, (100 - percent));
                holder.oposedFillup.setLayoutParams(oposedParams);

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                float alpha = 1f;

                try {
                    Date finalDt = format.parse(finalDate);
                    Date today = new Date();

                    if (finalDt.before(today)) {
                        alpha = 0.3f;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A zero target is dimmed whatever its end date.
                if (total == 0) {
                    alpha = 0.3f;
                }

                // Only these five views are dimmed; faltaLabel and exitoImg keep full opacity.
                holder.fondo.setAlpha(alpha);
                holder.fillup.setAlpha(alpha);
                holder.totalLabel.setAlpha(alpha);
                holder.percentLabel.setAlpha(alpha);
                holder.fechaLabel.setAlpha(alpha);
            }

        } catch (JSONException je) {
            je.printStackTrace();
        }

        return row;
    }

    public class ProgressHolder {
        RelativeLayout layoutNormal;
        RelativeLayout layoutPuntos;
        RelativeLayout fillup,oposedFillup;
        TextView percentLabel;
        TextView totalLabel;
        TextView faltaLabel;
        TextView fechaLabel;
        TextView fechaLabelPts;
        TextView percentLabelPts;
        ImageView exitoImg;
        ImageView fondo,fondoPts;
    }

    /**
     * Every position reports as disabled, so the rows take no list clicks or selection.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Kept consistent with isEnabled returning false for every position.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
}
