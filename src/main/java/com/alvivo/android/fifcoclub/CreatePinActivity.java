/*
 * Collects and confirms a PIN, requires both the terms and the privacy checkbox, and registers the
 * user with the server. next checks the fields, saves the PIN locally, shows a progress dialog,
 * then fetches a Firebase messaging token whose callback sends the registration with the name,
 * cedula, email and company held in UserPreferences. The response handler stores the returned
 * USER_ID, sends the device's registration ID through a handler that ignores the result, and
 * restarts at MainActivity with a cleared task. The checkbox handlers only toggle the flags that
 * next reads, and the policy links open a page in a WebView dialog.
 */
package com.alvivo.android.fifcoclub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.alvivo.android.fifcoclub.utils.ServerClient;
import com.alvivo.android.fifcoclub.utils.UiUtils;
import com.alvivo.android.fifcoclub.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

public class CreatePinActivity extends AppCompatActivity {

	EditText pinField, confirmField;
	Activity context;
	ProgressDialog progress;
	String token;
	private boolean termsChecked, privacyChecked;
	private ProgressBar termsBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_pin);		
		UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true, this);
		
		context = this;		
		
		pinField = (EditText)findViewById(R.id.campoPin);
		confirmField = (EditText)findViewById(R.id.campoConfirm);	
		
		findViewById(R.id.contentLayout).setOnTouchListener(new View.OnTouchListener() {
			
			 @Override
			 public boolean onTouch(View view, MotionEvent event) {
				 // Touching the background hides the keyboard, passing a null token when no view
				 // has focus; returning false lets the touch go on to other handlers.
				 InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);	    	
		    	 imm.hideSoftInputFromWindow((null == CreatePinActivity.this.getCurrentFocus()) ? null : CreatePinActivity.this.getCurrentFocus().getWindowToken(), 0);
				return false;
			}
		});
		
		getWindow().setSoftInputMode(
			      WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);	
		
	}
	
	public void next(View v) {		
		
		final String pin = pinField.getText().toString();
		final String confirm = confirmField.getText().toString();
		// Checks run in this order and stop at the first failure: empty fields, mismatch, then
		// fewer than 4 characters, so "123" typed twice gets the minimum-length alert.
		if (pin.isEmpty() || confirm.isEmpty()) {
			UiUtils.showErrorAlert(this, R.string.alerta, R.string.debe_llenar_los_campos);		
			return;
		}
		
		if (!pin.equals(confirm)) {
			UiUtils.showErrorAlert(this, R.string.alerta, R.string.alert_confirm_match);		
			return;
		}
		
		if (pin.length() < 4) {
			UiUtils.showErrorAlert(this, R.string.alerta, R.string.alert_pin_minimum);		
			return;
		}
		
		// Terms are checked before privacy, so with both unchecked only the terms alert shows.
		if (!termsChecked) {
			UiUtils.showErrorAlert(this, R.string.alerta, R.string.terms_accept_msg);
		} else if (!privacyChecked) {
			UiUtils.showErrorAlert(this, R.string.alerta, R.string.privacy_accept_msg);
		} else {
			final UserPreferences prefs = new UserPreferences(this);
		
			// The PIN is saved before the server call, so it stays stored even when registration
			// fails.
			prefs.savePin(pin);
			progress = UiUtils.showSendingDataDialog(this);
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
			    @Override
			    public void onComplete(Task<String> task) {
			      // Registration is sent only from this callback, with the fetched token, or
			      // without one when the fetch failed.
			      if (task.isComplete()) {
			        token = task.isSuccessful() ? task.getResult() : null;
					ServerClient.registrar(prefs.getNombre(), prefs.getCedula(), prefs.getEmail(), prefs.getCompany(), pin, token, responseHandler);			        
			      }
			    }	
			}); 
		}		
		
	}
	
	public void back(View v) {
		finish();
	}
	
	public void checkTerms(View v) {
		// Each tap flips the flag and swaps the checkbox image to match; the tapped view must be
		// an ImageButton.
		termsChecked = !termsChecked;
		((ImageButton)v).setImageResource(termsChecked ? R.drawable.checkbox_on2 : R.drawable.checkbox_off2);
	}
	
	public void checkPrivacy(View v) {
		privacyChecked = !privacyChecked;
		((ImageButton)v).setImageResource(privacyChecked ? R.drawable.checkbox_on2 : R.drawable.checkbox_off2);
	}

	public void showTerms(View v) {
		showPolicyWithUrl(R.string.TERMS_AND_CONDS_URL);
	}

	public void showPrivacy(View v) {
		showPolicyWithUrl(R.string.PRIVACY_POLICY_URL);
	}

	private void showPolicyWithUrl(int urlResId) {
		View view = this.getLayoutInflater().inflate(R.layout.alert_dialog_terms, null);
		final WebView termsWebView = (WebView) view.findViewById(R.id.termsWebView);
		// The bar stays visible until onPageFinished of this WebView hides it.
		termsBar = (ProgressBar) view.findViewById(R.id.termsProgress);
		termsBar.setVisibility(View.VISIBLE);
 		
		termsWebView.loadUrl(getString(urlResId)); 
		termsWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				termsBar.setVisibility(View.GONE);
			}
		});
 		
		new AlertDialog.Builder(this)
				.setPositiveButton(getString(R.string.ok_label),null)
				.setView(view)
				.create()
				.show();
	}
	
	/**
	 * Handles the registration reply; progress was set by next before the request was sent.
	 */
	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		
		@Override
		public void onSuccess(int code, Header[] headers, byte[] response) {
			
			progress.dismiss();
			// When validateResponse rejects the body, the handler returns with the dialog closed
			// and nothing saved.
			if (!ServerClient.validateResponse(context, response)) {
				return;
			}
			
			try {
				String respuesta = new String(response, "UTF-8");
				JSONObject obj = new JSONObject(respuesta);
				
				UserPreferences pref = new UserPreferences(context);
				// A body without USER_ID throws here; the exception is printed and the user stays
				// on this screen.
				pref.saveUserId(obj.getString("USER_ID"));				
				ServerClient.sendDeviceId(obj.getString("USER_ID"), pref.getRegId(), noHandler);				
				
				Intent intent = new Intent(context,MainActivity.class);
				// These flags make MainActivity the root of a new task, so Back does not return to
				// registration.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(intent);
				finish();
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
		}

		@Override
		public void onFailure(int code, Header[] headers, byte[] response,
				Throwable error) {
			progress.dismiss();
			UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
		}
	};
	
	/**
	 * Used for the device-ID call, whose outcome is ignored.
	 */
	AsyncHttpResponseHandler noHandler = new AsyncHttpResponseHandler() {
		
		@Override
		public void onSuccess(int code, Header[] headers, byte[] response) {}

		@Override
		public void onFailure(int code, Header[] headers, byte[] response,
				Throwable error) {}
	};
}
