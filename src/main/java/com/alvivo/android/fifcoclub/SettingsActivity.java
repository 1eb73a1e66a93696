/*
 * Handlers for the settings screen. Terms and privacy go to UiUtils.showPolicyWithUrl with URLs
 * from string resources, and contactUs opens a mail-app chooser. logOut asks for confirmation
 * first. clear then wipes user preferences, three stored data entries and the image cache, and
 * restarts the app at IntroActivity in a fresh task.
 */
package com.alvivo.android.fifcoclub;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.fifcoclub.utils.DataUtils;
import com.alvivo.android.fifcoclub.utils.ImageCache;
import com.alvivo.android.fifcoclub.utils.UiUtils;
import com.alvivo.android.fifcoclub.utils.UserPreferences;

public class SettingsActivity extends AppCompatActivity {

    private ProgressBar termsBar;

    /**
     * Kept in a field so that the button listeners can dismiss the same dialog that show returned.
     */
    private AlertDialog confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        UiUtils.setBackActionBar(UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true, this), this);


    }

    public void showTerms(View v) {
        UiUtils.showPolicyWithUrl(getString(R.string.TERMS_AND_CONDS_URL), this);
    }

    public void showPrivacy(View v) {
        UiUtils.showPolicyWithUrl(getString(R.string.PRIVACY_POLICY_URL), this);
    }

    public void contactUs(View v) {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email addresses.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@support.example", null));
        startActivity(Intent.createChooser(i, "Enviar Correo"));
    }

    public void logOut(View v) {
        confirmDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.log_out_title)
                .setMessage(R.string.log_out_message)
                .setCancelable(true)
                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // clear itself finishes the activity, and the dismiss follows it.
                        clear();
                        confirmDialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        confirmDialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Local state is erased before IntroActivity starts, so the new screen never sees the old
     * user's data.
     */
    private void clear() {
        UserPreferences prefs = new UserPreferences(this);
        prefs.clear();

        DataUtils.deleteData(this, "company");
        DataUtils.deleteData(this, "fifco");

        DataUtils.deleteData(this, "offline_data");

        ImageCache imageCache = new ImageCache(this);
        imageCache.clear();

        Intent i = new Intent(this, IntroActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every existing activity in the task, so Back
        // cannot return to screens from before logout.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}
