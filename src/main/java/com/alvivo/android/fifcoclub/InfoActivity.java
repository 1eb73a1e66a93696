/*
 * Shows an information screen without an action bar; back closes it, and sendEmail opens a chooser
 * for a mailto: message to the contact address.
 */
package com.alvivo.android.fifcoclub;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        getSupportActionBar().hide();
    }

    public void back(View view) {
        finish();
    }

    public void sendEmail(View view) {

        // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle email.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "contacto@apps.example", null));
        startActivity(Intent.createChooser(emailIntent, "Enviar Correo"));
    }
}
