package com.alvivo.android.fifcoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvivo.android.fifcoclub.ui.ContestAdapter;
import com.alvivo.android.fifcoclub.ui.FifcoMainMenuAdapter;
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
    private final ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        Await.server();
        company = Await.atHome("1", "Andrea Solís", "10", "R101");
    }

    @After
    public void tearDown() {
        Await.quiet();
    }

    private static JSONObject[] entries(JSONArray array) {
        JSONObject[] entries = new JSONObject[array.length()];
        for (int i = 0; i < entries.length; i++) entries[i] = array.optJSONObject(i);
        return entries;
    }

    /** Clicks the view and returns the screen it opened. */
    private Intent opened(View button) {
        button.performClick();
        return app.getNextStartedActivity();
    }

    private static String tipo(Intent intent) throws Exception {
        return new JSONObject(intent.getStringExtra("data")).getString("TIPO");
    }

    @Test
    public void mainMenuRowsOpenWhatTheyName() throws Exception {
        Activity home = Robolectric.setupActivity(Activity.class);
        FifcoMainMenuAdapter adapter = new FifcoMainMenuAdapter(home, entries(company.getJSONArray("MENU_PRINCIPAL")), new ImageCache(home), true, company);
        FrameLayout parent = new FrameLayout(home);
        assertEquals(3, adapter.getCount());

        View first = adapter.getView(0, null, parent), second = adapter.getView(1, null, parent);
        Intent submenu = opened(first.findViewById(R.id.buttonLeft));
        assertEquals(FifcoSubMenuActivity.class.getName(), submenu.getComponent().getClassName());
        assertEquals("CONCURSOS", tipo(submenu));
        Intent report = opened(first.findViewById(R.id.buttonRight));
        assertEquals(ReporteFotograficoActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("REP_FOTO", tipo(report));
        Intent flat = opened(second.findViewById(R.id.buttonLeft));
        assertEquals("NO", flat.getStringExtra("SUBMENU"));
        assertEquals(WowSupermercadosActivity.class.getName(), opened(second.findViewById(R.id.buttonRight)).getComponent().getClassName());

        Intent notif = opened(adapter.getView(2, null, parent).findViewById(R.id.notifButton));
        assertEquals(NotifsActivity.class.getName(), notif.getComponent().getClassName());
        assertEquals(2, new JSONObject(notif.getStringExtra("data")).getJSONArray("CONTESTS").length());
    }

    @Test
    public void subMenuShowsItsTabsAndOpensAContestAfterItsPolicy() throws Exception {
        JSONObject menu = company.getJSONArray("MENU_PRINCIPAL").getJSONObject(0);
        FifcoSubMenuActivity activity = Robolectric.buildActivity(FifcoSubMenuActivity.class,
                new Intent().putExtra("data", menu.toString())).setup().get();
        ListView list = activity.findViewById(R.id.contestList);
        assertEquals(2, list.getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.fila2).getVisibility());
        Await.until("the banner", () -> ((android.widget.ImageView) activity.findViewById(R.id.bannerImage)).getDrawable() != null);

        View contest = list.getAdapter().getView(0, null, list);
        assertEquals("Updated: 2026-12-01", ((TextView) contest.findViewById(R.id.updatedLabel)).getText().toString());
        contest.findViewById(R.id.contestButton).performClick();
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Política del Concurso", String.valueOf(Shadows.shadowOf(policy).getTitle()));
        policy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until("the policy to be accepted", () -> new UserPreferences(activity).isAccPolitica("5"));

        contest.findViewById(R.id.contestButton).performClick();
        Await.until("the contest", () -> app.peekNextStartedActivity() != null);
        Intent opened = app.getNextStartedActivity();
        assertEquals(ContestActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Reto Imperial", new JSONObject(opened.getStringExtra("data")).getString("NOMBRE"));
        assertTrue(DataUtils.isFresh(activity, "contest_5_user_1", 60));

        activity.findViewById(R.id.subMenu2).performClick();
        assertEquals("6", ((JSONObject) list.getAdapter().getItem(0)).getString("ID"));
    }

    @Test
    public void homeRowsOpenCheckInContestsLinksMenusAndNotifications() throws Exception {
        Activity home = Robolectric.setupActivity(Activity.class);
        JSONObject[] entries = entries(company.getJSONArray("HOME"));
        ContestAdapter adapter = new ContestAdapter(home, entries, new ImageCache(home), true, true, company);
        FrameLayout parent = new FrameLayout(home);
        assertEquals(6, adapter.getCount());

        Intent checkIn = opened(adapter.getView(0, null, parent).findViewById(R.id.checkInButton));
        assertEquals(CheckInActivity.class.getName(), checkIn.getComponent().getClassName());
        Intent contest = opened(adapter.getView(2, null, parent).findViewById(R.id.contestButton));
        assertEquals(ContestActivity.class.getName(), contest.getComponent().getClassName());
        assertEquals("6", new JSONObject(contest.getStringExtra("data")).getString("ID"));
        Intent link = opened(adapter.getView(3, null, parent).findViewById(R.id.contestButton));
        assertEquals(HomeLinkActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("https://club-backend.example/page/catalogo", link.getStringExtra("url"));
        assertEquals("1", link.getStringExtra("zoom"));
        Intent menu = opened(adapter.getView(4, null, parent).findViewById(R.id.contestButton));
        assertEquals(ReporteFotograficoActivity.class.getName(), menu.getComponent().getClassName());
        assertNotNull(new JSONObject(menu.getStringExtra("data")).getJSONArray("SECUNDARIO"));
        assertEquals(NotifsActivity.class.getName(), opened(adapter.getView(5, null, parent).findViewById(R.id.notifButton)).getComponent().getClassName());
    }

    private HomeLinkActivity openLink(String url, String gps) {
        Intent intent = new Intent().putExtra("url", url).putExtra("zoom", "0").putExtra("gps", gps).putExtra("submenu", "1");
        return Robolectric.buildActivity(HomeLinkActivity.class, intent).setup().get();
    }

    @Test
    public void aLinkLoadsItsPageAndItsGotoLinksOpenTheScreenWithItsData() {
        HomeLinkActivity activity = openLink("https://club-backend.example/page/catalogo", "0");
        WebView web = activity.findViewById(R.id.webView);
        assertEquals("https://club-backend.example/page/catalogo?android=1&user=1&submenu=1", Shadows.shadowOf(web).getLastLoadedUrl());

        DataUtils.saveJsonObject(activity, company, "fifco");
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://club-backend.example/page/ir?goto=REP_FOTO");
        Intent report = app.getNextStartedActivity();
        assertEquals(ReporteFotograficoActivity.class.getName(), report.getComponent().getClassName());
        ReporteFotograficoActivity opened = Robolectric.buildActivity(ReporteFotograficoActivity.class, report).setup().get();
        assertNotNull(opened.findViewById(R.id.subMenu1));

        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://club-backend.example/page/ir?goto=NO_UNIDAD");
        Intent submenu = app.getNextStartedActivity();
        assertEquals("NO", submenu.getStringExtra("SUBMENU"));
        FifcoSubMenuActivity flat = Robolectric.buildActivity(FifcoSubMenuActivity.class, submenu).setup().get();
        assertEquals(2, ((ListView) flat.findViewById(R.id.contestList)).getCount());
    }

    @Test
    public void aLinkThatAsksForGpsSendsThePosition() {
        Await.locatedAt(9.93, -84.08);

        HomeLinkActivity activity = openLink("https://club-backend.example/page/ubicacion", "1");
        WebView web = activity.findViewById(R.id.webView);
        Await.until("the page", () -> Shadows.shadowOf(web).getLastLoadedUrl() != null);
        assertEquals("https://club-backend.example/page/ubicacion?android=1&user=1&submenu=1&lat=9.930000&lon=-84.080000", Shadows.shadowOf(web).getLastLoadedUrl());
    }
}
