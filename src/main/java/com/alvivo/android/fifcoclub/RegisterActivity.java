/*
 * Collects name, cédula, email and company, saves them to UserPreferences and continues to
 * CreatePinActivity. Each field only has to be non-empty. The public methods that take a View open
 * the info or login screens, or close this one. Touching the content area hides the keyboard.
 */
package com.alvivo.android.fifcoclub;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.fifcoclub.utils.UiUtils;
import com.alvivo.android.fifcoclub.utils.UserPreferences;

public class RegisterActivity extends AppCompatActivity {

    EditText nombreField;
    EditText cedulaField;
    EditText emailField;
    EditText companyField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true, this);
        nombreField = (EditText) findViewById(R.id.campoNombre);
        cedulaField = (EditText) findViewById(R.id.campoCedula);
        emailField = (EditText) findViewById(R.id.campoEmail);
        companyField = (EditText) findViewById(R.id.campoCompany);

        // Returning false from the listener hides the keyboard without consuming the touch.
        findViewById(android.R.id.content).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow((null == getCurrentFocus()) ? null : getCurrentFocus().getWindowToken(), 0);
                return false;
            }
        });
    }

    /**
     * Only emptiness is checked, so text made of spaces passes. saveUserInfo takes its values in
     * the order name, email, cédula, company, which differs from the field order above.
     */
    public void next(View v) {
        String nombre = nombreField.getText().toString();
        String cedula = cedulaField.getText().toString();
        String email = emailField.getText().toString();
        String company = companyField.getText().toString();

        if (!nombre.isEmpty() && !cedula.isEmpty() && !email.isEmpty() && !company.isEmpty()) {
            UserPreferences prefs = new UserPreferences(this);
            prefs.saveUserInfo(nombre, email, cedula, company);

            Intent intent = new Intent(this, CreatePinActivity.class);
            // Each screen opened from here gets FLAG_ACTIVITY_NEW_TASK, and this activity stays
            // open underneath.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            UiUtils.showErrorAlert(this, R.string.alerta, R.string.debe_llenar_los_campos);
        }

    }

    public void masInfo(View v) {
        Intent intent = new Intent(this, InfoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Closes only this activity, with nothing saved.
     */
    public void back(View v) {
        finish();
    }

    public void login(View v) {
        Intent intent = new Intent(this, LogInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
