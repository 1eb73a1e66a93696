/*
 * Lets the user write a notification, choose a target (the whole company or a contest taken from
 * the data extra) and send it after confirming. The button opens a confirmation dialog through
 * sendNotif. sendNotifConfirmed then captures the message and contest id, shows a sending dialog
 * and calls notificationCycle. That issues one ServerClient.sendNotif request whose result goes to
 * responseHandler. confirmDialog always points at the dialog currently shown, and kill records
 * whether the user cancelled the sending dialog.
 */
package com.alvivo.android.fifcoclub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.fifcoclub.utils.ServerClient;
import com.alvivo.android.fifcoclub.utils.UiUtils;
import com.alvivo.android.fifcoclub.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifsActivity extends AppCompatActivity {
    ImageButton button;
    EditText msgField;
    TextView countLabel;
    Spinner contestSpinner;
    /**
     * Parallel to contests: spinner position i selects contestIds[i], and position 0 holds "0" for
     * the whole company.
     */
    String[] contestIds;
    String[] contests;

    String company;
    String userId;
    String contestId;
    String message;

    AlertDialog confirmDialog;
    Activity activity;

    /**
     * Set to true when the user cancels the sending dialog. The request itself continues, and only
     * the success-side reset of the form is skipped.
     */
    boolean kill;
    /**
     * One handler serves every send. At response time confirmDialog is the sending dialog, so both
     * callbacks dismiss that dialog.
     */
    AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // After a cancel the dialog is already gone and the typed text stays. onFailure below
            // does not look at kill.
            if (!kill) {
                confirmDialog.dismiss();
                msgField.setText("");
                countLabel.setText("0");
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            confirmDialog.dismiss();
            UiUtils.showErrorAlert(activity, R.string.error_label, R.string.server_error_msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifs);

        UiUtils.setBackActionBar(UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true, this), this);

        activity = this;
        msgField = (EditText) findViewById(R.id.msgField);
        countLabel = (TextView) findViewById(R.id.countLabel);
        button = (ImageButton) findViewById(R.id.notifButton);
        contestSpinner = (Spinner) findViewById(R.id.contestSpinner);

        UserPreferences prefs = new UserPreferences(this);
        company = prefs.getCompanyId();
        userId = prefs.getUserId();

        // Tapping the content area hides the keyboard. Returning false lets the touch continue to
        // other handlers.
        findViewById(R.id.contentLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow((null == getCurrentFocus()) ? null : getCurrentFocus().getWindowToken(), 0);
                return false;
            }
        });

        msgField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence chars, int i, int i1, int i2) {
                // Counts the whole text, not just the changed range. For example, 121 characters
                // turn the counter red, but nothing limits the length that is sent.
                int count = msgField.getText().toString().length();
                countLabel.setText(count + "");
                countLabel.setTextColor((count > 120) ? Color.RED : Color.BLACK);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendNotif();
            }
        });
        // Expected to be JSON, optionally with a CONTESTS array of objects that have ID and
        // NOMBRE.
        String fifcoClubData = getIntent().getStringExtra("data");

        try {
            JSONObject jObject = new JSONObject(fifcoClubData);
            // Example: CONTESTS with two entries gives arrays of length 3, ids ["0", id1, id2] and
            // labels ["Toda la Compañia", "Concurso: " + name1, "Concurso: " + name2].
            if (jObject.has("CONTESTS")) {
                JSONArray array = jObject.getJSONArray("CONTESTS");
                contestIds = new String[array.length() + 1];
                contests = new String[array.length() + 1];
                contestIds[0] = "0";
                contests[0] = "Toda la Compañia";
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    contestIds[i + 1] = object.getString("ID");
                    contests[i + 1] = "Concurso: " + object.getString("NOMBRE");
                }
            } else {
                contestIds = new String[]{"0"};
                contests = new String[]{"Toda la Compañia"};
            }

        } catch (JSONException e) {
            // A parse error is only logged. The spinner adapter below is then built from whatever
            // contests holds.
            e.printStackTrace();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(NotifsActivity.this, android.R.layout.simple_list_item_1, contests);
        contestSpinner.setAdapter(adapter);
    }

    private void sendNotif() {
        // The confirmation repeats the typed message after a fixed notice. Only the positive
        // button goes on to the actual send.
        String msg = "Se enviará el siguiente mensaje a los usuarios de tú compañia:\n" + msgField.getText().toString();
        confirmDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.verifique)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(R.string.confirmar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        confirmDialog.dismiss();
                        sendNotifConfirmed();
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

    private void sendNotifConfirmed() {
        // Reset on every send so that a cancel on an earlier send does not suppress this one's
        // success handling.
        kill = false;
        message = msgField.getText().toString();
        // Relies on contestIds and contests having the same order as the spinner items.
        contestId = contestIds[contestSpinner.getSelectedItemPosition()];
        // Replaces the confirmation dialog in confirmDialog, so responseHandler dismisses this
        // sending dialog.
        confirmDialog = new AlertDialog.Builder(this)
                .setTitle("Enviando")
                .setMessage("Enviando notificaciones, espere por favor.")
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        kill = true;
                        confirmDialog.dismiss();
                    }
                })
                .show();
        notificationCycle();
    }

    private void notificationCycle() {
        // One request carries the message, sender id, company id and target contest id captured in
        // sendNotifConfirmed.
        ServerClient.sendNotif(message, userId, company, contestId, responseHandler);
    }
}
