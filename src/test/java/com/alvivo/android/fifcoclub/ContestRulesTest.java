/*
 * Checks the row-drawing rules of the progress, ranking and prize adapters directly, from
 * hand-built JSON without the server, and how DataUtils refreshes a saved copy. The adapter tests
 * draw rows with getView. Some pass an earlier row as convertView to prove that a recycled row
 * resets what was set for another item.
 */
package com.alvivo.android.fifcoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvivo.android.fifcoclub.ui.PremiosAdapter;
import com.alvivo.android.fifcoclub.ui.ProgresoAdapter;
import com.alvivo.android.fifcoclub.ui.RankingAdapter;
import com.alvivo.android.fifcoclub.utils.DataUtils;
import com.alvivo.android.fifcoclub.utils.ImageCache;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ContestRulesTest {

    /**
     * A bare activity supplies the context, and the FrameLayout serves only as the parent rows
     * inflate against.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final FrameLayout parent = new FrameLayout(activity);

    private static JSONObject goal(String id, String total, String unidad) throws Exception {
        // TOTAL and UNIDAD vary per goal. The other fields are fixed so that each row differs only
        // in total, unit and progress.
        return new JSONObject().put("ID", id).put("TOTAL", total).put("TEXTO_FECHA", "Meta " + id).put("UNIDAD", unidad)
                .put("FINAL", "2099-12-31").put("COLOR", "").put("SIN_PREMIO", "FALSE").put("BANNER_A", "");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void progressRowsShowPointsBarsAndTotals() throws Exception {
        // A TOTAL of "-1" marks a points goal, while "0" gives a goal with nothing to reach.
        JSONObject[] goals = {goal("1", "-1", "puntos"), goal("2", "0", "₡"), goal("3", "250000", "₡"), goal("4", "2500000", "₡")};
        Map<String, JSONObject> progress = new HashMap<>();
        progress.put("1", new JSONObject().put("GOAL", "1").put("TOTAL", 1234));
        // Progress is keyed by goal id, and goal 2 has no entry.
        progress.put("3", new JSONObject().put("GOAL", "3").put("TOTAL", 300000));
        progress.put("4", new JSONObject().put("GOAL", "4").put("TOTAL", 1000000));
        ProgresoAdapter adapter = new ProgresoAdapter(activity, goals, progress);

        View points = adapter.getView(0, null, parent);
        assertEquals(View.GONE, points.findViewById(R.id.layoutNormal).getVisibility());
        // A points goal hides the normal layout and prints its progress with a grouping comma, so
        // 1234 becomes "1,234 puntos".
        assertEquals("1,234 puntos", text(points, R.id.percentLabelPts));

        View empty = adapter.getView(1, null, parent);
        // A zero total with no progress shows "-" and 0% instead of dividing by zero, and the
        // background is dimmed to 0.3.
        assertEquals("-", text(empty, R.id.totalLabel));
        assertEquals("0%", text(empty, R.id.percentLabel));
        assertEquals(0.3f, empty.findViewById(R.id.imageFondo).getAlpha(), 0.001);

        View reached = adapter.getView(2, null, parent);
        assertEquals("250,000", text(reached, R.id.totalLabel));
        // Progress of 300000 passes the 250000 goal, so the success image shows. The falta label
        // becomes INVISIBLE, which keeps its space.
        assertEquals(View.VISIBLE, reached.findViewById(R.id.exitoImg).getVisibility());
        assertEquals(View.INVISIBLE, reached.findViewById(R.id.faltaLabel).getVisibility());

        // Reuses the reached row: 1000000 of 2500000 gives 40%, and 2500000 minus 1000000 leaves
        // 1500000 with no grouping. The total is shortened to 2.5M, and the success image is
        // hidden again.
        View big = adapter.getView(3, reached, parent);
        assertEquals("2.5M", text(big, R.id.totalLabel));
        assertEquals("40%", text(big, R.id.percentLabel));
        assertEquals("Falta: 1500000₡", text(big, R.id.faltaLabel));
        assertEquals(View.INVISIBLE, big.findViewById(R.id.exitoImg).getVisibility());
    }

    @Test
    public void rankingRowsShowPlacesWithTheirBackgrounds() throws Exception {
        JSONObject[] rows = {
                new JSONObject().put("POSICION", 1).put("ID", "4").put("NOMBRE", "Carlos").put("MONTO", "₡430,000"),
                new JSONObject().put("POSICION", 7).put("ID", "9").put("NOMBRE", "Ana").put("MONTO", "₡1,000")};
        RankingAdapter adapter = new RankingAdapter(activity, null, rows, false);

        View first = adapter.getView(0, null, parent);
        // Position 1 hides the number and uses the ranking1 background.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.posicionLabel).getVisibility());
        assertEquals(R.drawable.ranking1, Shadows.shadowOf(((ImageView) first.findViewById(R.id.imageFondo)).getDrawable()).getCreatedFromResId());

        // Reusing the first row, position 7 must show its label again and switch to the rankingx
        // background.
        View other = adapter.getView(1, first, parent);
        assertEquals(View.VISIBLE, other.findViewById(R.id.posicionLabel).getVisibility());
        assertEquals("7", text(other, R.id.posicionLabel));
        assertEquals(R.drawable.rankingx, Shadows.shadowOf(((ImageView) other.findViewById(R.id.imageFondo)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aRowRecycledFromAGoalWithoutPrizeShowsThePrize() throws Exception {
        // SIN_PREMIO "TRUE" hides the open layout, and the recycled row for a normal goal must
        // show it again.
        JSONObject noPrize = goal("1", "10", "₡").put("SIN_PREMIO", "TRUE");
        PremiosAdapter adapter = new PremiosAdapter(activity, new JSONObject[]{noPrize, goal("2", "10", "₡")}, new ImageCache(activity));

        View row = adapter.getView(0, null, parent);
        assertEquals(View.GONE, row.findViewById(R.id.openLayout).getVisibility());
        assertEquals(View.VISIBLE, adapter.getView(1, row, parent).findViewById(R.id.openLayout).getVisibility());
    }

    @Test
    public void refreshFetchesOnlyWhenTheSavedCopyIsStale() {
        Await.server();
        String url = "https://contest-server.example/getRanking?contest=5&user=2&search=";

        // A maximum age of 0 forces a fetch, which returns the data. A limit of 60 finds the saved
        // copy fresh, so it returns null without fetching.
        assertNotNull(DataUtils.refreshDataIfNeeded(activity, url, "ranking5", 0));
        assertNull(DataUtils.refreshDataIfNeeded(activity, url, "ranking5", 60));
        assertEquals(2, DataUtils.getLocalData(activity, "ranking5").optJSONArray("RANKING").length());

        // A failed fetch returns null and leaves the saved copy's two ranking rows in place.
        assertNull(DataUtils.refreshDataIfNeeded(activity, "https://contest-server.example/noSuchService", "ranking5", 0));
        assertEquals(2, DataUtils.getLocalData(activity, "ranking5").optJSONArray("RANKING").length());
    }
}
