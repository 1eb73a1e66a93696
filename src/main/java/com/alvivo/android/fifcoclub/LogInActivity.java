/*
 * login sends the email, the PIN and the app's version name to ServerClient.recoverUser. The
 * reply's user fields are stored in UserPreferences together with the PIN as typed, and the
 * device's registration id is then reported. The home screen is chosen by the stored FIFCO2 flag.
 * forgotPin shows the server's RESULT text for the email. Both share one progress dialog, which
 * each handler's hideProgress closes.
 */
package com.alvivo.android.fifcoclub;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.fifcoclub.utils.DataUtils;
import com.alvivo.android.fifcoclub.utils.ServerClient;
import com.alvivo.android.fifcoclub.utils.UiUtils;
import com.alvivo.android.fifcoclub.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Log in with email and PIN: the server's user is stored, the device's token reported, and the
 * home screen that the splash would pick opens. A forgotten PIN is sent to the email; a new user
 * goes to registration.
 */
public class LogInActivity extends AppCompatActivity {

	private EditText emailField, pinField;
	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log_in);
		UiUtils.setBackActionBar(UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true, this), this);
		emailField = (EditText) findViewById(R.id.campoEmail);
		pinField = (EditText) findViewById(R.id.campoPin);
	}

	public void login(View view) {
		// The email is trimmed and the PIN is taken exactly as typed, so spaces in the PIN field
		// count.
		final String email = emailField.getText().toString().trim();
		final String pin = pinField.getText().toString();
		if (email.isEmpty() || pin.isEmpty()) {
			UiUtils.showErrorAlert(this, R.string.alerta, R.string.debe_llenar_los_campos);
			return;
		}
		progress = UiUtils.showSendingDataDialog(this);
		ServerClient.recoverUser(email, pin, DataUtils.getAppVersionsName(this), new ServerClient.ResponseHandler(this) {
			@Override
			public void processResult(byte[] response) {
				UserPreferences prefs = new UserPreferences(LogInActivity.this);
				try {
					JSONObject user = new JSONObject(new String(response, "UTF-8"));
					// getString and getInt throw on a missing key, which the catch rethrows, so
					// nothing after this point runs for an incomplete user.
					prefs.saveUserInfo(user.getString("NOMBRE"), user.getString("EMAIL"), user.getString("COMPANY"), pin,
							user.getString("USER_ID"), user.getString("COMPANY_ID"), user.getInt("FIFCO2"), user.getString("RUTA"));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				// Both callbacks are empty, so the outcome of this report is ignored and the home
				// screen opens without waiting for it.
				ServerClient.sendDeviceId(prefs.getUserId(), prefs.getRegId(), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {}
				});
				// isFifco2 reads back the FIFCO2 value that was just saved.
				Intent home = new Intent(LogInActivity.this, prefs.isFifco2() ? Fifco2Activity.class : MainActivity.class);
				// Clearing the task means Back from the home screen cannot return to this screen
				// or to the intro screens behind it.
				home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(home);
				finish();
			}

			@Override
			public void hideProgress() {
				progress.dismiss();
			}
		});
	}

	public void forgotPin(View view) {
		String email = emailField.getText().toString().trim();
		// A PIN reminder needs only the email, so the PIN field is not checked.
		if (email.isEmpty()) {
			UiUtils.showErrorAlert(this, R.string.alerta, R.string.escriba_email);
			return;
		}
		progress = UiUtils.showSendingDataDialog(this);
		ServerClient.recoverPin(email, new ServerClient.ResponseHandler(this) {
			@Override
			public void processResult(byte[] response) {
				try {
					// The dialog's message is the server's RESULT string, shown as it comes.
					UiUtils.showInfoDialog(LogInActivity.this, getString(R.string.recuperar_pin), new JSONObject(new String(response, "UTF-8")).getString("RESULT"));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}

			@Override
			public void hideProgress() {
				progress.dismiss();
			}
		});
	}

	public void register(View view) {
		startActivity(new Intent(this, Intro2Activity.class));
	}
}
