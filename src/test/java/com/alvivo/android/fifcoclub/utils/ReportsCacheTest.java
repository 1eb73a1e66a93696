/*
 * Checks, on the Robolectric test application, that RF and RT reports queued through one cache are
 * read back by new instances, that clearing the RF queue leaves the RT queue as it was, and that
 * saved photos come back scaled down under distinct names.
 */
package com.alvivo.android.fifcoclub.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ReportsCacheTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void queuedReportsSurviveANewInstanceUntilCleared() throws Exception {
        ReportsCache cache = new ReportsCache(context);
        cache.addReportRF(new JSONObject().put("ID", 12).put("PDV", "501"));
        cache.addReportRF(new JSONObject().put("ID", 13).put("PDV", "777"));
        cache.addReportRT(new JSONObject().put("photo", "a.png").put("idReporte", "9"));

        // Reads through a new instance, so the queued reports must outlive the object that queued
        // them.
        ReportsCache reopened = new ReportsCache(context);
        assertEquals(2, reopened.getReportesRF().length());
        assertEquals(1, reopened.getReportesRT().length());
        // Only report 12 was queued for PDV "501"; report 13 belongs to "777" and must be left
        // out.
        assertEquals(List.of(12), reopened.getPromosReportedInPDV("501"));

        reopened.clearReportesRF();
        // A fresh instance for each read, so the clear must reach what later instances load, and
        // the single RT report must remain.
        assertEquals(0, new ReportsCache(context).getReportesRF().length());
        assertEquals(1, new ReportsCache(context).getReportesRT().length());
    }

    @Test
    public void savedImagesAreReadBackResized() {
        Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);

        String name = new ReportsCache(context).saveImage(photo);
        Bitmap stored = new ReportsCache(context).getSavedBitmap(name);

        assertNotNull(stored);
        // This 1600x1200 photo must come back as 800x600, the same 4:3 shape at half the size.
        assertEquals(800, stored.getWidth());
        assertEquals(600, stored.getHeight());

        // The photos of one report are saved in a row, often within the same millisecond.
        ReportsCache cache = new ReportsCache(context);
        Bitmap small = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 10; i++) {
            names.add(cache.saveImage(small));
        }
        // Ten saves in a row must give ten different names, which the set counts.
        assertEquals(10, names.size());
    }
}
