/*
 * Binds a JSON array to RecyclerView rows for the third-party report screen. An object with a
 * PILAR key becomes a header row, and any other object becomes a promotion row with yes, no and
 * camera buttons. Both kinds share one layout and one holder type: each bind shows one content
 * block and hides the other, so a reused holder can switch between kinds. Holders are kept in
 * promosList for desactivarPromo. Activation, reported state and navigation are handed to the
 * host, which must be a ReporteTercerosActivity.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.alvivo.android.fifcoclub.R;
import com.alvivo.android.fifcoclub.ReporteTercerosActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RTPromosAdapter extends RecyclerView.Adapter<RTPromosAdapter.PromosHolder> {

    private Activity context;
    private JSONArray promos;
    private int layoutResourceId;
    private ArrayList<PromosHolder> promosList;
    private boolean added;

    public RTPromosAdapter(Activity context, JSONArray promociones_pdv) {
        this.context = context;
        this.promos = promociones_pdv;
        this.layoutResourceId = R.layout.row_rt_promociones_pdv;
        this.promosList = new ArrayList<>();
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

    @Override
    public PromosHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(layoutResourceId, parent, false);

        PromosHolder promosHolder = new PromosHolder(view);
        // Registered once per created holder and never removed, so desactivarPromo can scan every
        // holder in the pool.
        promosList.add(promosHolder);

        return promosHolder;
    }

    @Override
    public void onBindViewHolder(PromosHolder holder, int position) {

        JSONObject promo = null;
        try {
            promo = promos.getJSONObject(position);
            // A header row only sets the pillar title. activa and the promotion views keep
            // whatever an earlier bind left, hidden along with the main content.
            if (promo.has("PILAR")) {
                String pilar = promo.getString("PILAR");
                holder.setPilarLayout(pilar);
                // position and promo are stored on header rows too, so desactivarPromo's scan sees
                // them. It only matches one that carries an ID.
                holder.position = position;
                holder.promo = promo;
            } else {
                String promocion = promo.getString("PROMOCION");
                holder.nombre_promo.setText(promocion);
                holder.promo = promo;
                holder.position = position;
                // A reused holder may have shown another, active promotion.
                holder.activa = ((ReporteTercerosActivity) context).isPromoActivada(promo.getString("ID"));
                // activa is refreshed before setImplementada, which reads it to choose between the
                // yes-on and no-on images.
                holder.btn_camara.setColorFilter(holder.activa ? null : new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY));
                if(promo.has("IMPLEMENTADA")) {
                    // setImplementada also brings the main content back, which undoes
                    // setPilarLayout on a holder reused from a header row.
                    holder.setImplementada("1".equals(promo.getString("IMPLEMENTADA")));
                } else{
                    holder.setImplementada(false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return promos.length();
    }

    public void addNewPromo(JSONObject newPromo) {
        // Appends to the caller's JSONArray and rebinds every row.
        promos.put(newPromo);
        notifyDataSetChanged();
    }

    public void desactivarPromo(String id) {
        try {
            for (PromosHolder holder : promosList) {
                // The has check skips objects without an ID instead of throwing, which would end
                // the scan. The return stops at the first match, so only one holder is changed
                // even if another pooled holder points at the same promotion.
                if (holder.promo != null && holder.promo.has("ID") && holder.promo.getString("ID").equals(id)) {
                    holder.desactivar(id);
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public class PromosHolder extends RecyclerView.ViewHolder {

        ImageButton rb_promo_activada;
        ImageButton rb_promo_noactivada;
        ImageButton btn_camara;
        TextView nombre_promo;
        JSONObject promo;
        boolean activa;
        int position;
        TextView pilarText;
        /**
         * Exactly one of these is visible at a time: setPilarLayout shows the header, and
         * setImplementada shows the main content.
         */
        private View pilarLayout;
        private View mainLayout;

        public PromosHolder(View itemView) {
            super(itemView);
            rb_promo_activada = itemView.findViewById(R.id.rb_promo_act);
            rb_promo_noactivada = itemView.findViewById(R.id.rb_promo_noact);
            btn_camara = itemView.findViewById(R.id.fotoReporte);
            btn_camara.setEnabled(false);
            btn_camara.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            nombre_promo = itemView.findViewById(R.id.promo_name);
            activa = false;

            // The camera only activates. Once the row is active, a tap does nothing because
            // activar returns early.
            btn_camara.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        activar(promo.getString("ID"));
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
                    try {
                        // The no button deactivates directly, under the same reported and active
                        // checks that desactivar applies.
                        desactivar(promo.getString("ID"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            pilarLayout = itemView.findViewById(R.id.pilarNameContent);
            mainLayout = itemView.findViewById(R.id.mainContent);
            pilarText = itemView.findViewById(R.id.pilarName);
        }

        public boolean isActiva() {
            return activa;
        }

        public void setPilarLayout(String pilar) {
            pilarLayout.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.GONE);
            pilarText.setText(pilar);
        }

        /**
         * An implemented row is dimmed to 0.4 with all buttons disabled. The images show "no" only
         * when the promo is neither implemented nor active. For example, implementada true with
         * activa false still shows yes on.
         */
        public void setImplementada(boolean implementada) {
            pilarLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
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

            if (implementada == false && activa == false) {
                rb_promo_activada.setImageResource(R.drawable.btnrt_si_off);
                rb_promo_noactivada.setImageResource(R.drawable.btnrt_no_on);
            } else {
                rb_promo_activada.setImageResource(R.drawable.btnrt_si_on);
                rb_promo_noactivada.setImageResource(R.drawable.btnrt_no_off);
            }
        }

        /**
         * A sent promotion only gets a toast. Otherwise only an active row is reverted, with the
         * camera greyed but left enabled, so a camera tap can activate it again.
         */
        public void desactivar(String id) {
            if (((ReporteTercerosActivity) context).isPromoReported(id)) {
                Toast.makeText(context, "YA SE HA ENVIADO ESTE REPORTE Y NO SE PUEDE DESACTIVAR.", Toast.LENGTH_LONG).show();
            } else {
                if (activa) {
                    ((ReporteTercerosActivity) context).desactivarPromo(id);
                    btn_camara.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                    rb_promo_activada.setImageResource(R.drawable.btnrt_si_off);
                    rb_promo_noactivada.setImageResource(R.drawable.btnrt_no_on);
                    activa = false;
                }
            }
        }

        /**
         * Runs once per activation. It notifies the activity, lights up the camera and yes button,
         * and opens the report screen before marking the row active.
         */
        public void activar(String id) {
            if (!activa) {
                ((ReporteTercerosActivity) context).activarPromo(id);
                btn_camara.setEnabled(true);
                btn_camara.setColorFilter(null);
                rb_promo_activada.setImageResource(R.drawable.btnrt_si_on);
                rb_promo_noactivada.setImageResource(R.drawable.btnrt_no_off);
                ((ReporteTercerosActivity) context).goToActivityReport(position, promo, added);
                activa = true;
            }
        }

        private void adjuntarFotos() {
            ((ReporteTercerosActivity) context).goToActivityReport(position, promo, added);
        }
    }
}
