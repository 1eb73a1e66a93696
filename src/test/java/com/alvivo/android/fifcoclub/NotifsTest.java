/*
 * Covers the notification sender and its history for a logged-in admin, against the local server
 * from Await. openSender fetches the company data from that server and passes it as the data
 * extra, as the admin menu row does. send picks a spinner entry, types the message, clicks send
 * and accepts the confirmation dialog. Sent notifications are read back from what the server
 * received under notifications, newest last.
 */
package com.alvivo.android.fifcoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvivo.android.fifcoclub.ui.UrlImageView;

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

@RunWith(RobolectricTestRunner.class)
public class NotifsTest {

    /**
     * The same server that Await.server returns; tests read its received notifications and switch
     * it off.
     */
    private LocalServer server;

    @Before
    public void setUp() {
        server = Await.server();
        Await.login("1", "Andrea Solís", "10", 1, "R101");
    }

    @After
    public void tearDown() {
        Await.quiet();
    }

    /** The sender, opened with the company data as the admin row of the main menu passes it. */
    private NotifsActivity openSender() {
        JSONObject company = Await.get("https://club-backend.example/getFifcoCompany?user=1&deviceId=d&version=1.0&os=ANDROID");
        return Robolectric.buildActivity(NotifsActivity.class, new Intent().putExtra("data", company.toString())).setup().get();
    }

    private static void send(NotifsActivity activity, int spinnerPosition, String message) {
        ((Spinner) activity.findViewById(R.id.contestSpinner)).setSelection(spinnerPosition);
        ((EditText) activity.findViewById(R.id.msgField)).setText(message);
        activity.findViewById(R.id.notifButton).performClick();
        // Sending first asks for confirmation, and only the positive button goes on to post the
        // notification.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private JSONObject lastNotification() {
        // The last entry received is the most recent send.
        return server.received("notifications").get(server.received("notifications").size() - 1);
    }

    @Test
    public void adminSendsToAContestAndTheFormClears() {
        Await.touchScreen();
        NotifsActivity activity = openSender();
        // After the first tap some view must hold focus, or getCurrentFocus returns null and the
        // test fails; clearing it lets the second tap run with nothing focused.
        Await.tap(activity, R.id.contentLayout);
        activity.getCurrentFocus().clearFocus();
        Await.tap(activity, R.id.contentLayout);
        Spinner spinner = activity.findViewById(R.id.contestSpinner);
        // The spinner lists the whole company first, then each contest with a "Concurso: " prefix;
        // position 1 is contest 5 on the server.
        assertEquals(3, spinner.getCount());
        assertEquals("Toda la Compañia", spinner.getItemAtPosition(0));
        assertEquals("Concurso: Reto Imperial", spinner.getItemAtPosition(1));

        send(activity, 1, "Últimos días del reto");
        // The counter shows the message length: "Últimos días del reto" is 21 characters, and it
        // drops to 0 once a successful send clears the form.
        assertEquals("21", ((TextView) activity.findViewById(R.id.countLabel)).getText().toString());
        EditText msg = activity.findViewById(R.id.msgField);
        Await.until("the form to clear", () -> msg.getText().length() == 0);
        assertEquals("0", ((TextView) activity.findViewById(R.id.countLabel)).getText().toString());
        assertEquals("Últimos días del reto", lastNotification().optString("CONTENIDO"));
        assertEquals("5", lastNotification().optString("CONTEST"));
    }

    @Test
    public void historyShowsTheMessageJustSentAndTheBanner() {
        NotifsActivity sender = openSender();
        // Position 0, the whole company, sends with no CONTEST field.
        send(sender, 0, "Reunión el lunes");
        Await.until("the send", () -> lastNotification().optString("CONTENIDO").equals("Reunión el lunes"));
        assertFalse(lastNotification().has("CONTEST"));

        NotifsHistoryActivity history = Robolectric.setupActivity(NotifsHistoryActivity.class);
        ListView list = history.findViewById(R.id.notifsList);
        // History loads asynchronously: three entries with the new message first, and the progress
        // view is hidden once they are in.
        Await.until("the history", () -> list.getAdapter() != null && list.getCount() == 3);
        assertEquals(View.GONE, history.findViewById(R.id.listProgress).getVisibility());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Reunión el lunes", ((TextView) newest.findViewById(R.id.texto_label)).getText().toString());
        assertEquals(View.GONE, newest.findViewById(R.id.notif_image).getVisibility());

        // The third entry is an image notification, so its image shows and its text is hidden, the
        // reverse of the text entry above.
        View banner = list.getAdapter().getView(2, null, list);
        UrlImageView image = banner.findViewById(R.id.notif_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, banner.findViewById(R.id.texto_label).getVisibility());
        Await.until("the banner image", () -> image.getDrawable() != null);
    }

    @Test
    public void aFailedSendIsShownAndKeepsTheMessage() {
        NotifsActivity activity = openSender();
        // With the server off the send fails: the error dialog shows and the typed text stays in
        // the field.
        server.setAvailable(false);
        send(activity, 0, "No llega");
        Await.until("the error", () -> String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                .equals(activity.getString(R.string.server_error_msg)));
        assertEquals("No llega", ((EditText) activity.findViewById(R.id.msgField)).getText().toString());
    }

    @Test
    public void theCounterTurnsRedPastOneHundredTwentyCharacters() {
        NotifsActivity activity = openSender();
        EditText msg = activity.findViewById(R.id.msgField);
        TextView count = activity.findViewById(R.id.countLabel);
        // new char[120] holds 120 NUL characters, replaced with 'a': at 120 the counter stays
        // black, and one more character gives 121 in red.
        msg.setText(new String(new char[120]).replace('\0', 'a'));
        assertEquals(Color.BLACK, count.getCurrentTextColor());
        msg.append("!");
        assertEquals("121", count.getText().toString());
        assertEquals(Color.RED, count.getCurrentTextColor());
    }
}
