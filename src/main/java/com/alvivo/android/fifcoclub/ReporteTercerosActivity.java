package com.alvivo.android.fifcoclub;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alvivo.android.fifcoclub.services.UploadPhotos_RT_Service;
import com.alvivo.android.fifcoclub.ui.RTPromosAdapter;
import com.alvivo.android.fifcoclub.ui.UrlImageView;
import com.alvivo.android.fifcoclub.utils.DataUtils;
import com.alvivo.android.fifcoclub.utils.ImageCache;
import com.alvivo.android.fifcoclub.utils.MoneyTextWatcher;
import com.alvivo.android.fifcoclub.utils.OfflineData;
import com.alvivo.android.fifcoclub.utils.ServerClient;
import com.alvivo.android.fifcoclub.utils.UiUtils;
import com.alvivo.android.fifcoclub.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.enums.EPickType;
import com.vansuita.pickimage.listeners.IPickClick;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback, but onMapReady only centres a map on a fixed marker; the point
 * stored for a PDV comes from MapsDialog in showMapDialog.
 */
public class ReporteTercerosActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Gate for the location cascade listeners. Each form sets it to false when it opens, and the
     * touch listener on the location spinners sets it to true. Selections made by code during
     * setup (setAdapter, or the setSelection calls in setInfoPdv) therefore do not rebuild the
     * canton and district lists.
     */
    private boolean started ;

    /**
     * Custom action bar view returned by UiUtils.setActionBar; its backButton child is wired to
     * salir.
     */
    private View actionBar;
    
    private final static int MY_CAMERA_PERMISSION_CODE = 100;
    private static final int GALLERY_REQUEST_CODE = 101;
    /**
     * Request code for cold-equipment camera shots. Facade and interior shots use local codes 2001
     * and 2002 instead, and onActivityResult tells the three apart by these values.
     */
    private static final int CAMERA_REQUEST = 1888;
    /**
     * Request code shared by every camera permission request on the form;
     * onRequestPermissionsResult checks for it.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 201;
    /**
     * "No" followed by "1" to "10", eleven entries filled in onCreate. The door and display
     * spinners share it, so position 0 always means "No" for them.
     */
    private ArrayList<String> opcionesNoCantidad;

    /**
     * Choices for the five portfolio spinners. setSelectedPortafolioSpinner restores a stored
     * value by looking up its text here, so the entries must match the strings the server saved.
     */
    private final ArrayList<String> opcionesSpinnerPortafolio = new ArrayList<>();
    private Spinner spinnerFiltroDistribuidor;
    /**
     * Labels for the search filter spinner, built once by setDistribuidoresFiltro with an empty
     * label in front.
     */
    private ArrayList<String> opcionesDistribuidorFiltro;

    /**
     * Photo source picker opened by the cold-equipment photo button; onActivityResult dismisses it
     * after a camera or gallery result.
     */
    private PickImageDialog pidDialog;

    /**
     * Maps a promotion ID (string key) to the quantity string that RT_PromocionActivity returned.
     * selectPdv resets it, and goToActivityReport reads it to prefill a promotion.
     */
    private JSONObject promosReportadas;

    /**
     * Absolute path of the last file made by createImageFile.
     */
    private String currentPhotoPath;
    private GoogleMap mMap;

    private static final String EXTRA_FILENAME = "com.alvivo.android.fifcoclub.EXTRA_FILENAME";
    private static final String FILENAME = "CameraContentDemo.jpeg";

    /**
     * File the last camera intent was told to write to. onActivityResult reads the picture back
     * from it, so only one capture can be pending at a time.
     */
    private File output;


    /**
     * The create or edit form dialog. Each opening builds a new one, and newPdvResponse dismisses
     * it after a successful save.
     */
    private AlertDialog alertInfoPdv;

    /**
     * Cascade spinners whose item lists sit in provinciasSet, cantonesSet and distritosSet. Each
     * list starts with a " " placeholder, so spinner position p matches index p-1 in the
     * localities JSON.
     */
    private Spinner spinnerProvincias, spinnerCanton, spinnerDistrito;
    private ArrayList provinciasSet, cantonesSet, distritosSet;
    private ArrayList<String> rutas, zonas;
    /**
     * Names last picked by the user in the cascade; the canton and district lookups use provincia
     * and canton.
     */
    private String provincia, canton, distrito;

    private Spinner spinnerDistribuidores, spinnerPatentado, spinnerBloqueFIFCO, spinnerPrimeraPosicion, spinnerCanales, spinnerTipoNegocio, spinnerOpcionesEF, spinnerRotulacion;
    private Spinner spinnerCerveza, spinnerAlimento, spinnerVino, spinnerDestilado, spinnerRefresco;
    private Spinner spinnerPuertasCC, spinnerPuertasDosPinos, spinnerPuertasCervezaCompetencia, spinnerTipoPuertasCerveza, spinnerPuertasPropiasCliente;
    private Spinner spinnerExhibicionesCerveza, spinnerExhibicionesAlimento, spinnerExhibicionesVino, spinnerExhibicionesDestilado, spinnerExhibicionesRefresco;
    private EditText montoCerveza, montoAlimento, montoVino, montoDestilado, montoRefresco;

    /**
     * Parsed offline PDV store, loaded lazily by findPdv the first time a search runs in offline
     * mode and kept afterwards.
     */
    private OfflineData offlineData;

    /**
     * Details of the selected PDV from infoPdvResponse. The edit form reads it, and it is cleared
     * after a successful save and on each new PDV selection so editarPdv fetches fresh data.
     */
    private JSONObject infoPdv;
    /**
     * Drop-down sources taken from the RESULT of the list request or from the localFileRTData
     * cache. localidades is an array of one-key objects, province to cantons to district names.
     */
    private JSONArray distribuidores, localidades, modelosEF, rotulacion;
    /**
     * Id lists that run parallel to the spinner option lists: position i in a spinner maps to
     * element i here, and the placeholder at position 0 maps to id 0.
     */
    private ArrayList<Integer> idsModelos, idsDistribuidores, idsRotulacion, idsTipoNegocio;
    /**
     * cantPlacas counts plate rows added through the two-argument addNuevaPlacaEF and drops when
     * such a row is deleted. tipoNegocioSelected is the id of the business type last chosen in the
     * form.
     */
    private int cantPlacas, tipoNegocioSelected;

    /**
     * Option lists built from the drop-down sources. Canal, rotulacion and distribuidor are built
     * only once per activity because their builders return early when the list already exists.
     */
    private ArrayList<String> opcionesCanal, opcionesTipoNegocio, opcionesRotulacion, opcionesDistribuidor;


    /**
     * While true, onBackPressed does nothing. showProgress sets it, hideProgress clears it, and
     * the confirm handlers set it before sending.
     */
    private boolean sendingReport = false;

    /**
     * Promotion names and IDs per business unit. selectPdv fills the CCR pair, and
     * finalizarReporte merges the ID list of any unit that is not null.
     */
    private ArrayList<String> promosVINList;
    private ArrayList<String> promosRYLList;
    private ArrayList<String> promosALIList;
    private ArrayList<String> promosCCRList;
 
    private ArrayList<Integer> promosVINListID;
    private ArrayList<Integer> promosRYLListID;

    private ArrayList<Integer> promosALIListID;
    private ArrayList<Integer> promosCCRListID;

    private boolean menuSet;
    private View buttonBack;
    /**
     * idPdv is the ID of the selected PDV: null before any selection, and briefly empty while
     * selectPdv reads a new row. bannerUrl comes from the launching intent.
     */
    private String idPdv, bannerUrl;
    private ImageCache imageCache;
    /**
     * data is the intent payload, nuevoPDV the form payload being built, and dataPDV the chosen
     * search result row that is passed to RT_PromocionActivity.
     */
    private JSONObject canales, data, nuevoPDV, dataPDV;

    /**
     * Base64 JPEGs for the facade and interior photos. They are empty while no photo is taken or
     * after a delete, and crearPdv rejects the form when either is empty.
     */
    private String fachadaFotoBase64, fotoInternaPDVBase64;



    /**
     * In the edit form a facade photo is required again only when the PDV came with one
     * (tieneFotoFachada) and the user deleted it (fotoFachadaIsEmpty).
     */
    private boolean tieneFotoFachada, fotoFachadaIsEmpty;

    /**
     * Root view of the current form; every form field, photo row and plate row is looked up inside
     * it.
     */
    private View layoutInfoPdv;

    /**
     * When true, searches use the local cache and reports are queued instead of posted. setOffline
     * changes it, and the network failure handlers force it on.
     */
    private boolean isOffline;
    private ImageView btnOffline;
    private LinearLayout activacionOffline, line2;

    /**
     * One list for the CCR promotions of the selected PDV plus the list of promotions added by
     * hand. The RYL, VIN and ALI views are looked up in onCreate.
     */
    private RecyclerView listaPromosActivasCCR, listaPromosActivasRYL, listaPromosActivasVIN, listaPromosActivasALI, listaPromosAgregadas;

    private UserPreferences prefs;

    private TextView distribuidorName, ejecutivoName, pdvName, rutaName;

    /**
     * Search field with autocomplete results, the search and select buttons, and the manual
     * promotion selector. The last three stay disabled until their step is reached.
     */
    private AutoCompleteTextView tvFindPdv;
    private ImageButton btnFindPdv, btnSelectPdv, btnAddManualPromo;
    private Spinner selectPromoAdd;

    /**
     * Promotion arrays per unit; selectPdv sets promosCCR from the PROMOCIONES array of the chosen
     * row.
     */
    private JSONArray promociones;

    private JSONArray promosCCR;
    private JSONArray promosVinos;
    private JSONArray promosRYL;
    private JSONArray promosAlimentos;

    private String submenuId;

    /**
     * adapterPromos shows the PDV's own promotions and adapterADDED the ones added by hand;
     * onActivityResult deactivates a promotion in both.
     */
    private RTPromosAdapter adapterPromos, adapterADDED;
    /**
     * promosList is the promotion catalogue from the RESULT array, and promosIdToSelect stores
     * indices into it. pdvDataFinded holds the last search results, and promosToAdd is the array
     * behind adapterADDED.
     */
    private JSONArray subMenu, promosList, pdvDataFinded, promosToAdd;

    /**
     * Blocking dialog for the current request; each network path that shows one dismisses it in
     * its handler.
     */
    private ProgressDialog progress;

    /**
     * pdvFinded and pdvIdFinded run parallel to pdvDataFinded. promosToSelect holds the selector
     * labels with "Seleccionar" first, and promosActivadas holds promotion IDs marked active.
     */
    private ArrayList<String> pdvPromos, pdvFinded, promosToSelect;
    private ArrayList<Integer> pdvPromosId, pdvIdFinded, promosActivadas, promosIdToSelect;

    /**
     * Adapters kept only so the spinners and autocomplete can be rebuilt after their lists change.
     */
    private ArrayAdapter<String> adapterPdv, adapterPdvPromos, adapterPromosAdded, adapterPromosToSelect;

    /**
     * The same activity kept as a Context and as a typed reference so anonymous listeners can
     * reach both.
     */
    private Context context;
    private ReporteTercerosActivity activity;

    /**
     * Report identifier: a millisecond timestamp taken in onCreate and again on each PDV
     * selection. It is passed to RT_PromocionActivity and sent with the finished report.
     */
    private long idReporte;

    /**
     * Cache file names read and written through DataUtils: the offline PDV store, the promotion
     * catalogue, and the drop-down lists.
     */
    private String localFileData = "offline_data";
    private String localFilePromos = "offline_promos_rt";
    private String localFileRTData = "offline_rt_data";
    /**
     * Freshness limit handed to DataUtils.isFresh for the catalogue file; when the file is not
     * fresh, onCreate refetches the catalogue.
     */
    private int interval = 21600;

    // Diálogo que muestra el mapa
    private MapsDialog mapa;


    /**
     * Handles the report post from finalizarReporte. On success the RESULT message is shown and
     * the activity finishes when it is acknowledged. On failure the screen switches to offline
     * mode, so pressing finish again queues the report instead of posting it.
     */
    AsyncHttpResponseHandler sendReportResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess ( int statusCode, Header[] headers, byte[] responseBody ) {
            // When ServerClient.validateResponse rejects the body, this handler only closes the
            // progress dialog.
            if ( !ServerClient.validateResponse ( context, responseBody ) ) {
                progress.dismiss ();
                return;
            }

            try {
                String response = new String ( responseBody, "UTF-8" );
                // Every handler here runs the body through Html.fromHtml before parsing, which
                // turns HTML entities into plain characters and drops tags, so the server may wrap
                // its JSON in markup.
                JSONObject data = new JSONObject ( Html.fromHtml ( response ).toString () );
                String msg = data.getString ( "RESULT" );
                UiUtils.showInfoDialog ( context, "Exito", msg, new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick ( DialogInterface dialog, int which ) {
                        ReporteTercerosActivity.this.finish ();
                    }
                } );
            } catch ( Exception e ) {
                e.printStackTrace ();
                UiUtils.showErrorAlert ( context, R.string.error_label, R.string.server_error_msg );
            }
            progress.dismiss ();
        }

        @Override
        public void onFailure ( int statusCode, Header[] headers, byte[] responseBody, Throwable error ) {
            progress.dismiss ();
            setOffline ( null );
            UiUtils.showErrorAlert ( context, R.string.error_label, R.string.offline_error );

        }
    };


    /**
     * Handles a per-PDV route request. It stores the route and zone of the four business units,
     * saves the gallery permission, and warns when the user's own route is not among them.
     */
    AsyncHttpResponseHandler getPromosPDVResponse = new AsyncHttpResponseHandler ( ) {

        @Override
        public void onSuccess ( int statusCode, Header[] headers, byte[] responseBody ) {
            if ( !ServerClient.validateResponse ( context, responseBody ) ) {
                progress.dismiss ();
                return;
            }

            try {
                String response = new String ( responseBody, "UTF-8" );
                JSONObject data = new JSONObject ( Html.fromHtml ( response ).toString () );

                // add(index, value) inserts rather than replaces, so a second response pushes the
                // earlier entries to positions 4 to 7. Positions 0 to 3 always hold the latest
                // values in CCR, RYL, ALIMENTOS, VINOS order, which setRutaZonaActiva relies on.
                rutas.add ( 0, data.getJSONObject ( "RUTA_CCR" ).getString ( "RUTA" ) );
                rutas.add ( 1, data.getJSONObject ( "RUTA_RYL" ).getString ( "RUTA" ) );
                rutas.add ( 2, data.getJSONObject ( "RUTA_ALIMENTOS" ).getString ( "RUTA" ) );
                rutas.add ( 3, data.getJSONObject ( "RUTA_VINOS" ).getString ( "RUTA" ) );

                zonas.add ( 0, data.getJSONObject ( "RUTA_CCR" ).getString ( "ZONA" ) );
                zonas.add ( 1, data.getJSONObject ( "RUTA_RYL" ).getString ( "ZONA" ) );
                zonas.add ( 2, data.getJSONObject ( "RUTA_ALIMENTOS" ).getString ( "ZONA" ) );
                zonas.add ( 3, data.getJSONObject ( "RUTA_VINOS" ).getString ( "ZONA" ) );


                prefs.savePermisoGaleria ( data.getString ( "PERMISOGALERIA" ) );
                String miRuta = prefs.getMiRuta ();
                Log.e ( "DEBUG - Ruta", miRuta );
                // The PDV is only flagged; the report can still go ahead when the user's route is
                // missing from the four.
                if ( !rutas.contains ( miRuta ) ) {
                    UiUtils.showInfoDialog ( context, "Atención", "El PDV seleccionado no forma parte de su ruta." );
                }

            } catch ( Exception e ) {
                e.printStackTrace ();
                UiUtils.showErrorAlert ( context, R.string.error_label, R.string.server_error_msg );
            }

            // Runs even after a parse error, so the promotion selector is always rebuilt from
            // whatever catalogue is loaded.
            setPromosActivadas ();
            setPromosToAdd ();
            progress.dismiss ();

        }

        @Override
        public void onFailure ( int statusCode, Header[] headers, byte[] responseBody, Throwable error ) {
            progress.dismiss ();
            setOffline ( null );

        }
    };

    /**
     * First link of the loading chain started in onCreate: it fetches the catalogue, caches it and
     * fills the selector, then requests the drop-down lists, whose handler closes the progress
     * dialog.
     */
    AsyncHttpResponseHandler getPromosResponse = new AsyncHttpResponseHandler () {

        @Override
        public void onSuccess ( int statusCode, Header[] headers, byte[] responseBody ) {
            if ( !ServerClient.validateResponse ( context, responseBody ) ) {
                // A rejected body still moves on to the list request so the form data gets loaded.
                ServerClient.getRTListasDesplegables ( getListasDesplegablesResponse );
                return;
            }

            try {
                String response = new String ( responseBody, "UTF-8" );
                JSONObject data = new JSONObject ( Html.fromHtml ( response ).toString () );
                // The body is cached before it is processed, so a later start within the freshness
                // window can skip this request.
                DataUtils.saveJsonObject ( context, data, localFilePromos );
                processPromos ( data );
            } catch ( Exception e ) {
                e.printStackTrace ();
                UiUtils.showErrorAlert ( context, R.string.error_label, R.string.server_error_msg );
            }

            ServerClient.getRTListasDesplegables ( getListasDesplegablesResponse );
        }

        @Override
        public void onFailure ( int statusCode, Header[] headers, byte[] responseBody, Throwable error ) {
            // On failure the next request is made with the same list handler, and the cached
            // catalogue is used whatever its age. When no cache file exists the selector keeps
            // only its placeholder.
            ServerClient.getRTTiposNegocio ( getListasDesplegablesResponse );
            JSONObject offlineData = DataUtils.getLocalData ( context, localFilePromos );
            if ( offlineData != null ) {
                try {
                    processPromos ( offlineData );
                } catch ( Exception e ) {
                    e.printStackTrace ();
                }
            }

        }
    };


    /**
     * Handles the drop-down lists. It caches the RESULT object, copies its five parts into fields
     * and fills the distributor filter. A missing key, or any other failure, switches the screen
     * to offline mode.
     */
    AsyncHttpResponseHandler getListasDesplegablesResponse = new AsyncHttpResponseHandler () {
        @Override
        public void onSuccess ( int statusCode, Header[] headers, byte[] responseBody ) {

            if ( !ServerClient.validateResponse ( context, responseBody ) ) {
                progress.dismiss ();
                return;
            }

            try {
                String info = new String ( responseBody, "UTF-8" );
                JSONObject data = new JSONObject ( Html.fromHtml ( info ).toString () );

                JSONObject data_result = data.getJSONObject ( "RESULT" );

                // Saved before the keys are read, so a cached copy exists even when a key below
                // turns out to be missing.
                DataUtils.saveJsonObject ( context, data_result, localFileRTData );

                canales = data_result.getJSONObject ( "CANALES" );
                localidades = data_result.getJSONArray ( "LOCALIDADES" );
                distribuidores = data_result.getJSONArray ( "DISTRIBUIDORES" );
                rotulacion = data_result.getJSONArray ( "ROTULACION" );
                modelosEF = data_result.getJSONArray ( "MODELOS" );

                setDistribuidoresFiltro ();

                progress.dismiss ();

            } catch ( Exception e ) {
                setOffline ( null );
                progress.dismiss ();
                e.printStackTrace ();
                UiUtils.showErrorAlert ( context, R.string.error_label, R.string.server_error_msg );
            }

        }

        @Override
        public void onFailure ( int statusCode, Header[] headers, byte[] responseBody, Throwable error ) {
            setOffline ( null );
            progress.dismiss ();
            UiUtils.showErrorAlert ( context, R.string.error_label, R.string.server_error_msg );
        }
    };

    /**
     * Handles the PDV search from findPdv. The progress dialog is closed before validation so it
     * never stays open on a rejected body.
     */
    AsyncHttpResponseHandler searchResponse = new AsyncHttpResponseHandler () {

        @Override
        public void onSuccess ( int statusCode, Header[] headers, byte[] responseBody ) {
            progress.dismiss ();

            if ( !ServerClient.validateResponse ( context, responseBody ) ) {
                return;
            }

            try {
                String response = new String ( responseBody, "UTF-8" );
                JSONObject data = new JSONObject ( Html.fromHtml ( response ).toString () );

                handleSearchResults ( data );
            } catch ( Exception e ) {
                e.printStackTrace ();
                UiUtils.showErrorAlert ( context, R.string.error_label, R.string.server_error_msg );
            }
        }

        @Override
        public void onFailure ( int statusCode, Header[] headers, byte[] responseBody, Throwable error ) {
            progress.dismiss ();
            setOffline ( null );
            UiUtils.showErrorAlert ( context, R.string.offline, R.string.offline_error );

        }
    };

    /**
     * Shared by the create and edit forms. On an OK RESULT it queues new cold-equipment photos,
     * closes the form and shows MESSAGE; any other RESULT keeps the form open with MESSAGE as the
     * error.
     */
    AsyncHttpResponseHandler newPdvResponse = new AsyncHttpResponseHandler () {

        @Override
        public void onSuccess ( int statusCode, Header[] headers, byte[] responseBody ) {
            try {

                if ( !ServerClient.validateResponse ( context, responseBody ) ) {
                    hideProgress ( layoutInfoPdv.findViewById ( R.id.progressBar ) );
                    return;
                }

                String response = new String ( responseBody, "UTF-8" );
                JSONObject data = new JSONObject ( Html.fromHtml ( response ).toString () );

                String msg, result;

                result = data.getString ( "RESULT" );
                msg = data.getString ( "MESSAGE" );

                if ( result.equals ( "OK" ) ) {

                    // fotosEquipoFrio holds only names of photos taken in this form session (the
                    // edit form starts it empty), so stored photos are not uploaded twice. The PDV
                    // code is used as the upload key.
                    if ( fotosEquipoFrio.length () > 0 ) {
                        ReporteTercerosActivity.this.sendPhotosRT ( nuevoPDV.getString ( "CodigoPdv" ), prefs.getUserId (), fotosEquipoFrio );
                    }

                    hideProgress ( layoutInfoPdv.findViewById ( R.id.progressBar ) );
                    alertInfoPdv.dismiss ();
                    UiUtils.showInfoDialog ( context, "Atención", msg );
                    // Cleared so the next editarPdv fetches the saved state from the server
                    // instead of reusing stale details.
                    infoPdv = null;
                } else {
                    hideProgress ( layoutInfoPdv.findViewById ( R.id.progressBar ) );
                    UiUtils.showErrorAlert ( context, "Error", msg );
                }

            } catch ( Exception e ) {
                e.printStackTrace ();
                hideProgress ( layoutInfoPdv.findViewById ( R.id.progressBar ) );
                UiUtils.showErrorAlert ( context, R.string.error_label, R.string.server_error_msg );
            }
        }

        @Override
        public void onFailure ( int statusCode, Header[] headers, byte[] responseBody, Throwable error ) {
            hideProgress ( layoutInfoPdv.findViewById ( R.id.progressBar ) );
            setOffline ( null );
            UiUtils.showErrorAlert ( context, R.string.offline, R.string.offline_error );

        }
    };

    /**
     * Handles the details request from editarPdv. An empty RESULT object means the server has no
     * details, and the form is not opened.
     */
    AsyncHttpResponseHandler infoPdvResponse = new AsyncHttpResponseHandler () {
        @Override
        public void onSuccess ( int statusCode, Header[] headers, byte[] responseBody ) {

            if ( !ServerClient.validateResponse ( context, responseBody ) ) {
                progress.dismiss ();
                return;
            }

            try {
                String response = new String ( responseBody, "UTF-8" );
                JSONObject data = new JSONObject ( Html.fromHtml ( response ).toString () );
                infoPdv = data.getJSONObject ( "RESULT" );
                if ( infoPdv.length () > 0 ) {
                    showInfoPdv ();
                } else {
                    UiUtils.showErrorAlert ( context, "Atención", "No existe información sobre el PDV" );
                }
            } catch ( Exception e ) {
                e.printStackTrace ();
                UiUtils.showErrorAlert ( context, R.string.error_label, R.string.server_error_msg );
            }

            progress.dismiss ();
        }

        @Override
        public void onFailure ( int statusCode, Header[] headers, byte[] responseBody, Throwable error ) {
            progress.dismiss ();
            setOffline ( null );
        }
    };


    /**
     * Wires the header, search and promotion views, then loads the catalogue and the drop-down
     * lists from cache or network. It must run before any form, since crearPdv and editarPdv
     * refuse to open while canales is null.
     */
    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );
        setContentView ( R.layout.activity_reporte_terceros );
        // The bar is shown first and then replaced by the custom view from UiUtils.setActionBar.
        getSupportActionBar ().show ();

        this.prefs = new UserPreferences ( this );

        // Barra de la aplicación

        this.actionBar = UiUtils.setActionBar ( getSupportActionBar (), getLayoutInflater (), true, this );
        this.buttonBack = actionBar.findViewById ( R.id.backButton );

        UiUtils.setBackActionBar ( this.actionBar, this );
        buttonBack.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                salir ();
            }
        }

        );



        this.context = this;
        this.activity = this;
        this.imageCache = new ImageCache ( this );


        final UrlImageView bannerImage = ( UrlImageView ) findViewById ( R.id.bannerImage );

        this.listaPromosActivasCCR = ( RecyclerView ) findViewById ( R.id.rv_promos_activas_ccr );
        this.listaPromosActivasRYL = ( RecyclerView ) findViewById ( R.id.rv_promos_activas_ryl );
        this.listaPromosActivasALI = ( RecyclerView ) findViewById ( R.id.rv_promos_activas_ali );
        this.listaPromosActivasVIN = ( RecyclerView ) findViewById ( R.id.rv_promos_activas_vin );
        this.listaPromosAgregadas = ( RecyclerView ) findViewById ( R.id.rv_promos_agregadas );

        this.tvFindPdv = ( AutoCompleteTextView ) findViewById ( R.id.tv_find_pdv );

        this.btnFindPdv = ( ImageButton ) findViewById ( R.id.btn_find_pdv );
        this.btnSelectPdv = ( ImageButton ) findViewById ( R.id.btn_select_pdv );
        // Enabled by findPdv after a search and disabled again while selectPdv works.
        this.btnSelectPdv.setEnabled ( false );

        this.selectPromoAdd = ( Spinner ) findViewById ( R.id.spinnerSelectPromo );
        // The manual promotion selector and its add button stay off until selectPdv loads a PDV,
        // since addPromo needs a selected PDV's lists.
        this.selectPromoAdd.setEnabled ( false );
        this.btnAddManualPromo = ( ImageButton ) findViewById ( R.id.btn_add_promo );
        this.btnOffline = ( ImageView ) findViewById ( R.id.btn_offline_act );
        this.activacionOffline = ( LinearLayout ) findViewById ( R.id.offlineLL );

        // The offline toggle area blinks from the start to draw attention to it.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.blink_anim_2);
        activacionOffline.startAnimation(animation);

        this.btnAddManualPromo.setEnabled ( false );
        this.btnAddManualPromo.setColorFilter ( Color.GRAY, PorterDuff.Mode.MULTIPLY );

        this.pdvName = ( TextView ) findViewById ( R.id.pdvName );
        this.distribuidorName = ( TextView ) findViewById ( R.id.distribuidorName );
        this.ejecutivoName = ( TextView ) findViewById ( R.id.ejecutivoName );
        this.rutaName = ( TextView ) findViewById ( R.id.rutaName );

        // A first report id so goToActivityReport has one even before selectPdv replaces it.
        this.idReporte = System.currentTimeMillis();

        this.promosReportadas = new JSONObject ();

        this.promosActivadas = new ArrayList<> ();

        // The launching intent must carry a JSON string with a BANNER url. If parsing fails the
        // banner stays empty and data stays unset.
        String info = getIntent ().getStringExtra ( "data" );
        try {
            this.data = new JSONObject ( info );
            this.bannerUrl = this.data.getString ( "BANNER" );
            bannerImage.url = this.bannerUrl;
            UiUtils.loadImageUrl ( imageCache, bannerImage, bannerImage.url );

        } catch ( JSONException e ) {
            e.printStackTrace ();
        }

        pdvFinded = new ArrayList<> ();
        pdvIdFinded = new ArrayList<> ();

        this.promosToSelect = new ArrayList<> ();
        this.promosIdToSelect = new ArrayList<> ();

        this.opcionesNoCantidad = new ArrayList<String> ();

        // Order matters: stored portfolio values are matched back to these positions by text.
        this.opcionesSpinnerPortafolio.add("No");
        this.opcionesSpinnerPortafolio.add("FIFCO");
        this.opcionesSpinnerPortafolio.add("Competencia");
        this.opcionesSpinnerPortafolio.add("FIFCO y Competencia");

        this.spinnerFiltroDistribuidor = (Spinner) findViewById(R.id.spinnerSelectDist);

        // Eleven entries: "No", then "1" to "10".
        opcionesNoCantidad.add ( "No" );
        for ( int i = 1 ; i < 11 ; i++ ) {
            opcionesNoCantidad.add ( String.valueOf ( i ) );
        }

        // Cache path: with a fresh catalogue file, the catalogue and the lists are each loaded
        // from their own cache file or fetched when that file is missing. With a stale catalogue
        // the fetch of the catalogue is started, and its handler also fetches the lists.
        if ( DataUtils.isFresh ( this.context, localFilePromos, interval ) ) {
            JSONObject localPromos = DataUtils.getLocalData ( this.context, localFilePromos );
            if ( localPromos != null ) {
                try {
                    processPromos ( localPromos );
                } catch ( Exception e ) {
                    e.printStackTrace ();
                }
            } else {
                // The catalogue file is missing although reported fresh; getPromosResponse also
                // requests the lists afterwards.
                progress = UiUtils.showLoadingDataDialog ( this.context );
                ServerClient.getRTPromosList ( getPromosResponse );
            }

            JSONObject localRTData = DataUtils.getLocalData ( this.context, localFileRTData );
            if ( localRTData != null ) {
                try {
                    this.canales = localRTData.getJSONObject ("CANALES" );
                    this.localidades = localRTData.getJSONArray ( "LOCALIDADES" );
                    this.distribuidores = localRTData.getJSONArray ( "DISTRIBUIDORES" );
                    this.rotulacion = localRTData.getJSONArray ( "ROTULACION" );
                    this.modelosEF = localRTData.getJSONArray ( "MODELOS" );

                    setDistribuidoresFiltro ();
                } catch ( Exception e ) {
                    e.printStackTrace ();
                }
            } else {
                // Only the lists are fetched here, since the catalogue came from cache.
                progress = UiUtils.showLoadingDataDialog ( this.context );
                ServerClient.getRTListasDesplegables ( getListasDesplegablesResponse );
            }

        } else {
            progress = UiUtils.showLoadingDataDialog ( this.context );
            ServerClient.getRTPromosList ( getPromosResponse );
        }

        // Created up front so addPromo and finalizarReporte work with an empty array before any
        // PDV is chosen.
        promosToAdd = new JSONArray ();
        adapterADDED = new RTPromosAdapter ( activity, promosToAdd );
        adapterADDED.setAdded ( true );
        listaPromosAgregadas.setAdapter ( adapterADDED );
        listaPromosAgregadas.setLayoutManager ( new LinearLayoutManager ( context ) );


    }

    /**
     * Opens the create-PDV form. It resets the per-form state, builds the option lists, wires
     * every spinner, photo, plate and map control, and on save validates the inputs and sends
     * nuevoPDV with rtCreateNewPdv.
     */
    public void crearPdv ( final View view ) {

        // Disables the pressed view for 2000 ms so a double tap cannot open two forms.
        view.setEnabled ( false );
        new Handler ().postDelayed ( new Runnable () {
            @Override
            public void run () {
                view.setEnabled ( true );
            }
        }, 2000 );

        // Keeps the location cascade listeners quiet until the user touches one of those spinners.
        started=false;

        // canales is null until the list request or its cache has loaded, and the form cannot be
        // filled without it.
        if ( isOffline || canales == null ) {
            UiUtils.showInfoDialog ( context, "Atención", "No es posible crear el pdv si se encuentra en modo Offline" );

        } else {
            alertInfoPdv = new AlertDialog.Builder ( context ).create ();
            layoutInfoPdv = getLayoutInflater ().inflate ( R.layout.layout_info_pdv_rt, null );

            ColorDrawable back = new ColorDrawable ( Color.TRANSPARENT );
            InsetDrawable inset = new InsetDrawable ( back, 20 );
            alertInfoPdv.getWindow ().setBackgroundDrawable ( inset );

            alertInfoPdv.setView ( layoutInfoPdv );
            alertInfoPdv.setCancelable ( false );
            // Per-form state is reset because these fields outlive the dialog and the edit form
            // uses the same ones.
            fachadaFotoBase64 = "";
            fotoInternaPDVBase64 = "";
            fotosEFLayout = ( LinearLayout ) layoutInfoPdv.findViewById ( R.id.layout_foto_equipo_frio );
            fotoFachadaLayout = ( LinearLayout ) layoutInfoPdv.findViewById ( R.id.layout_foto_Fachada );
            fotoInternaLayout = ( LinearLayout ) layoutInfoPdv.findViewById ( R.id.layout_foto_interna_PDV );
            nuevoPDV = new JSONObject ();
            fotosEquipoFrio = new JSONArray ();
            placasEquipoFrio = new JSONArray ();
            tipoNegocioSelected = 0;
            puntoPdv = null;
            cantPlacas = 0;

            try {
                // Each builder returns early when its option list already exists, so lists are
                // built from the data loaded first and kept for later forms.
                getDistribuidores ();
                getRotulacion ();
                getCanales ();

            } catch ( JSONException e ) {
                e.printStackTrace ();
                return;
            }

            montoCerveza = (EditText) layoutInfoPdv.findViewById(R.id.fieldMontoCerveza);
            montoAlimento = (EditText) layoutInfoPdv.findViewById(R.id.fieldMontoAlimento);
            montoVino = (EditText) layoutInfoPdv.findViewById(R.id.fieldMontoVino);
            montoDestilado = (EditText) layoutInfoPdv.findViewById(R.id.fieldMontoDestilado);
            montoRefresco = (EditText) layoutInfoPdv.findViewById(R.id.fieldMontoRefresco);

            // MoneyTextWatcher formats the input. currencyToDouble parses it back with the es-CR
            // locale at send time.
            montoCerveza.addTextChangedListener(new MoneyTextWatcher ( montoCerveza ));
            montoAlimento.addTextChangedListener(new MoneyTextWatcher ( montoAlimento ));
            montoVino.addTextChangedListener(new MoneyTextWatcher ( montoVino ));
            montoDestilado.addTextChangedListener(new MoneyTextWatcher ( montoDestilado ));
            montoRefresco.addTextChangedListener(new MoneyTextWatcher ( montoRefresco ));




            /* Configuramos los spinners */
            spinnerDistribuidores = ( Spinner ) layoutInfoPdv.findViewById ( R.id.selectDistribuidor );
            spinnerDistribuidores.setAdapter ( new ArrayAdapter ( context, android.R.layout.simple_spinner_dropdown_item, opcionesDistribuidor ) );


            // Raw list with "Si" at position 0; the save handler compares the selected text, not
            // the position.
            ArrayList opcionesSiNo = new ArrayList ();
            opcionesSiNo.add ( "Si" );
            opcionesSiNo.add ( "No" );

            spinnerPatentado = ( Spinner ) layoutInfoPdv.findViewById ( R.id.selectPatentado );
            spinnerPatentado.setAdapter ( new ArrayAdapter ( context, android.R.layout.simple_spinner_dropdown_item, opcionesSiNo ) );

            spinnerBloqueFIFCO = ( Spinner ) layoutInfoPdv.findViewById ( R.id.selectBloqueFIFCO );
            spinnerBloqueFIFCO.setAdapter ( new ArrayAdapter ( context, android.R.layout.simple_spinner_dropdown_item, opcionesSiNo ) );

            spinnerPrimeraPosicion = ( Spinner ) layoutInfoPdv.findViewById ( R.id.selectPrimeraPosicion );
            spinnerPrimeraPosicion.setAdapter ( new ArrayAdapter ( context, android.R.layout.simple_spinner_dropdown_item, opcionesSiNo ) );


            spinnerCanales = ( Spinner ) layoutInfoPdv.findViewById ( R.id.selectCanal );
            spinnerCanales.setAdapter ( new ArrayAdapter ( context, android.R.layout.simple_spinner_dropdown_item, opcionesCanal ) );

            spinnerTipoNegocio = ( Spinner ) layoutInfoPdv.findViewById ( R.id.selectTipoNegocio );
            // Keeps tipoNegocioSelected in step with the spinner; the save handler reads the id
            // again from the selected position.
            spinnerTipoNegocio.setOnItemSelectedListener ( new AdapterView.OnItemSelectedListener () {
                @Override
                public void onItemSelected ( AdapterView<?> parent, View view, int position, long id ) {
                    tipoNegocioSelected = idsTipoNegocio.get ( position );
                    Log.e ( "TipoNegocio", "# " + tipoNegocioSelected );
                }

                @Override
                public void onNothingSelected ( AdapterView<?> parent ) {

                }
            } );

            // Rebuilds the business-type list for the chosen channel. This listener is not gated
            // by started, so the first selection after setAdapter fills the business types.
            spinnerCanales.setOnItemSelectedListener ( new AdapterView.OnItemSelectedListener () {
                @Override
                public void onItemSelected ( AdapterView<?> parent, View view, int position, long id ) {
                    try {
                        processTipoNegocios ( canales, opcionesCanal.get ( position ) );
                        spinnerTipoNegocio.setAdapter ( new ArrayAdapter ( context, android.R.layout.simple_spinner_dropdown_item, opcionesTipoNegocio ) );
                    } catch ( JSONException e ) {
                        e.printStackTrace ();
                    }
                }

                @Override
                public void onNothingSelected ( AdapterView<?> parent ) {

                }
            } );


            spinnerProvincias = ( Spinner ) layoutInfoPdv.findViewById ( R.id.selectProvincia );
            spinnerCanton = ( Spinner ) layoutInfoPdv.findViewById ( R.id.selectCanton );
            spinnerDistrito = ( Spinner ) layoutInfoPdv.findViewById ( R.id.selectDistrito );

            /* listeners*/
            View.OnTouchListener spinnersSetter = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                 v.onTouchEvent(event);
                    started = true;
                    return false;
                }
            };


            spinnerProvincias.setOnTouchListener(spinnersSetter);
            spinnerCanton.setOnTouchListener(spinnersSetter);
            spinnerDistrito.setOnTouchListener(spinnersSetter);


                /* Spinner listeners for  changes*/

            spinnerProvincias.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Position 0 is the " " placeholder, so the cantons of the province at
                    // position p are read from index p-1. For example, position 3 reads localities
                    // index 2.
                    if (started) {
                        /*Fill the city based on selected state */
                        provincia = (String) provinciasSet.get(position);
                        // Choosing the blank province clears the dependent spinners so no stale
                        // canton or district stays selectable.
                        if (provincia.equals(" ")) {
                            spinnerCanton.setAdapter(null);
                            spinnerDistrito.setAdapter(null);
                        } else {
                            try {
                                setCantones(position - 1, provincia);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            spinnerCanton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    /*Fill the Locality name based selected state and city*/
                    if (started) {
                        // The district list is rebuilt from the spinners' current positions inside
                        // setDistritos.
                        canton = (String) cantonesSet.get(position);
                        try {
                            setDistritos(provincia, canton);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            spinnerDistrito.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if (started) {
                        distrito = (String) distritosSet.get(position);
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });









            // Must run before the door listener below, which needs
            // spinnerPuertasCervezaCompetencia set by inicializaSpinnerPuertasEquipoFrio.
            inicializaSpinnerPortafolio();


            inicializaSpinnerPuertasEquipoFrio();



            inicializaSpinnerExhibiciones();


            spinnerPuertasCervezaCompetencia.setOnItemSelectedListener ( new AdapterView.OnItemSelectedListener () {
                @Override
                public void onItemSelected ( AdapterView<?> parent, View view, int position, long id ) {
                    // Position 0 of opcionesNoCantidad is "No", so the door-type row is shown only
                    // when one or more competitor doors are chosen.
                    if ( opcionesNoCantidad.get ( position ).equals ( "No" ) ) {
                        layoutInfoPdv.findViewById ( R.id.layoutTipoPuertasCervezaCompetencia ).setVisibility ( View.GONE );
                    } else {
                        layoutInfoPdv.findViewById ( R.id.layoutTipoPuertasCervezaCompetencia ).setVisibility ( View.VISIBLE );
                    }
                }

                @Override
                public void onNothingSelected ( AdapterView<?> parent ) {

                }
            } );



            final ArrayList opcionesEquipoFrio = new ArrayList ();
            opcionesEquipoFrio.add ( "Si" );
            opcionesEquipoFrio.add ( "No" );

            spinnerOpcionesEF = ( Spinner ) layoutInfoPdv.findViewById ( R.id.spinnerEquipoFrio );
            spinnerOpcionesEF.setAdapter ( new ArrayAdapter ( context, android.R.layout.simple_spinner_dropdown_item, opcionesEquipoFrio ) );
            spinnerOpcionesEF.setOnItemSelectedListener ( new AdapterView.OnItemSelectedListener () {
                @Override
                public void onItemSelected ( AdapterView<?> parent, View view, int position, long id ) {
                    // The plate and photo sections are only visible, and only validated, while the
                    // answer is "Si".
                    if ( opcionesEquipoFrio.get ( position ).equals ( "Si" ) ) {
                        layoutInfoPdv.findViewById ( R.id.layout_equipo_frio ).setVisibility ( View.VISIBLE );
                        layoutInfoPdv.findViewById ( R.id.layout_foto_equipo_frio ).setVisibility ( View.VISIBLE );

                    } else {
                        layoutInfoPdv.findViewById ( R.id.layout_equipo_frio ).setVisibility ( View.GONE );
                        layoutInfoPdv.findViewById ( R.id.layout_foto_equipo_frio ).setVisibility ( View.GONE );
                    }
                }

                @Override
                public void onNothingSelected ( AdapterView<?> parent ) {

                }
            } );

            ( ( ImageView ) layoutInfoPdv.findViewById ( R.id.btn_cancelar ) ).setOnClickListener ( new View.OnClickListener () {
                @Override
                public void onClick ( View v ) {
                    alertInfoPdv.dismiss ();
                }
            } );


            ( ( ImageView ) layoutInfoPdv.findViewById ( R.id.btn_foto_equipofrio ) ).setOnClickListener ( new View.OnClickListener () {
                @Override
                public void onClick ( View v ) {
                    // The picker lets the user take a new cold-equipment photo or pick one from
                    // the gallery; both results return to onActivityResult, which dismisses the
                    // picker.
                    pidDialog = PickImageDialog.build ( new PickSetup ()
                            .setPickTypes ( EPickType.CAMERA, EPickType.GALLERY )
                    ).setOnClick ( new IPickClick () {
                        @Override
                        public void onGalleryClick () {
                            pickFromGallery ();
                        }

                        @Override
                        public void onCameraClick () {
                            // Capture needs both CAMERA and WRITE_EXTERNAL_STORAGE.
                            if ( ContextCompat.checkSelfPermission ( context,
                                    Manifest.permission.CAMERA )
                                    == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission ( context,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE )
                                    == PackageManager.PERMISSION_GRANTED ) {
                                dispatchTakePictureIntent ();
                            } else {
                                // After a grant, onRequestPermissionsResult starts the
                                // cold-equipment capture, whichever photo button asked for it.
                                ActivityCompat.requestPermissions ( activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA_PERMISSION );
                            }
                        }
                    } ).show ( activity );
                }
            } );

            ( ( ImageView ) layoutInfoPdv.findViewById ( R.id.btn_foto_fachada_PDV ) ).setOnClickListener ( new View.OnClickListener () {
                @Override
                public void onClick ( View v ) {

                    if ( ContextCompat.checkSelfPermission ( context,
                            Manifest.permission.CAMERA )
                            == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission ( context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE )
                            == PackageManager.PERMISSION_GRANTED ) {

                        // A facade capture returns to onActivityResult under code 2001.
                        takePictureFachada ();
                    } else {
                        ActivityCompat.requestPermissions ( activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA_PERMISSION );
                    }

                }
            } );

            ( ( ImageView ) layoutInfoPdv.findViewById ( R.id.btn_foto_interna_PDV ) ).setOnClickListener ( new View.OnClickListener () {
                @Override
                public void onClick ( View v ) {

                    if ( ContextCompat.checkSelfPermission ( context,
                            Manifest.permission.CAMERA )
                            == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission ( context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE )
                            == PackageManager.PERMISSION_GRANTED ) {

                        // An interior capture returns to onActivityResult under code 2002.
                        takePictureFotoInternaPDV ();
                    } else {
                        ActivityCompat.requestPermissions ( activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA_PERMISSION );
                    }

                }
            } );



            ( ( ImageView ) layoutInfoPdv.findViewById ( R.id.btn_ubicar_en_mapa ) ).setOnClickListener ( new View.OnClickListener () {
                @Override
                public void onClick ( View view ) {
                    showMapDialog ();
                }
            } );


            // Each tap adds one more editable plate row to the cold-equipment section.
            final ImageView btnAgregarPlacaEF = ( ImageView ) layoutInfoPdv.findViewById ( R.id.btn_agregar_placa_ef );
            final ViewGroup layoutEF = ( ViewGroup ) layoutInfoPdv.findViewById ( R.id.layout_equipo_frio );
            btnAgregarPlacaEF.setOnClickListener ( new View.OnClickListener () {
                @Override
                public void onClick ( View view ) {
                    View placa = activity.getLayoutInflater ().inflate ( R.layout.layout_placa_equipofrio, null );
                    try {
                        addNuevaPlacaEF ( placa, layoutEF );
                    } catch ( JSONException e ) {
                        e.printStackTrace ();
                    }
                }
            } );


            // One empty plate row is added at open, so cantPlacas starts at 1 and that row must be
            // verified or deleted before a "Si" form can be saved.
            View placa = activity.getLayoutInflater ().inflate ( R.layout.layout_placa_equipofrio, null );
            try {
                addNuevaPlacaEF ( placa, layoutEF );
            } catch ( JSONException e ) {
                e.printStackTrace ();
            }

            ( ( ImageView ) layoutInfoPdv.findViewById ( R.id.btn_guardar ) ).setOnClickListener ( new View.OnClickListener () {
                @Override
                public void onClick ( View view ) {

                   // Read at tap time and captured by the confirmation listener, so edits made
                   // while the confirm dialog is open are not sent.
                   String nombrePdv = ( (EditText)layoutInfoPdv.findViewById ( R.id.fieldNombrePdv ) ).getText ().toString ().trim ();
                    String codigoPdv = ( (EditText)layoutInfoPdv.findViewById ( R.id.fieldCodigoPdv ) ).getText ().toString ().trim ();
                    String direccion = ( (EditText)layoutInfoPdv.findViewById ( R.id.fieldDireccion ) ).getText ().toString ().trim ();


                    StringBuilder errores = new StringBuilder ();

                    // All three text fields are required when creating.
                    if ( nombrePdv.equals ( "" ) || codigoPdv.equals ( "" ) || direccion.equals ( "" ) ) {
                        errores.append ( "\n- Debes completar todos los campos de texto para poder continuar." );
                    }

                    // An empty string means no photo was taken, or the photo was deleted.
                    if ( fachadaFotoBase64.equals ( null ) || fachadaFotoBase64.equals ( "" ) ) {
                        errores.append ( "\n- Debes agregar una foto de la fachada del PDV." );
                    }

                    if ( fotoInternaPDVBase64.equals ( null ) || fotoInternaPDVBase64.equals ( "" ) ) {
                        errores.append ( "\n- Debes agregar una foto interna del PDV." );
                    }

                    // Position 0 of the distributor spinner is the "Seleccionar" placeholder.
                    if ( spinnerDistribuidores.getSelectedItem ().equals ( "Seleccionar" ) ) {
                        errores.append ( "\n- Debes seleccionar un distribuidor." );
                    }

                    if ( spinnerTipoNegocio.getSelectedItem ().equals ( "Seleccionar" ) ) {
                        errores.append ( "\n- Debes seleccionar un tipo de negocio." );
                    }

                    // " " is the placeholder of each cascade level.
                    if ( spinnerProvincias.getSelectedItem ().equals ( " " ) || spinnerCanton.getSelectedItem ().equals ( " " ) || spinnerDistrito.getSelectedItem ().equals ( " " ) ) {
                        errores.append ( "\n- Debes seleccionar una Provincia, Cantón y Distrito." );
                    }

                    if ( puntoPdv == null ) {
                        errores.append ( "\n- No has seleccionado una ubicación en el mapa para el PDV." );
                    }

                    // Example with "Si": two plate rows but only one verified gives cantPlacas 2
                    // and one entry in placasEquipoFrio, so the verification error is added.
                    if ( spinnerOpcionesEF.getSelectedItem ().equals ( "Si" ) ) {
                        if ( cantPlacas == 0 ) {
                            errores.append ( "\n- Debes agregar al menos una placa de equipo frío." );
                        }

                        if ( cantPlacas > placasEquipoFrio.length () ) {
                            errores.append ( "\n- Todas las placas de equipo frío agregadas deben estar verificadas." );
                        }

                        if ( fotosEquipoFrio.length () < 1 ) {
                            errores.append ( "\n- Debes ajuntar al menos una foto de los equipos frios." );
                        }

                    }



                    // An empty builder means every check passed; otherwise the messages are shown
                    // together, one per line.
                    if ( errores.toString ().equals ( "" ) ) {
                        // The confirmation goes through UiUtils.showErrorAlert with a listener;
                        // the payload is built only after the user accepts.
                        UiUtils.showErrorAlert ( context, "Atención", "¿Está seguro que desea enviar el formulario?", new DialogInterface.OnClickListener () {
                            @Override
                            public void onClick ( DialogInterface dialog, int which ) {
                                try {
                                    showProgress ( layoutInfoPdv.findViewById ( R.id.progressBar ) );
                                    // Blocks the back button until newPdvResponse runs
                                    // hideProgress.
                                    sendingReport = true;
                                    nuevoPDV.put ( "NombrePDV", nombrePdv );
                                    nuevoPDV.put ( "CodigoPdv", codigoPdv );

                                    // Positions map to ids through the parallel lists; validation
                                    // has already ruled out the placeholder id 0.
                                    int indexDis = idsDistribuidores.get ( spinnerDistribuidores.getSelectedItemPosition () );
                                    int indexTipoNegocio = idsTipoNegocio.get ( spinnerTipoNegocio.getSelectedItemPosition () );
                                    nuevoPDV.put ( "Distribuidor", indexDis );
                                    nuevoPDV.put ( "TipoNegocio", indexTipoNegocio );

                                    // Yes/No answers are sent as 1/0.
                                    if ( spinnerPatentado.getSelectedItem ().equals ( "Si" ) ) {
                                        nuevoPDV.put ( "Patentado", 1 );
                                    } else {
                                        nuevoPDV.put ( "Patentado", 0 );
                                    }

                                    nuevoPDV.put ( "Provincia", (String)spinnerProvincias.getSelectedItem () );
                                    nuevoPDV.put ( "Canton", (String)spinnerCanton.getSelectedItem () );
                                    nuevoPDV.put ( "Distrito", (String)spinnerDistrito.getSelectedItem () );
                                    nuevoPDV.put ( "Lat", puntoPdv.latitude );
                                    nuevoPDV.put ( "Lon", puntoPdv.longitude );
                                    nuevoPDV.put ( "Direccion", direccion );

                                    nuevoPDV.put ( "FachadaPDVBase64", fachadaFotoBase64 );

                                    nuevoPDV.put ( "FotoInternaPDVBase64", fotoInternaPDVBase64 );

                                    nuevoPDV.put ( "PortafolioCerveza", spinnerCerveza.getSelectedItem ().toString () );
                                    nuevoPDV.put ( "PortafolioAlimento", spinnerAlimento.getSelectedItem ().toString () );
                                    nuevoPDV.put ( "PortafolioVino", spinnerVino.getSelectedItem ().toString () );
                                    nuevoPDV.put ( "PortafolioDestilado", spinnerDestilado.getSelectedItem ().toString () );
                                    nuevoPDV.put ( "PortafolioRefresco", spinnerRefresco.getSelectedItem ().toString () );

                                    nuevoPDV.put ( "PuertasCC", spinnerPuertasCC.getSelectedItem ().toString () );
                                    nuevoPDV.put ( "PuertasDosPinos", spinnerPuertasDosPinos.getSelectedItem ().toString () );
                                    nuevoPDV.put ( "PuertasCervezaCompetencia", spinnerPuertasCervezaCompetencia.getSelectedItem ().toString () );
                                    nuevoPDV.put ( "PuertasTipoCervezaCompetencia", spinnerTipoPuertasCerveza.getSelectedItem ().toString () );
                                    nuevoPDV.put ( "PuertasPropiasClientes", spinnerPuertasPropiasCliente.getSelectedItem ().toString () );


                                    if ( spinnerPrimeraPosicion.getSelectedItem ().equals ( "Si" ) ) {
                                        nuevoPDV.put ( "PrimeraPosicion", 1 );
                                    } else {
                                        nuevoPDV.put ( "PrimeraPosicion", 0 );
                                    }

                                    if ( spinnerBloqueFIFCO.getSelectedItem ().equals ( "Si" ) ) {
                                        nuevoPDV.put ( "BloqueFIFCO", 1 );
                                    } else {
                                        nuevoPDV.put ( "BloqueFIFCO", 0 );
                                    }

                                    // Verified plates are sent only when the store has cold
                                    // equipment; otherwise an empty array is sent.
                                    if ( spinnerOpcionesEF.getSelectedItem ().equals ( "Si" ) ) {
                                        nuevoPDV.put ( "Placas", placasEquipoFrio );

                                    } else {
                                        nuevoPDV.put ( "Placas", new JSONArray () );
                                    }

                                    nuevoPDV.put ( "ExhibicionesCerveza", spinnerExhibicionesCerveza.getSelectedItem ().toString () );
                                    nuevoPDV.put ( "ExhibicionesAlimento", spinnerExhibicionesAlimento.getSelectedItem ().toString () );
                                    nuevoPDV.put ( "ExhibicionesVino", spinnerExhibicionesVino.getSelectedItem ().toString () );
                                    nuevoPDV.put ( "ExhibicionesDestilado", spinnerExhibicionesDestilado.getSelectedItem ().toString () );
                                    nuevoPDV.put ( "ExhibicionesRefresco", spinnerExhibicionesRefresco.getSelectedItem ().toString () );


                                    // Amounts are optional and empty fields are left out. One
                                    // ParseException skips every amount after the failing field,
                                    // since all five share this try block.
                                    try {
                                        if ( !montoCerveza.getText ().toString ().equals ( "" ) ) {
                                            nuevoPDV.put ( "MontoSemanalCompraCerveza", currencyToDouble(montoCerveza.getText ().toString (),new Locale ( "es", "CR") ));
                                        }
                                        if ( !montoAlimento.getText ().toString ().equals ( "" ) ) {
                                            nuevoPDV.put ( "MontoSemanalCompraAlimento", currencyToDouble( montoAlimento.getText ().toString (),new Locale ( "es", "CR")));

                                        }
                                        if ( !montoVino.getText ().toString ().equals ( "" ) ) {
                                            nuevoPDV.put ( "MontoSemanalCompraVino", currencyToDouble(montoVino.getText ().toString (),new Locale ( "es", "CR")) );
                                        }
                                        if ( !montoDestilado.getText ().toString ().equals ( "" ) ) {
                                            nuevoPDV.put ( "MontoSemanalCompraDestilado", currencyToDouble(montoDestilado.getText ().toString (),new Locale ( "es", "CR")) );
                                        }
                                        if ( !montoRefresco.getText ().toString ().equals ( "" ) ) {
                                            nuevoPDV.put ( "MontoSemanalCompraRefresco", currencyToDouble(montoRefresco.getText ().toString (),new Locale ( "es", "CR")) );

                                        }
                                    } catch ( ParseException e ) {
                                        e.printStackTrace ();
                                    }


                                    Log.e ( "DEBUG", nuevoPDV.toString () );

                                    prefs = new UserPreferences ( context );
                                    // The server reply is handled by newPdvResponse, which closes
                                    // the form on success.
                                    ServerClient.rtCreateNewPdv ( nuevoPDV, prefs.getUserId (), newPdvResponse );

                                } catch ( JSONException e ) {
                                    hideProgress ( layoutInfoPdv.findViewById ( R.id.progressBar ) );
                                    UiUtils.showErrorAlert ( context, "Upsss...", "Ha ocurrido un error inesperado, por favor revisa de nuevo el formulario antes de enviarlo" );
                                    e.printStackTrace ();
                                }
                            }
                        } );

                    } else {
                        UiUtils.showErrorAlert ( context, "Alerta", errores.toString () );
                    }
                }
            } );

            try {
                // Fills the province spinner last, once its listener is attached; an empty form
                // starts on the blank province.
                this.setProvincias ();
            } catch ( JSONException e ) {
                e.printStackTrace ();
            }

            alertInfoPdv.show ();
        }
    }

    /**
     * Opens the edit form for the selected PDV, fetching its details first when none are cached;
     * it has the same 2000 ms double-tap guard as crearPdv.
     */
    public void editarPdv ( final View view ) {
        view.setEnabled ( false );
        new Handler ().postDelayed ( new Runnable () {
            @Override
            public void run () {
                view.setEnabled ( true );
            }
        }, 2000 );

        if ( isOffline || canales == null ) {
            UiUtils.showInfoDialog ( context, "Atención", "No es posible editar el pdv si se encuentra en modo Offline" );
        } else {
            if ( this.idPdv == null || this.idPdv.isEmpty () ) {
                UiUtils.showInfoDialog ( context, "Atención", "No has seleccionado ningún punto de venta para editar." );
            } else {

                // Cached details are reused; they are cleared after each save and on each new PDV
                // selection.
                if ( this.infoPdv == null ) {
                    progress = UiUtils.showSendingDataDialog ( this.context );
                    ServerClient.getPdvInfoRT ( this.idPdv, infoPdvResponse );
                } else {
                    showInfoPdv ();
                }
            }
        }
    }

    /**
     * Builds the edit form much like crearPdv but with fewer sections. setInfoPdv then fills it
     * from infoPdv, and on save it sends the changes, including the plates and photos marked for
     * deletion, with rtUpdatePdv.
     */
    private void showInfoPdv() {
        started = false;

        alertInfoPdv = new AlertDialog.Builder ( context ).create ();
        layoutInfoPdv = getLayoutInflater ().inflate ( R.layout.layout_info_pdv_rt, null );

        ColorDrawable back = new ColorDrawable ( Color.TRANSPARENT );
        InsetDrawable inset = new InsetDrawable ( back, 20 );
        alertInfoPdv.getWindow ().setBackgroundDrawable ( inset );

        alertInfoPdv.setView ( layoutInfoPdv );
        alertInfoPdv.setCancelable ( false );

        fotosEFLayout = ( LinearLayout ) layoutInfoPdv.findViewById ( R.id.layout_foto_equipo_frio );
        fotoFachadaLayout = ( LinearLayout ) layoutInfoPdv.findViewById ( R.id.layout_foto_Fachada );
        fotoInternaLayout = ( LinearLayout ) layoutInfoPdv.findViewById ( R.id.layout_foto_interna_PDV );


        nuevoPDV = new JSONObject ();
        fotosEquipoFrio = new JSONArray ();
        // Only the edit form creates the deletion lists, and only rows for stored plates and
        // photos write to them.
        fotosEliminar = new JSONArray ();
        placasEquipoFrio = new JSONArray ();
        placasEliminar = new JSONArray ();
        tipoNegocioSelected = 0;
        fachadaFotoBase64 ="";
        puntoPdv = null;
        cantPlacas = 0;


        try {
            getDistribuidores ();
            getRotulacion ();
            getCanales ();
        } catch ( JSONException e ) {
            e.printStackTrace ();
            return;
        }


        spinnerProvincias = ( Spinner ) layoutInfoPdv.findViewById ( R.id.selectProvincia );
        spinnerCanton = ( Spinner ) layoutInfoPdv.findViewById ( R.id.selectCanton );
        spinnerDistrito = ( Spinner ) layoutInfoPdv.findViewById ( R.id.selectDistrito );


        /* listeners*/
        View.OnTouchListener spinnersSetter = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.onTouchEvent(event);
                started = true;
                return false;
            }
        };


        spinnerProvincias.setOnTouchListener(spinnersSetter);
        spinnerCanton.setOnTouchListener(spinnersSetter);
        spinnerDistrito.setOnTouchListener(spinnersSetter);


                /* Spinner listeners for  value change */

        spinnerProvincias.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if (started) {
                        /*Fill the city based on selected state */
                        provincia = (String) provinciasSet.get(position);
                        if (provincia.equals(" ")) {
                            spinnerCanton.setAdapter(null);
                            spinnerDistrito.setAdapter(null);
                        } else {
                            try {
                                setCantones(position - 1, provincia);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

            spinnerCanton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                /*Fill the Locality name based selected state and city*/
                    if (started) {
                        canton = (String) cantonesSet.get(position);
                        try {
                            setDistritos(provincia, canton);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

            spinnerDistrito.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if (started) {
                        distrito = (String) distritosSet.get(position);
                    }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        /* Configuramos los spinners */
        spinnerDistribuidores = ( Spinner ) layoutInfoPdv.findViewById ( R.id.selectDistribuidor );
        spinnerDistribuidores.setAdapter ( new ArrayAdapter ( context, android.R.layout.simple_spinner_dropdown_item, opcionesDistribuidor ) );


        ArrayList opcionesSiNo = new ArrayList ();
        opcionesSiNo.add ( "Si" );
        opcionesSiNo.add ( "No" );

        spinnerPatentado = ( Spinner ) layoutInfoPdv.findViewById ( R.id.selectPatentado );
        spinnerPatentado.setAdapter ( new ArrayAdapter ( context, android.R.layout.simple_spinner_dropdown_item, opcionesSiNo ) );


        spinnerCanales = ( Spinner ) layoutInfoPdv.findViewById ( R.id.selectCanal );
        spinnerCanales.setAdapter ( new ArrayAdapter ( context, android.R.layout.simple_spinner_dropdown_item, opcionesCanal ) );

        spinnerTipoNegocio = ( Spinner ) layoutInfoPdv.findViewById ( R.id.selectTipoNegocio );
        spinnerTipoNegocio.setOnItemSelectedListener ( new AdapterView.OnItemSelectedListener () {
            @Override
            public void onItemSelected ( AdapterView<?> parent, View view, int position, long id ) {
                tipoNegocioSelected = idsTipoNegocio.get ( position );
                Log.e ( "TipoNegocio", "# " + tipoNegocioSelected );
            }

            @Override
            public void onNothingSelected ( AdapterView<?> parent ) {

            }
        } );

        // Unlike crearPdv, the channel listener here is gated by started, so the selection made by
        // setInfoPdv does not rebuild the business types a second time.
        spinnerCanales.setOnTouchListener(spinnersSetter);

        spinnerCanales.setOnItemSelectedListener ( new AdapterView.OnItemSelectedListener () {
            @Override
            public void onItemSelected ( AdapterView<?> parent, View view, int position, long id ) {
                try {
                    if(started){
                        processTipoNegocios(canales, opcionesCanal.get(position));
                        spinnerTipoNegocio.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, opcionesTipoNegocio));
                    }
                } catch ( JSONException e ) {
                    e.printStackTrace ();
                }
            }

            @Override
            public void onNothingSelected ( AdapterView<?> parent ) {

            }
        } );


        final ArrayList opcionesEquipoFrio = new ArrayList ();
        opcionesEquipoFrio.add ( "Si" );
        opcionesEquipoFrio.add ( "No" );

        spinnerOpcionesEF = ( Spinner ) layoutInfoPdv.findViewById ( R.id.spinnerEquipoFrio );
        spinnerOpcionesEF.setAdapter ( new ArrayAdapter ( context, android.R.layout.simple_spinner_dropdown_item, opcionesEquipoFrio ) );
        spinnerOpcionesEF.setOnItemSelectedListener ( new AdapterView.OnItemSelectedListener () {
            @Override
            public void onItemSelected ( AdapterView<?> parent, View view, int position, long id ) {
                if ( opcionesEquipoFrio.get ( position ).equals ( "Si" ) ) {
                    layoutInfoPdv.findViewById ( R.id.layout_equipo_frio ).setVisibility ( View.VISIBLE );
                    layoutInfoPdv.findViewById ( R.id.layout_foto_equipo_frio ).setVisibility ( View.VISIBLE );
                } else {
                    layoutInfoPdv.findViewById ( R.id.layout_equipo_frio ).setVisibility ( View.GONE );
                    layoutInfoPdv.findViewById ( R.id.layout_foto_equipo_frio ).setVisibility ( View.GONE );
                }
            }

            @Override
            public void onNothingSelected ( AdapterView<?> parent ) {

            }
        } );

        // The edit form sets up only the portfolio spinners, because the door and display answers
        // are not part of the edit payload.
        inicializaSpinnerPortafolio();

        ( ( ImageView ) layoutInfoPdv.findViewById ( R.id.btn_cancelar ) ).setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                alertInfoPdv.dismiss ();
            }
        } );


        ( ( ImageView ) layoutInfoPdv.findViewById ( R.id.btn_foto_equipofrio ) ).setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                pidDialog = PickImageDialog.build ( new PickSetup ()
                        .setPickTypes ( EPickType.CAMERA, EPickType.GALLERY )
                ).setOnClick ( new IPickClick () {
                    @Override
                    public void onGalleryClick () {
                        pickFromGallery ();
                    }

                    @Override
                    public void onCameraClick () {

                        if ( ContextCompat.checkSelfPermission ( context,
                                Manifest.permission.CAMERA )
                                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission ( context,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE )
                                == PackageManager.PERMISSION_GRANTED ) {
                            dispatchTakePictureIntent ();
                        } else {
                            ActivityCompat.requestPermissions ( activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA_PERMISSION );
                        }
                    }
                } ).show ( activity );
            }
        } );


        ( ( ImageView ) layoutInfoPdv.findViewById ( R.id.btn_ubicar_en_mapa ) ).setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View view ) {
                showMapDialog ();
            }
        } );


        final ImageView btnAgregarPlacaEF = ( ImageView ) layoutInfoPdv.findViewById ( R.id.btn_agregar_placa_ef );
        final ViewGroup layoutEF = ( ViewGroup ) layoutInfoPdv.findViewById ( R.id.layout_equipo_frio );
        btnAgregarPlacaEF.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View view ) {
                View placa = activity.getLayoutInflater ().inflate ( R.layout.layout_placa_equipofrio, null );
                try {
                    addNuevaPlacaEF ( placa, layoutEF );
                } catch ( JSONException e ) {
                    e.printStackTrace ();
                }
            }
        } );


        final ImageView btnFotoFachadaPDV = ( ImageView ) layoutInfoPdv.findViewById ( R.id.btn_foto_fachada_PDV );
        btnFotoFachadaPDV.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {

                if ( ContextCompat.checkSelfPermission ( context,
                        Manifest.permission.CAMERA )
                        == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission ( context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE )
                        == PackageManager.PERMISSION_GRANTED ) {

                    takePictureFachada ();
                } else {
                    ActivityCompat.requestPermissions ( activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA_PERMISSION );
                }

            }
        } );


        final ImageView btnFotoInternaPDV = ( ImageView ) layoutInfoPdv.findViewById ( R.id.btn_foto_interna_PDV );
        btnFotoInternaPDV.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {

                if ( ContextCompat.checkSelfPermission ( context,
                        Manifest.permission.CAMERA )
                        == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission ( context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE )
                        == PackageManager.PERMISSION_GRANTED ) {

                    takePictureFotoInternaPDV ();
                } else {
                    ActivityCompat.requestPermissions ( activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA_PERMISSION );
                }

            }
        } );


        ( ( ImageView ) layoutInfoPdv.findViewById ( R.id.btn_guardar ) ).setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View view ) {

                String nombrePdv = ( ( EditText ) layoutInfoPdv.findViewById ( R.id.fieldNombrePdv ) ).getText ().toString ().trim ();
                String codigoPdv = ( ( EditText ) layoutInfoPdv.findViewById ( R.id.fieldCodigoPdv ) ).getText ().toString ().trim ();
                String direccion = ( ( EditText ) layoutInfoPdv.findViewById ( R.id.fieldDireccion ) ).getText ().toString ().trim ();

                StringBuilder errores = new StringBuilder ();

                // The address is not required when editing.
                if ( nombrePdv.equals ( "" ) || codigoPdv.equals ( "" ) ) {
                    errores.append ( "\n- Debes completar todos los campos de texto para poder continuar." );
                }

                if ( spinnerDistribuidores.getSelectedItem ().equals ( "Seleccionar" ) ) {
                    errores.append ( "\n- Debes seleccionar un distribuidor." );
                }

                if ( spinnerProvincias.getSelectedItem ().equals ( " " ) || spinnerCanton.getSelectedItem ().equals ( " " ) || spinnerDistrito.getSelectedItem ().equals ( " " ) ) {
                    errores.append ( "\n- Debes seleccionar una Provincia, Cantón y Distrito." );
                }

                if ( puntoPdv == null ) {
                    errores.append ( "\n- No has seleccionado una ubicación en el mapa para el PDV." );
                }

                // A facade photo is demanded only when the PDV had one and it was deleted without
                // a new one being taken.
                if ( tieneFotoFachada && fotoFachadaIsEmpty) {
                    errores.append ( "\n- Debe agregar una foto de fachada." );
                }

                if ( spinnerOpcionesEF.getSelectedItem ().equals ( "Si" ) ) {
                    try {
                        // cantPlacas counts only new rows. Example: a PDV with 2 stored plates,
                        // both marked for deletion and no new rows added, gives 0 new rows and 2
                        // == 2, so the error is added.
                        if ( cantPlacas == 0 && infoPdv.getJSONArray ( "Placas" ).length () == placasEliminar.length () ) {
                            errores.append ( "\n- Debes agregar al menos una placa de equipo frío." );
                        }

                        if ( cantPlacas > placasEquipoFrio.length () ) {
                            errores.append ( "\n- Todas las placas de equipo frío agregadas deben estar verificadas." );
                        }

                        // Same rule for photos: an error only when there are no new photos and
                        // every stored photo is marked for deletion.
                        if ( fotosEquipoFrio.length () < 1 && infoPdv.getJSONArray ( "FotosEF" ).length () == fotosEliminar.length () ) {
                            errores.append ( "\n- Debes ajuntar al menos una foto de los equipos frios." );
                        }

                    } catch ( JSONException e ) {
                        e.printStackTrace ();
                    }
                }


                if ( errores.toString ().equals ( "" ) ) {
                    UiUtils.showErrorAlert ( context, "Atención", "¿Está seguro que desea enviar el formulario?", new DialogInterface.OnClickListener () {
                        @Override
                        public void onClick ( DialogInterface dialog, int which ) {
                            try {
                                showProgress ( layoutInfoPdv.findViewById ( R.id.progressBar ) );
                                sendingReport = true;

                                nuevoPDV.put ( "NombrePDV", nombrePdv );
                                nuevoPDV.put ( "CodigoPdv", codigoPdv );

                                nuevoPDV.put ( "FachadaPDVBase64", fachadaFotoBase64 );
                                // The route is copied from the stored details only when the server
                                // sent one.
                                if ( infoPdv.has ( "Ruta" ) ) {
                                    nuevoPDV.put ( "Ruta", infoPdv.getString ( "Ruta" ) );
                                }

                                int indexDis = idsDistribuidores.get ( spinnerDistribuidores.getSelectedItemPosition () );
                                int indexTipoNegocio = idsTipoNegocio.get ( spinnerTipoNegocio.getSelectedItemPosition () );
                                nuevoPDV.put ( "Distribuidor", indexDis );
                                nuevoPDV.put ( "TipoNegocio", indexTipoNegocio );

                                if ( spinnerPatentado.getSelectedItem ().equals ( "Si" ) ) {
                                    nuevoPDV.put ( "Patentado", 1 );
                                } else {
                                    nuevoPDV.put ( "Patentado", 0 );
                                }


                                nuevoPDV.put ( "Provincia", (String) spinnerProvincias.getSelectedItem () );
                                nuevoPDV.put ( "Canton", (String) spinnerCanton.getSelectedItem () );
                                nuevoPDV.put ( "Distrito", (String) spinnerDistrito.getSelectedItem () );

                                nuevoPDV.put ( "Lat", puntoPdv.latitude );
                                nuevoPDV.put ( "Lon", puntoPdv.longitude );
                                nuevoPDV.put ( "Direccion", direccion );


                                nuevoPDV.put ( "PortafolioCerveza", spinnerCerveza.getSelectedItem ().toString () );
                                nuevoPDV.put ( "PortafolioAlimento", spinnerAlimento.getSelectedItem ().toString () );
                                nuevoPDV.put ( "PortafolioVino", spinnerVino.getSelectedItem ().toString () );
                                nuevoPDV.put ( "PortafolioDestilado", spinnerDestilado.getSelectedItem ().toString () );
                                nuevoPDV.put ( "PortafolioRefresco", spinnerRefresco.getSelectedItem ().toString () );

                                // Answering "No" marks every stored plate and photo for deletion
                                // by sending the full arrays from infoPdv.
                                if ( spinnerOpcionesEF.getSelectedItem ().equals ( "Si" ) ) {
                                    nuevoPDV.put ( "Placas", placasEquipoFrio );
                                    nuevoPDV.put ( "PlacasEliminar", placasEliminar );
                                    nuevoPDV.put ( "FotosEliminar", fotosEliminar );
                                } else {
                                    nuevoPDV.put ( "Placas", new JSONArray () );
                                    nuevoPDV.put ( "PlacasEliminar", infoPdv.getJSONArray ( "Placas" ) );
                                    nuevoPDV.put ( "FotosEliminar", infoPdv.getJSONArray ( "FotosEF" ) );
                                }


                                Log.e ( "DEBUG", nuevoPDV.toString () );

                                prefs = new UserPreferences ( context );
                                ServerClient.rtUpdatePdv ( nuevoPDV, prefs.getUserId (), newPdvResponse );

                            } catch ( JSONException e ) {
                                hideProgress ( layoutInfoPdv.findViewById ( R.id.progressBar ) );
                                UiUtils.showErrorAlert ( context, "Upsss...", "Ha ocurrido un error inesperado, por favor revisa de nuevo el formulario antes de enviarlo" );
                                e.printStackTrace ();
                            }
                        }
                    } );

                } else {
                    UiUtils.showErrorAlert ( context, "Alerta", errores.toString () );
                }
            }
        } );

        try {
            // Must run before setInfoPdv, which looks up the stored province in provinciasSet.
            this.setProvincias ();
        } catch ( JSONException e ) {
            e.printStackTrace ();
        }

        setInfoPdv ();
        alertInfoPdv.show ();
    }

    /**
     * Copies infoPdv into the edit form: texts, selections, the cascade, the map point, the facade
     * icon, and read-only rows for stored plates and photos. One missing key stops the filling at
     * that point.
     */
    private void setInfoPdv() {

        try {

            ( ( TextView ) layoutInfoPdv.findViewById ( R.id.fieldNombrePdv ) ).setText ( infoPdv.getString ( "Nombre" ) );
            ( ( TextView ) layoutInfoPdv.findViewById ( R.id.fieldCodigoPdv ) ).setText ( infoPdv.getString ( "Codigo" ) );
            ( ( TextView ) layoutInfoPdv.findViewById ( R.id.fieldCodigoPdv ) ).setEnabled ( false );
            ( ( TextView ) layoutInfoPdv.findViewById ( R.id.fieldTipoNegocioAct ) ).setText ( infoPdv.getString ( "NombreTipoNegocio" ) );

            if ( infoPdv.has ( "Direccion" ) ) {
                ( ( TextView ) layoutInfoPdv.findViewById ( R.id.fieldDireccion ) ).setText ( infoPdv.getString ( "Direccion" ) );
            }

            ( ( TextView ) layoutInfoPdv.findViewById ( R.id.label_tipoNegocio ) ).setText ( "Tipo de Negocio Propuesto" );

            // The current business type is shown read-only beside the spinner, which then holds
            // the proposed one.
            layoutInfoPdv.findViewById ( R.id.fieldTipoNegocioAct ).setVisibility ( View.VISIBLE );
            layoutInfoPdv.findViewById ( R.id.label_tipoNegocioAct ).setVisibility ( View.VISIBLE );


            // The stored distributor id is mapped back to a position through idsDistribuidores.
            spinnerDistribuidores.setSelection ( idsDistribuidores.indexOf ( infoPdv.getInt ( "Distribuidor" ) ), true );
            // distribuidores has no placeholder entry, so spinner position p maps to index p-1.
            JSONObject dataDistribuidor = distribuidores.getJSONObject ( spinnerDistribuidores.getSelectedItemPosition () - 1 );
            dataDistribuidor.getString ( "NombreEjecutivo" );
            dataDistribuidor.getString ( "CodEjecutivo" );

            // The channel is chosen by name, then its business types are rebuilt directly, because
            // started is false and the listeners stay quiet.
            spinnerCanales.setSelection ( opcionesCanal.indexOf ( infoPdv.getString ( "NombreCanal" ) ), true );

            processTipoNegocios ( canales, opcionesCanal.get ( spinnerCanales.getSelectedItemPosition () ) );
            spinnerTipoNegocio.setAdapter ( new ArrayAdapter ( context, android.R.layout.simple_spinner_dropdown_item, opcionesTipoNegocio ) );

            // true selects position 0 ("Si") and false position 1 ("No").
            boolean esPatentado = infoPdv.getBoolean ( "Patentado" );
            spinnerPatentado.setSelection ( ( esPatentado ? 0 : 1 ) );



            // No form view holds the signage type, so the stored value is only shown when one does.
            if ( infoPdv.has ( "Rotulacion" ) && spinnerRotulacion != null ) {

                spinnerRotulacion.setSelection ( idsRotulacion.indexOf ( infoPdv.getInt ( "Rotulacion" ) ) );
            }

            // Restoring the stored point lets the form pass the map check without reopening the
            // map.
            if ( infoPdv.has ( "Latitud" ) ) {
                puntoPdv = new LatLng ( infoPdv.getDouble ( "Latitud" ), infoPdv.getDouble ( "Longitud" ) );
            }

            // The cascade is restored level by level. setCantones and setDistritos read the
            // spinners' current positions, so each selection must be set before the next list is
            // built.
            provincia = infoPdv.getString ( "Provincia" );
            spinnerProvincias.setSelection ( provinciasSet.indexOf ( provincia ) );
            setCantones ( spinnerProvincias.getSelectedItemPosition () - 1, provincia );

            canton = infoPdv.getString ( "Canton" );
            spinnerCanton.setSelection ( cantonesSet.indexOf ( canton ) );
            setDistritos ( provincia, canton );

            distrito = infoPdv.getString ( "Distrito" );
            spinnerDistrito.setSelection ( distritosSet.indexOf ( distrito ) );


            setSelectedPortafolioSpinner(spinnerCerveza, "PortafolioCerveza");
            setSelectedPortafolioSpinner(spinnerAlimento, "PortafolioAlimento");
            setSelectedPortafolioSpinner(spinnerVino, "PortafolioVino");
            setSelectedPortafolioSpinner(spinnerDestilado, "PortafolioDestilado");
            setSelectedPortafolioSpinner(spinnerRefresco, "PortafolioRefresco");


            // A stored facade hides the capture button and marks the photo present; deleting it
            // later makes the photo required again.
            if( infoPdv.has ( "FachadaPDVURL" )){
                cargaFotoFachadaIconoURL(infoPdv.getString("FachadaPDVURL"),"Foto Fachada");
                tieneFotoFachada = true;
                fotoFachadaIsEmpty = false;

            }else{
                tieneFotoFachada = false;
            }




            // Stored plates get locked rows. Stored photos are listed only when there are plates,
            // and a PDV without plates gets the "No" answer (position 1).
            JSONArray placas = infoPdv.getJSONArray ( "Placas" );
            if ( placas.length () > 0 ) {
                for ( int i = 0 ; i < placas.length () ; i++ ) {
                    View placa = activity.getLayoutInflater ().inflate ( R.layout.layout_placa_equipofrio, null );
                    ViewGroup layoutEF = ( ViewGroup ) layoutInfoPdv.findViewById ( R.id.layout_equipo_frio );
                    addNuevaPlacaEF ( placa, layoutEF, placas.getJSONObject ( i ) );
                }

                JSONArray fotos = infoPdv.getJSONArray ( "FotosEF" );
                for ( int j = 0 ; j < fotos.length () ; j++ ) {
                    JSONObject foto = fotos.getJSONObject ( j );
                    // Stored photos are labelled "Foto 1", "Foto 2" and so on, in server order.
                    String fotoName = "Foto " + (j+1);
                    addFoto ( foto.getString ( "Thumbnail" ), fotoName, foto.getInt ( "Id" ) );
                }

            } else {
                spinnerOpcionesEF.setSelection ( 1, true );
            }

        } catch ( JSONException e ) {
            e.printStackTrace ();
        }
    }

    /**
     * Gives the five display spinners the shared "No, 1 to 10" choices.
     */
    private void inicializaSpinnerExhibiciones() {
        this.spinnerExhibicionesCerveza = (Spinner) layoutInfoPdv.findViewById(R.id.selectExhibicionesCerveza);
        this.spinnerExhibicionesAlimento = (Spinner)layoutInfoPdv.findViewById(R.id.selectExhibicionesAlimentos);
        this.spinnerExhibicionesVino = (Spinner)layoutInfoPdv.findViewById(R.id.selectExhibicionesVinos);
        this.spinnerExhibicionesDestilado = (Spinner)layoutInfoPdv.findViewById(R.id.selectExhibicionesDestilados);
        this.spinnerExhibicionesRefresco = (Spinner)layoutInfoPdv.findViewById(R.id.selectExhibicionesRefrescos);

        this.spinnerExhibicionesCerveza.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, opcionesNoCantidad));
        this.spinnerExhibicionesAlimento.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, opcionesNoCantidad));
        this.spinnerExhibicionesVino.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, opcionesNoCantidad));
        this.spinnerExhibicionesDestilado.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, opcionesNoCantidad));
        this.spinnerExhibicionesRefresco.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, opcionesNoCantidad));
    }

    /**
     * Gives the four door-count spinners the shared "No, 1 to 10" choices and the door-type
     * spinner "Otros" and "DIPO".
     */
    private void inicializaSpinnerPuertasEquipoFrio() {
        ArrayList<String> opciones = new ArrayList<>();
        this.spinnerPuertasCC = (Spinner) layoutInfoPdv.findViewById(R.id.selectPuertasCC);
        this.spinnerPuertasDosPinos = (Spinner)layoutInfoPdv.findViewById(R.id.selectPuertasDeDosPinos);
        this.spinnerPuertasCervezaCompetencia = (Spinner)layoutInfoPdv.findViewById(R.id.selectPuertasCervezaCompetencia);
        this.spinnerTipoPuertasCerveza = (Spinner)layoutInfoPdv.findViewById(R.id.selectPuertasCervezaCompetenciaPertenece);
        this.spinnerPuertasPropiasCliente = (Spinner)layoutInfoPdv.findViewById(R.id.selectPuertasPropiasCliente);

        this.spinnerPuertasCC.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, opcionesNoCantidad));
        this.spinnerPuertasDosPinos.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, opcionesNoCantidad));
        this.spinnerPuertasCervezaCompetencia.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, opcionesNoCantidad));
        this.spinnerPuertasPropiasCliente.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, opcionesNoCantidad));

        opciones.add("Otros");
        opciones.add("DIPO");
        this.spinnerTipoPuertasCerveza.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, opciones));
    }

    /**
     * Gives the five portfolio spinners the shared portfolio choices.
     */
    private void inicializaSpinnerPortafolio() {

        this.spinnerCerveza = (Spinner)layoutInfoPdv.findViewById(R.id.selectCerveza);
        this.spinnerAlimento = (Spinner)layoutInfoPdv.findViewById(R.id.selectAlimentos);
        this.spinnerVino = (Spinner)layoutInfoPdv.findViewById(R.id.selectVinos);
        this.spinnerDestilado = (Spinner)layoutInfoPdv.findViewById(R.id.selectDestilados);
        this.spinnerRefresco = (Spinner)layoutInfoPdv.findViewById(R.id.selectRefrescos);

        this.spinnerCerveza.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, opcionesSpinnerPortafolio));
        this.spinnerAlimento.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, opcionesSpinnerPortafolio));
        this.spinnerVino.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, opcionesSpinnerPortafolio));
        this.spinnerDestilado.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, opcionesSpinnerPortafolio));
        this.spinnerRefresco.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, opcionesSpinnerPortafolio));
    }


    /**
     * Restores a portfolio answer by matching its stored text in opcionesSpinnerPortafolio; when
     * the key is absent the spinner shows "No".
     */
    private void setSelectedPortafolioSpinner(Spinner spinner, String key){
        try {
            if(infoPdv.has(key)){
                spinner.setSelection(opcionesSpinnerPortafolio.indexOf(infoPdv.getString(key)));
            }else {
                spinner.setSelection(0);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Adds an editable plate row. Verifying it through showVerificationDialog stores the plate in
     * placasEquipoFrio; deleting the row removes that stored entry when the row was verified.
     * cantPlacas follows the number of these rows.
     */
    private void addNuevaPlacaEF ( View placa, ViewGroup layoutEF ) throws JSONException {

        ArrayList<String> opcionesModelos = getModelosEF ();
        ArrayList<String> opcionesTmp = new ArrayList ( opcionesRotulacion );
        final Button btnVerificarPlaca = placa.findViewById ( R.id.btn_ef_verificar );

        btnVerificarPlaca.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View view ) {
                String numeroPlaca = ( ( TextView ) placa.findViewById ( R.id.fieldPlacaEquipoFrio ) ).getText ().toString ().trim ();
                String numeroSerie = ( ( TextView ) placa.findViewById ( R.id.fieldSerieEquipoFrio ) ).getText ().toString ().trim ();

                // Only one of plate number or serial is required.
                if ( !numeroPlaca.isEmpty () || !numeroSerie.isEmpty () ) {
                     showVerificationDialog ( numeroPlaca, numeroSerie, view, placa.findViewById ( R.id.fieldPlacaEquipoFrio ), placa.findViewById ( R.id.fieldSerieEquipoFrio ), spinnerRotulacion );

                } else {
                    UiUtils.showErrorAlert ( context, "Error", "Debes completar uno de los dos campos al menos, evita dejar ambos vacíos." );
                }
            }
        } );


        ( ( ImageView ) placa.findViewById ( R.id.btn_elminar_placa ) ).setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View view ) {
                UiUtils.showAceptanceAlert ( context, "Atención", "¿Está seguro que desea eliminar esta placa?", new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick ( DialogInterface dialog, int which ) {
                        // A hidden verify button means the row was verified, so its entry is in
                        // placasEquipoFrio and must be removed too.
                        if ( btnVerificarPlaca.getVisibility () == View.GONE ) {
                            String numeroPlaca = ( ( TextView ) placa.findViewById ( R.id.fieldPlacaEquipoFrio ) ).getText ().toString ().trim ();
                            String numeroSerie = ( ( TextView ) placa.findViewById ( R.id.fieldSerieEquipoFrio ) ).getText ().toString ().trim ();
                            removerPlaca ( numeroPlaca, numeroSerie );
                        }
                        layoutEF.removeView ( placa );
                        cantPlacas--;
                    }
                }, null );
            }
        } );
        // Full width with 10 px above and below each row.
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams ( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        lparams.setMargins ( 0, 10, 0, 10 );
        placa.setLayoutParams ( lparams );

        layoutEF.addView ( placa );
        cantPlacas++;

    }

    /**
     * Removes the first entry in placasEquipoFrio equal to the {Placa, Serie, TipoRotulacion}
     * object that showVerificationDialog built for the row. Matching is by compareJson, so key
     * count counts too.
     */
    private void removerPlaca ( String numeroPlaca, String numeroSerie ) {
            JSONObject placaTmp = new JSONObject ();
            try {
                placaTmp.put ( "Placa", numeroPlaca );
                placaTmp.put ( "Serie", numeroSerie );
                placaTmp.put ( "TipoRotulacion", rotulacion );

                // Stops at the first match, so two identical verified rows lose one entry per
                // delete.
                for ( int i = 0 ; i < placasEquipoFrio.length () ; i++ ) {
                    JSONObject placaToCompare = placasEquipoFrio.getJSONObject ( i );
                    if ( compareJson ( placaTmp, placaToCompare ) ) {
                        // removeAtJsonArrayIndex returns a new array, so the field is reassigned.
                        placasEquipoFrio = removeAtJsonArrayIndex ( placasEquipoFrio, i );
                        return;
                    }
                }
            } catch ( JSONException e ) {
                e.printStackTrace ();
            }
    }

    /**
     * Two objects match when they have the same number of keys and each key of the first maps to
     * an equal value in the second. Values use equals, so nested arrays match only when they are
     * the same instance, as the shared rotulacion array is. Example: {Placa:"A", Serie:""} and
     * {Placa:"A"} differ in length, so the result is false.
     */
    private boolean compareJson ( JSONObject json1, JSONObject json2 ) {

        try {
            if ( json1.length () != json2.length () ) {
                return false;
            }
            Iterator<?> keys = json1.keys ();
            while ( keys.hasNext () ) {
                String key = ( String ) keys.next ();
                if ( !json2.has ( key ) || !json2.get ( key ).equals ( json1.get ( key ) ) ) {
                    return false;
                }
            }
        } catch ( JSONException e ) {
            e.printStackTrace ();
            return false;
        }
        return true;
    }

    /**
     * Adds a locked row for a stored plate. The row cannot be re-verified, and deleting it records
     * the original plate object in placasEliminar without touching cantPlacas.
     */
    private void addNuevaPlacaEF ( final View placa, final ViewGroup layoutEF, final JSONObject infoPlaca ) throws JSONException {

        ArrayList<String> opcionesModelos = getModelosEF ();
        ArrayList<String> opcionesTmp = new ArrayList ( opcionesRotulacion );

        if(infoPlaca.has( "Placa")){
            (( TextView ) placa.findViewById ( R.id.fieldPlacaEquipoFrio ) ).setText ( infoPlaca.getString ( "Placa" ) );
        }

        if(infoPlaca.has( "Serie")){
            (( TextView ) placa.findViewById ( R.id.fieldSerieEquipoFrio ) ).setText ( infoPlaca.getString ( "Serie" ) );
        }
        final Button btnVerificarPlaca = placa.findViewById ( R.id.btn_ef_verificar );


        // Stored plates cannot be edited; a change needs a delete plus a new row.
        placa.findViewById(R.id.fieldPlacaEquipoFrio).setEnabled ( false );
        placa.findViewById(R.id.fieldSerieEquipoFrio).setEnabled (false);
        btnVerificarPlaca.setVisibility ( View.GONE );

        ((ImageView)placa.findViewById ( R.id.btn_elminar_placa )).setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View view ) {
                UiUtils.showAceptanceAlert ( context, "Atención", "¿Está seguro que desea eliminar esta placa?", new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick ( DialogInterface dialog, int which ) {
                        placasEliminar.put (infoPlaca);
                        layoutEF.removeView ( placa );
                    }
                }, null );
            }
        } );


        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams ( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        lparams.setMargins ( 0, 10, 0, 10 );
        placa.setLayoutParams ( lparams );

        layoutEF.addView ( placa );
    }

    /**
     * Channel names are the keys of the CANALES object, in its iteration order; each key's array
     * holds that channel's business types, as processTipoNegocios reads it.
     */
    private void getCanales () {
        if ( canales != null ) {
            if ( opcionesCanal == null ) {
                opcionesCanal = new ArrayList<> ();
                Iterator<String> it = canales.keys ();
                String canal;
                while ( it.hasNext () ) {
                    canal = it.next ();
                    opcionesCanal.add ( canal );
                }
            }
        }
    }

    /**
     * Builds the distributor labels and ids with "Seleccionar"/0 in front.
     */
    private void getDistribuidores () throws JSONException {
        if ( distribuidores != null ) {
            if ( opcionesDistribuidor == null ) {
                opcionesDistribuidor = new ArrayList<> ();
                // setDistribuidoresFiltro fills this same list from the same array in the same
                // order, so positions stay aligned whichever builder ran last.
                idsDistribuidores = new ArrayList<> ();

                opcionesDistribuidor.add ( "Seleccionar" );
                idsDistribuidores.add ( 0 );

                for ( int i = 0 ; i < distribuidores.length () ; i++ ) {
                    JSONObject dataDistribuidor = distribuidores.getJSONObject ( i );
                    String distribuidor = dataDistribuidor.getString ( "Distribuidor" );
                    opcionesDistribuidor.add ( distribuidor );
                    idsDistribuidores.add ( dataDistribuidor.getInt ( "Id" ) );
                }
            }
        }
    }

    /**
     * Fills the search filter spinner once, with an empty first label mapped to id 0; findPdv
     * turns the chosen position into the id it sends.
     */
    private void setDistribuidoresFiltro() throws JSONException{

            if ( distribuidores != null ) {
                if ( opcionesDistribuidorFiltro == null ) {
                    opcionesDistribuidorFiltro = new ArrayList<> ();
                    idsDistribuidores = new ArrayList<> ();

                    opcionesDistribuidorFiltro.add ( "" );
                    idsDistribuidores.add ( 0 );

                    for ( int i = 0 ; i < distribuidores.length () ; i++ ) {
                        JSONObject dataDistribuidor = distribuidores.getJSONObject ( i );
                        String distribuidor = dataDistribuidor.getString ( "Distribuidor" );
                        opcionesDistribuidorFiltro.add ( distribuidor );
                        idsDistribuidores.add ( dataDistribuidor.getInt ( "Id" ) );
                    }
                    spinnerFiltroDistribuidor.setAdapter( new ArrayAdapter ( context, android.R.layout.simple_spinner_dropdown_item, opcionesDistribuidorFiltro ) );

                }
            }


    }

    /**
     * Builds the signage labels and ids with "Seleccionar"/0 in front.
     */
    private void getRotulacion () throws JSONException {
        if ( rotulacion != null ) {
            if ( opcionesRotulacion == null ) {
                opcionesRotulacion = new ArrayList<> ();
                idsRotulacion = new ArrayList<> ();

                opcionesRotulacion.add ( "Seleccionar" );
                idsRotulacion.add ( 0 );

                for ( int i = 0 ; i < rotulacion.length () ; i++ ) {
                    JSONObject dataRotulacion = rotulacion.getJSONObject ( i );
                    // This local hides the rotulacion field inside the loop body.
                    String rotulacion = dataRotulacion.getString ( "TipoRotulacion" );
                    opcionesRotulacion.add ( rotulacion );
                    idsRotulacion.add ( dataRotulacion.getInt ( "Id" ) );
                }
            }
        }
    }

    /**
     * Rebuilds the model labels and idsModelos on every call, with "Seleccionar"/0 in front;
     * without loaded models it returns an empty list.
     */
    private ArrayList<String> getModelosEF () throws JSONException {
        ArrayList<String> opcionesModelos = new ArrayList<> ();
        if ( modelosEF != null ) {
            idsModelos =  new ArrayList<> ();
            opcionesModelos.add ( "Seleccionar" );
            idsModelos.add ( 0 );
            for ( int i = 0 ; i < modelosEF.length () ; i++ ) {
                JSONObject modelo = modelosEF.getJSONObject ( i );
                opcionesModelos.add ( modelo.getString ( "Modelo" ) );
                idsModelos.add ( modelo.getInt ( "Id" ) );
            }
        }
        return opcionesModelos;
    }

    /**
     * Replaces the province spinner's list with the current localities.
     */
    private void setProvincias () throws JSONException {
        provinciasSet = getProvincias ();

        ArrayAdapter adapter = new ArrayAdapter<> ( context, android.R.layout.simple_spinner_dropdown_item, provinciasSet );
        spinnerProvincias.setAdapter ( adapter );
    }

    /**
     * Takes the single key of each locality object. Example: [{"A":[...]},{"B":[...]}] gives [" ",
     * "A", "B"].
     */
    private ArrayList<String> getProvincias () throws JSONException {
        ArrayList<String> provincias = new ArrayList<> ();
        provincias.add ( " " );
        for ( int i = 0 ; i < localidades.length () ; i++ ) {
            String provincia = localidades.getJSONObject ( i ).keys ().next ();
            provincias.add ( provincia );
        }
        return provincias;
    }

    /**
     * provinciaID is already the zero-based index into localidades, the spinner position minus
     * one.
     */
    private void setCantones ( int provinciaID, String provinciaName ) throws JSONException {
        cantonesSet = getCantones ( provinciaID, provinciaName );

        ArrayAdapter adapter = new ArrayAdapter<> ( context, android.R.layout.simple_spinner_dropdown_item, cantonesSet );
        spinnerCanton.setAdapter ( adapter );
    }

    /**
     * Each element of a province's array is a one-key object whose key is a canton name; " " is
     * put first.
     */
    private ArrayList<String> getCantones ( int provinciaID, String provinciaName ) throws JSONException {
        ArrayList<String> cantones = new ArrayList<> ();
        JSONArray provincia = localidades.getJSONObject ( provinciaID ).getJSONArray ( provinciaName );

        cantones.add ( " " );
        for ( int i = 0 ; i < provincia.length () ; i++ ) {
            String canton = provincia.getJSONObject ( i ).keys ().next ();
            cantones.add ( canton );
        }
        return cantones;
    }

    /**
     * Replaces the district spinner's list; the lookup itself uses the current spinner positions.
     */
    private void setDistritos ( String provinciaName, String cantonName ) throws JSONException {
        distritosSet = getDistritos ( provinciaName, cantonName );

        ArrayAdapter adapter = new ArrayAdapter<> ( context, android.R.layout.simple_spinner_dropdown_item, distritosSet );
        spinnerDistrito.setAdapter ( adapter );
    }

    private ArrayList<String> getDistritos ( String provinciaName, String cantonName ) throws JSONException {
        ArrayList<String> distritos = new ArrayList<> ();
        // Province and canton are located by spinner position minus one; the names are only used
        // as keys inside those objects.
        JSONArray cantones = localidades.getJSONObject ( spinnerProvincias.getSelectedItemPosition () - 1 ).getJSONArray ( provinciaName );
        JSONArray distritosArray = cantones.getJSONObject ( spinnerCanton.getSelectedItemPosition () - 1 ).getJSONArray ( cantonName );

        distritos.add ( " " );
        for ( int i = 0 ; i < distritosArray.length () ; i++ ) {
            String distrito = distritosArray.getString ( i );
            distritos.add ( distrito );
        }

        return distritos;
    }

    /**
     * Asks the user to type the plate and serial again. On an exact match (after trimming) it
     * stores {Placa, Serie, TipoRotulacion} in placasEquipoFrio, locks the row fields and hides
     * the row's verify button.
     */
    public void showVerificationDialog ( final String placa, final String serie, final View button, final View viewPlaca, final View viewSerie, Spinner tipoRotulacion ) {

        AlertDialog alert = new AlertDialog.Builder ( context ).create ();
        final View layout = getLayoutInflater ().inflate ( R.layout.layout_verificacion_placa_ef, null );

        ColorDrawable back = new ColorDrawable ( Color.TRANSPARENT );
        InsetDrawable inset = new InsetDrawable ( back, 20 );
        alert.getWindow ().setBackgroundDrawable ( inset );

        alert.setView ( layout );

        Button btnAceptar = layout.findViewById ( R.id.btn_ef_verificar );
        Button btnCancelar = layout.findViewById ( R.id.btn_ef_cancelar );



        final AlertDialog alert2 = alert;
        btnAceptar.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                String placaT = ( ( TextView ) layout.findViewById ( R.id.fieldPlacaEquipoFrio ) ).getText ().toString ().trim ();
                String serieT = ( ( TextView ) layout.findViewById ( R.id.fieldSerieEquipoFrio ) ).getText ().toString ().trim ();

                // Example: a row with "123" verifies when "123 " is typed, since both sides are
                // trimmed; "124" shows the error and leaves the dialog open.
                if ( placa.equals ( placaT ) && serie.equals ( serieT ) ) {
                    JSONObject nuevaPlaca = new JSONObject ();
                    try {
                        nuevaPlaca.put ( "Placa", placa );
                        nuevaPlaca.put ( "Serie", serie );
                        // The shared rotulacion array is stored as the signage value, which
                        // removerPlaca rebuilds the same way so compareJson can match the entry.
                        nuevaPlaca.put ( "TipoRotulacion", rotulacion );
                        placasEquipoFrio.put ( nuevaPlaca );

                        viewPlaca.setEnabled ( false );
                        viewSerie.setEnabled ( false );
                        alert2.dismiss ();


                    } catch ( JSONException e ) {
                        e.printStackTrace ();
                    }
                    // A hidden verify button is how the row delete handler knows the plate was
                    // stored.
                    button.setVisibility ( View.GONE );
                } else {
                    UiUtils.showErrorAlert ( context, "Error", "La verificación ha fallado, revisa los valores ingresados y vuelve a intentarlo." );

                }
            }
        } );

        btnCancelar.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                alert2.dismiss ();
            }
        } );

        alert.show ();
    }



    /**
     * Null until a point is accepted in the map dialog or restored from the stored details; both
     * forms refuse to save without it.
     */
    private LatLng puntoPdv;
    /**
     * Opens MapsDialog on the current point. Its select button keeps the dialog open until the map
     * has loaded and a point exists, then stores that point.
     */
    public void showMapDialog () {
        mapa = new MapsDialog ( puntoPdv, this, new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                if ( mapa.loaded && mapa.getPoint () != null ) {
                    puntoPdv = mapa.getPoint ();
                    Toast.makeText ( context, "Ubicación seleccionada", Toast.LENGTH_LONG ).show ();
                    Log.e ( "DEBUG", "PUNTO PDV: Lat=" + puntoPdv.latitude + " Lon=" + puntoPdv.longitude );
                    mapa.dismiss ();
                } else {
                    Toast.makeText ( context, "Ubica tu posición en el mapa o espera unos segundos y vuleve a dar click en SELECCIONAR", Toast.LENGTH_SHORT ).show ();
                }
            }
        } );
        mapa.show ( getFragmentManager (), "" );
    }


    /**
     * Rebuilds the business-type labels and ids for one channel key, with "Seleccionar"/0 in
     * front; a key that is not in the object throws JSONException.
     */
    private void processTipoNegocios ( JSONObject data, String key ) throws JSONException {
        JSONArray tipos = data.getJSONArray ( key );

        opcionesTipoNegocio = new ArrayList<> ();
        idsTipoNegocio = new ArrayList<> ();

        opcionesTipoNegocio.add ( "Seleccionar" );
        idsTipoNegocio.add ( 0 );

        for ( int i = 0 ; i < tipos.length () ; i++ ) {
            JSONObject tipo = tipos.getJSONObject ( i );

            opcionesTipoNegocio.add ( tipo.getString ( "Tipo_Negocio" ) );
            idsTipoNegocio.add ( tipo.getInt ( "Id" ) );
        }

    }

    /**
     * Lists a stored cold-equipment photo from its thumbnail url. Deleting it records its Id in
     * fotosEliminar for the update payload.
     */
    private void addFoto ( String thumbnail, String nombreFoto, final int idFotoEF ) {
        final View nuevaFotoView = activity.getLayoutInflater ().inflate ( R.layout.layout_fotos_equipofrio, null );
        ( ( TextView ) nuevaFotoView.findViewById ( R.id.imageName ) ).setText ( nombreFoto );

        ( ( ImageView ) nuevaFotoView.findViewById ( R.id.borrar_foto ) ).setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View view ) {
                UiUtils.showAceptanceAlert ( context, "Atención", "¿Está seguro que desea eliminar esta foto?", new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick ( DialogInterface dialogInterface, int i ) {
                        fotosEliminar.put ( idFotoEF );
                        fotosEFLayout.removeView ( nuevaFotoView );
                    }
                }, null );
            }
        } );

        ( ( ImageView ) nuevaFotoView.findViewById ( R.id.ver_foto ) ).setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View view ) {
                UiUtils.showBannerDialog ( activity, thumbnail, new ImageCache ( context ), getLayoutInflater () );
            }
        } );
        fotosEFLayout.addView ( nuevaFotoView );
    }

    /**
     * Lists a new cold-equipment photo. Its unique name (label plus timestamp) goes into
     * fotosEquipoFrio, and the bitmap is saved under that name on a background thread for
     * sendPhotosRT to upload later.
     */
    private void addFoto ( final Bitmap bm ) {
        int cantFotos = fotosEquipoFrio.length ();
        // Example: with two photos listed the label is "Foto 3". After a delete a label can
        // repeat, while the stored name stays unique through the timestamp.
        String fotoURl = "Foto " + String.valueOf ( cantFotos + 1 );
        final String photoname = fotoURl + Calendar.getInstance ().getTimeInMillis ();
        fotosEquipoFrio.put ( photoname );

        final View nuevaFotoView = activity.getLayoutInflater ().inflate ( R.layout.layout_fotos_equipofrio, null );
        ( ( TextView ) nuevaFotoView.findViewById ( R.id.imageName ) ).setText ( fotoURl );

        ( ( ImageView ) nuevaFotoView.findViewById ( R.id.borrar_foto ) ).setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View view ) {
                UiUtils.showAceptanceAlert ( context, "Atención", "¿Está seguro que desea eliminar esta foto?", new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick ( DialogInterface dialogInterface, int i ) {
                        try {
                            // The row finds its entry by name, because positions shift after
                            // earlier deletes.
                            int index = getItemIndexFromJSONArray ( photoname, fotosEquipoFrio );
                            fotosEquipoFrio = removeAtJsonArrayIndex ( fotosEquipoFrio, index );
                        } catch ( JSONException e ) {
                            e.printStackTrace ();
                        }
                        fotosEFLayout.removeView ( nuevaFotoView );
                    }
                }, null );
            }
        } );

        ( ( ImageView ) nuevaFotoView.findViewById ( R.id.ver_foto ) ).setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View view ) {
                UiUtils.showBannerDialog ( activity, bm, getLayoutInflater () );
            }
        } );
        final ImageCache cache = new ImageCache ( context );
        Thread hilo = new Thread ( new Runnable () {
            @Override
            public void run () {
                cache.saveBitmap ( bm, photoname );
            }
        } );
        hilo.start ();
        fotosEFLayout.addView ( nuevaFotoView );
    }

    /**
     * Shows the stored facade photo by url and hides the capture button. Deleting it empties the
     * Base64 string and sets fotoFachadaIsEmpty, which edit validation checks.
     */
    private void cargaFotoFachadaIconoURL ( String URL, String nombreFoto ) {

        final ImageView btnFotoFachadaPDV = ( ImageView ) layoutInfoPdv.findViewById ( R.id.btn_foto_fachada_PDV );

        final View nuevaFotoView = activity.getLayoutInflater ().inflate ( R.layout.layout_fotos_equipofrio, null );
        ( ( TextView ) nuevaFotoView.findViewById ( R.id.imageName ) ).setText ( nombreFoto );

        ( ( ImageView ) nuevaFotoView.findViewById ( R.id.borrar_foto ) ).setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View view ) {
                UiUtils.showAceptanceAlert ( context, "Atención", "¿Está seguro que desea eliminar esta foto?", new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick ( DialogInterface dialogInterface, int i ) {
                        btnFotoFachadaPDV.setVisibility ( View.VISIBLE );
                        fachadaFotoBase64 = "";
                        fotoFachadaIsEmpty = true;
                        fotoFachadaLayout.removeView ( nuevaFotoView );
                    }
                }, null );
            }
        } );

        ( ( ImageView ) nuevaFotoView.findViewById ( R.id.ver_foto ) ).setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View view ) {

                UiUtils.showBannerDialog ( activity, URL, new ImageCache ( context ), getLayoutInflater () );
            }
        } );

        btnFotoFachadaPDV.setVisibility ( View.GONE );
        this.fotoFachadaIsEmpty = false;
        fotoFachadaLayout.addView ( nuevaFotoView );
    }


    /**
     * Shows a newly taken facade photo. Clearing tieneFotoFachada drops the edit-form rule that
     * demands a facade after a deletion.
     */
    private void cargaFotoFachadaIcono ( final Bitmap fotoFachada ) {

        final ImageView btnFotoFachadaPDV = ( ImageView ) layoutInfoPdv.findViewById ( R.id.btn_foto_fachada_PDV );

        final View nuevaFotoView = activity.getLayoutInflater ().inflate ( R.layout.layout_fotos_equipofrio, null );
        ( ( TextView ) nuevaFotoView.findViewById ( R.id.imageName ) ).setText ( "Foto  fachada" );

        ( ( ImageView ) nuevaFotoView.findViewById ( R.id.borrar_foto ) ).setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View view ) {
                UiUtils.showAceptanceAlert ( context, "Atención", "¿Está seguro que desea eliminar esta foto?", new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick ( DialogInterface dialogInterface, int i ) {
                        btnFotoFachadaPDV.setVisibility ( View.VISIBLE );
                        fachadaFotoBase64 = "";
                        fotoFachadaIsEmpty = true;
                        fotoFachadaLayout.removeView ( nuevaFotoView );
                    }
                }, null );
            }
        } );

        ( ( ImageView ) nuevaFotoView.findViewById ( R.id.ver_foto ) ).setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View view ) {

                UiUtils.showBannerDialog ( activity, fotoFachada, getLayoutInflater () );
            }
        } );

        btnFotoFachadaPDV.setVisibility ( View.GONE );
        tieneFotoFachada = false;
        fotoFachadaLayout.addView ( nuevaFotoView );
    }

    /**
     * Shows a newly taken interior photo; deleting it empties fotoInternaPDVBase64 and brings back
     * the capture button.
     */
    private void cargaFotoInternaPDVIcono ( final Bitmap fotoInternaPDV ) {

        final ImageView btnFotoInternaPDV = ( ImageView ) layoutInfoPdv.findViewById ( R.id.btn_foto_interna_PDV );

        final View nuevaFotoView = activity.getLayoutInflater ().inflate ( R.layout.layout_fotos_equipofrio, null );
        ( ( TextView ) nuevaFotoView.findViewById ( R.id.imageName ) ).setText ( "Foto  Interna PDV" );

        ( ( ImageView ) nuevaFotoView.findViewById ( R.id.borrar_foto ) ).setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View view ) {
                UiUtils.showAceptanceAlert ( context, "Atención", "¿Está seguro que desea eliminar esta foto?", new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick ( DialogInterface dialogInterface, int i ) {
                        btnFotoInternaPDV.setVisibility ( View.VISIBLE );
                        fotoInternaPDVBase64 = "";
                        fotoInternaLayout.removeView ( nuevaFotoView );
                    }
                }, null );
            }
        } );

        ( ( ImageView ) nuevaFotoView.findViewById ( R.id.ver_foto ) ).setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View view ) {

                UiUtils.showBannerDialog ( activity, fotoInternaPDV, getLayoutInflater () );
            }
        } );

        btnFotoInternaPDV.setVisibility ( View.GONE );
        fotoInternaLayout.addView ( nuevaFotoView );
    }

    /**
     * Returns the first index whose element equals item, or -1 when none does.
     */
    private int getItemIndexFromJSONArray ( Object item, JSONArray array ) throws JSONException {
        for ( int i = 0 ; i < array.length () ; i++ ) {
            Object tmp = array.get ( i );
            if ( tmp.equals ( item ) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Content URI handed to the camera app for the output file.
     */
    private Uri mImageUri;
    private LinearLayout fotosEFLayout;

    private LinearLayout fotoFachadaLayout;
    private LinearLayout fotoInternaLayout;
    /**
     * fotosEquipoFrio holds new photo names and placasEquipoFrio the verified new plates; the
     * other two hold stored items to delete in the edit form.
     */
    private JSONArray fotosEquipoFrio, placasEquipoFrio, fotosEliminar, placasEliminar;

    /**
     * Starts a cold-equipment capture only when some app handles ACTION_IMAGE_CAPTURE and the
     * output file could be created; otherwise nothing happens.
     */
    private void dispatchTakePictureIntent () {
        Intent cameraIntent = new Intent ( MediaStore.ACTION_IMAGE_CAPTURE );
        if ( cameraIntent.resolveActivity ( getPackageManager () ) != null ) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile ();
            } catch ( IOException ex ) {
                // Error occurred while creating the File
            }
            if ( photoFile != null ) {

                output = photoFile;
                // The authority must match a FileProvider declared with packageName + ".provider";
                // onActivityResult builds the same URI again from output.
                mImageUri = FileProvider.getUriForFile ( context, context.getApplicationContext ().getPackageName () + ".provider", output );
                cameraIntent.putExtra ( MediaStore.EXTRA_OUTPUT, mImageUri );
                startActivityForResult ( cameraIntent, CAMERA_REQUEST );
            }
        }
    }

    private void takePictureFachada () {
        Intent cameraIntent = new Intent ( MediaStore.ACTION_IMAGE_CAPTURE );
        if ( cameraIntent.resolveActivity ( getPackageManager () ) != null ) {
            File photoFile = null;
            try {
                photoFile = createImageFile ();
            } catch ( IOException ex ) {
                // Error occurred while creating the File
            }
            if ( photoFile != null ) {
                output = photoFile;
                mImageUri = FileProvider.getUriForFile ( context, context.getApplicationContext ().getPackageName () + ".provider", output );
                cameraIntent.putExtra ( MediaStore.EXTRA_OUTPUT, mImageUri );
                // This local hides the class constant, so the result returns under 2001 and
                // reaches the facade branch.
                int CAMERA_REQUEST = 2001;
                startActivityForResult ( cameraIntent, CAMERA_REQUEST );
            }
        }
    }

    private void takePictureFotoInternaPDV () {
        Intent cameraIntent = new Intent ( MediaStore.ACTION_IMAGE_CAPTURE );
        if ( cameraIntent.resolveActivity ( getPackageManager () ) != null ) {
            File photoFile = null;
            try {
                photoFile = createImageFile ();
            } catch ( IOException ex ) {
                // Error occurred while creating the File
            }
            if ( photoFile != null ) {
                output = photoFile;
                mImageUri = FileProvider.getUriForFile ( context, context.getApplicationContext ().getPackageName () + ".provider", output );
                cameraIntent.putExtra ( MediaStore.EXTRA_OUTPUT, mImageUri );
                // Local code 2002 routes the result to the interior-photo branch.
                int CAMERA_REQUEST = 2002;
                startActivityForResult ( cameraIntent, CAMERA_REQUEST );
            }
        }
    }



    /**
     * Creates an empty file in the app's external pictures folder. createTempFile puts a random
     * part between the prefix and ".jpg", so two shots in the same millisecond still get separate
     * files.
     */
    private File createImageFile () throws IOException {
        // Create an image file name
        String timeStamp = String.valueOf ( System.currentTimeMillis () );
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir ( Environment.DIRECTORY_PICTURES );


        File image = File.createTempFile (
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        currentPhotoPath = image.getAbsolutePath ();
        return image;
    }

    /**
     * Gallery pick limited to JPEG and PNG; the result comes back under GALLERY_REQUEST_CODE.
     */
    private void pickFromGallery () {
        Intent i = new Intent ( Intent.ACTION_PICK );
        i.setType("image/*");
        String[] mimeTypes = {"image/jpeg", "image/png"};
        i.putExtra(Intent.EXTRA_MIME_TYPES,mimeTypes);

        startActivityForResult(i ,GALLERY_REQUEST_CODE);
    }


    /**
     * Only the first grant result (CAMERA) is checked, and a grant starts the cold-equipment
     * capture.
     */
    @Override
    public void onRequestPermissionsResult ( int requestCode, String[] permissions, int[] grantResults ) {
        super.onRequestPermissionsResult ( requestCode, permissions, grantResults );
        if ( requestCode == REQUEST_CAMERA_PERMISSION ) {
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                dispatchTakePictureIntent ();
            } else {
                Toast.makeText ( activity, "Se han negado los permisos.", Toast.LENGTH_LONG ).show ();
            }
        }
    }


    /**
     * Searches PDVs online with the filter distributor id, or offline in the cached store. Offline
     * results are wrapped as {"RESULT": [...]} so handleSearchResults handles both paths.
     */
    public void findPdv ( View view ) {

        String input = tvFindPdv.getText ().toString ().trim ();

        // The filter spinner's position maps to idsDistribuidores. Both lists start with a
        // placeholder that maps to 0, which is also sent while the lists were never loaded.
        int filtro = this.spinnerFiltroDistribuidor.getSelectedItemPosition ();
        int selectedID = this.idsDistribuidores == null || filtro < 0 ? 0 : this.idsDistribuidores.get ( filtro );


        if ( !isOffline ) {
            progress = UiUtils.showSendingDataDialog ( context );
            ServerClient.searchPdvDataRT ( input, selectedID, searchResponse );
        } else {
            // The offline store is parsed once and then kept in the field.
            if ( offlineData == null ) {

                // This local hides the field until the parsed store is assigned.
                JSONObject offlineData = DataUtils.getLocalData ( context, localFileData );

                if ( offlineData == null ) {
                    UiUtils.showErrorAlert ( context, R.string.alerta, R.string.no_offline_data );
                    return;

                } else {
                    this.offlineData = new OfflineData ( offlineData );
                }
            }

            try {
                // The offline store returns at most one PDV for the input, so an offline result
                // list has zero or one entry.
                JSONObject pdv = this.offlineData.getPdv ( input );
                JSONArray jArray = new JSONArray ();
                if ( pdv != null ) {


                    jArray.put ( pdv );
                }

                JSONObject data = new JSONObject ();
                data.put ( "RESULT", jArray );

                handleSearchResults ( data );

            } catch ( JSONException e ) {
                e.printStackTrace ();
            }
        }
        // Enabled even before the online search answers; selectPdv checks for results itself.
        this.btnSelectPdv.setEnabled ( true );
    }

    /**
     * Loads the PDV whose text the user chose from the search results. It resets all per-report
     * state, fills the header, shows the PDV's promotions and rebuilds the selector of promotions
     * that can be added.
     */
    public void selectPdv ( View view ) {
        this.btnSelectPdv.setEnabled ( false );
        // After a selection, tapping the field reopens the result list.
        this.tvFindPdv.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View view ) {
                tvFindPdv.showDropDown ();
            }
        } );

        View focus = activity.getCurrentFocus ();
        try {
            // getCurrentFocus can return null; the catch absorbs the resulting exception, and the
            // null check below skips the keyboard call.
            focus.clearFocus ();
        } catch ( Exception e ) {

        }

        if ( focus != null ) {
            InputMethodManager inputMethodManager = ( InputMethodManager ) getSystemService ( INPUT_METHOD_SERVICE );
            inputMethodManager.hideSoftInputFromWindow ( focus.getWindowToken (), 0 );
        }

        if ( this.pdvDataFinded == null || this.pdvDataFinded.length () == 0 ) {
            UiUtils.showErrorAlert ( context, "No ha realizado una busqueda.", "Debe realizar la busqueda del PDV primero." );
            return;
        }

        String pdv = this.tvFindPdv.getText ().toString ().trim ();

        if ( pdv.equals ( "" ) ) {
            UiUtils.showErrorAlert ( context, "No ha seleccionado ningún valor.", "Debe seleccionar un elemento de la lista de resultados." );
            return;
        }

        // Matched by display text, so with duplicate names the first result wins.
        int index = pdvFinded.indexOf ( pdv );

        if ( index < 0 ) {
            UiUtils.showErrorAlert ( context, "Selección incorrecta.", "Debe seleccionar un elemento de la lista de resultados." );
            return;
        }

        // Cleared first; the new id is set only after the row has been read.
        idPdv = "";
        try {
            infoPdv = null;
            idReporte = System.currentTimeMillis ();
            promosReportadas = new JSONObject ();
            promosActivadas = new ArrayList<> ();
            // Promos added by hand belong to the report of the PDV they were added for.
            promosToAdd = new JSONArray ();
            adapterADDED = new RTPromosAdapter ( activity, promosToAdd );
            adapterADDED.setAdded ( true );
            listaPromosAgregadas.setAdapter ( adapterADDED );

            dataPDV = pdvDataFinded.getJSONObject ( index );
            this.pdvName.setText ( dataPDV.getString ( "PDV" ) );
            this.distribuidorName.setText ( dataPDV.getString ( "DISTRIBUIDOR" ) );
            this.ejecutivoName.setText ( dataPDV.getString ( "EJECUTIVO" ) );

            // The route row is shown only when the result carries one.
            if ( dataPDV.has ( "RUTA" ) ) {
                this.rutaName.setVisibility ( View.VISIBLE );
                this.rutaName.setText ( dataPDV.getString ( "RUTA" ) );
          		findViewById(R.id.rutaTxt).setVisibility(View.VISIBLE );
            } else {
                findViewById(R.id.rutaTxt).setVisibility(View.GONE );
                this.rutaName.setVisibility(View.GONE );
            }


            this.idPdv = this.dataPDV.getString ( "ID" );

            findViewById ( R.id.info_pdv ).setVisibility ( View.VISIBLE );

            this.btnAddManualPromo.setEnabled ( true );
            this.btnAddManualPromo.setColorFilter ( null );

            // New lists on each selection, since processPromos appends and would otherwise mix
            // PDVs.
            this.promosCCRList = new ArrayList<> ();
            this.promosCCRListID = new ArrayList<> ();

            this.promosCCR = this.dataPDV.getJSONArray ( "PROMOCIONES" );

            Log.e ( "DEBUG - PROMOS", promosCCR.toString () );


            this.processPromos ( promosCCR, promosCCRList, promosCCRListID );

            this.adapterPromos = new RTPromosAdapter ( activity, promosCCR );
            // Also rebuilds the add selector without the PDV's own promotions.
            setPromosActivadas ();

            this.listaPromosActivasCCR.setLayoutManager ( new LinearLayoutManager ( context ) );
            this.listaPromosActivasCCR.setAdapter ( this.adapterPromos );
            setPromosToAdd ();

            this.selectPromoAdd.setEnabled ( true );

        } catch ( JSONException e ) {
            e.printStackTrace ();
        }

    }

    /**
     * Appends the name and ID of every entry that has a PROMOCION key; other entries are skipped.
     */
    private void processPromos ( JSONArray data, ArrayList<String> promosList, ArrayList<Integer> idsList ) throws JSONException {
        for ( int i = 0 ; i < data.length () ; i++ ) {
            JSONObject dataPromo = data.getJSONObject ( i );
            if ( dataPromo.has ( "PROMOCION" ) ) {
                promosList.add ( dataPromo.getString ( "PROMOCION" ) );
                idsList.add ( dataPromo.getInt ( "ID" ) );
            }
        }
    }

    /**
     * Moves the chosen catalogue promotion into the added list. Selector position k maps to
     * promosIdToSelect[k-1], an index into promosList. Example: labels ["Seleccionar","A","B"]
     * with ids [0,3]: choosing "B" gives 2-1=1, so catalogue index 3 is added.
     */
    public void addPromo ( View view ) {
        String promo = ( String ) selectPromoAdd.getSelectedItem ();

        // The placeholder adds nothing.
        if ( promo.equals ( "Seleccionar" ) ) {
            return;
        }
        int index = this.promosToSelect.indexOf ( promo );

        index = index - 1; //Substract 1 because the selector is in first position


        try {
            JSONArray promosList = this.promosList;
            JSONObject promoObject = promosList.getJSONObject ( promosIdToSelect.get ( index ) );
            adapterADDED.addNewPromo ( promoObject );
            promosToSelect.remove ( promo );
            adapterPromosToSelect = new ArrayAdapter<String> ( context, android.R.layout.simple_spinner_dropdown_item, promosToSelect );
            selectPromoAdd.setAdapter ( adapterPromosToSelect );
            // The promotion is also taken out of the in-memory catalogue, so later selector
            // rebuilds leave it out.
            promosList.remove ( promosIdToSelect.get ( index ) );


        } catch ( JSONException e ) {
            e.printStackTrace ();
        }
    }

    /**
     * Returns a new array holding every element except the one at index. Example: [a,b,c] at 1
     * gives [a,c]. A negative or too-large index throws IndexOutOfBoundsException.
     */
    public static JSONArray removeAtJsonArrayIndex ( JSONArray array, int index ) throws JSONException, IndexOutOfBoundsException {
        if ( index < 0 || index > array.length () - 1 ) {
            throw new IndexOutOfBoundsException ();
        }
        JSONArray newArray = new JSONArray ();
        int arrayLength = array.length ();

        for ( int i = 0 ; i < arrayLength ; i++ ) {
            if ( i != index ) {
                newArray.put ( array.get ( i ) );
            }
        }
        return newArray;
    }

    /**
     * Rebuilds the add selector as "Seleccionar" plus every catalogue promotion whose ID is not
     * already active at the PDV. Each label's catalogue index goes into promosIdToSelect at the
     * same position minus one.
     */
    private void setPromosToAdd () {
        this.promosToSelect.clear ();

        this.promosIdToSelect.clear ();
        this.promosToSelect.add ( 0, "Seleccionar" );

        try {

            ArrayList<Integer> activas = new ArrayList<> ();

            if ( this.promosCCRListID != null ) {
                activas.addAll ( this.promosCCRListID );
            }


            // promosList stays null when the catalogue could not be loaded or read from the cache.
            for ( int i = 0 ; this.promosList != null && i < this.promosList.length () ; i++ ) {

                JSONObject promo = this.promosList.getJSONObject ( i );
                if ( !activas.contains ( promo.getInt ( "ID" ) ) ) {
                    this.promosToSelect.add ( promo.getString ( "PROMOCION" ) );
                    this.promosIdToSelect.add ( i );
                }
            }

            this.adapterPromosToSelect = new ArrayAdapter<String> ( context, android.R.layout.simple_spinner_dropdown_item, this.promosToSelect );
            selectPromoAdd.setAdapter ( this.adapterPromosToSelect );


        } catch ( JSONException e ) {
            e.printStackTrace ();
        }
    }

    /**
     * Stores the catalogue's RESULT array and rebuilds the add selector; a missing RESULT key
     * throws to the caller.
     */
    public void processPromos ( JSONObject data ) throws Exception {
        Log.e ( "DEBUG - promos", data.toString () );

        JSONArray result = data.getJSONArray ( "RESULT" );

        this.promosList = result;

        setPromosToAdd ();

    }


    /**
     * Replaces the result lists with the new RESULT array and opens the drop-down. An empty result
     * only shows a message and leaves the old drop-down adapter in place.
     */
    private void handleSearchResults ( JSONObject data ) throws JSONException {

        this.pdvFinded.clear ();
        this.pdvIdFinded.clear ();


        JSONArray result = data.getJSONArray ( "RESULT" );

        this.pdvDataFinded = result;
        if ( this.pdvDataFinded.length () == 0 ) {
            UiUtils.showInfoDialog ( context, "PDV no encontrado", "No se han encontrado puntos de venta con los datos ingresados." );
            return;
        }

        for ( int i = 0 ; i < this.pdvDataFinded.length () ; i++ ) {
            JSONObject pdv = this.pdvDataFinded.getJSONObject ( i );

            this.pdvFinded.add ( i, pdv.getString ( "PDV" ) );
            this.pdvIdFinded.add ( i, pdv.getInt ( "ID" ) );
        }

        this.adapterPdv = new ArrayAdapter<String> ( context, android.R.layout.simple_spinner_dropdown_item, this.pdvFinded );
        this.tvFindPdv.setAdapter ( this.adapterPdv );
        this.tvFindPdv.showDropDown ();



    }

    /**
     * Shows the CCR list and rebuilds the add selector.
     */
    private void setPromosActivadas () {
        this.listaPromosActivasCCR.setVisibility ( View.VISIBLE );
        setPromosToAdd ();
    }


    /**
     * Shows the route and zone stored at index ruta, 0 to 3 in CCR, RYL, ALIMENTOS, VINOS order; a
     * null or empty route also shows a notice.
     */
    private void setRutaZonaActiva ( int ruta ) {


        if ( this.rutas.get ( ruta ) != null && !this.rutas.get ( ruta ).equals ( "" ) ) {
            this.rutaName.setText ( this.rutas.get ( ruta ) );
        } else {
            this.rutaName.setText ( " - " );
            UiUtils.showInfoDialog ( context, "Atención", "No existe ninguna ruta activa para esta unidad." );
        }

        if ( this.zonas.get ( ruta ) != null && !this.zonas.get ( ruta ).equals ( "" ) ) {
            this.distribuidorName.setText ( this.zonas.get ( ruta ) );
        } else {
                this.distribuidorName.setText ( " - " );
            }
    }


    /**
     * Opens RT_PromocionActivity for one promotion with request code 200, passing the banner, the
     * promotion, the PDV row, the report id and the offline flag. A quantity already reported and
     * a flag for reported promotions are added too.
     */
    public void goToActivityReport ( int position, JSONObject promo , boolean isAdded) {

        Intent i = new Intent ( context, RT_PromocionActivity.class );

        try {
            i.putExtra ( "BANNER", this.bannerUrl );
            i.putExtra ( "promoData", promo.toString () );
            i.putExtra ( "pdvDataFinded", dataPDV.toString () );
            i.putExtra ( "position", String.valueOf ( position ) );
            i.putExtra ( "idReporte", String.valueOf ( this.idReporte ) );
            i.putExtra ( "isOffline", this.isOffline );
            i.putExtra("IsAdded", isAdded);



            if ( this.promosReportadas.has ( promo.getString ( "ID" ) ) ) {
                i.putExtra ( "cantidad", this.promosReportadas.getString ( promo.getString ( "ID" ) ) );
            }

            if ( isPromoReported ( promo.getString ( "ID" ) ) ) {
                i.putExtra ( "activada", promo.getString ( "ID" ) );

            }
        } catch ( JSONException e ) {
            e.printStackTrace ();
        }

        startActivityForResult ( i, 200 );
    }


    /**
     * Result codes are checked before request codes: 200 records a promotion report, 500 undoes
     * the last activation, and RESULT_OK (-1) results are routed by request code to the camera,
     * facade, interior or gallery branches.
     */
    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult ( requestCode, resultCode, data );
        if ( resultCode == 200 && data != null ) {
            if ( isOffline ) {
                // Offline, the quantity is not recorded here.
                UiUtils.showInfoDialog ( context, "Exito", "El reporte y las fotos se guardaron localmente, se enviarán la proxima vez que entres al app y tengas conexión a internet." );
                return;
            }
            try {
                String position = data.getStringExtra ( "position" );
                String id = data.getStringExtra ( "id" );
                String promo = data.getStringExtra ( "promo" );
                String cantidad = data.getStringExtra ( "cantidad" );
                // Keyed by promotion so goToActivityReport can pass the quantity back on the next
                // visit.
                this.promosReportadas.put ( promo, cantidad );
                UiUtils.showInfoDialog ( context, "Exito", "Tu reporte se ha guardado con éxito." );
            } catch ( JSONException e ) {
                e.printStackTrace ();
            }
        } else if ( resultCode == 500 ) {
            // Code 500 deactivates the most recently activated promotion in both lists.
            String promo = String.valueOf ( this.promosActivadas.get ( this.promosActivadas.size () - 1 ) );
            Log.e ( "DEBUG - promo", promo );
            this.adapterPromos.desactivarPromo ( promo );
            this.adapterADDED.desactivarPromo ( promo );
        } else if ( requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK ) {

            pidDialog.dismiss ();

            Uri photoUri = FileProvider.getUriForFile ( context, context.getApplicationContext ().getPackageName () + ".provider", output );
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap ( activity.getContentResolver (), photoUri );
                addFoto ( bitmap );
            } catch ( FileNotFoundException e ) {
                e.printStackTrace ();
            } catch ( IOException e ) {
                e.printStackTrace ();
            }
        }
        else if ( requestCode == 2001 && resultCode == Activity.RESULT_OK ) {

            Uri photoUri = FileProvider.getUriForFile ( context, context.getApplicationContext ().getPackageName () + ".provider", output );
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap ( activity.getContentResolver (), photoUri );
                // The facade is kept as Base64 for the payload and as a bitmap for the preview.
                fachadaFotoBase64 = this.getImageBase64 ( bitmap );
                cargaFotoFachadaIcono(bitmap);

            } catch ( FileNotFoundException e ) {
                e.printStackTrace ();
            } catch ( IOException e ) {
                e.printStackTrace ();
            }

        }
        else if ( requestCode == 2002 && resultCode == Activity.RESULT_OK ) {

            Uri photoUri = FileProvider.getUriForFile ( context, context.getApplicationContext ().getPackageName () + ".provider", output );
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap ( activity.getContentResolver (), photoUri );
                fotoInternaPDVBase64 = this.getImageBase64 ( bitmap );
                cargaFotoInternaPDVIcono(bitmap);

            } catch ( FileNotFoundException e ) {
                e.printStackTrace ();
            } catch ( IOException e ) {
                e.printStackTrace ();
            }

        }


        else if ( resultCode == Activity.RESULT_OK && requestCode == GALLERY_REQUEST_CODE && data != null && data.getData () != null ) {
            //data.getData return the content URI for the selected Image

            pidDialog.dismiss ();

            Uri selectedImage = data.getData ();
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap ( this.getContentResolver (), selectedImage );
                addFoto ( bitmap );
            } catch ( IOException e ) {
                e.printStackTrace ();
            }
            Log.e ( "DEBUG - onActivityR", "image " + selectedImage );
        }
    }

    /**
     * JPEG at quality 50, encoded with Base64.DEFAULT, which breaks the text into lines.
     */
    public String getImageBase64 ( Bitmap bitmap ) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream ();
        bitmap.compress ( Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream );
        return Base64.encodeToString ( byteArrayOutputStream.toByteArray (), Base64.DEFAULT );
    }

    /**
     * Keeps only digits, dots and commas, then parses with the locale's number format as a
     * BigDecimal. Example: "₡ 12 345" becomes "12345". Parsing stops at the first character that
     * does not fit, and it throws ParseException when nothing parses, as with an input of only
     * symbols.
     */
    private static BigDecimal currencyToDouble ( String currencyAmount, Locale locale ) throws ParseException {
        NumberFormat format = NumberFormat.getNumberInstance ( locale );
        if ( format instanceof DecimalFormat ) {
            ( ( DecimalFormat ) format ).setParseBigDecimal ( true );
        }
        return ( BigDecimal ) format.parse ( currencyAmount.replaceAll ( "[^\\d.,]", "" ) );
    }


    /**
     * Builds the report from the selected PDV: EXTRAS (IDs of promotions added by hand),
     * ACTIVADAS, PROMOS_PDV (IDs of the PDV's own promotions), REPORTE and PDV. It queues the
     * report in offline mode or posts it with saveRepoFotoPdv.
     */
    public void finalizarReporte ( View view ) {
        if ( this.idPdv != null ) {
            UiUtils.showAceptanceAlert ( context, "Atención", "Está seguro que desea continuar", new DialogInterface.OnClickListener () {
                @Override
                public void onClick ( DialogInterface dialog, int which ) {
                    String userID = prefs.getUserId ();
                    JSONObject jsonReport = new JSONObject ();
                    ArrayList<Integer> promosPDV = new ArrayList<> ();
                    if ( promosCCRListID != null ) {
                        promosPDV.addAll ( promosCCRListID );
                    }
                    if ( promosRYLListID != null ) {
                        promosPDV.addAll ( promosRYLListID );
                    }
                    if ( promosALIListID != null ) {
                        promosPDV.addAll ( promosALIListID );
                    }
                    if ( promosVINListID != null ) {
                        promosPDV.addAll ( promosVINListID );
                    }

                    JSONArray pextras = new JSONArray ();
                    for ( int i = 0 ; i < promosToAdd.length () ; i++ ) {
                        try {
                            // Promotion IDs arrive as strings and are sent as integers.
                            pextras.put ( Integer.valueOf (promosToAdd.getJSONObject ( i ).getString ( "ID" ) ) );
                        } catch ( JSONException e ) {
                            e.printStackTrace ();
                        }
                    }

                    try {
                        jsonReport.put ( "EXTRAS", pextras);
                        jsonReport.put ( "ACTIVADAS", new JSONArray ( promosActivadas ) );
                        jsonReport.put ( "PROMOS_PDV", new JSONArray ( promosPDV ) );
                        jsonReport.put ( "REPORTE", idReporte);
                        jsonReport.put("PDV", idPdv);


                    } catch ( JSONException e ) {
                        e.printStackTrace ();
                    }


                    if ( isOffline ) {
                        // Queued reports are sent on a later app start; the screen closes once the
                        // notice is acknowledged.
                        new UserPreferences ( context ).addOfflineReporte ( jsonReport );
                        UiUtils.showInfoDialog ( context, "OFFLINE", "El reporte ha sido guardado, se enviará la proxima vez que ingreses al app y tengas internet.", new DialogInterface.OnClickListener () {
                            @Override
                            public void onClick ( DialogInterface dialog, int which ) {
                                ReporteTercerosActivity.this.finish ();
                            }
                        } );
                    } else {
                        progress = UiUtils.showSendingDataDialog ( ReporteTercerosActivity.this.context );

                        ServerClient.saveRepoFotoPdv ( String.valueOf (  idReporte), userID, idPdv, jsonReport.toString (), sendReportResponse );
                    }


                }
            }, null );
        } else {
            UiUtils.showErrorAlert ( context, "Error", "No ha seleccionado ningún PDV para empezar el reporte.." );
            return;
        }
    }



    /**
     * A promotion counts as reported once onActivityResult has stored a quantity for it.
     */
    public boolean isPromoReported ( String promo ) {
        return this.promosReportadas.has ( promo );
    }

    public boolean isPromoActivada ( String promo ) {
        return this.promosActivadas.contains ( Integer.parseInt ( promo ) );
    }

    /**
     * Adds the ID only once, so repeated activation keeps one entry.
     */
    public void activarPromo ( String pdv ) {
        if ( !this.promosActivadas.contains ( Integer.parseInt ( pdv ) ) ) {
            this.promosActivadas.add ( Integer.parseInt ( pdv ) );
            Log.e ( "DEBUG - PROMO ADDED", pdv );
        }
    }

    public void desactivarPromo ( String pdv ) {
        if ( this.promosActivadas.contains ( Integer.parseInt ( pdv ) ) ) {
            // Removes by position, because remove with a plain int would treat the ID itself as an
            // index.
            int index = this.promosActivadas.indexOf ( Integer.parseInt ( pdv ) );
            this.promosActivadas.remove ( index );
        }
    }


    /**
     * A null view means a failure handler is forcing offline mode: the toggle area is disabled and
     * no notice is shown. A real view is a tap that flips the mode and reports the new state.
     */
    public void setOffline ( View view ) {
        if ( view == null ) {
            this.activacionOffline.setEnabled ( false ) ;
            this.isOffline = true;
            this.btnOffline.setImageResource ( R.drawable.btnrf_si );
        } else if ( this.isOffline ) {
            this.isOffline = false;
            this.btnOffline.setImageResource ( R.drawable.btnrf_no );
            UiUtils.showInfoDialog ( context, R.string.alerta, R.string.offline_desactivado );
        } else {
            this.isOffline = true;
            this.btnOffline.setImageResource ( R.drawable.btnrf_si );
            UiUtils.showInfoDialog ( context, R.string.alerta, R.string.offline_activado );
        }
    }

    private void salir() {
        this.finish();
    }

    /**
     * Stores the map and centres it on one fixed marker; PDV locations are picked in MapsDialog,
     * not here.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Add a marker in Sydney and move the camera
        LatLng sydney = new LatLng(-34, 151);
        mMap.addMarker(new MarkerOptions().position(sydney).title("Marker in Sydney"));
        mMap.moveCamera(CameraUpdateFactory.newLatLng(sydney));
    }


    /**
     * Blocks touches on the activity window, gives the progress view an empty click handler so
     * taps stop there, and blocks the back button until hideProgress.
     */
    private void showProgress ( View progressView ) {
        activity.getWindow ().setFlags ( WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE );
        progressView.setVisibility ( View.VISIBLE );
        progressView.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
            }
        } );
        sendingReport = true;
    }

    /**
     * Undoes showProgress: touches and the back button work again.
     */
    private void hideProgress ( View progressView ) {
        activity.getWindow ().clearFlags ( WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE );
        progressView.setVisibility ( View.GONE );
        sendingReport = false;
    }

    // Para evitar que se salga hasta que pegue al server
    @Override
    public void onBackPressed () {
        // Back is ignored while a send is in progress.
        if ( !sendingReport ) {
            super.onBackPressed ();
        }
    }

    private Intent uploadPhotos_RT_Service;

    /**
     * Queues each photo name into UploadPhotos_RT_Service with the PDV code as its report key and
     * EQUIPO_FRIO as its context. The service is started only when isMyServiceRunning finds no
     * running instance.
     */
    private void sendPhotosRT ( String nombrePdv, String userID, JSONArray photos ) throws JSONException {
        uploadPhotos_RT_Service = new Intent ( context.getApplicationContext (), UploadPhotos_RT_Service.class );

        uploadPhotos_RT_Service.setAction ( "com.alvivo.android.fifcoclub.Services.SEND_RT_PHOTOS" );
        for ( int i = 0 ; i < photos.length () ; i++ ) {
            JSONObject photo = new JSONObject ();
            photo.put ( "photo", photos.getString ( i ) );
            photo.put ( "idReporte", nombrePdv );
            photo.put ( "context", "EQUIPO_FRIO" );
            photo.put ( "idUser", userID );
            UploadPhotos_RT_Service.addReporte ( photo );
        }
        if ( !isMyServiceRunning ( UploadPhotos_RT_Service.class ) ) {
            startService ( uploadPhotos_RT_Service );
        }
    }


    /**
     * Looks for a running service with the given class name; on recent Android versions this call
     * lists only the app's own services, which covers this one.
     */
    private boolean isMyServiceRunning ( Class<?> serviceClass ) {
        ActivityManager manager = ( ActivityManager ) getSystemService ( Context.ACTIVITY_SERVICE );
        for ( ActivityManager.RunningServiceInfo service : manager.getRunningServices ( Integer.MAX_VALUE ) ) {
            if ( serviceClass.getName ().equals ( service.service.getClassName () ) ) {
                Log.i ( "Service status", "Running" );
                return true;
            }
        }
        Log.i ( "Service status", "Not running" );
        return false;
    }
}
