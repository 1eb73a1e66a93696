/*
 * Covers the app's entry flows against the local server with Firebase prepared. These include
 * splash routing, registration with PIN creation, logout and PIN login, removal of users the
 * server no longer knows, the forgotten-PIN email, the admin home screen, settings links, push
 * notifications and PIN validation. Screens hand off by starting activities: next() takes the
 * recorded intent, checks its target and builds that activity from it, so each step runs on the
 * intent the previous screen produced. UserPreferences is read after each flow to see whether a
 * session was stored or cleared.
 */
package com.alvivo.android.fifcoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.alvivo.android.fifcoclub.services.MyFirebaseMessagingService;
import com.alvivo.android.fifcoclub.utils.UserPreferences;
import com.google.firebase.messaging.RemoteMessage;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {

    private LocalServer server;
    /**
     * The application shadow records started activities, and the context serves preferences and
     * system services.
     */
    private final ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = Await.server();
        Await.firebase();
    }

    @After
    public void tearDown() {
        Await.quiet();
    }

    /** The activity of the screen just started, created as Android would. */
    private <T extends android.app.Activity> T next(Class<T> type) {
        // The start may follow a server reply, so the helper waits for it. getNextStartedActivity
        // consumes the intent, and checking the class makes a wrong screen fail clearly.
        Await.until(type.getSimpleName() + " to open", () -> app.peekNextStartedActivity() != null);
        Intent intent = app.getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String message() {
        // String.valueOf turns a missing message into "null" so the wait conditions keep running.
        return String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private LogInActivity logIn(String email, String pin) {
        // Each call opens a fresh login screen. The activity is returned so a test can retry with
        // another PIN.
        LogInActivity login = Robolectric.setupActivity(LogInActivity.class);
        type(login, R.id.campoEmail, email);
        type(login, R.id.campoPin, pin);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void theSplashOpensTheIntroWithoutAUserAndTheHomeWithOne() {
        Robolectric.setupActivity(SplashScreenActivity.class);
        // The splash starts the next screen after a delay, so running the main looper 2600 ms
        // ahead fires it. With no stored user, it opens the intro.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        next(IntroActivity.class).findViewById(R.id.btn_next).performClick();
        next(LogInActivity.class);

        Await.login("1", "Andrea Solís", "10", 1, "R101");
        Robolectric.setupActivity(SplashScreenActivity.class);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        // With a stored user, the same splash opens the Fifco2 home.
        next(Fifco2Activity.class);
    }

    @Test
    public void aNewUserRegistersAndLandsOnTheHomeScreen() {
        Await.touchScreen();
        Intro2Activity intro = Robolectric.setupActivity(Intro2Activity.class);
        intro.findViewById(R.id.btn_register).performClick();
        RegisterActivity register = next(RegisterActivity.class);
        type(register, R.id.campoNombre, "Laura Brenes");
        type(register, R.id.campoCedula, "5-5555-5555");
        type(register, R.id.campoEmail, "laura@fifco.example");
        type(register, R.id.campoCompany, "Fifco");
        // The registration data moves on to PIN creation, and no user is stored on the server
        // until that step finishes.
        register.findViewById(R.id.btn_next).performClick();

        CreatePinActivity pin = next(CreatePinActivity.class);
        Await.tap(pin, R.id.contentLayout);
        pin.getCurrentFocus().clearFocus();
        Await.tap(pin, R.id.contentLayout);
        type(pin, R.id.campoPin, "2580");
        type(pin, R.id.campoConfirm, "2580");
        pin.findViewById(R.id.btn_terms).performClick();
        // The terms button loads the backend's terminos page in the dialog's web view.
        assertEquals("https://club-backend.example/terminos",
                Shadows.shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.termsWebView)).getLastLoadedUrl());
        // Both the terms box and the privacy box must be checked before next is accepted.
        pin.findViewById(R.id.checkTermsButton).performClick();
        pin.findViewById(R.id.checkPrivacyButton).performClick();
        pin.findViewById(R.id.btn_next).performClick();

        MainActivity home = next(MainActivity.class);
        // The new user is the fifth stored, after the four seed users.
        assertEquals("Laura Brenes", server.received("users").get(4).optString("NOMBRE"));
        assertFalse(new UserPreferences(context).isEmpty());
        ListView list = home.findViewById(R.id.contestList);
        Await.until("the company's contests", () -> list.getAdapter() != null && list.getCount() == 5);
        // The company typed as text ends up stored as id "10", and the home screen lists that
        // company's five contests.
        assertEquals("10", new UserPreferences(context).getCompanyId());
    }

    @Test
    public void aUserLogsOutAndLogsInAgainWithTheirPin() {
        Await.login("2", "Mario Rojas", "10", 0, "R102");
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        settings.findViewById(R.id.btn_logout).performClick();
        // Logout asks for confirmation, then clears the preferences and returns to the intro.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(IntroActivity.class);
        assertTrue(new UserPreferences(context).isEmpty());

        LogInActivity login = logIn("mario@fifco.example", "1111");
        // A wrong PIN shows the server's message and stores no session.
        Await.until("the server's refusal", () -> message().equals("El PIN es incorrecto."));
        assertTrue(new UserPreferences(context).isEmpty());

        type(login, R.id.campoPin, "4321");
        login.findViewById(R.id.btn_login).performClick();
        next(MainActivity.class);
        assertEquals("2", new UserPreferences(context).getUserId());
        // No log line may contain the PIN as a query parameter.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("pin=4321")));
    }

    @Test
    public void aUserTheServerNoLongerKnowsIsSentFromTheHomeToTheIntro() {
        // User 99 is unknown to the server, so the home screen clears the session and sends the
        // user to the intro.
        Await.login("99", "Nadie", "10", 0, "");
        Robolectric.setupActivity(MainActivity.class);
        next(IntroActivity.class);
        assertTrue(new UserPreferences(context).isEmpty());
    }

    @Test
    public void aForgottenPinIsSentToAKnownEmailOnly() {
        LogInActivity login = Robolectric.setupActivity(LogInActivity.class);
        type(login, R.id.campoEmail, "nadie@fifco.example");
        login.findViewById(R.id.btn_forgot).performClick();
        // An unknown email is refused with the server's message.
        Await.until("the server's refusal", () -> message().equals("El correo nadie@fifco.example no está registrado."));

        type(login, R.id.campoEmail, "mario@fifco.example");
        login.findViewById(R.id.btn_forgot).performClick();
        Await.until("the answer", () -> message().equals("Le enviamos su PIN al correo mario@fifco.example."));
        // A known email is answered, and the server marks seed user 1 with PIN_SENT.
        assertTrue(server.received("users").get(1).has("PIN_SENT"));
    }

    @Test
    public void aFifco2UserLandsOnTheMenuAndBanner() {
        logIn("admin@fifco.example", "1234");
        Fifco2Activity home = next(Fifco2Activity.class);
        ListView list = home.findViewById(R.id.contestList);
        // The admin lands on Fifco2 with a three-item menu, and the admin flag comes from the
        // login reply.
        Await.until("the main menu", () -> list.getAdapter() != null && list.getCount() == 3);
        assertTrue(new UserPreferences(context).isAdmin());
        // The banner arrives after the menu, as an alert dialog holding the banner image view.
        Await.until("the banner", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bannerDialogImage) != null);
    }

    @Test
    public void settingsShowTermsPrivacyAndContact() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        settings.findViewById(R.id.btn_terms).performClick();
        assertEquals("https://club-backend.example/terminos",
                Shadows.shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.termsWebView)).getLastLoadedUrl());
        settings.findViewById(R.id.btn_privacy).performClick();
        assertEquals("https://club-backend.example/privacidad",
                Shadows.shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.termsWebView)).getLastLoadedUrl());
        settings.findViewById(R.id.btn_contact).performClick();
        // The contact button starts a chooser whose EXTRA_INTENT wraps the mail intent, and the
        // address is its data URI's scheme-specific part.
        Intent mail = app.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@support.example", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void aPushShowsANotificationThatOpensTheHomeAndANewTokenIsLogged() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Bundle push = new Bundle();
        // The gcm.n.* keys are the bundle form from which RemoteMessage reads a notification's
        // title and body.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "Reto Imperial");
        push.putString("gcm.n.body", "Quedan 3 días");
        service.onMessageReceived(new RemoteMessage(push));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted with id 1, and its tap opens MainActivity.
        Notification shown = Shadows.shadowOf(manager).getNotification(1);
        assertEquals("Reto Imperial", shown.extras.getString(Notification.EXTRA_TITLE));
        Intent open = Shadows.shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // A new token is logged under the NOTICIA tag.
        service.onNewToken("token-1");
        assertTrue(ShadowLog.getLogsForTag("NOTICIA").stream().anyMatch(log -> log.msg.equals("Refreshed token")));
    }

    @Test
    public void aPinIsRefusedUntilItMatchesIsLongEnoughAndBothPoliciesAreAccepted() {
        CreatePinActivity pin = Robolectric.setupActivity(CreatePinActivity.class);
        // The checks run in order: first the PINs must match, so 123 against 124 fails.
        type(pin, R.id.campoPin, "123");
        type(pin, R.id.campoConfirm, "124");
        pin.findViewById(R.id.btn_next).performClick();
        assertEquals(pin.getString(R.string.alert_confirm_match), message());
        type(pin, R.id.campoConfirm, "123");
        pin.findViewById(R.id.btn_next).performClick();
        // Matching "123" is then refused as too short, and "1234" passes.
        assertEquals(pin.getString(R.string.alert_pin_minimum), message());
        type(pin, R.id.campoPin, "1234");
        type(pin, R.id.campoConfirm, "1234");
        pin.findViewById(R.id.btn_next).performClick();
        // Terms acceptance is checked before privacy acceptance.
        assertEquals(pin.getString(R.string.terms_accept_msg), message());
        pin.findViewById(R.id.checkTermsButton).performClick();
        pin.findViewById(R.id.btn_next).performClick();
        assertEquals(pin.getString(R.string.privacy_accept_msg), message());
        // After all the refusals the server still holds only its four seed users, so no user was
        // created.
        assertEquals(4, server.received("users").size());
    }
}
