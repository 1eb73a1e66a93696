/*
 * Shows the activity_wow_supermercados layout, with no behavior beyond the standard AppCompat
 * setup.
 */
package com.alvivo.android.fifcoclub;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class WowSupermercadosActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wow_supermercados);
    }

}
