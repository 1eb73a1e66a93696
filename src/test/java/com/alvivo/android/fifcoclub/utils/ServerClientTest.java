/*
 * Exercises ServerClient's static response check and its ResponseHandler callbacks on a
 * Robolectric activity, reading the message of the latest alert through ShadowAlertDialog to see
 * what the user is told. Each handler test builds an anonymous ResponseHandler that records its
 * processResult and hideProgress calls, so the order of callbacks and how failures are reported
 * can both be asserted.
 */
package com.alvivo.android.fifcoclub.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {

    private Activity activity;

    @Before
    public void setUp() {
        // Robolectric.setupActivity creates, starts and resumes the activity, so that alerts can
        // be shown from it.
        activity = Robolectric.setupActivity(Activity.class);
    }

    /**
     * Gives the message text of the most recently shown AlertDialog, so each check reads the alert
     * raised by the call just before it.
     */
    private String lastAlert() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void validateResponseAcceptsObjectsAndShowsErrors() {
        assertTrue(ServerClient.validateResponse(activity, "{\"USER_ID\":\"7\"}".getBytes()));
        // An ERROR key makes the reply invalid, and the alert shows its text without the HTML
        // tags: "PIN <b>incorrecto</b>" becomes "PIN incorrecto".
        assertFalse(ServerClient.validateResponse(activity, "{\"ERROR\":\"PIN <b>incorrecto</b>\"}".getBytes()));
        assertEquals("PIN incorrecto", lastAlert());
        // A JSON array is valid JSON but is still rejected here, with the generic reception error.
        assertFalse(ServerClient.validateResponse(activity, "[1,2]".getBytes()));
        assertTrue(lastAlert().startsWith("Error al recibir la respuesta del servidor"));
    }

    @Test
    public void responseHandlerProcessesValidRepliesOnly() {
        final List<String> calls = new ArrayList<>();
        ServerClient.ResponseHandler handler = new ServerClient.ResponseHandler(activity) {
            @Override
            public void processResult(byte[] response) {
                calls.add("process " + new String(response));
                if (new String(response).contains("BAD")) throw new IllegalStateException("BAD");
            }

            @Override
            public void hideProgress() {
                calls.add("hide");
            }
        };

        handler.onSuccess(200, null, "{\"ID\":1}".getBytes());
        handler.onSuccess(200, null, "{\"ERROR\":\"no\"}".getBytes());
        handler.onSuccess(200, null, "{\"BAD\":1}".getBytes());

        // Expected trace: the valid reply is processed and then hides progress; the ERROR reply
        // only hides progress; the BAD reply is processed, throws, and still hides progress, its
        // exception becoming the data-reception alert checked next.
        assertEquals(List.of("process {\"ID\":1}", "hide", "hide", "process {\"BAD\":1}", "hide"), calls);
        assertTrue(lastAlert().startsWith("Error al recibir los datos del servidor"));
    }

    @Test
    public void responseHandlerFailureHidesProgressAndTellsTheCause() {
        // A one-element array, so the anonymous handler can count calls to a variable that must be
        // effectively final.
        final int[] hidden = {0};
        ServerClient.ResponseHandler handler = new ServerClient.ResponseHandler(activity) {
            @Override
            public void processResult(byte[] response) {}

            @Override
            public void hideProgress() {
                hidden[0]++;
            }
        };

        // An unresolved host must lead the user to the offline mode, while other failures such as
        // this 500 get the generic connection message.
        handler.onFailure(0, null, null, new UnknownHostException("UnknownHostException exception: Unable to resolve host"));
        assertTrue(lastAlert().contains("use el modo offline"));
        handler.onFailure(500, null, null, new java.io.IOException("500"));
        assertTrue(lastAlert().startsWith("Error de conexión con el servidor"));
        // Each failure, of either kind, must hide the progress once.
        assertEquals(2, hidden[0]);
    }
}
