/*
 * Robolectric tests drive the third-party report screen (ReporteTercerosActivity), its promotion
 * screen (RT_PromocionActivity) and its point-of-sale create and edit form, all against the
 * LocalServer from Await. Each screen is opened from menu entry 0 and is ready once the
 * distributor spinner gets an adapter. A point of sale is found by first picking a distributor,
 * then searching and selecting, and only then are promotion rows used. Form tests fill fields,
 * attach photos, pick a map point and verify cold-equipment plates, then read the point of sale
 * the server stored under "rtPdvs". The server is switched off to drive offline and failure paths,
 * and every test ends with Await.quiet.
 */
package com.alvivo.android.fifcoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvivo.android.fifcoclub.services.UploadPhotos_RT_Service;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each test runs on an emulated Android environment on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class RtReportTest {

    /**
     * Shared fake backend: received(name) lists what it got, and setAvailable turns failures on
     * and off.
     */
    private LocalServer server;
    /**
     * Company data from Await.atHome; MENU_PRINCIPAL entry 0 opens this screen.
     */
    private JSONObject company;

    /**
     * Runs before every test, so each test gets its own server reference and company data.
     */
    @Before
    public void setUp() throws Exception {
        server = Await.server();
        company = Await.atHome("3", "Lucía Vargas", "20", "RT-5");
    }

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void tearDown() {
        Await.quiet();
    }

    /**
     * Builds the screen with menu entry 0 in the "data" extra and returns once the lists have
     * loaded.
     */
    private ReporteTercerosActivity open() throws Exception {
        JSONObject menu = company.getJSONArray("MENU_PRINCIPAL").getJSONObject(0);
        ReporteTercerosActivity activity = Robolectric.buildActivity(ReporteTercerosActivity.class,
                new Intent().putExtra("data", menu.toString())).setup().get();
        Spinner filter = activity.findViewById(R.id.spinnerSelectDist);
        // The adapter stays null until the lists are set, so it is polled rather than the item
        // count.
        Await.until("the lists", () -> filter.getAdapter() != null);
        return activity;
    }

    /**
     * The distributor is set before searching because the search is limited to the chosen
     * distributor; a name from another distributor gives the not-found alert. The helper waits for
     * name to be the first result, types it, selects, and waits for the info panel.
     */
    private static void select(ReporteTercerosActivity activity, int distributor, String text, String name) {
        ((Spinner) activity.findViewById(R.id.spinnerSelectDist)).setSelection(distributor);
        AutoCompleteTextView field = activity.findViewById(R.id.tv_find_pdv);
        field.setText(text);
        activity.findViewById(R.id.btn_find_pdv).performClick();
        Await.until("the search results", () -> field.getAdapter() != null && field.getAdapter().getCount() > 0 && name.equals(field.getAdapter().getItem(0)));
        field.setText(name);
        activity.findViewById(R.id.btn_select_pdv).performClick();
        // The wait is on the info panel becoming visible, not on any single field.
        Await.until("the point of sale", () -> activity.findViewById(R.id.info_pdv).getVisibility() == View.VISIBLE);
    }

    /**
     * Takes a root view, so it reads fields in the activity's decor view and in dialog windows
     * alike.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Always reads the CCR list, waiting until the row at position is laid out before looking up
     * button inside it.
     */
    private static View row(ReporteTercerosActivity activity, int position, int button) {
        RecyclerView recycler = activity.findViewById(R.id.rv_promos_activas_ccr);
        Await.until("the promotion rows", () -> recycler.findViewHolderForAdapterPosition(position) != null);
        return recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(button);
    }

    /**
     * Presses the latest alert's positive button and waits until that same dialog stops showing,
     * so a later getLatestAlertDialog does not act on a dialog still closing.
     */
    private static void accept() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until("the dialog to close", () -> !dialog.isShowing());
    }

    /**
     * Sends a lone ACTION_DOWN at (1, 1) using the current uptime for both times; no ACTION_UP
     * follows. It is used on the province spinner so that selection is preceded by a touch, as a
     * user's would be.
     */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /**
     * Scans every point of sale received under "rtPdvs" and returns the first whose INFO.Codigo
     * equals code, or null if there is none. It throws if an entry has no INFO.
     */
    private JSONObject pdv(String code) throws Exception {
        for (JSONObject pdv : server.received("rtPdvs")) if (pdv.getJSONObject("INFO").getString("Codigo").equals(code)) return pdv;
        return null;
    }

    /**
     * The distributor spinner has 3 entries, with "Distribuidora Central" at index 1. Opening also
     * writes the offline_promos_rt and offline_rt_data files.
     */
    @Test
    public void openingLoadsTheCatalogueAndTheLists() {
        ReporteTercerosActivity activity = open0();
        Spinner filter = activity.findViewById(R.id.spinnerSelectDist);
        assertEquals(3, filter.getCount());
        assertEquals("Distribuidora Central", filter.getItemAtPosition(1));
        assertTrue(activity.getFileStreamPath("offline_promos_rt").exists());
        assertTrue(activity.getFileStreamPath("offline_rt_data").exists());
    }

    /**
     * Turns the checked exception from open into an IllegalStateException.
     */
    private ReporteTercerosActivity open0() {
        try {
            return open();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Under distributor 1, "sol" selects "Pulpería El Sol", showing distributor, executive and
     * route RT-5, and 5 promotions. "Afiche Cristal" is added from the catalogue. The same search
     * under distributor 2 finds nothing, while "Bar La Cima" there loads a 3-entry catalogue and
     * an empty added list.
     */
    @Test
    public void searchOfTheDistributorSelectsThePointOfSaleAndItsPromotions() throws Exception {
        ReporteTercerosActivity activity = open();
        select(activity, 1, "sol", "Pulpería El Sol");
        assertEquals("Distribuidora Central", text(activity.getWindow().getDecorView(), R.id.distribuidorName));
        assertEquals("Carlos Mora", text(activity.getWindow().getDecorView(), R.id.ejecutivoName));
        // RT-5 is the route given to Await.atHome in setUp.
        assertEquals("RT-5", text(activity.getWindow().getDecorView(), R.id.rutaName));
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.rv_promos_activas_ccr)).getAdapter().getItemCount());
        assertEquals("Cerveza", text(row(activity, 0, R.id.pilarName).getRootView(), R.id.pilarName));
        Spinner catalogue = activity.findViewById(R.id.spinnerSelectPromo);
        assertEquals("Afiche Cristal", catalogue.getItemAtPosition(1));
        catalogue.setSelection(1);
        activity.findViewById(R.id.btn_add_promo).performClick();
        // One catalogue entry is left once the promotion is added.
        assertEquals(1, catalogue.getCount());

        AutoCompleteTextView field = activity.findViewById(R.id.tv_find_pdv);
        ((Spinner) activity.findViewById(R.id.spinnerSelectDist)).setSelection(2);
        // The same text under distributor 2 raises the not-found alert, which shows the search is
        // limited to one distributor.
        field.setText("sol");
        activity.findViewById(R.id.btn_find_pdv).performClick();
        Await.until("no result in the other distributor", () -> "PDV no encontrado".equals(
                String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        select(activity, 2, "cima", "Bar La Cima");
        // The new point of sale's catalogue loads asynchronously, so its count of 3 is polled.
        Await.until("Bar La Cima's catalogue", () -> catalogue.getCount() == 3);
        // Promotions added for El Sol do not carry over to Bar La Cima.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rv_promos_agregadas)).getAdapter().getItemCount());
        assertEquals("Cenefa Pilsen", catalogue.getItemAtPosition(1));
    }

    /**
     * Promotion row 1 opens "Exhibidor Imperial en caja", gets two photos and is saved. The upload
     * service it starts is run by hand, and the first promotion report reaches 4 FOTOS with PROMO
     * 601. Then row 2's "yes" and "no" buttons are pressed in turn, and "no" ends up on.
     */
    @Test
    public void aPromotionReportedWithPhotosReachesTheServerAndAnotherIsSetToNo() throws Exception {
        ReporteTercerosActivity activity = open();
        select(activity, 0, "sol", "Pulpería El Sol");
        row(activity, 1, R.id.rb_promo_act).performClick();
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        // Robolectric records the started activity without launching it, so its intent is replayed
        // in a real controller.
        RT_PromocionActivity promo = Robolectric.buildActivity(RT_PromocionActivity.class, intent).setup().get();
        assertEquals("Exhibidor Imperial en caja", text(promo.getWindow().getDecorView(), R.id.promo_name));
        for (int color : new int[]{Color.RED, Color.BLUE}) {
            promo.findViewById(R.id.btn_agregar_foto).performClick();
            Await.takePhoto(promo, color);
        }
        promo.findViewById(R.id.btn_guardar_reporte).performClick();
        accept();
        // The promotion screen finishing is the sign that the save went through.
        Await.until("the report to be saved", promo::isFinishing);

        Intent start = Shadows.shadowOf(promo).getNextStartedService();
        Robolectric.buildService(UploadPhotos_RT_Service.class, start).create().startCommand(0, 1);
        // Two photos give 4 FOTOS entries; the upload is asynchronous, so the count is polled.
        Await.until("both photos on the server", () -> server.received("promoReports").get(0).optJSONArray("FOTOS").length() == 4);
        assertEquals("601", server.received("promoReports").get(0).getString("PROMO"));

        // The "no" view is taken before "yes" is pressed; the activity that "yes" starts is left
        // unread.
        View no = row(activity, 2, R.id.rb_promo_noact);
        row(activity, 2, R.id.rb_promo_act).performClick();
        no.performClick();
        // Pressing "no" after "yes" leaves the "no" icon on.
        assertEquals(R.drawable.btnrt_no_on, Shadows.shadowOf(((android.widget.ImageButton) no).getDrawable()).getCreatedFromResId());
    }

    /**
     * Location and camera are prepared, then the create form gets name, code CR-9100, address,
     * distributor, business type, province, canton and district, a weekly beer amount, three
     * photos, a map point and plates. Two plates are verified, the second is removed, and the form
     * is saved. The stored INFO is then checked, and the photo job started on the server's reply
     * is run until the cold-equipment photo is attached.
     */
    @Test
    public void aNewPointOfSaleIsCreatedWithItsFormPhotosPointAndPlates() throws Exception {
        ReporteTercerosActivity activity = open();
        // The device sits at (9.93, -84.08); the map point chosen below, (10.0, -84.2), is what
        // the Latitud check expects.
        Await.locatedAt(9.93, -84.08);
        Await.prepareCamera(activity);

        activity.findViewById(R.id.btn_crear_pdv).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.fieldNombrePdv)).setText("Minisúper La Paz");
        ((EditText) form.findViewById(R.id.fieldCodigoPdv)).setText("CR-9100");
        ((EditText) form.findViewById(R.id.fieldDireccion)).setText("Frente al parque");
        ((Spinner) form.findViewById(R.id.selectDistribuidor)).setSelection(1);
        Spinner tipo = form.findViewById(R.id.selectTipoNegocio);
        // Business types load asynchronously; 3 entries, and index 2 is chosen.
        Await.until("the business types", () -> tipo.getCount() == 3);
        tipo.setSelection(2);
        Spinner provincia = form.findViewById(R.id.selectProvincia), canton = form.findViewById(R.id.selectCanton), distrito = form.findViewById(R.id.selectDistrito);
        // Each level loads the next after a choice: province position 2 gives 3 cantons, canton
        // position 2 gives 2 districts, so each count is polled before choosing.
        touch(provincia);
        provincia.setSelection(2);
        Await.until("the cantons", () -> canton.getCount() == 3);
        canton.setSelection(2);
        Await.until("the districts", () -> distrito.getCount() == 2);
        distrito.setSelection(1);
        EditText monto = form.findViewById(R.id.fieldMontoCerveza);
        monto.setText("12500");
        // The field reformats 12500 as "₡ 12 500", yet the server gets the integer 12500, so the
        // formatting is removed before sending.
        assertEquals("₡ 12 500", monto.getText().toString());

        form.findViewById(R.id.btn_foto_fachada_PDV).performClick();
        // The facade and interior photos are answered with Await.answerCamera on the activity; the
        // cold-equipment photo uses Await.takePhoto.
        Await.answerCamera(activity, Color.YELLOW);
        form.findViewById(R.id.btn_foto_interna_PDV).performClick();
        Await.answerCamera(activity, Color.CYAN);
        form.findViewById(R.id.btn_foto_equipofrio).performClick();
        Await.takePhoto(activity, Color.GRAY);

        form.findViewById(R.id.btn_ubicar_en_mapa).performClick();
        // The map fragment is added asynchronously after the button press.
        Await.until("the map", () -> activity.getFragmentManager().findFragmentById(R.id.map) != null);
        HostMap map = HostMap.ready((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map));
        // The map is moved to (10.0, -84.2), and confirming with btn_seleccion_ubicacion takes
        // that point.
        map.moveTo(new LatLng(10.0, -84.2));
        // The map picker is a DialogFragment found under the empty tag.
        DialogFragment mapDialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("");
        mapDialog.getDialog().findViewById(R.id.btn_seleccion_ubicacion).performClick();

        // Plate rows start at child 1 of layout_equipo_frio.
        View plates = form.findViewById(R.id.layout_equipo_frio);
        verifyPlate(plates, 1, "EF-200", "S-200");
        // Adding a plate creates child 2; deleting it below needs a confirmation.
        form.findViewById(R.id.btn_agregar_placa_ef).performClick();
        verifyPlate(plates, 2, "EF-201", "S-201");
        ((android.view.ViewGroup) plates).getChildAt(2).findViewById(R.id.btn_elminar_placa).performClick();
        accept();

        form.findViewById(R.id.btn_guardar).performClick();
        // After the confirmation, the server's "rtPdvs" list is polled for CR-9100.
        accept();
        Await.until("the new point of sale", () -> pdv0("CR-9100") != null);
        JSONObject info = pdv("CR-9100").getJSONObject("INFO");
        assertEquals("Minisúper", info.getString("NombreTipoNegocio"));
        assertEquals("Barva", info.getString("Canton"));
        assertEquals(10.0, info.getDouble("Latitud"), 0.0001);
        // Only one plate is left after the second was removed.
        assertEquals(1, info.getJSONArray("Placas").length());
        assertEquals("EF-200", info.getJSONArray("Placas").getJSONObject(0).getString("Placa"));
        assertEquals(12500, info.getInt("MontoSemanalCompraCerveza"));
        // Only the presence of FachadaPDVURL is checked, not its value.
        assertTrue(info.has("FachadaPDVURL"));

        // The server stores the point of sale before the app, on its reply, queues the photo job.
        Await.until("the photo job", () -> Shadows.shadowOf(activity).peekNextStartedService() != null);
        // The job is read from the list screen, since the form runs inside that activity.
        Intent start = Shadows.shadowOf(activity).getNextStartedService();
        Robolectric.buildService(UploadPhotos_RT_Service.class, start).create().startCommand(0, 1);
        // Polls the INFO object read earlier until FotosEF holds one entry, the cold-equipment
        // photo.
        Await.until("the cold equipment photo", () -> info.optJSONArray("FotosEF").length() == 1);
    }

    /**
     * Unchecked version of pdv for use inside Await.until lambdas.
     */
    private JSONObject pdv0(String code) {
        try {
            return pdv(code);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Types a plate into row n of the plates and enters it again to verify it. */
    private static void verifyPlate(View plates, int n, String placa, String serie) {
        // Verifying a plate means typing plate and serial twice, once in the row and again in the
        // check dialog. On a match, the row's verify button hides and its plate field is disabled.
        View row = ((android.view.ViewGroup) plates).getChildAt(n);
        ((EditText) row.findViewById(R.id.fieldPlacaEquipoFrio)).setText(placa);
        ((EditText) row.findViewById(R.id.fieldSerieEquipoFrio)).setText(serie);
        row.findViewById(R.id.btn_ef_verificar).performClick();
        AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) check.findViewById(R.id.fieldPlacaEquipoFrio)).setText(placa);
        ((EditText) check.findViewById(R.id.fieldSerieEquipoFrio)).setText(serie);
        check.findViewById(R.id.btn_ef_verificar).performClick();
        assertEquals(View.GONE, row.findViewById(R.id.btn_ef_verificar).getVisibility());
        assertFalse(row.findViewById(R.id.fieldPlacaEquipoFrio).isEnabled());
    }

    /**
     * The edit form opens with the stored name, a disabled code field and business type
     * "Pulpería". Changing the address and saving updates entry CR-9001 on the server and keeps
     * its one plate.
     */
    @Test
    public void aPointOfSaleIsEditedFromItsStoredInformation() throws Exception {
        ReporteTercerosActivity activity = open();
        select(activity, 0, "sol", "Pulpería El Sol");
        activity.findViewById(R.id.btn_editar_pdv).performClick();
        // The form appears only after the stored data arrive, so the wait looks for a dialog that
        // has the name field, not just any dialog.
        Await.until("the stored information", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.fieldNombrePdv) != null);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pulpería El Sol", text(form.getWindow().getDecorView(), R.id.fieldNombrePdv));
        assertFalse(form.findViewById(R.id.fieldCodigoPdv).isEnabled());
        assertEquals("Pulpería", text(form.getWindow().getDecorView(), R.id.fieldTipoNegocioAct));
        ((EditText) form.findViewById(R.id.fieldDireccion)).setText("200 m sur de la escuela");

        form.findViewById(R.id.btn_guardar).performClick();
        accept();
        Await.until("the update", () -> pdv0("CR-9001").optJSONObject("INFO").optString("Direccion").equals("200 m sur de la escuela"));
        // Saving the edit keeps the plate already stored for CR-9001.
        assertEquals(1, pdv("CR-9001").getJSONObject("INFO").getJSONArray("Placas").length());
    }

    /**
     * Selecting "Bar La Cima" under distributor 0 and finishing at once sends a report with PDV
     * 9002 and PROMOS_PDV [601,604], without any promotion being reported.
     */
    @Test
    public void finishingSendsTheReport() throws Exception {
        ReporteTercerosActivity activity = open();
        select(activity, 0, "cima", "Bar La Cima");
        activity.findViewById(R.id.btn_finalizar).performClick();
        accept();
        Await.until("the server's answer", () -> "Exito".equals(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until("the screen to close", activity::isFinishing);
        JSONObject report = server.received("reports").get(0);
        assertEquals("9002", report.getString("PDV"));
        assertEquals("[601,604]", report.getJSONObject("EXTRAS").getJSONArray("PROMOS_PDV").toString());
    }

    /**
     * EF-300 in the row and EF-30 in the check dialog fail with "La verificación ha fallado", and
     * the verify button stays visible. Saving is then refused because every added plate must be
     * verified.
     */
    @Test
    public void aPlateThatDoesNotMatchIsNotVerified() throws Exception {
        ReporteTercerosActivity activity = open();
        activity.findViewById(R.id.btn_crear_pdv).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        Spinner tipo = form.findViewById(R.id.selectTipoNegocio);
        Await.until("the business types", () -> tipo.getCount() == 3);
        // Child 1 is a plate row that exists as soon as the form opens.
        View row = ((android.view.ViewGroup) form.findViewById(R.id.layout_equipo_frio)).getChildAt(1);
        ((EditText) row.findViewById(R.id.fieldPlacaEquipoFrio)).setText("EF-300");
        row.findViewById(R.id.btn_ef_verificar).performClick();
        AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) check.findViewById(R.id.fieldPlacaEquipoFrio)).setText("EF-30");
        check.findViewById(R.id.btn_ef_verificar).performClick();
        assertTrue(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("La verificación ha fallado"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_ef_verificar).getVisibility());

        form.findViewById(R.id.btn_guardar).performClick();
        assertTrue(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                .contains("Todas las placas de equipo frío agregadas deben estar verificadas"));
    }

    /**
     * Opens the map picker with no device position set and presses goToMapLocation. The activity
     * is then recreated, and the picker dialog must come back showing.
     */
    @Test
    public void theMapPickerWorksWithoutAPositionAndAfterTheScreenIsRecreated() throws Exception {
        JSONObject menu = company.getJSONArray("MENU_PRINCIPAL").getJSONObject(0);
        // A controller is kept so recreate() can rebuild the activity; controller.get() returns
        // the new instance afterwards.
        org.robolectric.android.controller.ActivityController<ReporteTercerosActivity> controller = Robolectric.buildActivity(
                ReporteTercerosActivity.class, new Intent().putExtra("data", menu.toString())).setup();
        Await.until("the lists", () -> ((Spinner) controller.get().findViewById(R.id.spinnerSelectDist)).getAdapter() != null);
        controller.get().findViewById(R.id.btn_crear_pdv).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ubicar_en_mapa).performClick();
        Await.until("the map", () -> controller.get().getFragmentManager().findFragmentByTag("") != null);
        ((DialogFragment) controller.get().getFragmentManager().findFragmentByTag("")).getDialog().findViewById(R.id.goToMapLocation).performClick();

        // Recreation destroys and rebuilds the activity, so the picker must be found again on the
        // new fragment manager.
        controller.recreate();
        Await.until("the map again", () -> controller.get().getFragmentManager().findFragmentByTag("") != null);
        assertTrue(((DialogFragment) controller.get().getFragmentManager().findFragmentByTag("")).getDialog().isShowing());
    }

    /**
     * The test waits for the "offline_data" store, turns the server off and opens the screen.
     * After the lists fail with an alert, searching "sol" and selecting "Pulpería El Sol" still
     * shows the point of sale from local data.
     */
    @Test
    public void withoutItsCataloguesTheScreenSearchesAndSelectsOffline() throws Exception {
        // The local store must exist before the server goes down, or there would be nothing to
        // search offline.
        Await.until("the offline data", () -> com.alvivo.android.fifcoclub.utils.DataUtils.getLocalData(org.robolectric.RuntimeEnvironment.getApplication(), "offline_data") != null);
        server.setAvailable(false);
        ReporteTercerosActivity activity = Robolectric.buildActivity(ReporteTercerosActivity.class,
                new Intent().putExtra("data", company.getJSONArray("MENU_PRINCIPAL").getJSONObject(0).toString())).setup().get();
        Await.until("the failed lists", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AutoCompleteTextView field = activity.findViewById(R.id.tv_find_pdv);
        field.setText("sol");
        activity.findViewById(R.id.btn_find_pdv).performClick();
        // No wait for results here: the full name is typed straight away, and selection must still
        // succeed from local data.
        field.setText("Pulpería El Sol");
        activity.findViewById(R.id.btn_select_pdv).performClick();
        Await.until("the point of sale", () -> activity.findViewById(R.id.info_pdv).getVisibility() == View.VISIBLE);
    }

    /**
     * One holder is bound to 901 and pressed, then rebound to 902. It must show btnrt_si_off and
     * open 902 when pressed next.
     */
    @Test
    public void aReusedPromotionRowShowsItsOwnPromotion() throws Exception {
        ReporteTercerosActivity activity = open();
        select(activity, 0, "sol", "Pulpería El Sol");
        org.json.JSONArray promos = new org.json.JSONArray().put(new JSONObject().put("ID", 901).put("PROMOCION", "Promo 901"))
                .put(new JSONObject().put("ID", 902).put("PROMOCION", "Promo 902"));
        com.alvivo.android.fifcoclub.ui.RTPromosAdapter adapter = new com.alvivo.android.fifcoclub.ui.RTPromosAdapter(activity, promos);
        com.alvivo.android.fifcoclub.ui.RTPromosAdapter.PromosHolder holder = adapter.onCreateViewHolder(new android.widget.FrameLayout(activity), 0);
        View check = holder.itemView.findViewById(R.id.rb_promo_act);
        adapter.onBindViewHolder(holder, 0);
        check.performClick();
        adapter.onBindViewHolder(holder, 1);
        assertEquals(R.drawable.btnrt_si_off, Shadows.shadowOf(((android.widget.ImageButton) check).getDrawable()).getCreatedFromResId());
        // Drops the intent from the first press, so the next read returns the one from the second.
        Shadows.shadowOf(activity).getNextStartedActivityForResult();
        check.performClick();
        assertEquals("Promo 902", new JSONObject(Shadows.shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("promoData")).getString("PROMOCION"));
    }

    /**
     * A photo taken while the promotion screen is recreated still shows in img_adj_1. A save with
     * the server down must then hide loading_view again.
     */
    @Test
    public void aPromotionScreenKeepsItsPhotoAcrossARecreationAndIsFreedAfterAFailedSave() throws Exception {
        ReporteTercerosActivity activity = open();
        select(activity, 0, "sol", "Pulpería El Sol");
        row(activity, 1, R.id.rb_promo_act).performClick();
        org.robolectric.android.controller.ActivityController<RT_PromocionActivity> screen = Robolectric.buildActivity(RT_PromocionActivity.class,
                Shadows.shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        screen.get().findViewById(R.id.btn_agregar_foto).performClick();
        Await.takePhotoAcrossRecreation(screen, Color.GREEN);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.img_adj_1).getVisibility());

        server.setAvailable(false);
        screen.get().findViewById(R.id.btn_guardar_reporte).performClick();
        accept();
        Await.until("the failed save", () -> screen.get().findViewById(R.id.loading_view).getVisibility() == View.GONE);
    }
}
