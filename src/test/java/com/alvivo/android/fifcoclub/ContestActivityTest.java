/*
 * Exercises ContestActivity's pages for invoices, progress, prizes and ranking against the local
 * server. Each test logs in a seed user, fetches the company JSON for a contest id and passes it
 * in the "data" extra. The pages are fragments in a ViewPager, so tests wait until the fragment
 * exists and has a view before touching it. The tests cover invoice validation and server errors,
 * progress rows built from sent invoices, prize rows and legal text, ranking highlighting and
 * search, an admin-only details button, and how a contest's flags hide or disable page buttons.
 */
package com.alvivo.android.fifcoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alvivo.android.fifcoclub.fragments.FacturarFragment;
import com.alvivo.android.fifcoclub.fragments.PremiosFragment;
import com.alvivo.android.fifcoclub.fragments.ProgresoFragment;
import com.alvivo.android.fifcoclub.fragments.RankingFragment;
import com.alvivo.android.fifcoclub.utils.ServerClient;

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

@RunWith(RobolectricTestRunner.class)
public class ContestActivityTest {

    private LocalServer server;

    @Before
    public void setUp() {
        server = Await.server();
    }

    @After
    public void tearDown() {
        Await.quiet();
    }

    /** Opens contest 5 for a seed user, with the contest fetched as FifcoContestAdapter does. */
    private ContestActivity open(String contest, String userId, String name) {
        // Login comes before the fetch and the activity, so both see the chosen user and company
        // "10".
        Await.login(userId, name, "10", 1, "R101");
        JSONObject data = Await.get("https://club-backend.example/getFifcoCompany?user=" + userId + "&contest=" + contest);
        Intent intent = new Intent().putExtra("data", data.toString());
        return Robolectric.buildActivity(ContestActivity.class, intent).setup().get();
    }

    private static <T extends Fragment> T page(ContestActivity activity, Class<T> type) {
        // A pager may attach its pages later, so the helper waits for both the fragment and its
        // view, then looks it up again after the wait.
        Await.until(type.getSimpleName(), () -> find(activity, type) != null && find(activity, type).getView() != null);
        return find(activity, type);
    }

    private static <T extends Fragment> T find(ContestActivity activity, Class<T> type) {
        // Returns the first attached fragment of the type, or null while none is attached yet.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** Row i of a list, as its adapter draws it. */
    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String latestMessage() {
        // String.valueOf turns a missing message into "null" instead of throwing, which keeps the
        // wait conditions running.
        return String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void facturarSendsTheInvoiceAndShowsTheServerError() {
        ContestActivity activity = open("5", "2", "Mario Rojas");
        ((ViewPager) activity.findViewById(R.id.contentPager)).setCurrentItem(0);
        View page = page(activity, FacturarFragment.class).getView();
        EditText factura = page.findViewById(R.id.facturaField), monto = page.findViewById(R.id.montoField);
        assertEquals("Número de factura", ((TextView) page.findViewById(R.id.facturaLabel)).getText().toString());

        page.findViewById(R.id.facturarButton).performClick();
        // With both fields empty, the click is refused on the device with debe_llenar_los_campos.
        assertEquals(activity.getString(R.string.debe_llenar_los_campos), latestMessage());

        factura.setText("F-2001");
        monto.setText("30000");
        page.findViewById(R.id.facturarButton).performClick();
        // The first click opens a confirmation, and only its positive button sends the invoice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until("the success dialog", () -> latestMessage().equals(activity.getString(R.string.meta_cerca)));
        // A successful invoice clears the number field and shows meta_cerca.
        assertEquals("", factura.getText().toString());
        // Exactly one stored invoice has number F-2001.
        assertEquals(1, server.received("invoices").stream().filter(i -> i.optString("FACTURA").equals("F-2001")).count());

        factura.setText("F-2001");
        monto.setText("10000");
        page.findViewById(R.id.facturarButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Reusing the number makes the server refuse it, and its message is shown word for word.
        Await.until("the server's error", () -> latestMessage().equals("La factura F-2001 ya fue registrada."));
        // After a refusal the field keeps the number so the user can correct it.
        assertEquals("F-2001", factura.getText().toString());
    }

    @Test
    public void progresoShowsGoalsWithTheProgressOfTheInvoicesSent() {
        Await.login("2", "Mario Rojas", "10", 1, "R102");
        // Sends an invoice straight through ServerClient before the screen opens. The handlers are
        // empty because the test waits on the server's invoice count instead.
        ServerClient.facturar("5", "2", "F-3001", "30000", new com.loopj.android.http.AsyncHttpResponseHandler() {
            @Override public void onSuccess(int s, org.apache.http.Header[] h, byte[] b) {}
            @Override public void onFailure(int s, org.apache.http.Header[] h, byte[] b, Throwable e) {}
        });
        // The count of 4 includes this invoice.
        Await.until("the invoice", () -> server.received("invoices").size() == 4);

        ContestActivity activity = open("5", "2", "Mario Rojas");
        View page = page(activity, ProgresoFragment.class).getView();
        ListView list = page.findViewById(R.id.progressList);
        Await.until("the progress rows", () -> list.getAdapter() != null && text(row(list, 0), R.id.percentLabel).equals("30%"));
        // Falta is the goal total minus progress. So 30% with 350000₡ left means a goal of 500000
        // with 150000 reached.
        assertEquals("Falta: 350000₡", text(row(list, 0), R.id.faltaLabel));
        // A dimmed background uses alpha 0.3, and the tolerance absorbs float rounding.
        assertEquals(0.3f, row(list, 1).findViewById(R.id.imageFondo).getAlpha(), 0.001);
        assertEquals("150 puntos", text(row(list, 2), R.id.percentLabelPts));

        page.findViewById(R.id.tipsButton).performClick();
        ScrollView tips = ShadowDialog.getLatestDialog().findViewById(R.id.scrollView);
        // The dialog's scroll view wraps a ViewGroup whose first child is the title text.
        assertEquals("Consejos", ((TextView) ((android.view.ViewGroup) tips.getChildAt(0)).getChildAt(0)).getText().toString());

        page.findViewById(R.id.detailsButton).performClick();
        WebView details = ShadowDialog.getLatestDialog().findViewById(R.id.termsWebView);
        // The details dialog loads the contest server's detalles page for the viewing user and the
        // contest.
        assertEquals("https://contest-server.example/detalles?user=2&contest=5", Shadows.shadowOf(details).getLastLoadedUrl());
    }

    @Test
    public void premiosListsPrizesAndOpensTheLegalText() {
        ContestActivity activity = open("5", "2", "Mario Rojas");
        activity.findViewById(R.id.ButtonPremios).performClick();
        // The prizes button moves the pager to page 2 and disables itself, marking the current
        // page.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.contentPager)).getCurrentItem());
        assertFalse(activity.findViewById(R.id.ButtonPremios).isEnabled());
        View page = page(activity, PremiosFragment.class).getView();
        ListView list = page.findViewById(R.id.contentList);
        Await.until("the prizes", () -> list.getCount() == 3);
        // The first prize shows at full alpha, the second is dimmed, and the third has no open
        // layout at all.
        assertEquals(1f, row(list, 0).findViewById(R.id.imgPremioOpen).getAlpha(), 0.001);
        assertEquals(0.3f, row(list, 1).findViewById(R.id.imgPremioOpen).getAlpha(), 0.001);
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.openLayout).getVisibility());

        page.findViewById(R.id.legalButton).performClick();
        ScrollView legal = ShadowDialog.getLatestDialog().findViewById(R.id.scrollView);
        // The legal dialog uses the same scroll view layout, with the title as the inner group's
        // first child.
        assertEquals("Política del Reto Imperial", ((TextView) ((android.view.ViewGroup) legal.getChildAt(0)).getChildAt(0)).getText().toString());
    }

    @Test
    public void rankingMarksTheUserAndSearchNarrowsIt() {
        Await.touchScreen();
        ContestActivity activity = open("5", "2", "Mario Rojas");
        activity.findViewById(R.id.ButtonRanking).performClick();
        View page = page(activity, RankingFragment.class).getView();
        ListView list = page.findViewById(R.id.contentList);
        Await.until("the ranking", () -> list.getCount() == 2);
        View own = row(list, 1);
        // The signed-in user is row 1, drawn with the dark 0xFF0A2B48 background and without the
        // details button, since this user is not an admin.
        assertEquals("Mario Rojas", text(own, R.id.nombreLabel));
        assertEquals(0xFF0A2B48, ((ColorDrawable) own.findViewById(R.id.rowLayout).getBackground()).getColor());
        assertEquals(View.GONE, own.findViewById(R.id.button).getVisibility());
        // Measuring and laying out at 320x64 gives the views real positions. The amount must start
        // right of the name's end, so the two do not overlap.
        own.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY));
        own.layout(0, 0, 320, 64);
        assertTrue(own.findViewById(R.id.montoLabel).getLeft() > own.findViewById(R.id.nombreLabel).getRight());

        EditText search = page.findViewById(R.id.searchField);
        // Searching with an empty field brings back the whole ranking of two rows.
        page.findViewById(R.id.searchBtn).performClick();
        Await.until("the whole ranking again", () -> list.getCount() == 2);
        search.setText("rojas");
        page.findViewById(R.id.searchBtn).performClick();
        // Lowercase "rojas" matches "Mario Rojas", and the single result keeps position "2"
        // instead of being renumbered.
        Await.until("the search result", () -> list.getCount() == 1 && text(row(list, 0), R.id.posicionLabel).equals("2"));
    }

    @Test
    public void adminSeesEachParticipantsDetails() {
        // The admin flag is stored before the screen opens, so the ranking rows are drawn with
        // their details buttons shown.
        new com.alvivo.android.fifcoclub.utils.UserPreferences(org.robolectric.RuntimeEnvironment.getApplication()).setIsAdmin(true);
        ContestActivity activity = open("5", "1", "Andrea Solís");
        activity.findViewById(R.id.ButtonRanking).performClick();
        ListView list = page(activity, RankingFragment.class).getView().findViewById(R.id.contentList);
        Await.until("the ranking", () -> list.getCount() == 2);
        View first = row(list, 0).findViewById(R.id.button);
        assertEquals(View.VISIBLE, first.getVisibility());
        first.performClick();
        WebView details = ShadowDialog.getLatestDialog().findViewById(R.id.termsWebView);
        // The details page opens for the row's participant, user 4, not for the viewing admin,
        // user 1.
        assertEquals("https://contest-server.example/detalles?user=4&contest=5", Shadows.shadowOf(details).getLastLoadedUrl());
    }

    @Test
    public void pageButtonsFollowTheContestFlags() {
        ContestActivity activity = open("6", "2", "Mario Rojas");
        // Contest 6's flags hide the ranking and prize buttons.
        assertEquals(View.GONE, activity.findViewById(R.id.btnRankingLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnPremioLayout).getVisibility());
        assertFalse(activity.findViewById(R.id.ButtonProgreso).isEnabled());
        // The pager starts on page 1, the progress page, whose button is disabled as the current
        // one.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.contentPager)).getCurrentItem());
    }
}

