/*
 * Binds an array of check-in JSON records to list rows of a CheckInListActivity, one row per array
 * element. getView inflates a row only when no recycled view is given, caches its subviews in a
 * holder stored as the row's tag, then fills the labels from fixed keys and wires an attachment
 * button. Tapping that button passes the record's ATTACHMENTS array to showAttachment, which shows
 * the images in a dialog. The data field is public and read directly by getCount and getView, so
 * the row count follows whatever array it currently holds.
 */
package com.alvivo.android.fifcoclub.ui;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alvivo.android.fifcoclub.CheckInListActivity;
import com.alvivo.android.fifcoclub.R;
import com.alvivo.android.fifcoclub.utils.ImageCache;
import com.alvivo.android.fifcoclub.utils.JsonContentScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckInsAdapter extends ArrayAdapter<JSONObject> {

    /**
     * Kept as the concrete activity so its layout inflater serves both the rows and the attachment
     * dialog.
     */
    CheckInListActivity context;
    int layoutResourceId;
    public JSONObject[] data = null;
    /**
     * The value -1 means no row is selected; setSelectedPosition toggles it.
     */
    public int selectedPosition = -1;

    public CheckInsAdapter(CheckInListActivity context,
                           JSONObject[] data) {
        super(context, R.layout.row_checkin, data);
        this.context = context;
        this.data = data;
        layoutResourceId = R.layout.row_checkin;
    }

    @Override
    public View getView(int position, View listItemView, ViewGroup parent) {
        View row = null;

        if (listItemView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            // Subview lookups run once per inflated row and are kept in a holder set as the row's
            // tag, so recycled rows read them back below.
            CheckInHolder holder = new CheckInHolder();
            holder.nombre = (TextView) row.findViewById(R.id.name_label);
            holder.fecha = (TextView) row.findViewById(R.id.fecha_label);
            holder.tipo = (TextView) row.findViewById(R.id.tipo_label);
            holder.comentario = (TextView) row.findViewById(R.id.comentario_label);
            holder.contacto = (TextView) row.findViewById(R.id.contacto_label);
            holder.attachment = (ImageButton) row.findViewById(R.id.btn_attachment);
            row.setTag(holder);
        } else {
            // Reutiliza la fila existente
            row = listItemView;
        }

        CheckInHolder holder = (CheckInHolder) row.getTag();

        JSONObject object = data[position];

        // Asigna el texto de cada TextView a partir del objeto
        try {

            // A missing key shows as empty, so a recycled row never keeps its previous record's
            // values.
            holder.nombre.setText(object.optString("NOMBRE"));
            holder.contacto.setText(object.optString("CONTACTO"));
            holder.tipo.setText(object.optString("TIPO"));
            holder.fecha.setText(object.optString("FECHA"));
            holder.comentario.setText(object.optString("COMENTARIO"));
            // optJSONArray gives null when the key is missing or is not an array; the final
            // reference is what the click handler later shows.
            final JSONArray attachments = object.optJSONArray("ATTACHMENTS");
            // The button is hidden for a missing or empty array. The listener is set again on every bind so
            // that a recycled row never opens another record's attachments.
            holder.attachment.setVisibility(attachments == null || attachments.length() == 0 ? View.GONE : View.VISIBLE);
            holder.attachment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAttachment(attachments);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return row;
    }

    /**
     * Establece la fila seleccionada
     *
     * @param position El identificador de la fila seleccionada
     */
    public void setSelectedPosition(int position) {
        if (selectedPosition == position) {
            selectedPosition = -1;
        } else {
            selectedPosition = position;
        }
    }

    static private class CheckInHolder {
        TextView nombre;
        TextView contacto;
        TextView tipo;
        TextView fecha;
        TextView comentario;
        ImageButton attachment;
    }

    @Override
    public int getCount() {
        // One row per record, with no extra rows added.
        return data.length;
    }

    /**
     * Each call inflates a fresh dialog layout with no parent and a new ImageCache, then loads the
     * attachment array as images into its scroll view. The OK button has no listener, so tapping
     * it only dismisses the dialog.
     */
    private void showAttachment(JSONArray attachments) {
        LayoutInflater inflater = context.getLayoutInflater();
        View view = inflater.inflate(R.layout.alert_dialog_json, null);
        ScrollView scrollView = (ScrollView)view.findViewById(R.id.scrollView);
        JsonContentScrollView scrollViewContent = new JsonContentScrollView(context, scrollView, new ImageCache(context));
        scrollViewContent.loadImages(attachments);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder
                .setPositiveButton(context.getString(R.string.ok_label), null)
                .setView(view);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
