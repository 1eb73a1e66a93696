/*
 * Robolectric tests drive the photographic-report list screen (ReporteFotograficoActivity) and its
 * per-promotion screen (RF_PromocionActivity) against the LocalServer from Await, then check what
 * that server received. Each test opens the screen from a menu entry of the company JSON built in
 * setUp and selects a point of sale by searching. It then clicks buttons and confirms dialogs as a
 * user would, polling with Await.until wherever the result arrives asynchronously. The helpers
 * depend on call order: open must come before select, and rows exist only after a selection. The
 * server is switched off and on inside tests to drive failure paths, and tearDown calls
 * Await.quiet after every test.
 */
package com.alvivo.android.fifcoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvivo.android.fifcoclub.services.UploadPhotos_RF_Service;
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
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The Robolectric runner gives each test an emulated Android environment, so activities, dialogs
 * and services run on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class RfReportTest {

    /**
     * Shared fake backend. received(name) returns what it got under a name ("promoReports",
     * "noImplementadas", "reports"), and setAvailable(false) makes calls fail.
     */
    private LocalServer server;
    /**
     * Company data from Await.atHome. Its MENU_PRINCIPAL array supplies the menu entry each screen
     * is opened with.
     */
    private JSONObject company;

    /**
     * Runs before every test, so each test gets its own server reference and company data.
     */
    @Before
    public void setUp() throws Exception {
        server = Await.server();
        company = Await.atHome("1", "Andrea Solís", "10", "R101");
    }

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void tearDown() {
        Await.quiet();
    }

    /**
     * Builds the list screen with the menu entry serialised into the "data" extra. It then blocks
     * until the offline_promos file exists in app storage, so later steps can use the promotion
     * catalogue.
     */
    private ReporteFotograficoActivity open() throws Exception {
        // Index 1 is the second MENU_PRINCIPAL entry; the third-party report tests open entry 0
        // instead.
        JSONObject menu = company.getJSONArray("MENU_PRINCIPAL").getJSONObject(1);
        // setup() takes the activity through create, start and resume, so its views are inflated
        // before the caller looks them up.
        ReporteFotograficoActivity activity = Robolectric.buildActivity(ReporteFotograficoActivity.class,
                new Intent().putExtra("data", menu.toString())).setup().get();
        Await.until("the promotion catalogue", () -> activity.getFileStreamPath("offline_promos").exists());
        return activity;
    }

    /** Searches the text and selects the result named name, as the user would. */
    static void select(ReporteFotograficoActivity activity, String text, String name) {
        // Selection takes two steps: the find button fills the autocomplete adapter, and only then
        // is the exact name typed and the select button pressed.
        AutoCompleteTextView field = activity.findViewById(R.id.tv_find_pdv);
        field.setText(text);
        activity.findViewById(R.id.btn_find_pdv).performClick();
        // Requiring item 0 to equal name, not just any results, ties the wait to this query rather
        // than to an earlier one.
        Await.until("the search results", () -> field.getAdapter() != null && field.getAdapter().getCount() > 0 && name.equals(field.getAdapter().getItem(0)));
        // Replacing the search text with the full name lets the select button match one result
        // exactly.
        field.setText(name);
        activity.findViewById(R.id.btn_select_pdv).performClick();
        // The unit's "-" placeholder shows until the server's routes arrive.
        Await.until("the routes", () -> !text(activity, R.id.rutaName).trim().equals("-"));
    }

    /**
     * Reads the current text of the view with this id; it throws ClassCastException if that view
     * is not a TextView.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * list picks which RecyclerView to read. The helper returns the view with id button inside the
     * row at position.
     */
    private static View row(ReporteFotograficoActivity activity, int list, int position, int button) {
        RecyclerView recycler = activity.findViewById(list);
        // findViewHolderForAdapterPosition is null until the row is bound and attached, so it is
        // polled before use.
        Await.until("the promotion rows", () -> recycler.findViewHolderForAdapterPosition(position) != null);
        return recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(button);
    }

    /** Opens the promotion's report screen from its row, as the "yes" button does. */
    private static RF_PromocionActivity report(ReporteFotograficoActivity activity, int position) {
        // The row's "yes" button makes the list screen start RF_PromocionActivity for a result;
        // Robolectric records that intent instead of launching it.
        row(activity, R.id.rv_promos_activas_ccr, position, R.id.rb_promo_act).performClick();
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        // Replaying the recorded intent in a real controller gives the promotion screen the same
        // extras it would get in the app.
        return Robolectric.buildActivity(RF_PromocionActivity.class, intent).setup().get();
    }

    /**
     * Presses save, accepts the confirmation, then waits for the screen to finish, which tests
     * treat as the sign the save went through. Tests that expect a failed save run these steps by
     * hand.
     */
    private static void save(RF_PromocionActivity promo) {
        promo.findViewById(R.id.btn_guardar_reporte).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until("the report to be saved", promo::isFinishing);
    }

    /**
     * Photographic reports the fake server received; tests read the first with get(0).
     */
    private List<JSONObject> promoReports() {
        return server.received("promoReports");
    }

    /**
     * After a selection, the info panel shows channel, route and zone, and the CCR list holds 2
     * promotions. Switching to subMenu2 hides that list, shows the RYL list with 1 promotion and
     * changes the route to R201. An empty search must end in the "PDV no encontrado" alert.
     */
    @Test
    public void searchAndSelectShowRouteZoneAndPromotionsByUnit() throws Exception {
        ReporteFotograficoActivity activity = open();
        select(activity, "esquina", "Super La Esquina");

        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_pdv).getVisibility());
        assertEquals("Supermercado", text(activity, R.id.canalName));
        assertEquals("R101", text(activity, R.id.rutaName));
        assertEquals("Norte", text(activity, R.id.zonaName));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.rv_promos_activas_ccr)).getAdapter().getItemCount());

        // Switching tab changes both the visible list and the route shown for the same point of
        // sale.
        activity.findViewById(R.id.subMenu2).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.rv_promos_activas_ccr).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rv_promos_activas_ryl).getVisibility());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rv_promos_activas_ryl)).getAdapter().getItemCount());
        assertEquals("R201", text(activity, R.id.rutaName));

        ((AutoCompleteTextView) activity.findViewById(R.id.tv_find_pdv)).setText("");
        // An empty search text is expected to raise the not-found alert.
        activity.findViewById(R.id.btn_find_pdv).performClick();
        Await.until("the empty search", () -> "PDV no encontrado".equals(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }

    /**
     * The catalogue spinner has 2 entries, with the promotion at index 1. Adding it puts one row
     * in rv_promos_agregadas and drops the spinner to 1 entry. Leaving the tab and coming back
     * keeps 1 entry, and selecting another point of sale empties the added list.
     */
    @Test
    public void aPromotionFromTheCatalogueIsAdded() throws Exception {
        ReporteFotograficoActivity activity = open();
        select(activity, "esquina", "Super La Esquina");
        Spinner spinner = activity.findViewById(R.id.spinnerSelectPromo);
        assertEquals(2, spinner.getCount());
        assertEquals("Bavaria exhibidor de caja", spinner.getItemAtPosition(1));

        spinner.setSelection(1);
        activity.findViewById(R.id.btn_add_promo).performClick();
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rv_promos_agregadas)).getAdapter().getItemCount());
        // From 2 entries to 1: the added promotion leaves the catalogue, so it cannot be chosen a
        // second time.
        assertEquals(1, spinner.getCount());
        // Going to subMenu2 and back to subMenu1 must not put the added promotion back into the
        // spinner.
        activity.findViewById(R.id.subMenu2).performClick();
        activity.findViewById(R.id.subMenu1).performClick();
        assertEquals(1, spinner.getCount());

        // A new point of sale starts with no added promotions.
        select(activity, "central", "Pulpería La Central");
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rv_promos_agregadas)).getAdapter().getItemCount());
    }

    /**
     * One photo on promotion 0 is saved. The screen returns 200, and the server gets PROMO 101 and
     * PDV 501 with a FOTOS array of 2 entries, the first naming stored bytes.
     */
    @Test
    public void aPromotionReportedWithOnePhotoReachesTheServer() throws Exception {
        ReporteFotograficoActivity activity = open();
        select(activity, "esquina", "Super La Esquina");
        RF_PromocionActivity promo = report(activity, 0);
        assertEquals("Imperial 6-pack a ₡4 200", text(promo, R.id.promo_name));

        promo.findViewById(R.id.btn_agregar_foto).performClick();
        Await.takePhoto(promo, Color.RED);
        // The first attachment slot becomes visible once a photo is taken.
        assertEquals(View.VISIBLE, promo.findViewById(R.id.img_adj_1).getVisibility());
        save(promo);

        // 200 is the result code a successful save leaves on the promotion screen.
        assertEquals(200, Shadows.shadowOf(promo).getResultCode());
        JSONObject saved = promoReports().get(0);
        assertEquals("101", saved.getString("PROMO"));
        assertEquals("501", saved.getString("PDV"));
        JSONArray fotos = saved.getJSONArray("FOTOS");
        // One photo gives 2 FOTOS entries; two photos give 4 in the next test.
        assertEquals(2, fotos.length());
        // server.photo looks up the uploaded bytes by the name in FOTOS; a positive length shows
        // the image itself arrived.
        assertTrue(server.photo(fotos.getString(0)).length > 0);
    }

    /**
     * Two photos go on promotion 1. A save cancelled from the dialog and a save with the server
     * down must each hide loading_view again. The third save succeeds and starts the
     * SEND_RF_PHOTOS service, which the test runs by hand. The report then holds 4 FOTOS and the
     * RF report cache is empty.
     */
    @Test
    public void photosOfAReportGoUpThroughTheService() throws Exception {
        ReporteFotograficoActivity activity = open();
        select(activity, "esquina", "Super La Esquina");
        RF_PromocionActivity promo = report(activity, 1);
        for (int color : new int[]{Color.RED, Color.BLUE}) {
            promo.findViewById(R.id.btn_agregar_foto).performClick();
            Await.takePhoto(promo, color);
        }
        promo.findViewById(R.id.btn_guardar_reporte).performClick();
        // cancel() closes the confirmation without pressing either button; the screen must still
        // drop its loading view.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Await.until("the cancelled save", () -> promo.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        // With the server off, the confirmed save fails, and the test only requires that loading
        // ends.
        server.setAvailable(false);
        promo.findViewById(R.id.btn_guardar_reporte).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until("the failed save", () -> promo.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        server.setAvailable(true);
        save(promo);

        // Robolectric records started services without running them, so the intent is read from
        // the shadow and given to a service built by hand.
        Intent start = Shadows.shadowOf(promo).getNextStartedService();
        assertEquals("com.alvivo.android.fifcoclub.Services.SEND_RF_PHOTOS", start.getAction());
        // Flags 0 and start id 1 are passed to onStartCommand.
        Robolectric.buildService(UploadPhotos_RF_Service.class, start).create().startCommand(0, 1);
        // The upload runs asynchronously, so the count of 4 (two per photo) is polled.
        Await.until("both photos on the server", () -> promoReports().get(0).optJSONArray("FOTOS").length() == 4);
        // Once the uploads succeed, nothing is left in the RF report cache for a retry.
        assertEquals(0, new ReportsCache(activity).getReportesRF().length());
    }

    /**
     * The row's "no" button opens a dialog; accepting it with the server down fails, and the
     * loading view must go away. With the server back, reason position 2 reveals the reason field.
     * Accepting then shows "Exito", disables the row's "no" button, and sends PROMO 101,
     * INCIDENCIA "3" and the typed reason.
     */
    @Test
    public void aPromotionIsMarkedNotImplementedWithAReason() throws Exception {
        ReporteFotograficoActivity activity = open();
        select(activity, "central", "Pulpería La Central");
        // The same view is clicked twice, so the holder at position 0 is expected to stay in place
        // between the two attempts.
        View no = row(activity, R.id.rv_promos_activas_ccr, 0, R.id.rb_promo_noact);
        server.setAvailable(false);
        no.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_aceptar).performClick();
        Await.until("the error", () -> activity.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        server.setAvailable(true);
        no.performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinner_incidencia)).setSelection(2);
        // The reason field becomes visible only after the selection, so it is polled before
        // typing.
        Await.until("the reason field", () -> dialog.findViewById(R.id.editTextTextMultiLine_razon).getVisibility() == View.VISIBLE);
        ((EditText) dialog.findViewById(R.id.editTextTextMultiLine_razon)).setText("Cliente no quiso");
        dialog.findViewById(R.id.button_aceptar).performClick();
        Await.until("the server's answer", () -> "Exito".equals(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The row is looked up again so the check reads the holder as it is now bound.
        assertFalse(row(activity, R.id.rv_promos_activas_ccr, 0, R.id.rb_promo_noact).isEnabled());
        JSONObject sent = server.received("noImplementadas").get(0);
        assertEquals("101", sent.getString("PROMO"));
        // Spinner position 2 arrives as INCIDENCIA "3", so the value sent is not the raw position.
        assertEquals("3", sent.getString("INCIDENCIA"));
        assertEquals("Cliente no quiso", sent.getString("RAZON"));
    }

    /**
     * One catalogue promotion is added and promotion 0 is reported with a photo. The promotion
     * screen's result is handed back to the list screen, and the list screen is then finished with
     * two confirmations. The reports payload's EXTRAS holds EXTRAS [103], ACTIVADAS [101] and PDV
     * 501, and exactly one photographic report was sent.
     */
    @Test
    public void finishingSendsActivatedAndAddedPromotions() throws Exception {
        ReporteFotograficoActivity activity = open();
        select(activity, "esquina", "Super La Esquina");
        Spinner spinner = activity.findViewById(R.id.spinnerSelectPromo);
        spinner.setSelection(1);
        activity.findViewById(R.id.btn_add_promo).performClick();
        RF_PromocionActivity promo = report(activity, 0);
        promo.findViewById(R.id.btn_agregar_foto).performClick();
        Await.takePhoto(promo, Color.GREEN);
        save(promo);
        // Robolectric does not return a child's result by itself, so code 200 and the saved result
        // intent are delivered to the list screen here, before finishing.
        Shadows.shadowOf(activity).receiveResult(new Intent(activity, RF_PromocionActivity.class), 200, Shadows.shadowOf(promo).getResultIntent());

        activity.findViewById(R.id.btn_finalizar).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until("the server's answer", () -> "Exito".equals(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until("the screen to close", activity::isFinishing);

        JSONObject extras = server.received("reports").get(0).getJSONObject("EXTRAS");
        // The catalogue promotion added in this test shows as 103 under EXTRAS, and the
        // photographed one as 101 under ACTIVADAS.
        assertEquals("[103]", extras.get("EXTRAS").toString());
        assertEquals("[101]", extras.getJSONArray("ACTIVADAS").toString());
        assertEquals("501", extras.getString("PDV"));
        assertEquals(1, promoReports().size());
    }

    /**
     * A 300 by 200 bitmap is stored through ReportsCache, and a job naming it is queued with
     * addReporte. With the server down, the service puts the job back in the cache and keeps the
     * image file. With the server up, the cached job is queued again and the image file is deleted
     * once sent.
     */
    @Test
    public void aFailedUploadIsKeptForLaterAndASentPhotoIsDeleted() throws Exception {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888);
        // saveImage returns the stored file name, which getFileStreamPath resolves later.
        String photo = new ReportsCache(context).saveImage(bitmap);
        // All job values are strings, the numeric ids included.
        JSONObject job = new JSONObject().put("photo", photo).put("idReporte", "77").put("idUser", "1").put("numberFoto", "1");

        server.setAvailable(false);
        UploadPhotos_RF_Service.addReporte(job);
        Robolectric.buildService(UploadPhotos_RF_Service.class).create().startCommand(0, 1);
        Await.until("the job back in the cache", () -> new ReportsCache(context).getReportesRF().length() == 1);
        assertTrue(context.getFileStreamPath(photo).exists());

        server.setAvailable(true);
        // Nothing in the test retries on its own, so the cached job is taken out and queued again
        // by hand.
        UploadPhotos_RF_Service.addReporte(new ReportsCache(context).getReportesRF().getJSONObject(0));
        // Start id 2 marks this as the service's second start.
        Robolectric.buildService(UploadPhotos_RF_Service.class).create().startCommand(0, 2);
        // The local image being deleted is what shows the upload succeeded.
        Await.until("the photo to be sent", () -> !context.getFileStreamPath(photo).exists());
    }

    /**
     * The adapter gets promotions 901 to 903, with 903 in its third argument. One holder is bound
     * to positions 2, 0 and 1 in turn, as recycling would do. After binding 901, both the check
     * and camera buttons must open 901. After binding 902, the check shows rfbtn_checkoff and
     * opens 902, and desactivarPromo("902") leaves it off.
     */
    @Test
    public void aReusedPromotionRowShowsItsOwnPromotion() throws Exception {
        ReporteFotograficoActivity activity = open();
        select(activity, "esquina", "Super La Esquina");
        JSONArray promos = new JSONArray();
        for (int id : new int[]{901, 902, 903}) promos.put(new JSONObject().put("ID", id).put("PROMOCION", "Promo " + id));
        com.alvivo.android.fifcoclub.ui.RFPromosAdapter adapter = new com.alvivo.android.fifcoclub.ui.RFPromosAdapter(activity, promos, new java.util.ArrayList<>(java.util.List.of(903)));
        android.widget.FrameLayout parent = new android.widget.FrameLayout(activity);
        // A first holder is created and dropped; only the second is bound.
        adapter.onCreateViewHolder(parent, 0);
        com.alvivo.android.fifcoclub.ui.RFPromosAdapter.PromosHolder holder = adapter.onCreateViewHolder(parent, 0);
        View check = holder.itemView.findViewById(R.id.rb_promo_act), camera = holder.itemView.findViewById(R.id.fotoReporte);

        // Binding 903 first and then 0 checks that nothing from the earlier binding carries over.
        adapter.onBindViewHolder(holder, 2);
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, check.getVisibility());
        check.performClick();
        camera.performClick();
        // Each click started its own activity; the two reads take the check's intent and then the
        // camera's, in that order.
        assertEquals("Promo 901", new JSONObject(Shadows.shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("promoData")).getString("PROMOCION"));
        assertEquals("Promo 901", new JSONObject(Shadows.shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("promoData")).getString("PROMOCION"));

        adapter.onBindViewHolder(holder, 1);
        // After rebinding to 902, the check is off even though the holder showed a clicked 901
        // just before.
        assertEquals(R.drawable.rfbtn_checkoff, Shadows.shadowOf(((android.widget.ImageButton) check).getDrawable()).getCreatedFromResId());
        check.performClick();
        assertEquals("Promo 902", new JSONObject(Shadows.shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("promoData")).getString("PROMOCION"));
        adapter.desactivarPromo("902");
        assertEquals(R.drawable.rfbtn_checkoff, Shadows.shadowOf(((android.widget.ImageButton) check).getDrawable()).getCreatedFromResId());
    }

    /**
     * The camera is opened on the promotion screen and the screen is recreated before the photo
     * comes back, yet the photo still fills img_adj_1. Then a gallery pick returns a URI whose
     * cursor has no rows and no columns. The screen refuses it with a message containing "48
     * horas" and leaves img_adj_2 hidden.
     */
    @Test
    public void aPhotoComesBackToTheScreenRecreatedWhileTheCameraWasOpenAndAGalleryPickWithoutAFileIsRefused() throws Exception {
        ReporteFotograficoActivity activity = open();
        select(activity, "esquina", "Super La Esquina");
        row(activity, R.id.rv_promos_activas_ccr, 0, R.id.rb_promo_act).performClick();
        // A controller is kept so the helper can recreate the screen; screen.get() returns the
        // current instance afterwards.
        org.robolectric.android.controller.ActivityController<RF_PromocionActivity> screen = Robolectric.buildActivity(RF_PromocionActivity.class,
                Shadows.shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        screen.get().findViewById(R.id.btn_agregar_foto).performClick();
        Await.takePhotoAcrossRecreation(screen, Color.RED);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.img_adj_1).getVisibility());

        android.net.Uri picked = android.net.Uri.parse("content://gallery.example/images/1");
        // The stub cursor has no first row and reports every column as missing (-1), so no file
        // path can be read from it.
        Shadows.shadowOf(screen.get().getContentResolver()).setCursor(picked, new org.robolectric.fakes.BaseCursor() {
            @Override public boolean moveToFirst() { return false; }
            @Override public int getColumnIndex(String column) { return -1; }
            @Override public void close() {}
        });
        screen.get().findViewById(R.id.btn_agregar_foto).performClick();
        // Item 1 of the add-photo chooser starts the gallery pick.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = Shadows.shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        // RESULT_OK with the stubbed URI as data; the screen must refuse it because the cursor
        // gives nothing.
        Shadows.shadowOf(screen.get()).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("48 horas"));
        // The second slot stays hidden, so nothing was attached from the gallery.
        assertEquals(View.GONE, screen.get().findViewById(R.id.img_adj_2).getVisibility());
    }
}
