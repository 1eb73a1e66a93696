/*
 * Binds a JSON array of promotions to RecyclerView rows for the photo report screen, where each
 * row has a check button, a not-implemented button and a camera button. Every holder that is
 * created is kept in promosList for the adapter's life, so desactivarPromo can reach rows by
 * promotion ID. Each bind stores the promo, its position and its activation state in the holder,
 * and the click listeners read them when tapped. The host must be a ReporteFotograficoActivity,
 * because activation, reported state and navigation are all handed to it by cast, and the added
 * flag is passed along unchanged on those calls.
 */
package com.alvivo.android.fifcoclub.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.alvivo.android.fifcoclub.R;
import com.alvivo.android.fifcoclub.ReporteFotograficoActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RFPromosAdapter extends RecyclerView.Adapter<RFPromosAdapter.PromosHolder> {

    private Activity context;
    private JSONArray promos;
    private int layoutResourceId;
    private ArrayList<PromosHolder> promosList;
    /**
     * Integer IDs of promotions already reported offline. The two-argument constructor starts this
     * list empty, and the three-argument one keeps the caller's list reference.
     */
    private ArrayList<Integer> promosOffLine;
    /**
     * Passed untouched to the activity's goToActivityReport and noImplementada calls. It is false
     * until setAdded is called.
     */
    private boolean added;

    public RFPromosAdapter(Activity context, JSONArray promociones_pdv) {
        this.context = context;
        this.promos = promociones_pdv;
        this.layoutResourceId = R.layout.row_promociones_pdv;
        this.promosList = new ArrayList<>();
        this.promosOffLine=new ArrayList<>();
    }

    public RFPromosAdapter(Activity context, JSONArray promociones_pdv,ArrayList<Integer> ids) {
        this.context = context;
        this.promos = promociones_pdv;
        this.layoutResourceId = R.layout.row_promociones_pdv;
        this.promosList = new ArrayList<>();
        this.promosOffLine=ids;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

    @Override
    public PromosHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(layoutResourceId, parent, false);

        PromosHolder promosHolder = new PromosHolder(view);
        // Holders are registered on creation, not on bind, so the list grows once per holder the
        // RecyclerView creates and never shrinks.
        promosList.add(promosHolder);

        return promosHolder;
    }

    @Override
    public void onBindViewHolder(PromosHolder holder, int position) {

        JSONObject promo = null;
        try {
            promo = promos.getJSONObject(position);
            String promocion = promo.getString("PROMOCION");
            holder.nombre_promo.setText(promocion);
            holder.promo = promo;
            holder.position = position;
            // A reused holder may have shown another promotion, active or reported offline: its
            // activation, buttons and camera are set again for this one.
            holder.activa = ((ReporteFotograficoActivity)context).isPromoActivada(promo.getString("ID"));
            holder.rb_promo_activada.setVisibility(View.VISIBLE);
            holder.rb_promo_noactivada.setVisibility(View.VISIBLE);
            holder.btn_camara.setImageResource(R.drawable.rfbtn_camara);
            // activa must be set before the setImplementada calls below, because they choose the
            // check image from it. Here the camera is greyed unless the promotion is active.
            holder.btn_camara.setColorFilter(holder.activa ? null : new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY));
            // Only setImplementadaOffLine installs a row click listener, so it is cleared before
            // the branch below can add it back.
            holder.promoLayout.setOnClickListener(null);
            // The checks run in priority order: a NO_IMPLEMENTADA of "1" wins, then any
            // IMPLEMENTADA value, then the offline ID list. For example, a promo with IMPLEMENTADA
            // "0" whose ID is in promosOffLine still takes the second branch and shows as not
            // implemented.
            if (promo.has("NO_IMPLEMENTADA")&&promo.getString("NO_IMPLEMENTADA").equals("1")) {
                holder.setNoImplementada();
            } else if(promo.has("IMPLEMENTADA")) {
                holder.setImplementada("1".equals(promo.getString("IMPLEMENTADA")));
            }else if(promosOffLine.contains(promo.getInt("ID"))){
                holder.setImplementadaOffLine(true);
            }else{
                holder.setImplementada(false);
            }
        } catch (JSONException e) {
            // A missing key ends the bind early and leaves whatever the steps above already set on
            // the row.
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return promos.length();
    }

    public void addNewPromo(JSONObject newPromo) {
        // Appends to the same JSONArray the caller passed in, then rebinds every row.
        promos.put(newPromo);
        notifyDataSetChanged();
    }

    /**
     * Acts on every holder whose promo ID, read as a string, equals id, so the row that shows it is
     * reached even when a holder left in the pool still points at it. Holders never bound are
     * skipped.
     */
    public void desactivarPromo(String id) {
        try {
            // The catch sits outside the loop, so a JSONException from one holder's promo stops
            // the scan for all later holders.
            for (PromosHolder holder : promosList) {
                if (holder.promo != null && holder.promo.getString("ID").equals(id)) {
                    holder.desactivar(id);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public class PromosHolder extends RecyclerView.ViewHolder {

        RelativeLayout promoLayout;
        ImageButton rb_promo_activada;
        ImageButton rb_promo_noactivada;
        ImageButton btn_camara;
        TextView nombre_promo;
        /**
         * Set on each bind and read by the listeners at tap time, so a tap acts on whatever
         * promotion is bound at that moment. It is null until the first bind.
         */
        JSONObject promo;
        /**
         * Local copy of the activity's activation state. It is refreshed on bind and flipped by
         * activar and desactivar.
         */
        boolean activa;
        int position;

        public PromosHolder(View itemView) {
            super(itemView);

            promoLayout =  itemView.findViewById(R.id.promo_layout);
            rb_promo_activada = itemView.findViewById(R.id.rb_promo_act);
            rb_promo_noactivada = itemView.findViewById(R.id.rb_promo_noact);
            btn_camara = itemView.findViewById(R.id.fotoReporte);
            // The camera starts disabled and greyed until a bind or activar enables it.
            btn_camara.setEnabled(false);
            btn_camara.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            nombre_promo = itemView.findViewById(R.id.promo_name);
            activa = false;

            // The camera and check buttons both call activar. Once the row is active, a check tap
            // does nothing and a camera tap opens the promotion's photos again.
            btn_camara.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (activa) adjuntarFotos(); else activar(promo.getString("ID"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            rb_promo_activada.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        activar(promo.getString("ID"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            rb_promo_noactivada.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the activity is told here; this listener changes none of the row's
                    // images or flags.
                    try {
                        ((ReporteFotograficoActivity)context).noImplementada(promo.getString("ID"), added);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        public boolean isActiva(){
            return activa;
        }

         /**
          * An implemented row is dimmed to 0.4 with all three buttons disabled; otherwise it is
          * fully opaque and enabled. The check shows on if the promo is implemented or already
          * active. For example, implementada false with activa true gives a bright, enabled row
          * with the check on. The no-button uses its off image in both cases.
          */
         public void setImplementada(boolean implementada) {

            float alpha;
            if (implementada) {
                alpha = 0.4f;
            } else {
                alpha = 1.0f;
            }

             nombre_promo.setAlpha(alpha);
             rb_promo_activada.setAlpha(alpha);
             rb_promo_noactivada.setAlpha(alpha);
             btn_camara.setAlpha(alpha);

             rb_promo_noactivada.setEnabled(!implementada);
             rb_promo_activada.setEnabled(!implementada);
             btn_camara.setEnabled(!implementada);

             if (implementada || activa ) {
                 rb_promo_activada.setImageResource(R.drawable.rfbtn_checkon);
                 rb_promo_noactivada.setImageResource(R.drawable.rfbtn_nopromooff);
             } else{
                 rb_promo_activada.setImageResource(R.drawable.rfbtn_checkoff);
                 rb_promo_noactivada.setImageResource(R.drawable.rfbtn_nopromooff);
             }
        }

        /**
         * Shows the promotion as not implemented: dimmed to 0.4, every button disabled, the check
         * off and the no-button on.
         */
        public void setNoImplementada(){
            float alpha = 0.4f;

            nombre_promo.setAlpha(alpha);
            rb_promo_activada.setAlpha(alpha);
            rb_promo_noactivada.setAlpha(alpha);
            btn_camara.setAlpha(alpha);

            rb_promo_noactivada.setEnabled(false);
            rb_promo_activada.setEnabled(false);
            btn_camara.setEnabled(false);

            rb_promo_activada.setImageResource(R.drawable.rfbtn_checkoff);
            rb_promo_noactivada.setImageResource(R.drawable.rfbtn_nopromoon);
        }
        /**
         * With true, the row is dimmed to 0.5 and disabled. Whatever the argument, the check and
         * no buttons are hidden but keep their space, the camera shows the offline icon, and a row
         * tap shows a toast. onBindViewHolder resets the visibility, the icon and the listener
         * when the holder is bound again.
         */
        public void setImplementadaOffLine(boolean implementada){
            float alpha;
            if (implementada) {
                alpha = 0.5f;
            } else {
                alpha = 1.0f;
            }

            nombre_promo.setAlpha(alpha);
            rb_promo_activada.setAlpha(alpha);
            rb_promo_noactivada.setAlpha(alpha);
            btn_camara.setAlpha(alpha);

            rb_promo_noactivada.setEnabled(!implementada);
            rb_promo_activada.setEnabled(!implementada);
            btn_camara.setEnabled(!implementada);
            rb_promo_activada.setVisibility(View.INVISIBLE);
            rb_promo_noactivada.setVisibility(View.INVISIBLE);
            btn_camara.setImageResource(R.drawable.icon_offline);
            promoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(context, "Esta promoción se encuentra reportada en modo offline.", Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * A promotion the activity reports as already sent only gets a toast. Otherwise only an
         * active row changes, and its camera is greyed but stays enabled, so a later camera tap
         * goes through activar again.
         */
        public void desactivar(String id){
            if (((ReporteFotograficoActivity)context).isPromoReported(id)) {
                Toast.makeText(context, "YA SE HA ENVIADO ESTE REPORTE Y NO SE PUEDE DESACTIVAR.", Toast.LENGTH_LONG).show();
            } else {
                if(activa) {
                    ((ReporteFotograficoActivity)context).desactivarPromo(id);
                    btn_camara.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                    rb_promo_activada.setImageResource(R.drawable.rfbtn_checkoff);
                    rb_promo_noactivada.setImageResource(R.drawable.rfbtn_nopromooff);
                    activa = false;
                }
            }
        }

        /**
         * Does nothing on an already active row, so repeated check taps neither notify the
         * activity again nor reopen the report. activa becomes true only after goToActivityReport
         * has been called.
         */
        public void activar(String id){
            if(!activa) {
                ((ReporteFotograficoActivity)context).activarPromo(id);
                btn_camara.setEnabled(true);
                btn_camara.setColorFilter(null);
                rb_promo_activada.setImageResource(R.drawable.rfbtn_checkon);
                rb_promo_noactivada.setImageResource(R.drawable.rfbtn_nopromooff);
                ((ReporteFotograficoActivity)context).goToActivityReport(position, promo, added);
                activa = true;
            }

        }

        /**
         * Reopens the report screen for an already active promotion without calling activarPromo
         * again.
         */
        private void adjuntarFotos() {
            ((ReporteFotograficoActivity)context).goToActivityReport(position, promo, added);
        }
    }
}
