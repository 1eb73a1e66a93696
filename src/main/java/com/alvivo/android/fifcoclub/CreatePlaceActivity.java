/*
 * Lets the user name a place, drop a draggable marker on a map and send it with a contact to the
 * server. onCreate requests the map asynchronously; when it is ready, a marker appears at the
 * camera's centre and drag events come to this activity, which keeps the dropped marker and zooms
 * the camera to it. savePlace requires a name and a marker, then sends the name, latitude,
 * longitude, contact and saved company ID. saveResponse closes the progress dialog and shows a
 * success or error alert.
 */
package com.alvivo.android.fifcoclub;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alvivo.android.fifcoclub.utils.ServerClient;
import com.alvivo.android.fifcoclub.utils.UiUtils;
import com.alvivo.android.fifcoclub.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class CreatePlaceActivity extends AppCompatActivity implements GoogleMap.OnMarkerDragListener {
	
	/**
	 * Outer instance used in the map callback and the response handler, where this refers to the
	 * anonymous class.
	 */
	private CreatePlaceActivity context;
    private GoogleMap map;
    private Marker marker;
    private EditText nombreField;
    private EditText contactoField;
    private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_place);
		context = this;		
		
		UiUtils.setBackActionBar(UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true, this), this);
		
		nombreField = (EditText) findViewById(R.id.field_nombre);
		contactoField = (EditText) findViewById(R.id.field_contacto);
		
		((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
			
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		        map.getUiSettings().setZoomGesturesEnabled(true);
		        // The user drags this marker to the place; the drag events come to this activity.
		        marker = map.addMarker(new MarkerOptions().position(map.getCameraPosition().target).draggable(true));
		        map.setOnMarkerDragListener(context);
			}
		});
		
		 findViewById(R.id.contentLayout).setOnTouchListener(new View.OnTouchListener() {
	    	 
	    	 @Override
	    	 public boolean onTouch(View view, MotionEvent event) {
	    		 // Touching the background hides the keyboard, passing a null token when no view
	    		 // has focus; returning false lets the touch continue to the map and fields.
	    		 InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);	    	
	    		 imm.hideSoftInputFromWindow((null == CreatePlaceActivity.this.getCurrentFocus()) ? null : CreatePlaceActivity.this.getCurrentFocus().getWindowToken(), 0);
	    		 return false;
	    	 }
	    });
	    
	    getWindow().setSoftInputMode(
	    	      WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);	
        
	}
	
	@Override
	public void onMarkerDragEnd(Marker marker) {
		// Keeps the dragged marker, whose position savePlace sends. The camera centres on the drop
		// point at zoom 16.
		this.marker = marker;
		LatLng pos = marker.getPosition();
		
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, 16));		
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
	}
	
	@Override
	public void onMarkerDrag(Marker marker) {
	}
	
	public void savePlace(View v) {
		
		// The name is the only required text field; the contact may be empty.
		if (nombreField.getText().toString().isEmpty()) {
			UiUtils.showErrorAlert(this, R.string.error_label, R.string.debe_llenar_nombre);
			return;
		}		
		// The marker is added when the map is ready; until then there is no position to send.
		if (marker == null) {
			UiUtils.showErrorAlert(this, R.string.error_label, R.string.espere_mapa);
			return;
		}
		
		progress = UiUtils.showSendingDataDialog(this);
		
		LatLng pos = marker.getPosition();
		UserPreferences pref = new UserPreferences(this);
		// Coordinates go as decimal strings, so a latitude of 9.93 is sent as "9.93"; the first
		// argument is passed as null.
		ServerClient.savePlace(null, nombreField.getText().toString(), 
				String.valueOf(pos.latitude), String.valueOf(pos.longitude), contactoField.getText().toString(), pref.getCompanyId(), saveResponse);
	}
	
	AsyncHttpResponseHandler saveResponse = new AsyncHttpResponseHandler() {
		
		@Override
		public void onSuccess(int code, Header[] headers, byte[] response) {
			// Both the success and the failure path close the dialog opened in savePlace before
			// anything else.
			progress.dismiss();
			
			if (!ServerClient.validateResponse(context, response)) {
				return;
			}
			
			// The screen stays open after success, keeping the fields and marker for another save.
			new AlertDialog.Builder(context)
		    .setTitle(R.string.felicidades)
		    .setMessage(R.string.save_lugar_success)
		    .setCancelable(true)
		    .setNeutralButton(R.string.ok_label, null)
		    .show();
		}

		@Override
		public void onFailure(int code, Header[] headers, byte[] response,
				Throwable error) {
			progress.dismiss();
			UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
		}
	};

}
