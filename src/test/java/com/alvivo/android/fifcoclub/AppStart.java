package com.alvivo.android.fifcoclub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.alvivo.android.fifcoclub.utils.ServerClient;
import com.alvivo.android.fifcoclub.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README), not a test: runs the app as Android would, under Robolectric. The
 * local server comes up, FirebaseApp is initialised as Android's provider would, the launcher
 * activity starts and every screen it leads to is followed; each screen reached is printed and
 * drawn to target/screens/. -Dstart.user=email:pin starts with that user stored, as after a login.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Await.server();
        Await.firebase();
        String user = System.getProperty("start.user", "");
        if (!user.isEmpty()) {
            storeUser(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1));
        }
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        for (int n = 1; screen != null; n++) {
            draw(screen, n);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Intent next = app.getNextStartedActivity();
            screen = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    /** Logs the user in with the server, as LogInActivity stores a user. */
    private static void storeUser(String email, String pin) {
        final JSONObject[] found = new JSONObject[1];
        ServerClient.recoverUser(email, pin, "1.0", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                try {
                    found[0] = new JSONObject(new String(body, "UTF-8"));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                throw new IllegalStateException(error);
            }
        });
        Await.until("the login", () -> found[0] != null);
        JSONObject u = found[0];
        new UserPreferences(RuntimeEnvironment.getApplication()).saveUserInfo(u.optString("NOMBRE"), u.optString("EMAIL"),
                u.optString("COMPANY"), pin, u.optString("USER_ID"), u.optString("COMPANY_ID"), u.optInt("FIFCO2"), u.optString("RUTA"));
    }

    private static void draw(Activity screen, int n) throws Exception {
        // Time for the screen's data and images to arrive from the local server.
        for (int i = 0; i < 40; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", n, screen.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + n + ": " + screen.getClass().getName() + " -> " + png);
    }
}
