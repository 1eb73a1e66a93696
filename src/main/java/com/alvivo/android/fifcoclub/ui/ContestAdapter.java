/*
 * Builds the rows of a menu list from an array of JSON entries, with an optional check-in row
 * first and, for admins, a notifications row last. getCount adds those extra rows to the array
 * length, and getView maps each list position back to an array index, resets the recycled row's
 * views, then sets the row up as one of three kinds by the entry's TIPO key: a link opened in
 * HomeLinkActivity, a menu entry dispatched by setMenuButton, or a contest whose policy may need
 * accepting before ContestActivity opens. Images load through the shared ImageCache, and most
 * launched screens receive the entry or the raw data as a JSON string extra.
 */
package com.alvivo.android.fifcoclub.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alvivo.android.fifcoclub.CheckInActivity;
import com.alvivo.android.fifcoclub.ContestActivity;
import com.alvivo.android.fifcoclub.FifcoSubMenuActivity;
import com.alvivo.android.fifcoclub.HomeLinkActivity;
import com.alvivo.android.fifcoclub.NotifsActivity;
import com.alvivo.android.fifcoclub.R;
import com.alvivo.android.fifcoclub.ReporteFotograficoActivity;
import com.alvivo.android.fifcoclub.ReporteTercerosActivity;
import com.alvivo.android.fifcoclub.WowSupermercadosActivity;
import com.alvivo.android.fifcoclub.utils.ImageCache;
import com.alvivo.android.fifcoclub.utils.JsonContentScrollView;
import com.alvivo.android.fifcoclub.utils.MyLocation;
import com.alvivo.android.fifcoclub.utils.MyLocation.LocationResult;
import com.alvivo.android.fifcoclub.utils.UiUtils;
import com.alvivo.android.fifcoclub.utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContestAdapter extends ArrayAdapter<JSONObject> {

    /**
     * Typed as Activity so getLayoutInflater is available for the rows and the dialogs.
     */
    Activity context;
    int layoutResourceId;
    JSONObject[] data = null;
    /**
     * Also handed to the policy dialog's content view, so its images use the same cache as the row
     * buttons.
     */
    ImageCache imageCache;
    /**
     * When true, getCount adds one row after the entries, and that row opens NotifsActivity.
     */
    boolean isAdmin;
    /**
     * When true, getCount adds one row before the entries, and that row opens CheckInActivity;
     * every other entry shifts down one list position.
     */
    boolean hasCheckIn;
    /**
     * The whole data object, sent as a string to the check-in and notification screens instead of
     * a single entry.
     */
    JSONObject rawData;
    /**
     * Set by showDetails to the bar of the dialog it last built, so the page-finished callback
     * hides that bar.
     */
    private ProgressBar progress;

    public ContestAdapter(Activity context,
                          JSONObject[] data,
                          ImageCache imageCache, boolean isAdmin, boolean hasCheckIn, JSONObject rawData) {
        super(context, R.layout.row_contests, data);
        this.context = context;
        this.data = data;
        this.imageCache = imageCache;
        layoutResourceId = R.layout.row_contests;
        this.isAdmin = isAdmin;
        this.hasCheckIn = hasCheckIn;
        this.rawData = rawData;
    }

    @Override
    public View getView(int position, View listItemView, ViewGroup parent) {
        View row = null;

        if(listItemView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            ContestHolder holder = new ContestHolder();
            holder.button = (UrlImageButton)row.findViewById(R.id.contestButton);
            holder.notifButton = (UrlImageButton)row.findViewById(R.id.notifButton);
            holder.checkInButton = (UrlImageButton)row.findViewById(R.id.checkInButton);
            holder.updatedLabel = (TextView)row.findViewById(R.id.updatedLabel);
            row.setTag(holder);
        } else {
            row = listItemView;
        }

        final ContestHolder holder = (ContestHolder)row.getTag();
        // Reset every view first. A recycled row may have shown a different kind of button, image,
        // listener or an UPDATED label.
        holder.button.setVisibility(View.VISIBLE);
        holder.button.setImageDrawable(null);
        holder.button.setOnClickListener(null);
        holder.updatedLabel.setVisibility(View.VISIBLE);
        holder.notifButton.setVisibility(View.GONE);
        holder.checkInButton.setVisibility(View.GONE);
        holder.updatedLabel.setText("");

        // List position 0 is the check-in row only when hasCheckIn is set; there only the check-in
        // button stays visible.
        if (hasCheckIn && position == 0) {
            holder.button.setVisibility(View.GONE);
            holder.updatedLabel.setVisibility(View.GONE);
            holder.checkInButton.setVisibility(View.VISIBLE);
            holder.checkInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, CheckInActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("data", rawData.toString());

                    context.startActivity(intent);
                }
            });
        } else {
            if (hasCheckIn) {
                // Turns the list position into an array index: with hasCheckIn, list position 3
                // reads data[2]. The parameter itself is reassigned, so the code below sees the
                // index, not the list position.
                position--;
            }
            // The index one past the array is the admin notifications row. With 3 entries, isAdmin
            // and hasCheckIn, getCount is 5: list position 4 becomes index 3, equal to
            // data.length, so it opens NotifsActivity, while positions 1 to 3 read data[0] to
            // data[2].
            if (isAdmin && position == data.length) {
                holder.button.setVisibility(View.GONE);
                holder.updatedLabel.setVisibility(View.GONE);
                holder.notifButton.setVisibility(View.VISIBLE);
                holder.notifButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, NotifsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("data", rawData.toString());

                        context.startActivity(intent);
                    }
                });
            } else {
                final JSONObject contest = data[position];
                Log.e("DEBUG - CONTESTS", contest.toString());
                // getString throws JSONException for a missing key, and the catch at the end stops
                // setting up the row, leaving what was set before the failing key, often a blank
                // button with no click listener.
                try {

                    // The has check sends entries without TIPO past both the link and the menu
                    // branch into the contest case.
                    if (contest.has("TIPO") && contest.getString("TIPO").equals("LINK")) {
                        String logoUrl = contest.getString("LOGO");

                        final String url = contest.getString("URL");
                        Log.e("DEBUG - URL", url);

                        // Only the exact string "1" turns zoom or GPS on; any other value counts
                        // as off.
                        final boolean zoomEnabled = contest.getString("ZOOM").equals("1");
                        final boolean gps = contest.getString("GPS").equals("1");
                        holder.button.url = logoUrl;
                        UiUtils.loadImageUrl(imageCache, holder.button, holder.button.url);
                        holder.updatedLabel.setText("");

                        holder.button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // gpsActive stays false when GPS is not required, but the check
                                // below still passes because gps is false then.
                                boolean gpsActive = false;
                                if (gps) {
                                    // The callback ignores the location it receives; only the
                                    // boolean returned by getLocation decides whether the link
                                    // opens.
                                    LocationResult locationResult = new LocationResult() {
                                        @Override
                                        public void gotLocation(Location location) {

                                        }
                                    };
                                    MyLocation myLocation = new MyLocation(context);
                                    gpsActive = myLocation.getLocation(context, locationResult);
                                }
                                if (gps && !gpsActive) {
                                    UiUtils.showErrorAlert(context, "Alerta", "No se puede acceder a este componente porque requiere acceso a la ubicación, ingresa a la configuración de tú teléfono y activa el gps y el permiso de acceso a la ubicación para la aplicación Fifco Club.");
                                } else {
                                    Intent intent = new Intent(context, HomeLinkActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("url", url);
                                    intent.putExtra("zoom", zoomEnabled ? "1" : "0");
                                    // Both extras are sent as "1" or "0" strings, not booleans.
                                    intent.putExtra("gps", !gps ? "0" : "1");
                                    context.startActivity(intent);
                                }
                            }
                        });
                    } else if (contest.has("TIPO")) {
                        setMenuButton(holder.button, contest);
                    } else {
                        String logoUrl = contest.getString("LOGO");
                        String updated = contest.getString("UPDATED");
                        // An empty UPDATED value leaves the label blank, but the key must still
                        // exist or getString throws.
                        if (updated.isEmpty() == false) {
                            holder.updatedLabel.setText("Updated: " + updated);
                        }
                        holder.button.url = logoUrl;
                        UiUtils.loadImageUrl(imageCache, holder.button, holder.button.url);

                        holder.button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // These keys are read at tap time, so a missing
                                    // ACCEPT_POLITICA or ID only shows up on a tap and is caught
                                    // below without opening anything.
                                    String hasPolitica = contest.getString("ACCEPT_POLITICA");
                                    final String contestId = contest.getString("ID");
                                    final UserPreferences prefs = new UserPreferences(context);

                                    // The policy dialog appears only when ACCEPT_POLITICA is "1"
                                    // and this contest ID is not yet recorded as accepted in
                                    // UserPreferences.
                                    if (hasPolitica.equals("1") && prefs.isAccPolitica(contestId) == false) {
                                        LayoutInflater inflater = context.getLayoutInflater();
                                        View view1 = inflater.inflate(R.layout.alert_dialog_json, null);
                                        ScrollView scrollView = (ScrollView) view1.findViewById(R.id.scrollView);
                                        JsonContentScrollView scrollViewContent = new JsonContentScrollView(context, scrollView, imageCache);
                                        JSONArray politica = contest.getJSONArray("POLITICA");
                                        scrollViewContent.loadContent(politica);
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                                        alertDialogBuilder.setTitle("Política del Concurso")
                                                .setPositiveButton("ACEPTO",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int id) {
                                                                // Accepting only records the ID and does not open
                                                                // the contest; the next tap takes the else branch
                                                                // and launches ContestActivity. CANCELAR has no
                                                                // listener and only dismisses.
                                                                prefs.setAccPolitica(contestId);
                                                            }
                                                        }
                                                )
                                                .setNegativeButton("CANCELAR", null)
                                                .setView(view1);

                                        AlertDialog alertDialog = alertDialogBuilder.create();

                                        alertDialog.show();

                                    } else {
                                        // The entry itself goes to ContestActivity as a JSON
                                        // string.
                                        Intent intent = new Intent(context, ContestActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("data", contest.toString());
                                        context.startActivity(intent);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return row;
    }

    /**
     * Shows a web page in a dialog with JavaScript on and a progress bar until loading finishes;
     * zoom controls and the related view settings apply only when zoom is true.
     */
    private void showDetails(String url, boolean zoom, String userId) {
        LayoutInflater inflater = context.getLayoutInflater();
        View view = inflater.inflate(R.layout.alert_dialog_terms, null);

        WebView webView = (WebView)view.findViewById(R.id.termsWebView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        progress = (ProgressBar)view.findViewById(R.id.termsProgress);
        progress.setVisibility(View.VISIBLE);
        // The user is appended as a query parameter: url "page" and userId "42" give
        // "page?user=42".
        String fullUrl = String.format("%s?user=%s", url, userId);
        webView.loadUrl(fullUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progress.setVisibility(View.GONE);
            }
        });

        if(zoom) {
            webSettings.setSupportZoom(true);
            webSettings.setDisplayZoomControls(true);
            webSettings.setBuiltInZoomControls(true);
            //Para que se ajuste a la pantalla
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder
                .setPositiveButton(context.getString(R.string.ok_label), null)
                .setView(view);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Loads the ICONO image and, on tap, picks the screen from TIPO: REP_TERCEROS, REP_FOTO and
     * WOW each have their own activity, and any other value opens FifcoSubMenuActivity. A missing
     * ICONO or TIPO throws and is caught before the listener is set, so the button stays
     * untappable.
     */
    private void setMenuButton(UrlImageButton button, final JSONObject menu) {
        try {
            String logoUrl = menu.getString("ICONO");
            button.url = logoUrl;
            UiUtils.loadImageUrl(imageCache, button, button.url);
            final String tipo = menu.getString("TIPO");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(tipo.equals("REP_TERCEROS")) {
                        Intent intent = new Intent(context, ReporteTercerosActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("data", menu.toString());
                        Log.e(" - DEBUG - MENU", menu.toString());
                        context.startActivity(intent);
                    } else if(tipo.equals("REP_FOTO")) {
                        Intent intent = new Intent(context, ReporteFotograficoActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("data", menu.toString());
                        Log.e(" - DEBUG - ", menu.toString());
                        context.startActivity(intent);
                    } else if(tipo.equals("WOW")) {
                        // WOW is the one menu target launched without the entry as an extra.
                        Intent intent = new Intent(context, WowSupermercadosActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, FifcoSubMenuActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("data", menu.toString());
                        context.startActivity(intent);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cached per inflated row; the two extra buttons are shown only on the check-in and
     * notification rows.
     */
    static private class ContestHolder {
        UrlImageButton button;
        UrlImageButton notifButton;
        UrlImageButton checkInButton;
        TextView updatedLabel;
    }

    @Override
    public int getCount()
    {
        // An empty array still yields rows for the enabled extras: with 0 entries and both flags
        // set, the count is 2.
        int count = data.length;
        if (isAdmin) {
            count++;
        }
        if (hasCheckIn) {
            count++;
        }
        return count;
    }
}
