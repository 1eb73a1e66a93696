package com.alvivo.android.fifcoclub;

import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Looper;

import com.alvivo.android.fifcoclub.utils.JSONParser;
import com.alvivo.android.fifcoclub.utils.UserPreferences;

import localserver.LocalServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helpers: wait for the app's background work, start the local server, log a user in. */
public final class Await {

    private Await() {}

    /**
     * Runs the main looper, and its clock, until the condition holds (network replies come on
     * other threads).
     */
    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** The local server with its seed data only. */
    public static LocalServer server() {
        LocalServer server = LocalServer.start();
        server.reset();
        return server;
    }

    /** Stores a seed user (stubs/server/seed.json) as logged in, as the login screen does. */
    public static Context login(String id, String name, String companyId, int fifco2, String ruta) {
        Context context = RuntimeEnvironment.getApplication();
        new UserPreferences(context).saveUserInfo(name, name + "@example", "", "", id, companyId, fifco2, ruta);
        return context;
    }

    /** A GET on the app's own hosts, as the app makes it. */
    public static JSONObject get(String url) {
        return new JSONParser().getJSONFromUrl(url);
    }
}
