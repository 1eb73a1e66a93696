/*
 * Shows a list of place JSON objects inside a CheckInActivity and lets the user register or edit
 * them through dialogs that send the changes to the server. Places that carry an ID are drawn as
 * registered, with an edit button that opens updatePlace. A place without an ID opens
 * registerPlace when its row is bound while it is the selected position. Both dialogs turn on the
 * activity's loading state, call ServerClient and share savePlaceResponse.
 */
package com.alvivo.android.fifcoclub.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.fifcoclub.CheckInActivity;
import com.alvivo.android.fifcoclub.R;
import com.alvivo.android.fifcoclub.utils.ServerClient;
import com.alvivo.android.fifcoclub.utils.UiUtils;
import com.alvivo.android.fifcoclub.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesAdapter extends ArrayAdapter<JSONObject> {

    /**
     * The dialog most recently shown by this adapter. The button handlers dismiss whatever it holds
     * at the moment of the click.
     */
    private AlertDialog confirmDialog;

    /**
     * Index of the highlighted row, or -1 for none. For a registered place it only changes the
     * background; for an unregistered place it opens the registration dialog during binding and is
     * then reset to -1.
     */
    public int selectedPosition = -1;
    CheckInActivity context;
    int layoutResourceId;
    public JSONObject[] data;
    /**
     * Single callback shared by the update and register requests, so both end the same way.
     */
    AsyncHttpResponseHandler savePlaceResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] arg1, byte[] response) {
            // A response accepted by validateResponse refreshes the activity; a rejected one only
            // turns the loading state off.
            boolean respuestaOk = ServerClient.validateResponse(context, response);

            if (respuestaOk) {
                context.refresh();
            } else {
                context.loading(false);
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] arg1, byte[] response, Throwable error) {

            // A failed request shows an error alert and turns the loading state off.
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
            context.loading(false);
        }
    };

    public PlacesAdapter(CheckInActivity context, JSONObject[] data) {

        super(context, R.layout.row_lugar, data);
        this.context = context;
        this.data = data;
        layoutResourceId = R.layout.row_lugar;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        PlaceHolder holder = null;

        // A new row has its child views looked up once and cached in a PlaceHolder tag, so later
        // binds of a reused row skip findViewById.
        if (row == null) {

            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new PlaceHolder();

            holder.layout = (RelativeLayout) row.findViewById(R.id.rowLayout);
            holder.nombre = (TextView) row.findViewById(R.id.name_label);
            holder.fullNombre = (TextView) row.findViewById(R.id.full_name_label);
            holder.contactoTitle = (TextView) row.findViewById(R.id.contacto_title);
            holder.contacto = (TextView) row.findViewById(R.id.contacto_label);
            holder.registrado = (TextView) row.findViewById(R.id.registrado_label);
            holder.editar = (ImageButton) row.findViewById(R.id.btn_editar);

            row.setTag(holder);

        } else {
            holder = (PlaceHolder) row.getTag();
        }
        // Every view is hidden and the background reset first, because a reused row may still show
        // a registered place; each branch below turns on only what it needs.
        holder.contactoTitle.setVisibility(View.GONE);
        holder.contacto.setVisibility(View.GONE);
        holder.registrado.setVisibility(View.GONE);
        holder.editar.setVisibility(View.GONE);
        holder.nombre.setVisibility(View.GONE);
        holder.fullNombre.setVisibility(View.GONE);
        holder.layout.setBackgroundResource(R.drawable.place_unregistred);

        final JSONObject place = data[position];
        try {
            // Both name labels get the same text, and the branch chooses one: nombre sits beside
            // the contact details, fullNombre stands alone. A missing NOMBRE jumps to the catch
            // and leaves every view hidden.
            holder.nombre.setText(place.getString("NOMBRE"));
            holder.fullNombre.setText(place.getString("NOMBRE"));

            if (place.has("ID")) {
                holder.nombre.setVisibility(View.VISIBLE);
                holder.contactoTitle.setVisibility(View.VISIBLE);
                holder.contacto.setVisibility(View.VISIBLE);
                holder.registrado.setVisibility(View.VISIBLE);
                holder.editar.setVisibility(View.VISIBLE);
                holder.contacto.setText(place.getString("CONTACTO"));
                holder.layout.setBackgroundResource(R.drawable.place_registred);
                // The selected background replaces the registered one only for the row at
                // selectedPosition.
                if (selectedPosition == position) {
                    holder.layout.setBackgroundResource(R.drawable.place_selected);
                }

                // The listener is set on every bind so a recycled button edits the place of its
                // current position.
                holder.editar.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        updatePlace(position);
                    }
                });

            } else {
                holder.fullNombre.setVisibility(View.VISIBLE);
                // Selecting an unregistered place opens the registration dialog
                if (selectedPosition == position) {
                    // Clearing the selection right after opening the dialog stops a later redraw
                    // of this row from opening it again.
                    registerPlace(selectedPosition);
                    selectedPosition = -1;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return row;
    }

    /**
     * Choosing the selected index again clears it, any other index replaces it: with
     * selectedPosition 3, passing 3 gives -1 and passing 5 gives 5.
     */
    public void setSelectedPosition(int position) {

        if (selectedPosition == position) {
            selectedPosition = -1;
        } else {
            selectedPosition = position;
        }
    }

    @Override
    public int getCount() {
        return data.length;
    }

    static class PlaceHolder {
        TextView nombre;
        TextView fullNombre;
        TextView contacto;
        TextView contactoTitle;
        TextView registrado;
        RelativeLayout layout;
        ImageButton editar;
    }

    /**
     * Opens an edit dialog prefilled from data[position]; accepting sends the edited name and
     * contact with the place's ID through ServerClient.updatePlace.
     */
    private void updatePlace(final int position) {

        int maxLength = 200;
        // The one LengthFilter array is shared by both inputs, capping each field at 200
        // characters.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);

        final EditText nombreInput = new EditText(context);
        nombreInput.setInputType(InputType.TYPE_CLASS_TEXT);
        nombreInput.setBackgroundResource(R.drawable.rect_text_edit);
        nombreInput.setFilters(FilterArray);

        final EditText contactInput = new EditText(context);
        contactInput.setInputType(InputType.TYPE_CLASS_TEXT);
        contactInput.setBackgroundResource(R.drawable.rect_text_edit);
        contactInput.setFilters(FilterArray);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = UiUtils.dpToPx(context, 20);
        layout.setPadding(pad, 0, pad, pad);

        TextView nombreLabel = new TextView(context);
        nombreLabel.setText("Nombre : ");

        TextView contactLabel = new TextView(context);
        contactLabel.setText("Contacto : ");

        layout.addView(nombreLabel);
        layout.addView(nombreInput);
        layout.addView(contactLabel);
        layout.addView(contactInput);

        // If NOMBRE is missing neither field is filled, and if only CONTACTO is missing the
        // contact stays empty; the dialog opens either way.
        final JSONObject place = data[position];
        try {
            nombreInput.setText(place.getString("NOMBRE"));
            contactInput.setText(place.getString("CONTACTO"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        confirmDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.titulo_actualizar)
                .setMessage(R.string.mensaje_actualizar)
                .setCancelable(true)
                .setView(layout)

                .setPositiveButton(R.string.aceptar, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        try {
                            // A missing ID means no request is sent and loading is never started,
                            // but the dialog is still dismissed.
                            String placeId = place.getString("ID");
                            String nombre = nombreInput.getText().toString();
                            String contacto = contactInput.getText().toString();

                            context.loading(true);
                            ServerClient.updatePlace(placeId, nombre, contacto, savePlaceResponse);
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                        confirmDialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancelar, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        confirmDialog.dismiss();
                    }
                }).show();
    }

    /**
     * Asks for a contact for an unregistered place; accepting sends its GOOGLE_ID, NOMBRE, LAT and
     * LON with that contact and the company ID through ServerClient.savePlace.
     */
    private void registerPlace(final int selectedPos) {

        int maxLength = 200;
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);

        UserPreferences prefs = new UserPreferences(context);
        final EditText input = new EditText(context);
        input.setFilters(FilterArray);
        // The company ID is read when the dialog is built, not when the user accepts.
        final String companyId = prefs.getCompanyId();

        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setBackgroundResource(R.drawable.rect_text_edit);

        confirmDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.titulo_registrar)
                .setMessage(R.string.mensaje_registrar)
                .setCancelable(true)
                .setView(input)

                .setPositiveButton(R.string.aceptar, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The place is looked up by index at click time; any missing key stops
                        // before loading starts, so no request goes out.
                        JSONObject place = data[selectedPos];
                        try {
                            String googleId = place.getString("GOOGLE_ID");
                            String nombre = place.getString("NOMBRE");
                            String lat = place.getString("LAT");
                            String lon = place.getString("LON");
                            String contacto = input.getText().toString();

                            context.loading(true);
                            ServerClient.savePlace(googleId, nombre, lat, lon, contacto, companyId, savePlaceResponse);
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                        confirmDialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancelar, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        confirmDialog.dismiss();
                    }
                }).show();
    }
}
