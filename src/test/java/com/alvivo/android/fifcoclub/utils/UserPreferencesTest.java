/*
 * Checks UserPreferences on the Robolectric application: login state and logout, the queue of
 * offline reports, and the check for notifications already seen. Fresh instances read values back
 * wherever the test needs to show they are stored, not only held in the object.
 */
package com.alvivo.android.fifcoclub.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserPreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loginStateFollowsUserIdAndLogoutKeepsTheDevice() {
        UserPreferences prefs = new UserPreferences(context);
        String device = prefs.getDeviceId(context);
        // This four-argument save carries no user ID, so the preferences must still count as
        // empty; only the full save below logs the user in.
        prefs.saveUserInfo("Ana", "ana@fifco.example", "Fifco", "1234");
        assertTrue(prefs.isEmpty());

        prefs.saveUserInfo("Ana", "ana@fifco.example", "Fifco", "1234", "7", "10", 1, "R12");
        assertFalse(new UserPreferences(context).isEmpty());
        // With the int argument 1 in the full save, isFifco2 must be true; after clear it must be
        // false again.
        assertTrue(prefs.isFifco2());
        assertEquals("10", prefs.getCompanyId());

        prefs.clear();
        assertTrue(prefs.isEmpty());
        assertFalse(prefs.isFifco2());
        // The device ID read before login must survive clear, so logging out does not give the
        // device a new identity.
        assertEquals(device, prefs.getDeviceId(context));
    }

    @Test
    public void offlineReportQueueAppendsAndEmpties() throws Exception {
        UserPreferences prefs = new UserPreferences(context);
        // Robolectric gives each test a fresh application, so nothing is queued yet, and an empty
        // queue reads as null rather than as an empty array.
        assertNull(prefs.getOfflineReportes());
        prefs.addOfflineReporte(new JSONObject().put("REPORTE", 1));
        prefs.addOfflineReporte(new JSONObject().put("REPORTE", 2));
        assertEquals(2, new UserPreferences(context).getOfflineReportes().getJSONObject(1).getInt("REPORTE"));

        // Setting null empties the queue back to the null it started from.
        prefs.setOfflineReportes(null);
        assertNull(prefs.getOfflineReportes());
    }

    @Test
    public void notificationIsNewOnlyOnceUntilReset() {
        UserPreferences prefs = new UserPreferences(context);
        // The first check of "5" counts as new; after resetCheckedNotifs the same "5" must not,
        // while a different ID "6" still does.
        assertTrue(prefs.checkLastNotif("5"));
        prefs.resetCheckedNotifs();
        assertFalse(prefs.checkLastNotif("5"));
        assertTrue(prefs.checkLastNotif("6"));
    }
}
