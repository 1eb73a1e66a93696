/*
 * Checks the menus and links that lead from a home screen to other screens, against the local
 * server that Await sets up before each test and quiets after. Tests either log a user in through
 * Await and build a screen, or build an adapter by hand on a bare Activity. They then click row
 * buttons and read the Intent that Robolectric records as started. Opened intents are checked by
 * their component class and by the JSON in their data extra, and reportShowsUnitsAndPromotions
 * builds the photo report from such an intent to check what it shows.
 */
package com.alvivo.android.fifcoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvivo.android.fifcoclub.ui.FifcoContestAdapter;
import com.alvivo.android.fifcoclub.ui.FifcoMainMenuAdapter;
import com.alvivo.android.fifcoclub.ui.UrlImageButton;
import com.alvivo.android.fifcoclub.utils.DataUtils;
import com.alvivo.android.fifcoclub.utils.ImageCache;
import com.alvivo.android.fifcoclub.utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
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

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private JSONObject company;
    /**
     * Each getNextStartedActivity takes one entry off the application's queue of started
     * activities, so every click must be read in the order it was made.
     */
    private final ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        Await.server();
    }

    /** Andrea, a FIFCO2 admin, on her home. */
    private void atFifco2Home() {
        // Keeps the company JSON that Await.atHome returns, so tests can build adapters and
        // intents from its MENU_PRINCIPAL array.
        company = Await.atHome("1", "Andrea Solís", "10", "R101");
    }

    /** A seed user of company 10 without FIFCO2 on his home (MainActivity), its rows drawn. */
    private static ListView regularHome(String id, String name, String ruta) {
        Await.login(id, name, "10", 0, ruta);
        ListView list = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.contestList);
        // The rows arrive after setup, so the list is polled until it has an adapter; calling
        // getCount before that would read a null adapter.
        Await.until("the home rows", () -> list.getAdapter() != null);
        return list;
    }

    /** The photo report that the intent opens shows its units and, for a point of sale, its promotions. */
    private static void reportShowsUnitsAndPromotions(Intent intent) {
        assertEquals(ReporteFotograficoActivity.class.getName(), intent.getComponent().getClassName());
        // buildActivity with the intent hands over the caller's extras, so the report sees the
        // data that the menu, row or link put in.
        ReporteFotograficoActivity report = Robolectric.buildActivity(ReporteFotograficoActivity.class, intent).setup().get();
        assertEquals("https://club-backend.example/img/unidad-ccr-on.png", ((UrlImageButton) report.findViewById(R.id.subMenu1)).url);
        assertEquals("https://club-backend.example/img/unidad-vinos-off.png", ((UrlImageButton) report.findViewById(R.id.subMenu4)).url);
        // The catalogue file is waited for before a place is selected, so the promotion count
        // below reads the loaded catalogue.
        Await.until("the promotion catalogue", () -> report.getFileStreamPath("offline_promos").exists());
        // RfReportTest.select searches with the first text and picks the place by its full name;
        // this point of sale must then list two active promotions.
        RfReportTest.select(report, "esquina", "Super La Esquina");
        assertEquals(2, ((RecyclerView) report.findViewById(R.id.rv_promos_activas_ccr)).getAdapter().getItemCount());
    }

    @After
    public void tearDown() {
        Await.quiet();
    }

    /** Clicks the view and returns the screen it opened. */
    private Intent opened(View button) {
        // performClick runs the listener at once, so the started intent is already queued when it
        // is read; a click that starts nothing yields null.
        button.performClick();
        return app.getNextStartedActivity();
    }

    private static String tipo(Intent intent) throws Exception {
        // Each screen gets its row as JSON text in the data extra, and TIPO tells the kind of row,
        // such as CONCURSOS or REP_FOTO below.
        return new JSONObject(intent.getStringExtra("data")).getString("TIPO");
    }

    @Test
    public void mainMenuRowsOpenWhatTheyName() throws Exception {
        atFifco2Home();
        Activity home = Robolectric.setupActivity(Activity.class);
        // A bare Activity serves as the adapter's context; the rows come from MENU_PRINCIPAL
        // through DataUtils.toObjects.
        FifcoMainMenuAdapter adapter = new FifcoMainMenuAdapter(home, DataUtils.toObjects(company.getJSONArray("MENU_PRINCIPAL")), new ImageCache(home), true, company);
        FrameLayout parent = new FrameLayout(home);
        // Three rows: the first two each have a left and a right button, the third has the
        // notifications button.
        assertEquals(3, adapter.getCount());

        View first = adapter.getView(0, null, parent), second = adapter.getView(1, null, parent);
        // The first row's left button opens the submenu with a TIPO of CONCURSOS, and its right
        // button opens the photo report with REP_FOTO.
        Intent submenu = opened(first.findViewById(R.id.buttonLeft));
        assertEquals(FifcoSubMenuActivity.class.getName(), submenu.getComponent().getClassName());
        assertEquals("CONCURSOS", tipo(submenu));
        Intent report = opened(first.findViewById(R.id.buttonRight));
        assertEquals(ReporteFotograficoActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("REP_FOTO", tipo(report));
        Intent flat = opened(second.findViewById(R.id.buttonLeft));
        // The second row's left entry carries SUBMENU set to NO instead of a TIPO check.
        assertEquals("NO", flat.getStringExtra("SUBMENU"));
        assertEquals(WowSupermercadosActivity.class.getName(), opened(second.findViewById(R.id.buttonRight)).getComponent().getClassName());

        Intent notif = opened(adapter.getView(2, null, parent).findViewById(R.id.notifButton));
        assertEquals(NotifsActivity.class.getName(), notif.getComponent().getClassName());
        // The notifications row passes the company data, whose CONTESTS array holds two contests
        // here.
        assertEquals(2, new JSONObject(notif.getStringExtra("data")).getJSONArray("CONTESTS").length());
    }

    @Test
    public void subMenuShowsItsTabsAndOpensAContestAfterItsPolicy() throws Exception {
        atFifco2Home();
        JSONObject menu = company.getJSONArray("MENU_PRINCIPAL").getJSONObject(0);
        // The submenu is given the first menu entry as its data extra, as the home's left button
        // would give it.
        FifcoSubMenuActivity activity = Robolectric.buildActivity(FifcoSubMenuActivity.class,
                new Intent().putExtra("data", menu.toString())).setup().get();
        ListView list = activity.findViewById(R.id.contestList);
        assertEquals(2, list.getCount());
        // The first tab lists two contests, and the second row of tabs, fila2, is GONE for this
        // entry.
        assertEquals(View.GONE, activity.findViewById(R.id.fila2).getVisibility());
        // The banner loads asynchronously, so the test polls until its image view has a drawable.
        Await.until("the banner", () -> ((android.widget.ImageView) activity.findViewById(R.id.bannerImage)).getDrawable() != null);

        View contest = list.getAdapter().getView(0, null, list);
        assertEquals("Updated: 2026-12-01", ((TextView) contest.findViewById(R.id.updatedLabel)).getText().toString());
        // The first click only shows the contest's policy dialog; accepting it stores the
        // acceptance for contest 5, which is polled because it may land after the click.
        contest.findViewById(R.id.contestButton).performClick();
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Política del Concurso", String.valueOf(Shadows.shadowOf(policy).getTitle()));
        policy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until("the policy to be accepted", () -> new UserPreferences(activity).isAccPolitica("5"));

        // With the server unavailable, the next click must end in the server error dialog and
        // leave no progress dialog showing.
        Await.server().setAvailable(false);
        contest.findViewById(R.id.contestButton).performClick();
        Await.until("the download's error", () -> String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                .equals(activity.getString(R.string.server_error_msg)));
        assertTrue(ShadowAlertDialog.getShownDialogs().stream().noneMatch(d -> d instanceof android.app.ProgressDialog && d.isShowing()));
        Await.server().setAvailable(true);
        contest.findViewById(R.id.contestButton).performClick();
        // Back online, ContestActivity is started only after the download, so the queue is peeked
        // until it fills before the intent is taken.
        Await.until("the contest", () -> app.peekNextStartedActivity() != null);
        Intent opened = app.getNextStartedActivity();
        assertEquals(ContestActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Reto Imperial", new JSONObject(opened.getStringExtra("data")).getString("NOMBRE"));
        // The download is kept under a key built from contest 5 and user 1, and DataUtils.isFresh
        // with a limit of 60 must count it fresh.
        assertTrue(DataUtils.isFresh(activity, "contest_5_user_1", 60));

        // subMenu2 switches the list to the second tab: its first contest has ID 6 and its second
        // row opens the photo report.
        activity.findViewById(R.id.subMenu2).performClick();
        assertEquals("6", ((JSONObject) list.getAdapter().getItem(0)).getString("ID"));
        reportShowsUnitsAndPromotions(opened(list.getAdapter().getView(1, null, list).findViewById(R.id.contestButton)));
    }

    @Test
    public void aRegularHomeOpensCheckInContestsLinksAndThePhotoReport() throws Exception {
        ListView list = regularHome("2", "Mario Rojas", "R102");
        // This user's home has five rows: check-in at index 0, a contest at 2, a link at 3 and the
        // photo report at 4.
        assertEquals(5, list.getCount());
        Intent checkIn = opened(list.getAdapter().getView(0, null, list).findViewById(R.id.checkInButton));
        assertEquals(CheckInActivity.class.getName(), checkIn.getComponent().getClassName());
        Intent contest = opened(list.getAdapter().getView(2, null, list).findViewById(R.id.contestButton));
        assertEquals(ContestActivity.class.getName(), contest.getComponent().getClassName());
        assertEquals("6", new JSONObject(contest.getStringExtra("data")).getString("ID"));
        Intent link = opened(list.getAdapter().getView(3, null, list).findViewById(R.id.contestButton));
        assertEquals(HomeLinkActivity.class.getName(), link.getComponent().getClassName());
        // The link row passes its page address as the url extra and "1" as zoom.
        assertEquals("https://club-backend.example/page/catalogo", link.getStringExtra("url"));
        assertEquals("1", link.getStringExtra("zoom"));
        reportShowsUnitsAndPromotions(opened(list.getAdapter().getView(4, null, list).findViewById(R.id.contestButton)));
    }

    @Test
    public void aRecycledRowOfALinkWithoutItsGotoValueKeepsNoListener() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        JSONObject link = new JSONObject().put("CONTEST", 0).put("LOGO", "https://club-backend.example/img/menu-concursos.png")
                .put("ZOOMABLE", "0").put("GPS", "0").put("NOMBRE", "https://club-backend.example/page/catalogo");
        // The copy differs only in NOMBRE, an address with goto in its path but no goto value.
        JSONObject noGoto = new JSONObject(link.toString()).put("NOMBRE", "https://club-backend.example/page/goto-ayuda");
        FifcoContestAdapter adapter = new FifcoContestAdapter(activity, new JSONObject[]{link, noGoto}, new ImageCache(activity), "1");
        View row = adapter.getView(0, null, new FrameLayout(activity));
        assertTrue(row.findViewById(R.id.contestButton).hasOnClickListeners());
        // Row 0's view is passed back as convertView, so the adapter must drop the listener it set
        // there, or the button would still open the first link.
        assertFalse(adapter.getView(1, row, new FrameLayout(activity)).findViewById(R.id.contestButton).hasOnClickListeners());
    }

    @Test
    public void anAdminsHomeAddsTheNotificationsRow() {
        ListView list = regularHome("4", "Carlos Mora", "R103");
        // An admin's home has six rows, one more than the five of a regular user, and the sixth
        // (index 5) opens the sender.
        assertEquals(6, list.getCount());
        assertEquals(NotifsActivity.class.getName(), opened(list.getAdapter().getView(5, null, list).findViewById(R.id.notifButton)).getComponent().getClassName());
    }

    private HomeLinkActivity openLink(String url, String gps) {
        // The link screen reads these extras: zoom is 0, gps is the caller's flag and submenu is
        // 1.
        Intent intent = new Intent().putExtra("url", url).putExtra("zoom", "0").putExtra("gps", gps).putExtra("submenu", "1");
        return Robolectric.buildActivity(HomeLinkActivity.class, intent).setup().get();
    }

    @Test
    public void aLinkLoadsItsPageAndItsGotoLinksOpenTheScreenWithItsData() {
        regularHome("2", "Mario Rojas", "R102");
        HomeLinkActivity activity = openLink("https://club-backend.example/page/catalogo", "0");
        WebView web = activity.findViewById(R.id.webView);
        // The page is loaded with android=1, the user id and the submenu value appended as query
        // parameters; with gps 0 no position is added.
        assertEquals("https://club-backend.example/page/catalogo?android=1&user=2&submenu=1", Shadows.shadowOf(web).getLastLoadedUrl());

        // shouldOverrideUrlLoading is called directly, as the WebView would call it on a tap:
        // goto=REP_FOTO opens the photo report, and goto=NO_UNIDAD opens a submenu marked
        // SUBMENU=NO that lists two contests.
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://club-backend.example/page/ir?goto=REP_FOTO");
        reportShowsUnitsAndPromotions(app.getNextStartedActivity());

        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://club-backend.example/page/ir?goto=NO_UNIDAD");
        Intent submenu = app.getNextStartedActivity();
        assertEquals("NO", submenu.getStringExtra("SUBMENU"));
        FifcoSubMenuActivity flat = Robolectric.buildActivity(FifcoSubMenuActivity.class, submenu).setup().get();
        assertEquals(2, ((ListView) flat.findViewById(R.id.contestList)).getCount());
    }

    @Test
    public void aLinkThatAsksForGpsSendsThePosition() {
        Await.login("1", "Andrea Solís", "10", 1, "R101");
        // The position is set before the screen is opened, so it is there when the screen asks for
        // it.
        Await.locatedAt(9.93, -84.08);

        HomeLinkActivity activity = openLink("https://club-backend.example/page/ubicacion", "1");
        WebView web = activity.findViewById(R.id.webView);
        // With gps 1 the page is loaded only once a position is known, so the test polls for a
        // loaded URL. lat and lon get six decimals: 9.93 becomes 9.930000.
        Await.until("the page", () -> Shadows.shadowOf(web).getLastLoadedUrl() != null);
        assertEquals("https://club-backend.example/page/ubicacion?android=1&user=1&submenu=1&lat=9.930000&lon=-84.080000", Shadows.shadowOf(web).getLastLoadedUrl());
    }
}
