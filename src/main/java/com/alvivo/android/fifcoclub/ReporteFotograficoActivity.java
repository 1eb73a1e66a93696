/*
 * Builds a promotions report for one point of sale (PDV), one category at a time. At startup the
 * activity reads the launch JSON for the banner and up to four submenu entries, and loads the
 * promo catalog from a fresh local file or the server. The user searches PDVs (online through
 * ServerClient, offline through OfflineData) and picks one in selectPdv. That fills four category
 * lists plus a list of hand-added promos, and each entry opens RF_PromocionActivity, whose results
 * come back in onActivityResult. finalizarReporte then sends the report, or stores it locally when
 * offline. All of these steps share submenuId, which picks the category, and idReporte, which ties
 * the promo screens and the final report together; a failed request switches the screen to offline
 * mode.
 */
package com.alvivo.android.fifcoclub;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvivo.android.fifcoclub.ui.RFPromosAdapter;
import com.alvivo.android.fifcoclub.ui.UrlImageButton;
import com.alvivo.android.fifcoclub.ui.UrlImageView;
import com.alvivo.android.fifcoclub.utils.DataUtils;
import com.alvivo.android.fifcoclub.utils.ImageCache;
import com.alvivo.android.fifcoclub.utils.OfflineData;
import com.alvivo.android.fifcoclub.utils.ReportsCache;
import com.alvivo.android.fifcoclub.utils.ServerClient;
import com.alvivo.android.fifcoclub.utils.UiUtils;
import com.alvivo.android.fifcoclub.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * submenuId values map to categories: "1" CCR, "2" RYL, "3" ALIMENTOS, "4" VINOS, matching slots 0
 * to 3 of rutas and zonas. In setPromosToAdd and addPromo any other value falls back to CCR, while
 * setPromosActivadas leaves every list hidden for it.
 */
public class ReporteFotograficoActivity extends AppCompatActivity {

    /**
     * Same object as context; kept so anonymous handlers can reach the activity's methods and pass
     * it to the adapters.
     */
    private ReporteFotograficoActivity activity;
    private Context context;
    private View actionBar;
    private View buttonBack;
    /**
     * Banner URL from the launch data, passed to each promo screen as BANNER.
     */
    private String bannerUrl;

    /**
     * Millisecond timestamp that identifies the current report; reset on every PDV selection and
     * sent to promo screens, the no-implementada call and the final report.
     */
    private long idReporte;

    private AutoCompleteTextView tvFindPdv;
    private ImageButton btnFindPdv;
    private ImageButton btnSelectPdv;
    private ImageButton btnAddManualPromo;
    private ImageView btnOffline;
    private LinearLayout activacionOffline;

    /**
     * Category arrays of the selected PDV, taken from its PROMOCIONES object;
     * noImplementadaHandler writes NO_IMPLEMENTADA flags into their objects.
     */
    private JSONArray promosVinos;
    private JSONArray promosAlimentos;
    private JSONArray promosRYL;
    private JSONArray promosCCR;
    private JSONArray promociones;
    /**
     * Maps promo ID to the cantidad returned by a promo screen; having a key here is what counts
     * as reported, and it is emptied on each PDV selection.
     */
    private JSONObject promosReportadas;
    /**
     * Activated promo IDs in insertion order; a result code 500 undoes the last entry, so the
     * order matters. Sent as ACTIVADAS.
     */
    private ArrayList<Integer> promosActivadas;

    /**
     * Name and ID lists built in parallel from each category, so the same index refers to the same
     * promo. They stay null until a PDV is selected, and setPromosToAdd skips its ID filter while
     * any of them is null.
     */
    private ArrayList<String> promosCCRList;
    private ArrayList<Integer> promosCCRListID;

    private ArrayList<String> promosRYLList;
    private ArrayList<Integer> promosRYLListID;

    private ArrayList<String> promosALIList;
    private ArrayList<Integer> promosALIListID;

    private ArrayList<String> promosVINList;
    private ArrayList<Integer> promosVINListID;

    private String idPdv;
    /**
     * Incident reasons from preferences, each with ID and DESCRIPCION; spinner positions in
     * noImplementada map directly to indices here.
     */
    JSONArray jsonIncidencias;
    /**
     * Both lists hold one slot per category at indices 0 to 3. They start with "-" placeholders,
     * and the route reply inserts the real values in front of those placeholders.
     */
    private ArrayList<String> rutas;
    private ArrayList<String> zonas;
    /**
     * The selected PDV's full object; passed to each promo screen as pdvDataFinded.
     */
    private JSONObject dataPDV;
    private JSONObject data;
    /**
     * Display names and IDs of the search results, parallel to pdvDataFinded; selectPdv maps the
     * chosen text back to a result through its position here.
     */
    private ArrayList<String> pdvFinded;
    private ArrayList<Integer> pdvIdFinded;

    private TextView pdvName;
    private TextView zonaName;
    private TextView canalName;
    private TextView rutaName;

    private ArrayList<String> promosAdded;
    /**
     * Spinner entries. Position 0 is always the "Seleccionar" prompt, so entry k of
     * promosIdToSelect belongs to position k+1 here.
     */
    private ArrayList<String> promosToSelect;
    private ArrayList<Integer> promosIdAdded;
    /**
     * Each value is the index of the promo in promosList's current category array, not its ID.
     */
    private ArrayList<Integer> promosIdToSelect;
    /**
     * Full promo catalog keyed by category, from the server or the offline_promos file; addPromo
     * removes the promos it picks from it.
     */
    private JSONObject promosList;

    /**
     * Promos added by hand to this report. The array is handed to adapterADDED, read by
     * finalizarReporte as EXTRAS, and flagged by noImplementadaHandler.
     */
    private JSONArray promosToAdd;

    /**
     * Raw search results; selectPdv reads the chosen PDV from here by index.
     */
    private JSONArray pdvDataFinded;
    /**
     * One shared dialog reference: each request stores its dialog here and its handler dismisses
     * it, and a newer request overwrites it.
     */
    private ProgressDialog progress;
    private UserPreferences prefs;

    /**
     * ID of the active submenu entry, set by clickMenu; it chooses the category, the visible list
     * and the ruta/zona slot.
     */
    private String submenuId;

    private Spinner selectPromoAdd;

    private LinearLayout line2;
    private UrlImageButton button1;
    private UrlImageButton button2;
    private UrlImageButton button3;
    private UrlImageButton button4;
    /**
     * SECUNDARIO array from the launch data; each entry has ID, ICON_OFF and ICON_ON, and only the
     * first four are used.
     */
    private JSONArray subMenu;

    private ImageCache imageCache;
    private ReportsCache reportsCache;

    private RecyclerView listaPromosActivasCCR;
    private RecyclerView listaPromosActivasRYL;
    private RecyclerView listaPromosActivasALI;
    private RecyclerView listaPromosActivasVIN;
    private RecyclerView listaPromosAgregadas;

    private RFPromosAdapter adapterCCR;
    private RFPromosAdapter adapterRYL;
    private RFPromosAdapter adapterALIM;
    private RFPromosAdapter adapterVINOS;
    private RFPromosAdapter adapterADDED;

    private ArrayAdapter<String> adapterPdvPromos;
    private ArrayAdapter<String> adapterPromosAdded;
    private ArrayAdapter<String> adapterPromosToSelect;
    private ArrayAdapter<String> adapterPdv;


    /**
     * When true, searches use local data, the route request is skipped and reports are stored on
     * the device.
     */
    private boolean isOffline;
    private OfflineData offlineData;
    /**
     * File names under which DataUtils keeps offline PDV data and the promo catalog.
     */
    private String localFileData = "offline_data";
    private String localFilePromos = "offline_promos";

    /**
     * Maximum age passed to DataUtils.isFresh for the cached catalog; an older file is fetched
     * again from the server.
     */
    private int interval = 43200;

    /**
     * Becomes true after the first setSubMenu, so click listeners are attached once even though
     * clickMenu calls setSubMenu on every tap.
     */
    private boolean menuSet;

    /**
     * Promo IDs already reported for this PDV according to ReportsCache; given to every adapter
     * created for the PDV.
     */
    ArrayList<Integer> promosOffLine;

    /**
     * ID of the promo whose no-implementada request is in flight; noImplementadaHandler reads it
     * after the server answers.
     */
    String promoNoImplementada;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reporte_fotografico);
        getSupportActionBar().show();

        prefs = new UserPreferences(this);

        actionBar = UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true, this);
        buttonBack = actionBar.findViewById(R.id.backButton);
        UiUtils.setBackActionBar(actionBar, this);

        // The back button in the custom action bar closes the screen.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                salir();
            }
        });

        context = this;
        activity = this;
        reportsCache = new ReportsCache(context);

        imageCache = new ImageCache(this);
        UrlImageView bannerImage = (UrlImageView) findViewById(R.id.bannerImage);
        button1 = (UrlImageButton) findViewById(R.id.subMenu1);
        button2 = (UrlImageButton) findViewById(R.id.subMenu2);
        button3 = (UrlImageButton) findViewById(R.id.subMenu3);
        button4 = (UrlImageButton) findViewById(R.id.subMenu4);
        line2 = (LinearLayout) findViewById(R.id.fila2);


        listaPromosActivasCCR = (RecyclerView) findViewById(R.id.rv_promos_activas_ccr);
        listaPromosActivasRYL = (RecyclerView) findViewById(R.id.rv_promos_activas_ryl);
        listaPromosActivasALI = (RecyclerView) findViewById(R.id.rv_promos_activas_ali);
        listaPromosActivasVIN = (RecyclerView) findViewById(R.id.rv_promos_activas_vin);
        listaPromosAgregadas = (RecyclerView) findViewById(R.id.rv_promos_agregadas);

        tvFindPdv = (AutoCompleteTextView) findViewById(R.id.tv_find_pdv);

        btnFindPdv = (ImageButton) findViewById(R.id.btn_find_pdv);
        btnSelectPdv = (ImageButton) findViewById(R.id.btn_select_pdv);
        // Select stays disabled until a search has run; findPdv enables it.
        btnSelectPdv.setEnabled(false);

        selectPromoAdd = (Spinner) findViewById(R.id.spinnerSelectPromo);
        // The spinner and the add button stay disabled until selectPdv, because addPromo needs
        // adapterADDED, which is created there.
        selectPromoAdd.setEnabled(false);
        btnAddManualPromo = (ImageButton) findViewById(R.id.btn_add_promo);
        btnOffline = (ImageView) findViewById(R.id.btn_offline_act);

        activacionOffline = (LinearLayout) findViewById(R.id.offlineLL);
        // Starts a blink animation on the offline area.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.blink_anim_2);
        activacionOffline.startAnimation(animation);


        btnAddManualPromo.setEnabled(false);
        // The gray tint marks the button as disabled; selectPdv clears the tint when it enables
        // the button.
        btnAddManualPromo.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);


        pdvName = (TextView) findViewById(R.id.pdvName);
        zonaName = (TextView) findViewById(R.id.zonaName);
        canalName = (TextView) findViewById(R.id.canalName);
        rutaName = (TextView) findViewById(R.id.rutaName);

        // Temporary report ID; selectPdv replaces it for each chosen PDV.
        idReporte = System.currentTimeMillis();

        promosReportadas = new JSONObject();
        promosActivadas = new ArrayList<>();

        Intent intent = getIntent();
        // Launch data arrives as a JSON string. A parse failure is only logged, which leaves the
        // banner, the submenu and submenuId unset.
        String value = intent.getStringExtra("data");

        try {
            data = new JSONObject(value);
            bannerUrl = data.getString("BANNER");
            bannerImage.url = bannerUrl;
            UiUtils.loadImageUrl(imageCache, bannerImage, bannerImage.url);

            subMenu = data.getJSONArray("SECUNDARIO");
            setSubMenu();
            // Selecting the first entry sets submenuId before the catalog is processed, so
            // setPromosToAdd knows which category to offer.
            clickMenu(0);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Created here because processPromos, called just below, clears and fills promosToSelect.
        pdvFinded = new ArrayList<>();
        pdvIdFinded = new ArrayList<>();
        promosToSelect = new ArrayList<>();
        promosIdToSelect = new ArrayList<>();

        // Uses the local catalog when it is fresh and readable. Otherwise it asks the server, and
        // getPromosResponse falls back to the local file of any age if that request fails.
        if (DataUtils.isFresh(context, localFilePromos, interval)) {
            JSONObject promos = DataUtils.getLocalData(context, localFilePromos);
            if (promos != null) {
                try {
                    processPromos(promos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                progress = UiUtils.showLoadingDataDialog(context);
                ServerClient.getPromosList(getPromosResponse);
            }
        } else {
            progress = UiUtils.showLoadingDataDialog(context);
            ServerClient.getPromosList(getPromosResponse);
        }


        promosToAdd = new JSONArray();


        try {
            // A malformed incidents string ends onCreate with a RuntimeException.
            jsonIncidencias = new JSONArray(prefs.getIncidencias());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Search button handler. Online, results arrive in searchResponse; offline, the lookup runs
     * against local data here and goes straight to handleSearchResults.
     */
    public void findPdv(View view) {
        String textFind = tvFindPdv.getText().toString().trim();
        if (!isOffline) {
            progress = UiUtils.showSendingDataDialog(context);

            ServerClient.searchPdvData(textFind, searchResponse);

        } else {
            // Offline data is loaded once and then kept. If no file exists, an alert is shown and
            // the method returns before the select button is enabled.
            if (offlineData == null) {
                JSONObject offline = DataUtils.getLocalData(context, localFileData);
                if (offline != null) {
                    offlineData = new OfflineData(offline);
                } else {
                    UiUtils.showErrorAlert(context, R.string.alerta, R.string.no_offline_data);
                    return;
                }
            }
            try {
                // The offline lookup yields at most one PDV. It is wrapped as {"RESULT":[...]} so
                // handleSearchResults treats both paths the same way, and null gives an empty
                // array and the not-found dialog.
                JSONObject pdv = offlineData.getPdv(textFind);
                JSONObject result;
                JSONArray pdvArray = new JSONArray();
                if (pdv != null)
                    pdvArray.put(pdv);
                result = new JSONObject();
                result.put("RESULT", pdvArray);

                handleSearchResults(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Online, this is enabled before results arrive; selectPdv checks pdvDataFinded itself.
        btnSelectPdv.setEnabled(true);

    }

    /**
     * Select button handler: checks the typed text against the last results, resets the report
     * state, fills the PDV header and category lists, then requests routes when online.
     */
    public void selectPdv(View view) {

        btnSelectPdv.setEnabled(false);
        // After a selection, tapping the field reopens the result list without a new search.
        tvFindPdv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvFindPdv.showDropDown();
            }
        });
        View focusedView = activity.getCurrentFocus();
        if (focusedView != null) {
            focusedView.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        if (pdvDataFinded == null || pdvDataFinded.length() == 0) {
            UiUtils.showErrorAlert(context, "No ha realizado una busqueda.", "Debe realizar la busqueda del PDV primero.");
            return;
        }
        String selected = tvFindPdv.getText().toString();

        if (selected.equals("")) {
            UiUtils.showErrorAlert(context, "No ha seleccionado ningún valor.", "Debe seleccionar un elemento de la lista de resultados.");
            return;
        }
        // Matches by display name, so with duplicate PDV names the first result wins; text typed
        // but not picked from the list gives -1.
        int index = pdvFinded.indexOf(selected);

        if (index < 0) {
            UiUtils.showErrorAlert(context, "Selección incorrecta.", "Debe seleccionar un elemento de la lista de resultados.");
            return;
        }

        idPdv = "";
        try {
            // Each PDV selection starts a new report: a new timestamp ID, and no reported,
            // activated or added promos.
            idReporte = System.currentTimeMillis();
            promosReportadas = new JSONObject();
            promosActivadas = new ArrayList<>();
            promosToAdd = new JSONArray();


            dataPDV = pdvDataFinded.getJSONObject(index);
            pdvName.setText(dataPDV.getString("PDV"));
            zonaName.setText(dataPDV.getString("ZONA"));
            canalName.setText(dataPDV.getString("CANAL"));
            rutas = new ArrayList<>();
            zonas = new ArrayList<>();
            // Shown until setPromosActivadas fills the route for the current category.
            rutaName.setText(" - ");
            idPdv = dataPDV.getString("ID");
            findViewById(R.id.info_pdv).setVisibility(View.VISIBLE);
            btnAddManualPromo.setEnabled(true);
            btnAddManualPromo.setColorFilter(null);


            promosCCRList = new ArrayList<>();
            promosCCRListID = new ArrayList<>();
            promosRYLList = new ArrayList<>();
            promosRYLListID = new ArrayList<>();
            promosALIList = new ArrayList<>();
            promosALIListID = new ArrayList<>();
            promosVINList = new ArrayList<>();
            promosVINListID = new ArrayList<>();

            // Placeholders make get(0..3) work offline or before the route reply. That reply
            // inserts real values at 0 to 3 and pushes these to 4 to 7.
            rutas.add(0, "-");
            rutas.add(1, "-");
            rutas.add(2, "-");
            rutas.add(3, "-");

            zonas.add(0, "-");
            zonas.add(1, "-");
            zonas.add(2, "-");
            zonas.add(3, "-");



            // Each PDV must carry all four category arrays; a missing one throws, is logged, and
            // leaves every later step here undone.
            JSONObject promociones = dataPDV.getJSONObject("PROMOCIONES");
            promosCCR = promociones.getJSONArray("CCR");
            promosRYL = promociones.getJSONArray("RYL");
            promosAlimentos = promociones.getJSONArray("ALIMENTOS");
            promosVinos = promociones.getJSONArray("VINOS");

            processPromos(promosCCR, promosCCRList, promosCCRListID);
            processPromos(promosRYL, promosRYLList, promosRYLListID);
            processPromos(promosAlimentos, promosALIList, promosALIListID);
            processPromos(promosVinos, promosVINList, promosVINListID);


            promosOffLine = reportsCache.getPromosReportedInPDV(idPdv);


            adapterCCR = new RFPromosAdapter(activity, promosCCR, promosOffLine);
            adapterRYL = new RFPromosAdapter(activity, promosRYL, promosOffLine);
            adapterALIM = new RFPromosAdapter(activity, promosAlimentos, promosOffLine);
            adapterVINOS = new RFPromosAdapter(activity, promosVinos, promosOffLine);

            // Shows only the current category's list and sets ruta and zona from the placeholders,
            // which display "-" without the no-route dialog.
            setPromosActivadas();
            listaPromosActivasCCR.setLayoutManager(new LinearLayoutManager(context));
            listaPromosActivasRYL.setLayoutManager(new LinearLayoutManager(context));
            listaPromosActivasALI.setLayoutManager(new LinearLayoutManager(context));
            listaPromosActivasVIN.setLayoutManager(new LinearLayoutManager(context));

            listaPromosActivasCCR.setAdapter(adapterCCR);
            listaPromosActivasRYL.setAdapter(adapterRYL);
            listaPromosActivasALI.setAdapter(adapterALIM);
            listaPromosActivasVIN.setAdapter(adapterVINOS);

            // Rebuilt now that the PDV's promo IDs exist, so catalog promos the PDV already has
            // are not offered again.
            setPromosToAdd();
            selectPromoAdd.setEnabled(true);

            // Hand-added promos use their own adapter over promosToAdd, which was emptied above
            // for the new report.
            adapterADDED = new RFPromosAdapter(activity, promosToAdd, promosOffLine);
            adapterADDED.setAdded(true);

            listaPromosAgregadas.setAdapter(adapterADDED);
            listaPromosAgregadas.setLayoutManager(new LinearLayoutManager(context));

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Online only: route and zone per category come from getPromosPDVResponse; offline they
        // stay "-".
        if (!isOffline) {
            progress = UiUtils.showSendingDataDialog(context);
            ServerClient.getPromosPDV(idPdv, prefs.getUserId(), getPromosPDVResponse);
        }
    }


    /**
     * Fills the given name and ID lists from the promo array. add(i, ...) puts item i at position
     * i, so the lists are expected to start empty; an entry missing PROMOCION or ID throws and
     * stops partway.
     */
    private void processPromos(JSONArray promos, ArrayList<String> list, ArrayList<Integer> listId) throws JSONException {
        for (int i = 0; i < promos.length(); i++) {
            JSONObject object = promos.getJSONObject(i);
            list.add(i, object.getString("PROMOCION"));
            listId.add(i, object.getInt("ID"));
        }
    }


    /**
     * Moves the promo chosen in the spinner from the catalog into the hand-added list, and removes
     * it from the spinner.
     */
    public void addPromo(View view) {

        String promo = (String) selectPromoAdd.getSelectedItem();
        if (promo.equals("Seleccionar")) {
            return;
        }
        // Turns the spinner position into a promosIdToSelect index. With entries
        // ["Seleccionar","A","B"] and promosIdToSelect [0,3], choosing "B" gives 2-1 = 1, which
        // maps to catalog index 3.
        int index = promosToSelect.indexOf(promo) - 1;
        try {
            String category = "CCR";
            if (submenuId.equals("2"))
                category = "RYL";
            if (submenuId.equals("3"))
                category = "ALIMENTOS";
            if (submenuId.equals("4"))
                category = "VINOS";


            JSONArray allPromos = promosList.getJSONArray(category);
            // promosIdToSelect holds catalog indices, so this fetches the promo's object from the
            // current category array.
            JSONObject promoData = allPromos.getJSONObject(promosIdToSelect.get(index));
            adapterADDED.addNewPromo(promoData);
            promosToSelect.remove(promo);
            adapterPromosToSelect = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, promosToSelect);
            selectPromoAdd.setAdapter(adapterPromosToSelect);
            // Removes the picked promo from the catalog array so later rebuilds of the spinner no
            // longer offer it; the put stores the same array back under its category.
            allPromos.remove(promosIdToSelect.get(index));

            promosList.put(category, allPromos);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new array without the given position and leaves the input untouched; [a,b,c] with
     * 1 gives [a,c]. Any index outside 0 to length-1, including every index on an empty array,
     * throws IndexOutOfBoundsException.
     */
    public static JSONArray removeAtJsonArrayIndex(JSONArray jsonArray, int indexToRemove) throws JSONException {
        if (indexToRemove < 0 || indexToRemove > jsonArray.length() - 1)
            throw new IndexOutOfBoundsException();

        JSONArray newJsonArray = new JSONArray();
        int l = jsonArray.length();
        for (int i = 0; i < l; i++) {
            if (i != indexToRemove)
                newJsonArray.put(jsonArray.get(i));
        }
        return newJsonArray;
    }

    /**
     * Rebuilds the "add promo" spinner for the current category. It offers catalog promos that are
     * not in any of the selected PDV's four lists, and records each one's catalog index.
     */
    private void setPromosToAdd() {
        promosToSelect.clear();
        promosIdToSelect.clear();
        promosToSelect.add(0, "Seleccionar");
        try {

            ArrayList<Integer> promosIds = new ArrayList<>();
            // Before any PDV is selected these lists are null, so no IDs are excluded and the
            // whole category is offered.
            if (promosCCRListID != null && promosRYLListID != null && promosALIListID != null && promosVINListID != null) {
                promosIds.addAll(promosCCRListID);
                promosIds.addAll(promosRYLListID);
                promosIds.addAll(promosALIListID);
                promosIds.addAll(promosVINListID);
            }

            String category = "CCR";
            if (submenuId.equals("2"))
                category = "RYL";
            if (submenuId.equals("3"))
                category = "ALIMENTOS";
            if (submenuId.equals("4"))
                category = "VINOS";

            // While the catalog has not loaded, promosList is null; the general catch then binds a
            // spinner holding only the prompt.
            JSONArray promos = promosList.getJSONArray(category);

            for (int i = 0; i < promos.length(); i++) {
                JSONObject promo = promos.getJSONObject(i);
                if (!promosIds.contains(promo.getInt("ID"))) {
                    promosToSelect.add(promo.getString("PROMOCION"));
                    // Stores the catalog index, not the ID, because addPromo looks the promo up by
                    // position.
                    promosIdToSelect.add(i);
                }
            }
            adapterPromosToSelect = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, promosToSelect);
            selectPromoAdd.setAdapter(adapterPromosToSelect);
        } catch (JSONException e) {
            // Both catches still bind the spinner to whatever was collected before the error.
            adapterPromosToSelect = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, promosToSelect);
            selectPromoAdd.setAdapter(adapterPromosToSelect);
            e.printStackTrace();
        } catch (Exception e) {
            adapterPromosToSelect = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, promosToSelect);
            selectPromoAdd.setAdapter(adapterPromosToSelect);
            e.printStackTrace();
        }

    }

    /**
     * Entry point for a catalog from the cache or the server: stores it and rebuilds the spinner.
     */
    public void processPromos(JSONObject promos) throws Exception{
        promosList = promos;
        setPromosToAdd();
    }

    /**
     * Handles the route request from selectPdv: fills the real route and zone per category, saves
     * the gallery permission, and warns when the PDV is off the user's route.
     */
    AsyncHttpResponseHandler getPromosPDVResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] _response) {

            if (ServerClient.validateResponse(context, _response)) {
                try {
                    String response = new String(_response, "UTF-8");
                    // The body goes through Html.fromHtml before parsing, so HTML entities in it
                    // become plain characters.
                    JSONObject result = new JSONObject(Html.fromHtml(response).toString());

                    // Each add at a fixed index shifts the "-" placeholders right; after eight
                    // inserts, rutas is [CCR, RYL, ALIMENTOS, VINOS, "-", "-", "-", "-"], and the
                    // same holds for zonas.
                    rutas.add(0, result.getJSONObject("RUTA_CCR").getString("RUTA"));
                    rutas.add(1, result.getJSONObject("RUTA_RYL").getString("RUTA"));
                    rutas.add(2, result.getJSONObject("RUTA_ALIMENTOS").getString("RUTA"));
                    rutas.add(3, result.getJSONObject("RUTA_VINOS").getString("RUTA"));

                    zonas.add(0, result.getJSONObject("RUTA_CCR").getString("ZONA"));
                    zonas.add(1, result.getJSONObject("RUTA_RYL").getString("ZONA"));
                    zonas.add(2, result.getJSONObject("RUTA_ALIMENTOS").getString("ZONA"));
                    zonas.add(3, result.getJSONObject("RUTA_VINOS").getString("ZONA"));

                    prefs.savePermisoGaleria(result.getString("PERMISOGALERIA"));
                    String ruta = prefs.getMiRuta();
                    Log.e("DEBUG - Ruta", ruta);
                    // The check covers every entry, placeholders included, against the route
                    // stored in preferences.
                    if (!rutas.contains(ruta)) {
                        UiUtils.showInfoDialog(context, "Atención", "El PDV seleccionado no forma parte de su ruta.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
                }
                // Runs after the try even when parsing stopped partway, so the labels show
                // whatever slots were filled.
                setPromosActivadas();
                setPromosToAdd();
            }
            progress.dismiss();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            progress.dismiss();
            // A failed request forces offline mode without a dialog.
            setOffline(null);
        }

    };
    /**
     * Handles the catalog request from onCreate.
     */
    AsyncHttpResponseHandler getPromosResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] _response) {

            if (ServerClient.validateResponse(context, _response)) {
                try {
                    String response = new String(_response, "UTF-8");
                    JSONObject result = new JSONObject(Html.fromHtml(response).toString());

                    // Saved before processing so a later start within the freshness limit can skip
                    // the request.
                    DataUtils.saveJsonObject(context, result, localFilePromos);

                    processPromos(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
                }
            }
            progress.dismiss();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            progress.dismiss();


            // On failure the local catalog of any age is used; if none exists, the spinner is not
            // rebuilt.
            JSONObject promos = DataUtils.getLocalData(context, localFilePromos);
            if (promos != null)
                try {
                    processPromos(promos);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
        }
    };

    /**
     * Handles the online PDV search from findPdv.
     */
    AsyncHttpResponseHandler searchResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] _response) {
            // Dismissed first, so an invalid reply also releases the screen.
            progress.dismiss();

            if (ServerClient.validateResponse(context, _response)) {
                try {
                    String response = new String(_response, "UTF-8");
                    JSONObject result = new JSONObject(Html.fromHtml(response).toString());


                    // Hides the keyboard so the result dropdown is not covered.
                    View focusedView = activity.getCurrentFocus();
                    if (focusedView != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                    }

                    handleSearchResults(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            progress.dismiss();
            // Offline is forced, so a new search runs against local data.
            setOffline(null);
            UiUtils.showErrorAlert(context, R.string.offline, R.string.offline_error);
        }
    };

    /**
     * Handles the reply to a no-implementada request sent from noImplementada.
     */
    AsyncHttpResponseHandler noImplementadaHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] _response) {

            if (ServerClient.validateResponse(context, _response)) {
                try {
                    String response = new String(_response, "UTF-8");
                    JSONObject result = new JSONObject(Html.fromHtml(response).toString());
                    String print = result.getString("RESULT");

                    // Flags are applied only when the user closes the success dialog.
                    UiUtils.showInfoDialog(context, "Exito", print, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {

                                // Only the current category's array is scanned, comparing IDs as
                                // strings, so a promo kept under another category is not flagged
                                // here.
                                switch (submenuId) {
                                    case "1":
                                        for (int posicion = 0; posicion < promosCCR.length(); posicion++) {
                                            if (promosCCR.getJSONObject(posicion).getString("ID").equals(promoNoImplementada)) {
                                                promosCCR.getJSONObject(posicion).put("NO_IMPLEMENTADA", 1);
                                            }
                                        }
                                        // A new adapter over the same array makes the list redraw
                                        // with the flag.
                                        adapterCCR = new RFPromosAdapter(activity, promosCCR, promosOffLine);
                                        listaPromosActivasCCR.setAdapter(adapterCCR);
                                        break;

                                    case "2":
                                        for (int posicion = 0; posicion < promosRYL.length(); posicion++) {
                                            if (promosRYL.getJSONObject(posicion).getString("ID").equals(promoNoImplementada)) {
                                                promosRYL.getJSONObject(posicion).put("NO_IMPLEMENTADA", 1);
                                            }
                                        }
                                        adapterRYL = new RFPromosAdapter(activity, promosRYL, promosOffLine);
                                        listaPromosActivasRYL.setAdapter(adapterRYL);
                                        break;
                                    case "3":
                                        for (int posicion = 0; posicion < promosAlimentos.length(); posicion++) {
                                            if (promosAlimentos.getJSONObject(posicion).getString("ID").equals(promoNoImplementada)) {
                                                promosAlimentos.getJSONObject(posicion).put("NO_IMPLEMENTADA", 1);
                                            }
                                        }
                                        adapterALIM = new RFPromosAdapter(activity, promosAlimentos, promosOffLine);
                                        listaPromosActivasALI.setAdapter(adapterALIM);
                                        break;
                                    case "4":
                                        for (int posicion = 0; posicion < promosVinos.length(); posicion++) {
                                            if (promosVinos.getJSONObject(posicion).getString("ID").equals(promoNoImplementada)) {
                                                promosVinos.getJSONObject(posicion).put("NO_IMPLEMENTADA", 1);
                                            }
                                        }
                                        adapterVINOS = new RFPromosAdapter(activity, promosVinos, promosOffLine);
                                        listaPromosActivasVIN.setAdapter(adapterVINOS);
                                        break;
                                }

                                // The same promo may also be in the hand-added list, so it is
                                // flagged there too.
                                for (int posicion = 0; posicion < promosToAdd.length(); posicion++) {
                                    if (promosToAdd.getJSONObject(posicion).getString("ID").equals(promoNoImplementada)) {
                                        promosToAdd.getJSONObject(posicion).put("NO_IMPLEMENTADA", 1);
                                    }
                                }

                                // Setting the same adapter again forces the added list to redraw.
                                listaPromosAgregadas.setAdapter(adapterADDED);
                                listaPromosAgregadas.setLayoutManager(new LinearLayoutManager(context));
                            } catch (Exception ignored) {

                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
                }
            }
            // The loading overlay shown by noImplementada is hidden on every reply.
            findViewById(R.id.loading_view).setVisibility(View.GONE);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
            findViewById(R.id.loading_view).setVisibility(View.GONE);
        }
    };


    /**
     * Replaces the previous results with those under RESULT and opens the dropdown of PDV names.
     */
    private void handleSearchResults(JSONObject result) throws JSONException {
        pdvFinded.clear();
        pdvIdFinded.clear();
        pdvDataFinded = result.getJSONArray("RESULT");
        // For no matches, the lists are already cleared and only the dialog is shown.
        if (pdvDataFinded.length() == 0) {
            UiUtils.showInfoDialog(context, "PDV no encontrado", "No se han encontrado puntos de venta con los datos ingresados.");
            return;
        }
        // Parsing stops at the first bad entry, so pdvFinded can be shorter than pdvDataFinded;
        // the entries it keeps still share indices with pdvDataFinded.
        try {
            for (int i = 0; i < pdvDataFinded.length(); i++) {
                JSONObject object = pdvDataFinded.getJSONObject(i);
                pdvFinded.add(i, object.getString("PDV"));
                pdvIdFinded.add(i, object.getInt("ID"));
            }
        } catch (Exception ignored) {
        }

        adapterPdv = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, pdvFinded);
        tvFindPdv.setAdapter(adapterPdv);
        tvFindPdv.showDropDown();
    }


    /**
     * Handles the online send of the final report from finalizarReporte.
     */
    AsyncHttpResponseHandler sendReportResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] _response) {
            // Dismissed for every reply, so an invalid one also frees the screen.
            progress.dismiss();

            if (ServerClient.validateResponse(context, _response)) {
                try {
                    String response = new String(_response, "UTF-8");
                    JSONObject result = new JSONObject(Html.fromHtml(response).toString());

                    String print = result.getString("RESULT");
                    // The screen closes once the user accepts the success dialog.
                    UiUtils.showInfoDialog(context, "Exito", print, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            progress.dismiss();

            // The report is not stored on failure. Because offline is now forced, finalizing again
            // takes the branch that saves it locally.
            setOffline(null);
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.offline_error);
        }
    };

    /**
     * Shows only the current category's list, sets its ruta and zona, then rebuilds the add
     * spinner for that category.
     */
    private void setPromosActivadas() {

        listaPromosActivasCCR.setVisibility(View.GONE);
        listaPromosActivasRYL.setVisibility(View.GONE);
        listaPromosActivasALI.setVisibility(View.GONE);
        listaPromosActivasVIN.setVisibility(View.GONE);

        // A submenu ID outside "1" to "4" leaves all four lists hidden.
        switch (submenuId) {
            case "1":
                listaPromosActivasCCR.setVisibility(View.VISIBLE);
                setRutaZonaActiva(0);
                break;
            case "2":
                listaPromosActivasRYL.setVisibility(View.VISIBLE);
                setRutaZonaActiva(1);
                break;
            case "3":
                listaPromosActivasALI.setVisibility(View.VISIBLE);
                setRutaZonaActiva(2);
                break;
            case "4":
                listaPromosActivasVIN.setVisibility(View.VISIBLE);
                setRutaZonaActiva(3);
                break;
        }
        setPromosToAdd();
    }

    /**
     * A null or empty route shows "-" and a no-active-route dialog. The "-" placeholder counts as
     * present, so it is shown without the dialog; a missing zone shows "-" silently.
     */
    private void setRutaZonaActiva(int index) {
        if (rutas.get(index) != null && !rutas.get(index).equals("")) {
            rutaName.setText(rutas.get(index));
        } else {
            rutaName.setText(" - ");
            UiUtils.showInfoDialog(context, "Atención", "No existe ninguna ruta activa para esta unidad.");
        }

        if (zonas.get(index) != null && !zonas.get(index).equals("")) {
            zonaName.setText(zonas.get(index));
        } else {
            zonaName.setText(" - ");
        }
    }


    /**
     * Opens the promo screen for one promo, passing the PDV, the current category's ruta and zona,
     * the report ID and the offline flag.
     */
    public void goToActivityReport(int index, JSONObject data, boolean added) {
        Intent reportActivity = new Intent(context, RF_PromocionActivity.class);
        try {
            reportActivity.putExtra("BANNER", bannerUrl);
            reportActivity.putExtra("promoData", data.toString());
            // submenuId "3" gives slot 2, the ALIMENTOS route; submenuId must parse as an integer
            // from 1 to 4.
            reportActivity.putExtra("RUTA", rutas.get(Integer.parseInt(submenuId) - 1));
            reportActivity.putExtra("ZONA", zonas.get(Integer.parseInt(submenuId) - 1));
            reportActivity.putExtra("pdvDataFinded", dataPDV.toString());
            reportActivity.putExtra("position", String.valueOf(index));
            reportActivity.putExtra("idReporte", String.valueOf(idReporte));
            reportActivity.putExtra("isOffline", isOffline);
            reportActivity.putExtra("IsAdded", added);

            // Sends back the cantidad stored for a promo already reported; "activada" uses the
            // same test, so both extras are added together.
            if (promosReportadas.has(data.getString("ID"))) {
                reportActivity.putExtra("cantidad", promosReportadas.getString(data.getString("ID")));
            }
            if (isPromoReported(data.getString("ID"))) {
                reportActivity.putExtra("activada", data.getString("ID"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Request code 200; onActivityResult tests only the result code.
        startActivityForResult(reportActivity, 200);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 200 with data means the promo screen saved a report.
        if (resultCode == 200) {
            if (data != null) {
                // Offline, only a message is shown; nothing is recorded in promosReportadas.
                if (isOffline) {
                    UiUtils.showInfoDialog(context, "Exito", "El reporte y las fotos se guardaron localmente, se enviarán la proxima vez que entres al app y tengas conexión a internet.");
                    return;
                }
                try {
                    String promo = data.getStringExtra("promo");
                    String cantidad = data.getStringExtra("cantidad");

                    // Records the promo as reported, so goToActivityReport passes cantidad and
                    // activada the next time it opens.
                    promosReportadas.put(promo, cantidad);


                    UiUtils.showInfoDialog(context, "Éxito", "Tu reporte se ha guardado con éxito. \n\nPara agilizar el proceso ahora las imagenes se enviarán en segundo plano, por favor no cierres la aplicación en los próximos minutos para permitir el envío de las imagenes.");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        // Result 500 undoes the most recent activation in the current category's adapter. The list
        // must hold at least one ID, because the last one is read.
        if (resultCode == 500) {
            String id = String.valueOf(promosActivadas.get(promosActivadas.size() - 1));

            switch (submenuId) {
                case "1":
                    adapterCCR.desactivarPromo(id);
                    break;
                case "2":
                    adapterRYL.desactivarPromo(id);
                    break;
                case "3":
                    adapterALIM.desactivarPromo(id);
                    break;
                case "4":
                    adapterVINOS.desactivarPromo(id);
                    break;
            }
            // Also cleared in the hand-added list, which may hold the same promo.
            adapterADDED.desactivarPromo(id);
        }
    }


    /**
     * Finish button handler: after confirmation, builds the report JSON and sends it, or stores it
     * when offline.
     */
    public void finalizarReporte(View view) {
        // idPdv stays null until a PDV selection passes validation.
        if (idPdv != null) {
            UiUtils.showAceptanceAlert(context, "Atención", "Está seguro que desea continuar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String userId = prefs.getUserId();

                    JSONObject finalizeReport = new JSONObject();
                    // PROMOS_PDV holds the IDs of all four of the PDV's own category lists.
                    ArrayList<Integer> promosId = new ArrayList<>();
                    promosId.addAll(promosCCRListID);
                    promosId.addAll(promosRYLListID);
                    promosId.addAll(promosALIListID);
                    promosId.addAll(promosVINListID);

                    JSONArray promosPdvReported = new JSONArray();
                    // EXTRAS holds the hand-added promo IDs, parsed from their string ID; an entry
                    // that fails is logged and skipped.
                    for (int i = 0; i < promosToAdd.length(); i++) {
                        try {
                            promosPdvReported.put(Integer.valueOf(promosToAdd.getJSONObject(i).getString("ID")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        finalizeReport.put("EXTRAS", promosPdvReported);
                        finalizeReport.put("ACTIVADAS", new JSONArray(promosActivadas));
                        finalizeReport.put("PROMOS_PDV", new JSONArray(promosId));
                        finalizeReport.put("REPORTE", idReporte);
                        finalizeReport.put("PDV", idPdv);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    // Offline, the report goes to the offline queue in preferences and the screen
                    // closes after the dialog.
                    if (isOffline) {

                        new UserPreferences(context).addOfflineReporte(finalizeReport);
                        UiUtils.showInfoDialog(context, "OFFLINE", "El reporte ha sido guardado, se enviará la proxima vez que ingreses al app y tengas internet.", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    } else {
                        progress = UiUtils.showSendingDataDialog(context);
                        ServerClient.saveRepoFotoPdv(String.valueOf(idReporte), userId, idPdv, finalizeReport.toString(), sendReportResponse);
                    }
                }
            }, null);
        } else {
            UiUtils.showErrorAlert(context, "Error", "No ha seleccionado ningún PDV para empezar el reporte..");
        }

    }

    /**
     * True once a promo screen has returned a result for this ID in the current report.
     */
    public boolean isPromoReported(String id) {
        return promosReportadas.has(id);
    }

    /**
     * The ID must parse as an integer, or NumberFormatException is thrown.
     */
    public boolean isPromoActivada(String id) {
        return promosActivadas.contains(Integer.parseInt(id));
    }

    /**
     * Adds at most once, keeping first-activation order.
     */
    public void activarPromo(String id) {
        if (!promosActivadas.contains(Integer.parseInt(id)))
            promosActivadas.add(Integer.parseInt(id));
    }

    public void desactivarPromo(String id) {
        if (promosActivadas.contains(Integer.parseInt(id))) {
            // The index is looked up first because remove with an int removes by position; with
            // [7,3] and id "3", index 1 is removed, leaving [7].
            int i = promosActivadas.indexOf(Integer.parseInt(id));
            promosActivadas.remove(i);
        }
    }

    /**
     * Shows a dialog asking why a promo was not implemented. On accept, it sends the chosen
     * incident with an optional reason and shows the loading overlay until noImplementadaHandler
     * answers.
     */
    public void noImplementada(String promoId, boolean added) {


        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_no_implementada);
        dialog.setTitle("");
        // A transparent window background lets the layout draw its own frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.show();

        EditText razon = (EditText) dialog.findViewById(R.id.editTextTextMultiLine_razon);

        Spinner incidenciaSpinner = dialog.findViewById(R.id.spinner_incidencia);

        ArrayList<String> incidencias = new ArrayList<>();
        try {
            // Filled in the same order as jsonIncidencias, so a spinner position is also an index
            // into it.
            for (int i = 0; i < jsonIncidencias.length(); i++) {
                    incidencias.add(jsonIncidencias.getJSONObject(i).getString("DESCRIPCION"));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, incidencias);
        incidenciaSpinner.setAdapter(adapter);

        incidenciaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
               // Only the exact text "Otro motivo" reveals the reason field. The field is cleared
               // on every selection, so text typed for an earlier choice is not sent.
               if(incidenciaSpinner.getItemAtPosition(position).equals("Otro motivo")){
                   razon.setVisibility(View.VISIBLE);
               }else{
                   razon.setVisibility(View.GONE);
               }
                razon.setText("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Button button_cancelar = (Button) dialog.findViewById(R.id.button_cancelar);
        button_cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button button_aceptar = (Button) dialog.findViewById(R.id.button_aceptar);
        button_aceptar.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                    try {
                        dialog.dismiss();
                        // Maps the spinner position back to the incident's ID.
                        String incident=jsonIncidencias.getJSONObject(incidenciaSpinner.getSelectedItemPosition()).getString("ID");

                        // Stored for noImplementadaHandler, which flags this promo once the server
                        // confirms.
                        promoNoImplementada = promoId;
                        findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
                        ServerClient.setPromoNoImplementada(promoId, idReporte, idPdv, prefs.getUserId(),incident,added,razon.getText().toString(), noImplementadaHandler);
                    }catch (JSONException e){
                        throw new RuntimeException(e);
                    }

            }
        });
    }


    // A null view means a request failed, so offline mode is forced on
    public void setOffline(View view) {
        // A forced switch shows no dialog and disables the offline area.
        if (view == null) {
            activacionOffline.setEnabled(false);
            isOffline = true;
            btnOffline.setImageResource(R.drawable.btnrf_si);
        } else {
            // A tap toggles the mode and tells the user which way it went.
            if (isOffline) {
                isOffline = false;

                btnOffline.setImageResource(R.drawable.btnrf_no);
                UiUtils.showInfoDialog(context, R.string.alerta, R.string.offline_desactivado);
            } else {
                isOffline = true;
                btnOffline.setImageResource(R.drawable.btnrf_si);
                UiUtils.showInfoDialog(context, R.string.alerta, R.string.offline_activado);
            }
        }
    }


    /**
     * Loads each present submenu button's off icon and caches its on icon. With fewer than four
     * entries, the missing buttons are hidden: fewer than two hides button2, fewer than three
     * hides the whole second row.
     */
    private void setSubMenu() {
        try {
            JSONObject reference = subMenu.getJSONObject(0);
            button1.url = reference.getString("ICON_OFF");
            UiUtils.loadImageUrl(imageCache, button1, button1.url);
            // Cached now so the highlighted icon can load from the cache when clickMenu selects
            // the entry.
            UiUtils.loadImageUrlToCache(imageCache, reference.getString("ICON_ON"));

            if (!menuSet)
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickMenu(0);
                    }
                });

            if (subMenu.length() > 1) {
                reference = subMenu.getJSONObject(1);
                button2.url = reference.getString("ICON_OFF");
                UiUtils.loadImageUrl(imageCache, button2, button2.url);
                UiUtils.loadImageUrlToCache(imageCache, reference.getString("ICON_ON"));

                if (!menuSet)
                    button2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickMenu(1);
                        }
                    });
            } else {
                // INVISIBLE keeps the button's space, so the first row's layout does not shift.
                button2.setVisibility(View.INVISIBLE);
            }

            if (subMenu.length() > 2) {
                reference = subMenu.getJSONObject(2);
                button3.url = reference.getString("ICON_OFF");
                UiUtils.loadImageUrl(imageCache, button3, button3.url);
                UiUtils.loadImageUrlToCache(imageCache, reference.getString("ICON_ON"));

                if (!menuSet)
                    button3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickMenu(2);
                        }
                    });

                if (subMenu.length() > 3) {
                    reference = subMenu.getJSONObject(3);
                    button4.url = reference.getString("ICON_OFF");
                    UiUtils.loadImageUrl(imageCache, button4, button4.url);
                    UiUtils.loadImageUrlToCache(imageCache, reference.getString("ICON_ON"));

                    if (!menuSet)
                        button4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clickMenu(3);
                            }
                        });
                } else {
                    button4.setVisibility(View.INVISIBLE);
                }
            } else {
                // With fewer than three entries, the whole second row is removed, and button4 with
                // it.
                line2.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Set even after a JSON error, so listeners are never attached twice.
        menuSet = true;
    }


    /**
     * Resets every submenu icon to off, selects the entry at this position, highlights its button
     * and refreshes the category view.
     */
    private void clickMenu(int position) {
        setSubMenu();
        UrlImageButton button;
        try {
            JSONObject reference = subMenu.getJSONObject(position);

            // From here on the entry's ID, not its position, decides the category.
            submenuId = reference.getString("ID");
            button = button1;
            if (position == 1) {
                button = button2;
            }
            if (position == 2) {
                button = button3;
            }
            if (position == 3) {
                button = button4;
            }

            button.url = reference.getString("ICON_ON");
            UiUtils.loadImageUrl(imageCache, button, button.url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // adapterCCR exists only after a PDV selection. Before that, selectPdv later builds
        // everything from the submenuId set here.
        if (adapterCCR != null) {
            setPromosActivadas();
        }
    }

    /**
     * Closes the screen without saving any report state.
     */
    private void salir() {
        this.finish();
    }
}
