/*
 * Drives the check-in screens end to end under Robolectric against the local server. Each test
 * logs in a seed user at a fixed location, opens CheckInActivity with the company JSON fetched
 * from the backend, and waits for the places list to load. The tests register and edit place
 * contacts through dialogs. They create a place in CreatePlaceActivity and feed its result back to
 * the list, send a check-in with two camera photos and read it from the history screen, and check
 * that an unregistered place blocks a check-in.
 */
package com.alvivo.android.fifcoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

    /**
     * Kept so tests can inspect what reached the server by collection name, such as "checkIns".
     */
    private LocalServer server;

    @Before
    public void setUp() {
        server = Await.server();
        // The user id "2" and company "10" set here must match the user= and company= values in
        // the backend URLs used below.
        Await.login("2", "Mario Rojas", "10", 0, "R102");
        // Fixes the device location before any activity opens, so every test starts from the same
        // coordinates.
        Await.locatedAt(9.9341, -84.0791);
    }

    @After
    public void tearDown() {
        Await.quiet();
    }

    private CheckInActivity open() {
        // The activity reads the company as a JSON string in the "data" extra, so the helper
        // fetches it first and passes it as text.
        JSONObject company = Await.get("https://club-backend.example/getFifcoCompany?user=2&deviceId=d&version=1.0&os=ANDROID");
        CheckInActivity activity = Robolectric.buildActivity(CheckInActivity.class,
                new Intent().putExtra("data", company.toString())).setup().get();
        ListView list = activity.findViewById(R.id.placesList);
        // The tests treat an enabled list as the sign that no request is pending, so waiting for
        // an adapter and an enabled list means the first load is done.
        Await.until("the places", () -> list.getAdapter() != null && list.isEnabled());
        return activity;
    }

    private static View row(ListView list, int i) {
        // A null convertView makes the adapter inflate a new row each time, so the row reflects
        // the current data; a row fetched before a change must be fetched again.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void accept(AlertDialog dialog) {
        // Waiting for the dismissal lets the next step see the request that the positive button
        // started.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until("the dialog to close", () -> !dialog.isShowing());
    }

    @Test
    public void placesAreRegisteredAndEdited() {
        CheckInActivity activity = open();
        ListView list = activity.findViewById(R.id.placesList);
        // The seed company has three places, and the first starts unregistered, which hides its
        // edit button.
        assertEquals(3, list.getCount());
        assertEquals("Restaurante El Fogón", text(row(list, 0), R.id.full_name_label));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.btn_editar).getVisibility());

        // Clicking an unregistered place opens a registration dialog whose only view is the
        // contact EditText.
        Shadows.shadowOf(list).performItemClick(0);
        row(list, 0);
        AlertDialog register = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Shadows.shadowOf(register).getView()).setText("Don Luis");
        accept(register);
        // Registering makes the edit button visible, and the list must be enabled again before its
        // rows are read.
        Await.until("the place registered", () -> list.isEnabled() && row(list, 0).findViewById(R.id.btn_editar).getVisibility() == View.VISIBLE);
        assertEquals("Don Luis", text(row(list, 0), R.id.contacto_label));
        // The title includes a trailing space, so the comparison is exact.
        assertEquals("Contacto: ", text(row(list, 0), R.id.contacto_title));

        row(list, 1).findViewById(R.id.btn_editar).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        // The edit dialog's view is a ViewGroup, and child 3 is the contact field; reordering the
        // dialog's fields breaks this cast and index.
        ViewGroup fields = (ViewGroup) Shadows.shadowOf(edit).getView();
        ((EditText) fields.getChildAt(3)).setText("Rosa María Jiménez");
        accept(edit);
        Await.until("the place edited", () -> list.isEnabled() && text(row(list, 1), R.id.contacto_label).equals("Rosa María Jiménez"));
    }

    @Test
    public void aNewPlaceIsSavedAtTheDraggedMarkerAndNeedsAName() throws Exception {
        Await.touchScreen();
        CheckInActivity checkIn = open();
        checkIn.findViewById(R.id.btn_new_place).performClick();
        // The new-place screen is built from the intent the button recorded, as Android would
        // start it.
        Intent newPlace = Shadows.shadowOf(checkIn).getNextStartedActivity();
        CreatePlaceActivity activity = Robolectric.buildActivity(CreatePlaceActivity.class, newPlace).setup().get();
        ((EditText) activity.findViewById(R.id.field_nombre)).setText("Soda La Amistad");
        activity.findViewById(R.id.btn_save_place).performClick();
        // Saving before the map is ready shows the wait-for-map message, even with a name filled
        // in.
        assertEquals(activity.getString(R.string.espere_mapa), String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ((EditText) activity.findViewById(R.id.field_nombre)).setText("");
        HostMap map = HostMap.ready((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map));
        Await.tap(activity, R.id.contentLayout);
        activity.getCurrentFocus().clearFocus();
        Await.tap(activity, R.id.contentLayout);

        activity.findViewById(R.id.btn_save_place).performClick();
        // With the map ready but no name, saving is refused with debe_llenar_nombre.
        assertEquals(activity.getString(R.string.debe_llenar_nombre), String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        // The marker is moved away from the device location (9.9341, -84.0791) to (9.9401,
        // -84.0712), so the save must use the dragged point.
        activity.onMarkerDragEnd(map.drag(new LatLng(9.9401, -84.0712)));
        ((EditText) activity.findViewById(R.id.field_nombre)).setText("Soda La Amistad");
        ((EditText) activity.findViewById(R.id.field_contacto)).setText("Ana");
        activity.findViewById(R.id.btn_save_place).performClick();
        Await.until("the place saved", () -> String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                .equals(activity.getString(R.string.save_lugar_success)));

        // Searching around the dragged point returns the new place first, with LAT stored as the
        // string "9.9401", which shows the dragged coordinate was saved.
        JSONObject places = Await.get("https://club-backend.example/getPlaces?company=10&user=2&lat=9.9401&lon=-84.0712");
        JSONObject nearest = places.getJSONArray("RESULTS").getJSONObject(0);
        assertEquals("Soda La Amistad", nearest.getString("NOMBRE"));
        assertEquals("9.9401", nearest.getString("LAT"));

        ListView list = checkIn.findViewById(R.id.placesList);
        // The open list does not change until a result comes back. Even RESULT_CANCELED makes it
        // reload, growing from three to four rows with the new place last.
        assertEquals(3, list.getCount());
        Shadows.shadowOf(checkIn).receiveResult(newPlace, android.app.Activity.RESULT_CANCELED, null);
        Await.until("the list with the new place", () -> list.getCount() == 4 && list.isEnabled());
        assertEquals("Soda La Amistad", text(row(list, 3), R.id.name_label));
    }

    @Test
    public void aCheckInWithTwoPhotosIsSentAndListed() throws Exception {
        CheckInActivity activity = open();
        ListView list = activity.findViewById(R.id.placesList);
        // Row 1 is the place the history later shows as "Bar El Farolito".
        Shadows.shadowOf(list).performItemClick(1);
        ((EditText) activity.findViewById(R.id.commentField)).setText("Se revisó la exhibición");
        Await.prepareCamera(activity);
        // Each click on the add-photo button is answered with a solid-color image, one red and one
        // green, so the label counts two attachments.
        for (int color : new int[]{Color.RED, Color.GREEN}) {
            activity.findViewById(R.id.btn_add_photo).performClick();
            Await.answerCamera(activity, color);
        }
        assertEquals("2 foto(s) adjunta(s)", text(activity.getWindow().getDecorView(), R.id.photosLabel));
        activity.findViewById(R.id.btn_check_in).performClick();
        Await.until("the check-in", () -> String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                .equals(activity.getString(R.string.checkin_guardado)));
        // A saved check-in clears the comment field.
        assertEquals("", ((EditText) activity.findViewById(R.id.commentField)).getText().toString());

        activity.findViewById(R.id.btn_my_check_ins).performClick();
        CheckInListActivity history = Robolectric.buildActivity(CheckInListActivity.class,
                Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView checkIns = history.findViewById(R.id.checkInsList);
        Await.until("the check-ins", () -> checkIns.getAdapter() != null);
        // The newest check-in is row 0 and carries the place, type and comment just sent.
        View row = row(checkIns, 0);
        assertEquals("Bar El Farolito", text(row, R.id.name_label));
        assertEquals("Visita", text(row, R.id.tipo_label));
        assertEquals("Se revisó la exhibición", text(row, R.id.comentario_label));

        row.findViewById(R.id.btn_attachment).performClick();
        ScrollView photos = ShadowDialog.getLatestDialog().findViewById(R.id.scrollView);
        // The scroll view's single child holds one image per photo.
        ViewGroup images = (ViewGroup) photos.getChildAt(0);
        assertEquals(2, images.getChildCount());
        // The second image's drawable arrives after the dialog opens, so the test waits for it.
        Await.until("the photos", () -> ((ImageView) images.getChildAt(1)).getDrawable() != null);
    }

    @Test
    public void aCheckInNeedsARegisteredPlace() {
        CheckInActivity activity = open();
        // Seed place 2 is one the test relies on being unregistered.
        Shadows.shadowOf((ListView) activity.findViewById(R.id.placesList)).performItemClick(2);
        activity.findViewById(R.id.btn_check_in).performClick();
        List<JSONObject> sent = server.received("checkIns");
        // Nothing reaches the server; the check is made on the device and shows seleccione_lugar
        // instead.
        assertTrue(sent.isEmpty());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.seleccione_lugar), String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }
}
