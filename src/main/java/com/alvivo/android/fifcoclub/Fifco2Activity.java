/*
 * Shows the company main menu built from server JSON that is cached on the device, and on each
 * resume pushes reports finished offline back to the server. onResume starts three background
 * tasks: RetrieveData loads and refreshes the company JSON, RetrieveNotifs picks the notification
 * icon, and LoadOffline refreshes the offline data file. When RetrieveData gets data, reload
 * applies it to preferences and the menu list. The cached RF reports are then sent one at a time,
 * followed by the RT reports. offlinePromos, jsonSubidos, offlineJson and progress carry the state
 * of that chain between network callbacks. Photos of each report are queued on an upload service,
 * and onDestroy stops any such service still running.
 */
package com.alvivo.android.fifcoclub;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.fifcoclub.services.UploadPhotos_RF_Service;
import com.alvivo.android.fifcoclub.services.UploadPhotos_RT_Service;
import com.alvivo.android.fifcoclub.ui.FifcoMainMenuAdapter;
import com.alvivo.android.fifcoclub.utils.DataUtils;
import com.alvivo.android.fifcoclub.utils.ImageCache;
import com.alvivo.android.fifcoclub.utils.JSONParser;
import com.alvivo.android.fifcoclub.utils.ReportsCache;
import com.alvivo.android.fifcoclub.utils.ServerClient;
import com.alvivo.android.fifcoclub.utils.UiUtils;
import com.alvivo.android.fifcoclub.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fifco2Activity extends AppCompatActivity {

    private TextView tvVersionApp;
    /**
     * Last company JSON applied by reload; it is also handed to the menu adapter.
     */
    private JSONObject rawData;
    /**
     * Report list being uploaded. The RF and RT phases share it, so it must be null between phases
     * for sendOfflineDataRT to load the RT list from the cache.
     */
    private JSONArray offlinePromos,
            offlineFotos;
    private Context context;

    /**
     * Created when an offline upload starts and set back to null when it ends, so a non-null value
     * also marks an upload in progress in this activity.
     */
    private ProgressDialog progress;

    private ImageCache imageCache;

    /**
     * localFile names the local cache of company data; dataUrl takes the user id, device id, app
     * version name and OS, in that order.
     */
    private String localFile = "fifco",
            dataUrl = "https://club-backend.example/getFifcoCompany?user=%s&deviceId=%s&version=%s&os=%s",
            notifsUrl = "https://club-backend.example/getNotifsHistory?company=%s&user=%s";

    /**
     * Maximum age passed to refreshDataIfNeeded on a normal load; a forced refresh passes 0
     * instead.
     */
    private int interval = 1800;
    /**
     * Set after the first null result, so each activity instance starts at most one forced
     * refresh.
     */
    private boolean refresh = false;

    private FifcoMainMenuAdapter adapter;
    private ListView list;
    private Button notifButton;

    private Intent uploadPhotos_RF_Service,
            uploadPhotos_RT_Service;
    private JSONObject urlsFotosUploaded;
    private ReportsCache reportsCache;
    /**
     * Only assigned in RetrieveData.onPostExecute. sendOfflineData, sendOfflineDataRT and
     * sendOfflineReportes read the user id from it, so they must run after that point.
     */
    private UserPreferences prefs;

    private int fotosSubidas;

    /**
     * offlineUrl is used for company "10" and offlineRTUrl for company "20"; both take the user
     * id.
     */
    private String offlineUrl = "https://club-backend.example/getRFPdvData?tipo=OFFLINE_DATA&user=%s",
                   offlineRTUrl = "https://club-backend.example/getRTPdvData?tipo=OFFLINE_DATA&user=%s",
                   offlineLocalFile = "offline_data";
    /**
     * Maximum age of the offline data file before LoadOffline downloads it again.
     */
    private int offlineInterval = 14400;

    /**
     * Report whose request is in flight. While it is non-null the send methods take no new report,
     * which keeps the chain to one request at a time.
     */
    private JSONObject offlineJson;
    /**
     * Count of reports already taken from offlinePromos, which is also the index of the next one.
     * It is reset when the dialog is created, at the end of the RF phase and in stopOfflineData.
     */
    private int jsonSubidos;



    /**
     * Callback for one RT report sent with saveRepoPromoRT. The reply must be JSON with an ID,
     * which becomes the report id of that report's photo uploads.
     */
    ServerClient.ResponseHandler finishResponseRT = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(byte[] response) {
            try {
                String str = new String(response, "UTF-8");
                Log.e("-DEBUG- str", str);
                JSONObject resultObj = new JSONObject(str);
                String id = resultObj.getString("ID");

                UserPreferences prefs2 = new UserPreferences(context);
                // Photos are queued before offlineJson is cleared, because IMAGENES is read from
                // it.
                sendPhotosRT(id, prefs2.getUserId(), offlineJson.getJSONArray("IMAGENES"));

                // Clearing offlineJson lets the next call take the next report; the call after it
                // is what moves the RT chain forward.
                offlineJson = null;
                sendOfflineDataRT();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void hideProgress() {
            // Lets the window accept touches again when the request ends.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

        // On failure the chain stops; the reports not yet sent stay cached for a later resume.
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            stopOfflineData(true);
        }
    };

    /**
     * Same steps as finishResponseRT, but for RF reports. A failure here stops the chain before
     * the RT phase starts, so the RT reports wait for a later pass.
     */
    ServerClient.ResponseHandler finishResponseRF = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(byte[] response) {
            try {
                String str = new String(response, "UTF-8");
                Log.e("-DEBUG- str", str);
                JSONObject resultObj = new JSONObject(str);
                String id = resultObj.getString("ID");

                UserPreferences prefs2 = new UserPreferences(context);
                sendPhotosRF(id, prefs2.getUserId(), offlineJson.getJSONArray("IMAGENES"));

                offlineJson = null;
                // Continues the RF chain; after the last RF report it passes on to the RT phase.
                sendOfflineData();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void hideProgress() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            stopOfflineData(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fifco2);
        getSupportActionBar().show();
        View customView = UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true, this);
        UiUtils.setSettingsActionBar(customView, this);
        // notifButton is kept so RetrieveNotifs can change its icon later.
        notifButton = UiUtils.setNotifsActionBar(customView, this);
        // Stored so the async tasks and response callbacks can reach the activity.
        context = this;
        list = (ListView)findViewById(R.id.contestList);

        imageCache = new ImageCache(this);

        tvVersionApp = (TextView) findViewById(R.id.lvl_numero_version);
        tvVersionApp.setText("Versión "+ DataUtils.getAppVersionsName(context));

        UserPreferences prefs = new UserPreferences(this);
        String notifMsg = prefs.getNotifMsg();
        // The saved message is deleted before the dialog opens, so it is shown once and not again
        // when the activity is recreated.
        if (notifMsg != null && !notifMsg.isEmpty()) {
            prefs.deleteNotif();
            UiUtils.showInfoDialog(this, "Notificación", notifMsg);

        }
    }

    @Override
    protected void onResume() {
        Log.e("DEBUG", "onResume");
        super.onResume();

        // Every resume reloads the menu, the notification icon and the offline data file.
        new RetrieveData(false).execute("");
        new RetrieveNotifs().execute("");
        Log.e("DEBUG", "Load offline");
        new LoadOffline().execute("");
    }

    /**
     * Loads company data. With isRefresh false a cached copy is shown at once and
     * refreshDataIfNeeded decides by age; with isRefresh true the maximum age is 0.
     */
    private class RetrieveData extends AsyncTask<String, Void, JSONObject> {
        boolean isRefresh;
        public RetrieveData(boolean isRefresh) {
            this.isRefresh = isRefresh;
        }
        @Override
        protected JSONObject doInBackground(String... string) {
            String url = null;
            final JSONObject json = DataUtils.getLocalData(context, localFile);
            // Showing the cached copy first means reload can run twice per resume, once from the
            // cache and once with the fetched result.
            if(json != null && !isRefresh) {
                try {
                    // reload touches views, so it is posted to the UI thread from this background
                    // thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            reload(json);
                        }
                    });
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            UserPreferences prefs = new UserPreferences(context);
            try {
                // If the package info lookup fails, url stays null and that null is passed on.
                url = String.format(dataUrl, prefs.getUserId(), prefs.getDeviceId(context), context.getPackageManager().getPackageInfo(getPackageName(), 0).versionName, "ANDROID");
                Log.e("DEBUG - URL", url);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // A normal load passes 1800 as the maximum age; a refresh passes 0.
            return DataUtils.refreshDataIfNeeded(context, url, localFile, isRefresh ? 0 : interval);
        }

        @Override
        protected void onPostExecute(JSONObject data) {
            if(data != null) {
                try {
                    // onPostExecute already runs on the UI thread, so reload runs straight away.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reload(data);
                        }
                    });
                    // prefs and reportsCache are set here because the upload methods called next
                    // read them.
                    prefs = new UserPreferences(context);

                    reportsCache = new ReportsCache(context);
                    // The RF/RT chain and the queued offline photo reports start only after a load
                    // that returned data.
                    sendOfflineData();
                    sendOfflineReportes();

                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else {
                // On null data the first time starts a forced refresh. refresh then stays true, so
                // a second null starts no more.
                if(!refresh)
                    new RetrieveData(true).execute("");
                refresh = true;
            }
        }
    }

    /**
     * Applies company JSON: saves ID, RUTA and PERMISOGALERIA, sets the admin flag from USER_TYPE,
     * may show the banner, then rebuilds the menu. A JSONException on any required key stops it
     * before the adapter is replaced, so the list keeps its previous menu.
     */
    private void reload(JSONObject data) {
        rawData = data;
        UserPreferences prefs = new UserPreferences(this);
        try {
            prefs.saveCompanyId(rawData.getString("ID"));
            prefs.saveRuta(rawData.getString("RUTA"));
            prefs.savePermisoGaleria(rawData.getString("PERMISOGALERIA"));

            JSONArray menu_principal = rawData.getJSONArray("MENU_PRINCIPAL");
            Log.e("MENU", menu_principal.toString());

            if(rawData.has("INCIDENCIAS")) {
                // The INCIDENCIAS array text is passed through Html.fromHtml before it is stored.
                new UserPreferences(this).setIncidencias(Html.fromHtml(rawData.getJSONArray("INCIDENCIAS").toString()).toString());
            }

            boolean isAdmin = false;

            // A missing USER_TYPE leaves "", which counts as a non-admin user.
            String resultadoTipo = "";

            if (rawData.has("USER_TYPE")) {
                resultadoTipo = rawData.getString("USER_TYPE");
            }

            if (resultadoTipo.equals("ADMIN")) {
                new UserPreferences(this).setIsAdmin(true);
                isAdmin = true;
            } else if (resultadoTipo.equals("OUT")) {
                // The server logged this user out: wipe local state and go back to the intro screen
                new UserPreferences(this).clear();

                // Deleting the cached company data keeps it from being shown again from the cache.
                DataUtils.deleteData(this, localFile);

                Intent mainIntent = new Intent().setClass(this, IntroActivity.class);
                // CLEAR_TASK with NEW_TASK removes this activity and the rest of the task, so Back
                // cannot return to the menu.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mainIntent);
                finish();

                // Returning here skips the menu build for the logged-out user.
                return;
            } else {
                new UserPreferences(this).setIsAdmin(false);
            }

            // MENU_PRINCIPAL is copied into an array for the adapter; a non-object element throws
            // and stops reload.
            JSONObject[] menu = new JSONObject[menu_principal.length()];

            for(int i = 0; i < menu_principal.length(); i++) {
                menu[i] = menu_principal.getJSONObject(i);
            }

            if (rawData.has("BANNER")) {
                JSONObject banner = rawData.getJSONObject("BANNER");

                String id = banner.getString("ID"),
                        url = banner.getString("URL"),
                        isUrl = banner.getString("IS_URL");

                // The banner appears only when saveBanner returns true for its ID. IS_URL "1"
                // opens the URL with showPolicyWithUrl; any other value shows the image dialog.
                if (prefs.saveBanner(id)) {
                    if (isUrl.equals("1"))
                        UiUtils.showPolicyWithUrl(url, this);
                    else
                    UiUtils.showBannerDialog( this, url, imageCache, getLayoutInflater() );
                }
            }

            adapter = new FifcoMainMenuAdapter(this, menu, imageCache, isAdmin, rawData);
            list.setAdapter(adapter);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the notification history for the current company and user and sets the icon from the
     * newest entry. Any error in the background gives null, which leaves the icon unchanged.
     */
    private class RetrieveNotifs extends AsyncTask<String, Void, JSONObject> {

        public RetrieveNotifs() { }

        @Override
        protected JSONObject doInBackground(String... string) {
            UserPreferences prefs = new UserPreferences(context);
            // resetCheckedNotifs runs before the fetch, even when the fetch then fails.
            prefs.resetCheckedNotifs();
            String url = String.format(notifsUrl, prefs.getCompanyId(), prefs.getUserId());
            try {
                return new JSONParser().getJSONFromUrl(url);
            }
            catch (Exception ex) { }

            return null;
        }

        @Override
        protected void onPostExecute(JSONObject data) {
            if(data != null) {
                try {
                    JSONArray notifs = data.getJSONArray("RESULTS");
                    if(notifs.length() > 0){
                        // Only the first entry of RESULTS is checked; an empty list leaves the
                        // icon as it is.
                        JSONObject last = notifs.getJSONObject(0);
                        String notificacion = last.getString("CONTENIDO");
                        boolean checked = new UserPreferences(context).checkLastNotif(notificacion);
                        // checkLastNotif's result picks icono_notifs2 when true and icono_notifs
                        // when false.
                        notifButton.setBackgroundResource(checked ? R.drawable.icono_notifs2 : R.drawable.icono_notifs);
                    }
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Compares the fully qualified class name against each running service the ActivityManager
     * reports.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i ("Service status", "Running");
                return true;
            }
        }
        Log.i ("Service status", "Not running");
        return false;
    }

    @Override
    protected void onDestroy() {
        // The intent is built here if no upload in this instance created one, because stopService
        // needs an intent naming the service class.
        if (isMyServiceRunning(UploadPhotos_RF_Service.class)) {
            if (uploadPhotos_RF_Service == null)
                uploadPhotos_RF_Service = new Intent(context.getApplicationContext(), UploadPhotos_RF_Service.class);
            stopService( uploadPhotos_RF_Service );
        }

        if (isMyServiceRunning(UploadPhotos_RT_Service.class)) {
            if (uploadPhotos_RT_Service == null)
                uploadPhotos_RT_Service = new Intent(context.getApplicationContext(),UploadPhotos_RT_Service.class);
            stopService( uploadPhotos_RT_Service );
        }

        super.onDestroy();
    }

    /**
     * Downloads the offline data file again once it is older than offlineInterval. Company "10"
     * uses the RF URL and "20" the RT URL; for any other company id url stays empty and nothing is
     * fetched. The task returns null and has no onPostExecute; the file is only stored.
     */
    private class LoadOffline extends AsyncTask<String, Void, JSONObject> {

        public LoadOffline() { }

        @Override
        protected JSONObject doInBackground(String... string) {
            Log.e("DEBUG - doInBackground", string.toString());
            if (!DataUtils.isFresh(context,offlineLocalFile,offlineInterval)) {
                String url = "";
                UserPreferences prefs = new UserPreferences(context);
                if (prefs.getCompanyId().equals("10"))
                    url = String.format(offlineUrl, prefs.getUserId());
                else if (prefs.getCompanyId().equals("20"))
                    url = String.format(offlineRTUrl, prefs.getUserId());

                if (!url.isEmpty()) {
                    JSONObject offlineResponse = new JSONParser().getJSONFromUrl(url);
                    DataUtils.saveJsonObject(context, offlineResponse, offlineLocalFile);
                }
            }

            return null;

        }
    }

    /**
     * Sends the reports finished offline (RF and RT), queued in UserPreferences, with
     * saveReporteFotografico as an online finish does. One that fails goes back to the queue.
     */
    private void sendOfflineReportes() {
        // The queue is emptied before sending, so only failed reports come back through onFailure
        // and sent ones are not queued twice. With three queued and the second failing, the queue
        // ends up holding just the second.
        JSONArray reportes = prefs.getOfflineReportes();
        prefs.setOfflineReportes(null);
        for (int i = 0; reportes != null && i < reportes.length(); i++) {
            final JSONObject reporte = reportes.optJSONObject(i);
            // Each call sends the REPORTE id, user id, PDV and the whole report JSON. All requests
            // start inside the loop without waiting for replies, unlike the RF/RT chain.
            ServerClient.saveRepoFotoPdv(reporte.optString("REPORTE"), prefs.getUserId(), reporte.optString("PDV"), reporte.toString(),
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {}

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            prefs.addOfflineReporte(reporte);
                        }
                    });
        }
    }

    // Uploads the cached RF reports one at a time; once there are none left, continues with the RT reports
    private void sendOfflineData() {
        // Called first from RetrieveData and again from finishResponseRF after each reply. Each
        // call takes at most one report that needs a server reply.
        Log.e("DEBUG - SendOfflineData", "Ingreso");
        if (reportsCache==null)
            reportsCache = new ReportsCache(context);

        // The RF list is read from the cache only when no list is held; during the chain the same
        // list is kept.
        if (offlinePromos==null)
            offlinePromos = reportsCache.getReportesRF();

        Log.e("DEBUG - promos", offlinePromos.toString());
        if (offlinePromos != null && offlinePromos.length() > 0) {
            if (offlinePromos.length() > 0) {

                // The dialog and the index reset happen only at the start of an upload; later
                // calls find progress set and keep counting.
                if (progress == null) {
                    progress = new ProgressDialog(context);
                    progress.setTitle(context.getResources().getString(R.string.loading_data_title));
                    progress.setMessage("Enviando reportes pendientes.\nEspera unos minutos a que termine de subir todos los pendientes.");
                    progress.show();
                    jsonSubidos = 0;
                }

                try {
                    // With four reports, successive calls take indices 0 to 3 and jsonSubidos
                    // reaches 4, after which the next call takes the else branch.
                    if (offlinePromos.length() > jsonSubidos) {

                        // If a report is still in flight the call does nothing, so another resume
                        // cannot send the same report twice.
                        if (offlineJson == null) {

                            offlineJson = offlinePromos.getJSONObject(jsonSubidos);
                            jsonSubidos++;

                            // Reports with PDV go through saveRepoPromo and continue when
                            // finishResponseRF replies; reports without PDV go straight to the
                            // service's queue.
                            if (offlineJson.has("PDV")) {

                                ServerClient.saveRepoPromo(offlineJson.getString("REPORTE"),
                                        offlineJson.getString("PROMO"),
                                        offlineJson.getString("PDV"),
                                        offlineJson.getBoolean("ADDED"),
                                        prefs.getUserId(),
                                        "",
                                        finishResponseRF);
                            }
                            else {

                                uploadPhotos_RF_Service = new Intent(context.getApplicationContext(), UploadPhotos_RF_Service.class);
                                uploadPhotos_RF_Service.setAction("com.alvivo.android.fifcoclub.Services.SEND_RF_PHOTOS");

                                Log.e("DEBUG", "INICIANDO SERVICIO DE ENVIO");

                                // The report joins the service's queue either way; the service is
                                // started only if it is not already running.
                                UploadPhotos_RF_Service.addReporte(offlineJson);

                                if (!isMyServiceRunning(UploadPhotos_RF_Service.class))
                                    startService(uploadPhotos_RF_Service);

                                // There is no reply to wait for, so the chain recurses at once;
                                // the recursion depth grows with each such report in a row.
                                offlineJson = null;
                                sendOfflineData();
                            }
                        }


                    }
                    else {
                        // Every report has been taken. offlinePromos is set to null so the RT
                        // phase loads its own list.
                        reportsCache.clearReportesRF();
                        jsonSubidos=0;
                        offlinePromos = null;
                        sendOfflineDataRT();
                    }
                }
                catch(JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        else {
            // An empty RF cache goes straight to the RT phase.
            offlinePromos = null;
            sendOfflineDataRT();
        }
    }

    /**
     * Same steps as sendOfflineData for the RT cache, using saveRepoPromoRT and finishResponseRT,
     * and it ends the whole chain. When the RF phase left the dialog open, jsonSubidos was already
     * reset there.
     */
    private void sendOfflineDataRT() {
        Log.e("DEBUG - SendOfflineRT", "Ingreso");
        if (reportsCache==null)
            reportsCache = new ReportsCache(context);

        if (offlinePromos==null)
            offlinePromos = reportsCache.getReportesRT();

        Log.e("DEBUG - promos", offlinePromos.toString());
        if (offlinePromos != null && offlinePromos.length() > 0) {
            if (offlinePromos.length() > 0) {

                if (progress == null) {
                    progress = new ProgressDialog(context);
                    progress.setTitle(context.getResources().getString(R.string.loading_data_title));
                    progress.setMessage("Enviando reportes pendientes.\nEspera unos minutos a que termine de subir todos los pendientes.");
                    progress.show();
                    jsonSubidos = 0;
                }

                try {
                    if (offlinePromos.length() > jsonSubidos) {

                        if (offlineJson == null) {

                            offlineJson = offlinePromos.getJSONObject(jsonSubidos);
                            jsonSubidos++;

                            if (offlineJson.has("PDV")) {

                                ServerClient.saveRepoPromoRT(offlineJson.getString("REPORTE"),
                                        offlineJson.getString("PROMO"),
                                        offlineJson.getString("PDV"),
                                        offlineJson.getBoolean("ADDED"),
                                        prefs.getUserId(),
                                        finishResponseRT);
                            }
                            else {

                                uploadPhotos_RT_Service = new Intent(context.getApplicationContext(), UploadPhotos_RT_Service.class);
                                uploadPhotos_RT_Service.setAction("com.alvivo.android.fifcoclub.Services.SEND_RT_PHOTOS");

                                Log.e("DEBUG", "INICIANDO SERVICIO DE ENVIO");

                                UploadPhotos_RT_Service.addReporte(offlineJson);

                                if (!isMyServiceRunning(UploadPhotos_RT_Service.class))
                                    startService(uploadPhotos_RT_Service);

                                offlineJson = null;
                                sendOfflineDataRT();


                            }
                            // Returning skips the end block while a report is in flight, or after
                            // the recursive call has already run it.
                            return;
                        }


                    }
                    else {
                        // The RT cache is cleared once every report has been taken; the code then
                        // falls through to the end block.
                        reportsCache.clearReportesRT();
                        jsonSubidos=0;
                        offlinePromos = null;
                    }
                }
                catch(JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        // Reached when the RT list is empty, fully taken, or a report is still in flight. In that
        // last case the next call reloads the list from the untouched cache, and jsonSubidos keeps
        // the place.
        offlinePromos = null;
        // progress exists only once an offline upload has been started in this activity; with
        // no report left in flight, that upload is over.
        if (progress!=null && offlineJson == null) {
            progress.dismiss();
            progress = null;
            UiUtils.showInfoDialog(context, "OFFLINE", "Todos los documentos offline pendientes fueron subidos al servidor.");
        }
    }

    /**
     * Ends an offline upload whose report failed to send: the reports already sent leave the
     * cache, the failed one and those after it stay for a later resume, and the dialog closes.
     */
    private void stopOfflineData(boolean rt) {
        // The loop starts at jsonSubidos - 1 because the failed report was already counted. With
        // five reports and the third failing, jsonSubidos is 3, so indices 2, 3 and 4 are re-added
        // and 0 and 1 are dropped as sent.
        JSONArray pendientes = offlinePromos;
        if (rt) reportsCache.clearReportesRT(); else reportsCache.clearReportesRF();
        for (int i = jsonSubidos - 1; pendientes != null && i < pendientes.length(); i++) {
            if (rt) reportsCache.addReportRT(pendientes.optJSONObject(i)); else reportsCache.addReportRF(pendientes.optJSONObject(i));
        }
        // Resetting all chain state lets the next resume start a new upload from the cache.
        offlineJson = null;
        offlinePromos = null;
        jsonSubidos = 0;
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
        UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
    }

    /**
     * Queues one job per image of an RT report, tagged with the server's report id, context
     * REPORTE_PROMO and the user. The service is started only if not running; otherwise the jobs
     * just join its queue. The intent is kept in the field so onDestroy can stop the service.
     */
    private void sendPhotosRT(String idReporte, String idUser, JSONArray imagenes) throws JSONException {
        uploadPhotos_RT_Service = new Intent(context.getApplicationContext(), UploadPhotos_RT_Service.class);
        uploadPhotos_RT_Service.setAction("com.alvivo.android.fifcoclub.Services.SEND_RT_PHOTOS");

        for (int i=0; i<imagenes.length(); i++) {
            JSONObject object = new JSONObject();
            object.put("photo", imagenes.getString(i));
            object.put("idReporte", idReporte);
            object.put("context", "REPORTE_PROMO");
            object.put("idUser", idUser);

            UploadPhotos_RT_Service.addReporte(object);
        }

        if (!isMyServiceRunning(UploadPhotos_RT_Service.class))
            startService(uploadPhotos_RT_Service);
    }

    /**
     * Same as sendPhotosRT for the RF service, with no context key but a 1-based numberFoto string
     * per image, so three images get "1", "2" and "3".
     */
    private void sendPhotosRF(String idReporte, String idUser, JSONArray imagenes) throws JSONException {
        uploadPhotos_RF_Service = new Intent(context.getApplicationContext(), UploadPhotos_RF_Service.class);
        uploadPhotos_RF_Service.setAction("com.alvivo.android.fifcoclub.Services.SEND_RF_PHOTOS");


        for (int i=0; i<imagenes.length(); i++) {
            JSONObject object = new JSONObject();
            object.put("photo", imagenes.getString(i));
            object.put("idReporte", idReporte);
            object.put("idUser", idUser);
            object.put("numberFoto", i+1 +"");

            UploadPhotos_RF_Service.addReporte(object);
        }

        if (!isMyServiceRunning(UploadPhotos_RF_Service.class)) {
            Log.e("DEBUG - upfs", "Iniciando");
            startService(uploadPhotos_RF_Service);
        }
    }


}
