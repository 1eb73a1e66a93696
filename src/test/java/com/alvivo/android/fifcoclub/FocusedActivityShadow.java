package com.alvivo.android.fifcoclub;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part that Robolectric leaves out: Android's Activity.getCurrentFocus answers the
 * window's focused view, Robolectric's answers only a view that a test set. Registered in
 * robolectric.properties.
 */
@Implements(Activity.class)
public class FocusedActivityShadow extends ShadowActivity {

    @Implementation
    @Override
    protected View getCurrentFocus() {
        View set = super.getCurrentFocus();
        return set != null || realActivity.getWindow() == null ? set : realActivity.getWindow().getCurrentFocus();
    }
}
