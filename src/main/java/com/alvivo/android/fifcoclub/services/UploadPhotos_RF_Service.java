package com.alvivo.android.fifcoclub.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.alvivo.android.fifcoclub.utils.DataUtils;
import com.alvivo.android.fifcoclub.utils.ReportsCache;
import com.alvivo.android.fifcoclub.utils.ServerClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayOutputStream;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the photos of RF reports one at a time, as UploadPhotos_RT_Service does for RT. Jobs
 * {photo, idReporte, idUser, numberFoto} are queued with addReporte; each photo is read back
 * through ReportsCache and sent with ServerClient.uploadPhotosRF. A photo that reached the server
 * is deleted; a failed job goes back to the ReportsCache RF list, from which Fifco2Activity queues
 * it again. The service stops when the queue is empty.
 */
public class UploadPhotos_RF_Service extends Service {

	static JSONArray reportes;
	private JSONObject reporteActual;
	private boolean isServiceRunning;

	public static void addReporte(JSONObject reporte) {
		if (reportes == null)
			reportes = new JSONArray();
		reportes.put(reporte);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!isServiceRunning) {
			sendNext();
		}
		return START_NOT_STICKY;
	}

	private void sendNext() {
		ReportsCache cache = new ReportsCache(getApplicationContext());
		while (reportes != null && reportes.length() > 0) {
			reporteActual = reportes.optJSONObject(0);
			reportes.remove(0);
			try {
				Bitmap image = cache.getSavedBitmap(reporteActual.getString("photo"));
				if (image == null) {
					Log.e("UploadPhotos_RF", "Missing photo " + reporteActual);
					continue;
				}
				ByteArrayOutputStream foto = new ByteArrayOutputStream();
				image.compress(Bitmap.CompressFormat.JPEG, 70, foto);
				ByteArrayOutputStream thumb = new ByteArrayOutputStream();
				DataUtils.getResizedBitmap(image, 200).compress(Bitmap.CompressFormat.JPEG, 30, thumb);
				isServiceRunning = true;
				ServerClient.uploadPhotosRF(reporteActual.getString("idReporte"), reporteActual.getString("idUser"),
						Base64.encodeToString(foto.toByteArray(), Base64.DEFAULT),
						Base64.encodeToString(thumb.toByteArray(), Base64.DEFAULT),
						reporteActual.getString("numberFoto"), uploadHandler);
				return;
			} catch (JSONException e) {
				Log.e("UploadPhotos_RF", "Bad job " + reporteActual);
			}
		}
		reporteActual = null;
		isServiceRunning = false;
		stopSelf();
	}

	private final AsyncHttpResponseHandler uploadHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			ReportsCache cache = new ReportsCache(getApplicationContext());
			try {
				if (!"OK".equals(new JSONObject(new String(responseBody, "UTF-8")).getString("RESULT"))) {
					throw new JSONException("RESULT");
				}
				cache.deleteSavedImage(reporteActual.getString("photo"));
			} catch (Exception e) {
				ServerClient.saveError("UploadPhotos_RF_Service " + e + " reporte " + reporteActual, getApplicationContext());
				cache.addReportRF(reporteActual);
			}
			sendNext();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			new ReportsCache(getApplicationContext()).addReportRF(reporteActual);
			sendNext();
		}
	};
}
