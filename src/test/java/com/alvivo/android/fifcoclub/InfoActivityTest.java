/*
 * Drives two fixed screens in Robolectric. The info screen's contact button must start a chooser
 * wrapping a send-to intent, and its back button must finish the screen. The supermarket screen
 * must show its title string as the first child of its first content view.
 */
package com.alvivo.android.fifcoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Test
    public void contactOpensMailChooserAndBackCloses() {
        InfoActivity activity = Robolectric.setupActivity(InfoActivity.class);

        activity.findViewById(R.id.contactButton).performClick();
        // The chooser is taken off the started-activity queue, and the wrapped intent is read from
        // EXTRA_INTENT. The address is the data URI's scheme-specific part, the text after the
        // scheme.
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("contacto@apps.example", mail.getData().getSchemeSpecificPart());

        activity.findViewById(R.id.backButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wowScreenShowsItsContent() {
        WowSupermercadosActivity activity = Robolectric.setupActivity(WowSupermercadosActivity.class);
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        android.widget.TextView title = (android.widget.TextView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(activity.getString(R.string.wow_supermercados), title.getText().toString());
    }
}
