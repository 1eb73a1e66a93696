/*
 * Checks that reports made offline on the home's report screens are queued locally and sent once
 * when the home screen resumes. home builds the home screen and waits for its menu and the
 * offline_data file, and next waits for a started activity and builds it from its intent.
 * reportOffline runs a report screen in offline mode through search, choice of place, one
 * promotion with a photo and finishing, then checks the server got nothing. sendQueued resumes the
 * home, waits for the upload dialog, runs the started photo service by hand and checks that each
 * item arrived once. The last two tests cover OfflineData search and a queue of photo jobs.
 */
package com.alvivo.android.fifcoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvivo.android.fifcoclub.services.UploadPhotos_RF_Service;
import com.alvivo.android.fifcoclub.services.UploadPhotos_RT_Service;
import com.alvivo.android.fifcoclub.utils.OfflineData;
import com.alvivo.android.fifcoclub.utils.ReportsCache;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    private LocalServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * context and app wrap the same application: files are checked through the first, started
     * activities and services through the second.
     */
    private final ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        server = Await.server();
    }

    @After
    public void tearDown() {
        Await.quiet();
    }

    /** The FIFCO2 home, with its company data and the offline data downloaded. */
    private ActivityController<Fifco2Activity> home() {
        ActivityController<Fifco2Activity> home = Robolectric.buildActivity(Fifco2Activity.class).setup();
        ListView menu = home.get().findViewById(R.id.contestList);
        Await.until("the menu", () -> menu.getAdapter() != null);
        // The offline data arrives after setup, and the offline search below needs its file to
        // exist.
        Await.until("the offline data", () -> context.getFileStreamPath("offline_data").exists());
        return home;
    }

    private <T extends Activity> T next(Class<T> type) {
        // The screen may be started after the click returns, so the queue is peeked until it
        // fills, then the intent is taken and its screen built.
        Await.until(type.getSimpleName(), () -> app.peekNextStartedActivity() != null);
        return Robolectric.buildActivity(type, app.getNextStartedActivity()).setup().get();
    }

    private static void accept() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waiting for the dialog to close lets the next accept read the next dialog, not this one
        // again.
        Await.until("the dialog to close", () -> !dialog.isShowing());
    }

    /** Offline: search and select in the offline data, report the first promotion, finish. */
    private void reportOffline(Activity report, String search, String name, Class<? extends Activity> promoScreen) {
        report.findViewById(R.id.btn_offline_act).performClick();
        AutoCompleteTextView field = report.findViewById(R.id.tv_find_pdv);
        // The field gets a partial text for the find button, then the place's full name before
        // select.
        field.setText(search);
        report.findViewById(R.id.btn_find_pdv).performClick();
        field.setText(name);
        report.findViewById(R.id.btn_select_pdv).performClick();
        RecyclerView promos = report.findViewById(R.id.rv_promos_activas_ccr);
        // With two promotions the first row is reported, otherwise the second: 2 rows gives row 0,
        // 3 rows gives row 1.
        int row = promos.getAdapter().getItemCount() == 2 ? 0 : 1;
        // The RecyclerView lays out rows after its adapter fills, so the holder stays null until
        // then.
        Await.until("the promotions", () -> promos.findViewHolderForAdapterPosition(row) != null);
        promos.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.rb_promo_act).performClick();

        Activity promo = next(promoScreen);
        promo.findViewById(R.id.btn_agregar_foto).performClick();
        Await.takePhoto(promo, Color.MAGENTA);
        promo.findViewById(R.id.btn_guardar_reporte).performClick();
        accept();
        Await.until("the promotion saved", promo::isFinishing);
        // The promotion screen's result does not reach the report by itself here, so it is
        // delivered by hand with request code 200 and the promotion's result intent.
        Shadows.shadowOf(report).receiveResult(new Intent(report, promoScreen), 200, Shadows.shadowOf(promo).getResultIntent());

        report.findViewById(R.id.btn_finalizar).performClick();
        // Finishing shows two dialogs in turn, and each is accepted.
        accept();
        accept();
        Await.until("the report to close", report::isFinishing);
        // While offline nothing reaches the server; the report stays queued.
        assertTrue(server.received("promoReports").isEmpty());
        assertTrue(server.received("reports").isEmpty());
    }

    /** Back online on the home screen: the queued report, promotion and photo go up, once. */
    private void sendQueued(ActivityController<Fifco2Activity> home, Class<?> service, String tipo) throws Exception {
        // The latest dialog before the resume is kept, so the wait can tell the new OFFLINE dialog
        // from an earlier one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        home.pause().resume();
        Await.untilTask("the end of the upload", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && "OFFLINE".equals(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // It is told once the promotion is sent and its photo job queued, not before.
        Intent start = Shadows.shadowOf(home.get()).getNextStartedService();
        assertEquals(service.getName(), start.getComponent().getClassName());
        Await.until("the queued report", () -> server.received("promoReports").size() == 1 && server.received("reports").size() == 1);
        // The started photo service does not run on its own, so it is built, created and given one
        // start command with start id 1.
        Robolectric.buildService(service.asSubclass(android.app.Service.class), start).create().startCommand(0, 1);
        // The service adds the photo, which makes the promotion report's FOTOS array two long.
        Await.until("the photo", () -> server.received("promoReports").get(0).optJSONArray("FOTOS").length() == 2);
        assertEquals(tipo, server.received("promoReports").get(0).getString("TIPO"));

        // A second resume with nothing queued must not send again: both counts stay at 1.
        home.pause().resume();
        Await.settle();
        assertEquals(1, server.received("promoReports").size());
        assertEquals(1, server.received("reports").size());
    }

    @Test
    public void anRfReportMadeOfflineIsSentOnceBackOnline() throws Exception {
        Await.login("1", "Andrea Solís", "10", 1, "R101");
        ActivityController<Fifco2Activity> home = home();
        ListView menu = home.get().findViewById(R.id.contestList);
        menu.getAdapter().getView(0, null, menu).findViewById(R.id.buttonRight).performClick();
        ReporteFotograficoActivity report = next(ReporteFotograficoActivity.class);
        reportOffline(report, "esquina", "Super La Esquina", RF_PromocionActivity.class);
        assertEquals(1, new ReportsCache(context).getReportesRF().length());

        sendQueued(home, UploadPhotos_RF_Service.class, "RF");
        assertEquals("501", server.received("reports").get(0).getString("PDV"));
    }

    @Test
    public void anRtReportMadeOfflineIsSentOnceBackOnline() throws Exception {
        Await.login("3", "Lucía Vargas", "20", 1, "RT-5");
        ActivityController<Fifco2Activity> home = home();
        ListView menu = home.get().findViewById(R.id.contestList);
        menu.getAdapter().getView(0, null, menu).findViewById(R.id.buttonLeft).performClick();
        ReporteTercerosActivity report = next(ReporteTercerosActivity.class);
        Await.until("the lists", () -> ((android.widget.Spinner) report.findViewById(R.id.spinnerSelectDist)).getAdapter() != null);
        reportOffline(report, "sol", "Pulpería El Sol", RT_PromocionActivity.class);
        assertEquals(1, new ReportsCache(context).getReportesRT().length());

        sendQueued(home, UploadPhotos_RT_Service.class, "RT");
        assertEquals("9001", server.received("reports").get(0).getString("PDV"));
    }

    @Test
    public void offlineSearchFindsByNameOrIdIgnoringCaseAndAccents() throws Exception {
        JSONObject data = new JSONObject().put("PDVS", new JSONArray()
                .put(new JSONObject().put("ID", 9001).put("PDV", "Pulpería El Sol"))
                .put(new JSONObject().put("ID", 9002).put("PDV", "Bar La Cima")));
        OfflineData offline = new OfflineData(data);
        // PULPERIA matches "Pulpería" regardless of case and accent, an ID given as text matches
        // too, and no match or a blank query gives null.
        assertEquals(9001, offline.getPdv("PULPERIA").getInt("ID"));
        assertEquals("Bar La Cima", offline.getPdv("9002").getString("PDV"));
        assertNull(offline.getPdv("Tienda"));
        assertNull(offline.getPdv(" "));
    }

    @Test
    public void aPhotoJobPutBackByTheServiceIsSentOnce() throws Exception {
        Await.login("3", "Lucía Vargas", "20", 1, "RT-5");
        // A 200 by 100 bitmap is saved and the name it returns is queued, behind a first job whose
        // photo file does not exist.
        String photo = new ReportsCache(context).saveImage(android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888));
        // A job whose photo is gone is left out and the next one goes.
        new ReportsCache(context).addReportRT(new JSONObject().put("photo", "gone.png").put("idReporte", "CR-9001")
                .put("context", "EQUIPO_FRIO").put("idUser", "3"));
        new ReportsCache(context).addReportRT(new JSONObject().put("photo", photo).put("idReporte", "CR-9001")
                .put("context", "EQUIPO_FRIO").put("idUser", "3"));

        home();
        Await.until("the photo job", () -> app.peekNextStartedService() != null);
        // The home starts the photo service, which is then run by hand with one start command.
        UploadPhotos_RT_Service service = Robolectric.buildService(UploadPhotos_RT_Service.class, app.getNextStartedService()).create().startCommand(0, 1).get();
        JSONObject pdv = server.received("rtPdvs").get(0);
        // The first RT point of sale the server received must reach two FotosEF entries once the
        // photo arrives.
        Await.until("the photo", () -> pdv.optJSONObject("INFO").optJSONArray("FotosEF").length() == 2);
        // The service stops itself after skipping the missing photo and sending the other.
        // Settling gives any job put back a chance to run, and FotosEF must still be 2 with the
        // queue empty, so the photo went exactly once.
        Await.until("the service to stop", () -> Shadows.shadowOf(service).isStoppedBySelf());
        Await.settle();
        assertEquals(2, pdv.getJSONObject("INFO").getJSONArray("FotosEF").length());
        assertEquals(0, new ReportsCache(context).getReportesRT().length());
    }
}
