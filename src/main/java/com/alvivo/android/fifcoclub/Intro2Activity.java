/*
 * Shows an intro screen with the custom action bar from UiUtils, whose buttons open InfoActivity,
 * LogInActivity or RegisterActivity. Each of these is started with NEW_TASK, and this screen is
 * not finished, so pressing back later returns here; the back handler closes it.
 */
package com.alvivo.android.fifcoclub;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.fifcoclub.utils.UiUtils;

public class Intro2Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro2);
        UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true, this);

    }

    public void masInfo(View view) {
        Intent intent = new Intent(this, InfoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void back(View view) {
        finish();
    }

    public void loginAction(View view) {
        Intent intent = new Intent(this, LogInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void registerAction(View view) {
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
