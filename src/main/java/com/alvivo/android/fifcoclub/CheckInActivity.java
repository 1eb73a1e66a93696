/*
 * Lists the company's places for this user through PlacesAdapter, adding the device's coordinates
 * to the request when a position arrives, and keeps the selection in the adapter as the list is
 * tapped. Camera shots are decoded into photos. checkIn starts a chain in which sendNext uploads
 * the photo at index uploaded.size(), and each PhotoHandler reply adds the server's JSON to
 * uploaded and calls sendNext again. Once uploaded is as long as photos, the check-in is saved
 * with those replies. A single progress dialog spans the chain, and coming back from the new-place
 * screen reloads the list.
 */
package com.alvivo.android.fifcoclub;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.alvivo.android.fifcoclub.ui.PlacesAdapter;
import com.alvivo.android.fifcoclub.utils.DataUtils;
import com.alvivo.android.fifcoclub.utils.JSONParser;
import com.alvivo.android.fifcoclub.utils.MyLocation;
import com.alvivo.android.fifcoclub.utils.ServerClient;
import com.alvivo.android.fifcoclub.utils.UiUtils;
import com.alvivo.android.fifcoclub.utils.UserPreferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Check-in at a place: lists the company's places near the device, registered ones and those not
 * yet registered (PlacesAdapter registers and edits them), and checks in at the selected place with
 * a type, a comment and photos. It also leads to a new place and to the user's past check-ins.
 */
public class CheckInActivity extends AppCompatActivity {

	/**
	 * The third %s is the suffix that refresh builds, either empty or "&lat=...&lon=...". For
	 * example, company "7", user "42" and an empty suffix give ...getPlaces?company=7&user=42.
	 */
	private static final String PLACES_URL = "https://club-backend.example/getPlaces?company=%s&user=%s%s";
	/**
	 * Request codes that onActivityResult uses to tell a camera result from a return from the
	 * new-place screen, so the two must differ.
	 */
	private static final int CAMERA_REQUEST = 1888;
	private static final int NEW_PLACE_REQUEST = 1889;

	private ListView placesList;
	private ProgressBar listProgress;
	private EditText commentField;
	private Spinner tipoSpinner;
	private TextView photosLabel;
	private PlacesAdapter adapter;
	private ProgressDialog progress;
	private UserPreferences prefs;
	/**
	 * Decoded camera shots. They are cleared only after a saved check-in, so after a failure they
	 * are still here for the next attempt.
	 */
	private final ArrayList<Bitmap> photos = new ArrayList<>();
	/**
	 * Server replies, one per photo sent. Its size is both the index of the next photo to send
	 * and, plus one, that photo's number.
	 */
	private final ArrayList<JSONObject> uploaded = new ArrayList<>();
	/**
	 * Temporary file the camera writes into. addPhoto sets it, and onActivityResult reads and
	 * deletes it.
	 */
	private File output;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_in);
		UiUtils.setBackActionBar(UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true, this), this);
		prefs = new UserPreferences(this);

		placesList = (ListView) findViewById(R.id.placesList);
		listProgress = (ProgressBar) findViewById(R.id.listProgress);
		commentField = (EditText) findViewById(R.id.commentField);
		tipoSpinner = (Spinner) findViewById(R.id.tipoSpinner);
		photosLabel = (TextView) findViewById(R.id.photosLabel);
		placesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The selection lives in the adapter, where checkIn reads it; notifyDataSetChanged
				// redraws the rows so the new selection shows.
				adapter.setSelectedPosition(position);
				adapter.notifyDataSetChanged();
			}
		});
		refresh();
	}

	/** Reloads the places around the device's position (all the company's without one). */
	public void refresh() {
		loading(true);
		// The callback fetches with coordinates, or with none when the location is null. When
		// getLocation returns false, the list is fetched at once with no coordinates.
		boolean located = new MyLocation(this).getLocation(this, new MyLocation.LocationResult() {
			@Override
			public void gotLocation(Location location) {
				// For example, latitude 9.93 and longitude -84.08 append "&lat=9.93&lon=-84.08" to
				// the places URL.
				new RetrievePlaces().execute(location == null ? "" : "&lat=" + location.getLatitude() + "&lon=" + location.getLongitude());
			}
		});
		if (!located) {
			new RetrievePlaces().execute("");
		}
	}

	/**
	 * Disables the list while it is being reloaded, so that no row can be picked in data that is
	 * about to be replaced.
	 */
	public void loading(boolean loading) {
		listProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
		placesList.setEnabled(!loading);
	}

	private class RetrievePlaces extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... position) {
			return new JSONParser().getJSONFromUrl(String.format(PLACES_URL, prefs.getCompanyId(), prefs.getUserId(), position[0]));
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			loading(false);
			// A failed fetch gives a null json. Either that or a reply without RESULTS shows an
			// error and leaves the current list and adapter in place.
			JSONArray results = json == null ? null : json.optJSONArray("RESULTS");
			if (results == null) {
				UiUtils.showErrorAlert(CheckInActivity.this, R.string.error_label, R.string.server_error_msg);
				return;
			}
			// Each load builds a new adapter, so any earlier selection is dropped after a refresh.
			adapter = new PlacesAdapter(CheckInActivity.this, DataUtils.toObjects(results));
			placesList.setAdapter(adapter);
		}
	}

	public void addPhoto(View view) throws IOException {
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With no camera app to take the intent, nothing happens.
		if (camera.resolveActivity(getPackageManager()) == null) {
			return;
		}
		output = File.createTempFile("CHECKIN_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
		// The camera writes to a content URI from FileProvider, and the authority package name +
		// ".provider" must match the provider the app declares.
		camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".provider", output));
		startActivityForResult(camera, CAMERA_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
			// The whole file is decoded into memory and kept, and the label shows the new count,
			// e.g. three photos after the third shot.
			photos.add(BitmapFactory.decodeFile(output.getPath()));
			photosLabel.setText(getString(R.string.fotos_adjuntas, photos.size()));
			output.delete();
		}
		// Reloads whatever the result code, so a place saved on that screen appears in the list.
		if (requestCode == NEW_PLACE_REQUEST) {
			refresh();
		}
	}

	/** Sends the photos one by one, then the check-in at the selected registered place. */
	public void checkIn(View view) {
		// Without a loaded adapter, or with no row selected (a negative position), there is no
		// place.
		JSONObject place = adapter == null || adapter.selectedPosition < 0 ? null : adapter.data[adapter.selectedPosition];
		// Only a place that has an ID can take a check-in.
		if (place == null || !place.has("ID")) {
			UiUtils.showErrorAlert(this, R.string.alerta, R.string.seleccione_lugar);
			return;
		}
		progress = UiUtils.showSendingDataDialog(this);
		// Each attempt starts from the first photo, so photos sent in an earlier failed attempt
		// are sent again.
		uploaded.clear();
		sendNext(place.optString("ID"));
	}

	private void sendNext(String placeId) {
		// With three photos, replies move uploaded through sizes 0, 1 and 2, sending photos
		// numbered "1", "2" and "3", and at size 3 the check-in itself is saved. With no photos it
		// is saved at once.
		if (uploaded.size() < photos.size()) {
			ServerClient.UploadImg(photos.get(uploaded.size()), prefs.getUserId(), String.valueOf(uploaded.size() + 1), new PhotoHandler(placeId));
			return;
		}
		String tipo = (String) tipoSpinner.getSelectedItem();
		ServerClient.saveCheckIn(prefs.getUserId(), prefs.getCompanyId(), placeId, commentField.getText().toString(), tipo, uploaded, new ServerClient.ResponseHandler(this) {
			@Override
			public void processResult(byte[] response) {
				// Only a saved check-in clears the photos and the comment. The selected place
				// stays selected.
				photos.clear();
				commentField.setText("");
				photosLabel.setText("");
				UiUtils.showInfoDialog(CheckInActivity.this, R.string.felicidades, R.string.checkin_guardado);
			}

			@Override
			public void hideProgress() {
				progress.dismiss();
			}
		});
	}

	/** Keeps the server's name of a sent photo and goes on; a failed photo stops the check-in. */
	private class PhotoHandler extends ServerClient.ResponseHandler {
		private final String placeId;
		/**
		 * Set once the reply was handled and the next step started, so the shared dialog stays
		 * open for that step.
		 */
		private boolean sent;

		PhotoHandler(String placeId) {
			super(CheckInActivity.this);
			this.placeId = placeId;
		}

		@Override
		public void processResult(byte[] response) {
			try {
				// A reply that is not a JSON object throws, and the chain does not go on.
				uploaded.add(new JSONObject(new String(response, "UTF-8")));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			sent = true;
			sendNext(placeId);
		}

		@Override
		public void hideProgress() {
			if (!sent) progress.dismiss();
		}
	}

	public void newPlace(View view) {
		// Back from there, the list is loaded again with the place just saved.
		startActivityForResult(new Intent(this, CreatePlaceActivity.class), NEW_PLACE_REQUEST);
	}

	public void myCheckIns(View view) {
		startActivity(new Intent(this, CheckInListActivity.class));
	}
}
