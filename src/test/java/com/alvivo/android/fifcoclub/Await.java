package com.alvivo.android.fifcoclub;

import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.alvivo.android.fifcoclub.services.UploadPhotos_RF_Service;
import com.alvivo.android.fifcoclub.services.UploadPhotos_RT_Service;
import com.alvivo.android.fifcoclub.utils.JSONParser;
import com.alvivo.android.fifcoclub.utils.UserPreferences;

import localserver.LocalServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;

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

    /**
     * As until, but one main-thread task at a time, so the condition is seen in the task that
     * makes it hold, before the tasks queued after it run.
     */
    public static void untilTask(String what, BooleanSupplier condition) {
        org.robolectric.shadows.ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            if (!main.isIdle()) {
                main.runOneTask();
                continue;
            }
            org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets background work that is not awaited run for a second, to see that nothing more comes. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The local server with its seed data only, and the app's upload queues empty (they are
     * static, so they would outlive the app of an earlier test).
     */
    public static LocalServer server() {
        LocalServer server = LocalServer.start();
        server.reset();
        for (Class<?> service : new Class<?>[]{UploadPhotos_RF_Service.class, UploadPhotos_RT_Service.class}) {
            try {
                java.lang.reflect.Field queue = service.getDeclaredField("reportes");
                queue.setAccessible(true);
                queue.set(null, new org.json.JSONArray());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /**
     * Lets the requests that a test leaves running end, with their replies, while its app still
     * lives: a reply posted later would run in the next test's start, before it has an app.
     */
    public static void quiet() {
        LocalServer server = LocalServer.start();
        long end = System.currentTimeMillis() + 10000;
        for (int calm = 0; calm < 5 && System.currentTimeMillis() < end; ) {
            org.robolectric.shadows.ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
            calm = main.isIdle() && server.busy() == 0 ? calm + 1 : 0;
            main.idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The device is used by touch, as a phone is: the windows that open from now on are in touch
     * mode, where Android gives no view focus unless one asks for it.
     */
    public static void touchScreen() {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /** A finger's tap at the top left corner of the screen's view, handed down from the window's root. */
    public static void tap(Activity activity, int id) {
        int[] at = new int[2];
        activity.findViewById(id).getLocationInWindow(at);
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            activity.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, at[0] + 1, at[1] + 1, 0));
        }
    }

    /** The host's part at the app's start: FirebaseApp initialised as Android's provider would. */
    public static void firebase() {
        com.google.firebase.FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }

    /** Stores a seed user (stubs/server/seed.json) as logged in, as the login screen does. */
    public static Context login(String id, String name, String companyId, int fifco2, String ruta) {
        Context context = RuntimeEnvironment.getApplication();
        new UserPreferences(context).saveUserInfo(name, name + "@example", "", "", id, companyId, fifco2, ruta);
        return context;
    }

    /**
     * A seed user logged in on the FIFCO2 home (Fifco2Activity), which stores what the reports
     * read from the company data (incidents, gallery permission); returns that data as it saved it.
     */
    public static JSONObject atHome(String id, String name, String companyId, String ruta) {
        Context context = login(id, name, companyId, 1, ruta);
        android.widget.ListView list = org.robolectric.Robolectric.setupActivity(Fifco2Activity.class).findViewById(R.id.contestList);
        until("the home's menu", () -> list.getAdapter() != null);
        quiet();
        return com.alvivo.android.fifcoclub.utils.DataUtils.getLocalData(context, "fifco");
    }

    /** The device is at this position, with its GPS on and the app allowed to read it. */
    public static void locatedAt(double latitude, double longitude) {
        Context context = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        android.location.LocationManager locations = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        Shadows.shadowOf(locations).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
    }

    /** A GET on the app's own hosts, as the app makes it. */
    public static JSONObject get(String url) {
        return new JSONParser().getJSONFromUrl(url);
    }

    /**
     * Plays the host's camera for a screen whose picker dialog is open: the user picks the camera,
     * the camera writes a JPEG to the URI it was given and returns RESULT_OK.
     */
    public static void takePhoto(Activity activity, int color) {
        prepareCamera(activity);
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        answerCamera(activity, color);
    }

    /** A camera app on the device and the permissions to use it. */
    public static void prepareCamera(Activity activity) {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        Shadows.shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // FileProvider keeps its roots in a static cache, which would still point at the files
        // folder of an earlier test (Robolectric makes new folders for each test).
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The camera app answers the screen's last capture request with a photo. */
    public static void answerCamera(Activity activity, int color) {
        ShadowActivity.IntentForResult capture = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        writePhoto(activity, capture.intent, color);
        Shadows.shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
    }

    /**
     * As takePhoto, with the screen recreated while the camera app is open, as Android may do on
     * a device short of memory.
     */
    public static void takePhotoAcrossRecreation(org.robolectric.android.controller.ActivityController<? extends Activity> screen, int color) {
        prepareCamera(screen.get());
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult capture = Shadows.shadowOf(screen.get()).getNextStartedActivityForResult();
        screen.recreate();
        writePhoto(screen.get(), capture.intent, color);
        Shadows.shadowOf(screen.get()).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
    }

    /** The camera app writes a JPEG to the URI that the capture request gave it. */
    private static void writePhoto(Activity activity, Intent capture, int color) {
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
