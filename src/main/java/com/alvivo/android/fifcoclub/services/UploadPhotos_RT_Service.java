/*
 * Uploads queued photo reports to the server one at a time from a foreground service. Reports wait
 * in a static JSON queue filled by addReporte. onStartCommand takes the head into reporteActual,
 * and sendReporte loads its bitmap from ReportsCache, encodes a full JPEG and a thumbnail as
 * Base64 and hands both to ServerClient.uploadPhotosRT. The shared rt_uploadPhotos callbacks then
 * take the next report or stop the service, and reports whose upload failed go back into
 * ReportsCache. isServiceRunning marks an upload chain in progress, which blocks a second chain
 * and decides whether onDestroy asks Restarter to bring the service back.
 */
package com.alvivo.android.fifcoclub.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.alvivo.android.fifcoclub.utils.DataUtils;
import com.alvivo.android.fifcoclub.utils.ReportsCache;
import com.alvivo.android.fifcoclub.utils.ServerClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayOutputStream;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadPhotos_RT_Service extends Service {
    /**
     * The report whose upload is in flight; each advance step replaces it with the queue head, and
     * it is set to null once the queue is empty.
     */
    JSONObject reporteActual ;
    /**
     * Pending queue shared by every instance in the process, so reports added before the service
     * exists are kept; taking index 0 and appending with put gives first-in, first-out order.
     */
    static JSONArray reportes;
    /**
     * The four fields below copy the current report's keys so the response callbacks can name it
     * in the error records they save.
     */
    String photo;
    String idReporte;
    String idUser;
    String contexto;
    /**
     * Set to true by sendReporte and back to false only when a chain ends; it is an instance
     * field, so a newly created instance starts at false.
     */
    private boolean isServiceRunning;


    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("SERVICE LOG","Created");
        // Only created when null, so reports queued through addReporte before onCreate are not
        // dropped.
        if(reportes==null)
            reportes = new JSONArray();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        }else{
            // Before Android O a plain empty Notification is enough to enter the foreground; id 1
            // is used here and id 2 on the channel path.
            startForeground(1,new Notification());
        }
    }
    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground(){
        Log.e("DEBUG","startMyOwnForeground");
        String NOTIFICATION_CHANNEL_ID = "com.alvivo.android.fifcoclub";
        String channelName = "Background Service";
        // IMPORTANCE_NONE together with PRIORITY_MIN below keeps the required foreground
        // notification as unobtrusive as the platform allows.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setContentTitle("App is running in background")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(2, notification);
    }
    @Override
    public IBinder onBind(Intent intent) {  return null;   }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        try{

            // While a chain is running the start request does nothing more, yet the running chain
            // still reaches newly queued reports, because every callback reads reportes again when
            // it advances.
            if (!isServiceRunning) {
                // A report still held is sent again before anything is taken from the queue.
                if (reporteActual != null){
                    sendReporte(reporteActual);
                }else {
                    if (reportes != null && reportes.length() > 0) {
                        reporteActual = reportes.getJSONObject(0);
                        // removeAtJsonArrayIndex returns a new array, so the static field is
                        // replaced rather than changed in place.
                        reportes = removeAtJsonArrayIndex(reportes, 0);
                        sendReporte(reporteActual);
                    }
                }
            }
        } catch (JSONException e) {
            // A missing key in the report, read inside sendReporte, also lands here; the exception
            // is only printed.
            e.printStackTrace();
        }

        // Para que el sistema vuelva a crear el servicio si lo detiene
        return START_STICKY;
    }

    /**
     * Sets isServiceRunning before anything else, then reads the photo, idReporte, idUser and
     * context keys with getString, which throws JSONException if any of them is absent.
     */
    private void sendReporte(JSONObject reporte) throws JSONException {
        Log.e("DEBUG","RECIBIDO");
        isServiceRunning = true;
        photo = reporte.getString("photo");
        idReporte = reporte.getString("idReporte");
        idUser = reporte.getString("idUser");
        contexto = reporte.getString("context");
        ReportsCache cache = new ReportsCache(getApplicationContext());
        Bitmap image =cache.getSavedBitmap(photo);

        if (image==null) {
            // A photo that can't be read is left out: the next report goes, or the service stops.
            if (reportes.length() > 0) {
                reporteActual = reportes.getJSONObject(0);
                reportes = removeAtJsonArrayIndex(reportes, 0);
                // Recurses, so each unreadable photo in a row adds one stack frame before a
                // readable one is reached.
                sendReporte(reporteActual);
            } else {
                reporteActual = null;
                isServiceRunning = false;
                stopSelf();
            }
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Full image at JPEG quality 70; the thumbnail below uses quality 30, so it is both
        // smaller and more compressed.
        image.compress(Bitmap.CompressFormat.JPEG, 70, baos);
        byte[] imageBytes = baos.toByteArray();
        // Base64.DEFAULT wraps the output with line breaks, and the server receives the string in
        // that form.
        String imgString = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // The size argument 200 is passed through to DataUtils.getResizedBitmap, and the result is
        // then compressed on its own.
        Bitmap thumb = DataUtils.getResizedBitmap(image,200);
        thumb.compress(Bitmap.CompressFormat.JPEG, 30, bao);
        byte[] thumbBytes = bao.toByteArray();
        String thumbnail = Base64.encodeToString(thumbBytes, Base64.DEFAULT);
        Log.e("DEBUG","ENVIANDO....");

        // The call is asynchronous: sendReporte returns at once and the chain goes on in the
        // rt_uploadPhotos callbacks.
        ServerClient.uploadPhotosRT(contexto, idReporte, idUser,imgString,thumbnail,rt_uploadPhotos);

    }
    /**
     * One handler serves every upload, so its callbacks read idReporte, idUser, contexto and
     * reporteActual as the fields stand, and those belong to the upload in flight because only one
     * runs at a time.
     */
    private AsyncHttpResponseHandler rt_uploadPhotos = new ServerClient.ResponseHandler(this) {

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              byte[] responseBody) {
            try {
                // Anything thrown out of processResult is handled below like a failed upload: the
                // report is cached and the chain moves on.
                processResult(responseBody);
            } catch (Exception e) {
                ServerClient.saveError("UploadPhotos_RT_Service "+e.getMessage()+ " reporte "+idReporte+" user "+idUser+" context "+contexto, getApplicationContext());
                Log.e("SERVICE","FAILED");
                ReportsCache cache = new ReportsCache(getApplicationContext());
                // The failed report goes back to the cache for a later attempt before the next
                // queued report is tried.
                cache.addReportRT(reporteActual);
                try {
                    if(reportes.length()>0){
                        reporteActual = reportes.getJSONObject(0);
                        reportes = removeAtJsonArrayIndex(reportes,0);
                        sendReporte(reporteActual);
                    }else{
                        reporteActual = null;
                        Log.e("DEBUG","Servicio detenido");
                        isServiceRunning = false;
                        stopSelf();
                    }
                } catch (Exception ex) {
                    // If advancing throws, every remaining queued report is moved into the cache,
                    // leaving reportes empty before the service stops.
                    if(reportes.length()>0){
                        while(reportes.length()>0) {
                            try {
                                reporteActual = reportes.getJSONObject(0);
                                cache.addReportRT(reporteActual);
                                reportes = removeAtJsonArrayIndex(reportes, 0);
                            } catch (JSONException ee) {
                                ee.printStackTrace();
                            }
                        }
                    }
                    // What is left waits in the cache, and the service stops.
                    reporteActual = null;
                    isServiceRunning = false;
                    stopSelf();
                }
            }
        }

        @Override
        public void processResult(byte[] responseBody) {
            try {
                String s = new String(responseBody, "UTF-8");
                JSONObject result = new JSONObject(s);
                // The reply must be JSON with a RESULT key; for example {"RESULT":"ERROR"} saves
                // an error record, but the report is not re-cached and the chain still moves on.
                String status = result.getString("RESULT");
                Log.e("SERVICE RESULT",status);
                if (status.equals("ERROR")) {
                    Log.e("DEBUG - SERVICE","REPORT ERROR");
                    ServerClient.saveError("UploadPhotos_RT_Service "+status+ " reporte "+idReporte+" user "+idUser+" context "+contexto, getApplicationContext());
                }
                // Same advance step as the other paths: the head becomes reporteActual, the array
                // is replaced, and sendReporte runs again, which sends the next upload.
                if(reportes.length()>0){
                    reporteActual = reportes.getJSONObject(0);
                    reportes = removeAtJsonArrayIndex(reportes,0);
                    sendReporte(reporteActual);
                }else{
                    reporteActual = null;
                    Log.e("DEBUG","Servicio detenido");
                    isServiceRunning = false;
                    stopSelf();
                }

            } catch (Exception e) {
                ServerClient.saveError("UploadPhotos_RT_Service "+e.getMessage()+ " reporte "+idReporte+" user "+idUser, getApplicationContext());
                Log.e("SERVICE","FAILED");
                ReportsCache cache = new ReportsCache(getApplicationContext());
                // Reached when the body cannot be parsed or has no RESULT, and also when the next
                // sendReporte throws; in both cases the current report is re-cached.
                cache.addReportRT(reporteActual);
                try {
                    if(reportes.length()>0){
                        reporteActual = reportes.getJSONObject(0);
                        reportes = removeAtJsonArrayIndex(reportes,0);
                        sendReporte(reporteActual);
                    }else{
                        reporteActual = null;
                        Log.e("DEBUG","Servicio detenido");
                        isServiceRunning = false;
                        stopSelf();
                    }
                } catch (Exception ex) {
                    if(reportes.length()>0){
                        while(reportes.length()>0) {
                            try {
                                reporteActual = reportes.getJSONObject(0);
                                cache.addReportRT(reporteActual);
                                reportes = removeAtJsonArrayIndex(reportes, 0);
                            } catch (JSONException ee) {
                                ee.printStackTrace();
                            }
                        }
                    }
                    // What is left waits in the cache, and the service stops.
                    reporteActual = null;
                    isServiceRunning = false;
                    stopSelf();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] responseBody, Throwable error) {
            // Called for HTTP error statuses and for network failures; the report is re-cached and
            // the chain advances exactly as in the exception paths above.
            Log.e("SERVICE","FAILED");
            ServerClient.saveError("UploadPhotos_RT_Service FAILURE  reporte "+idReporte+" user "+idUser+" context "+contexto, getApplicationContext());
            ReportsCache cache = new ReportsCache(getApplicationContext());
            cache.addReportRT(reporteActual);
            try {
                if(reportes.length()>0){
                    reporteActual = reportes.getJSONObject(0);
                    reportes = removeAtJsonArrayIndex(reportes,0);
                    sendReporte(reporteActual);
                }else{
                    reporteActual = null;
                    Log.e("DEBUG","Servicio detenido");
                    isServiceRunning = false;
                    stopSelf();
                }
            } catch (Exception ex) {
                if(reportes.length()>0){
                    while(reportes.length()>0) {
                        try {
                            reporteActual = reportes.getJSONObject(0);
                            cache.addReportRT(reporteActual);
                            reportes = removeAtJsonArrayIndex(reportes, 0);
                        } catch (JSONException ee) {
                            ee.printStackTrace();
                        }
                    }
                }
                // What is left waits in the cache, and the service stops.
                reporteActual = null;
                isServiceRunning = false;
                stopSelf();
            }

        }

        @Override
        public void hideProgress() {

        }

    };



    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // A chain that ends normally clears the flag before calling stopSelf, so only a
            // destruction during an upload sends the restart broadcast.
            if (isServiceRunning) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("restartservice");
                broadcastIntent.setClass(this, Restarter.class);
                this.sendBroadcast(broadcastIntent);}
        } catch (Exception e) {
            ServerClient.saveError("UploadPhotos_RT_Service "+e.getMessage()+ " reporte "+idReporte+" user "+idUser+" context "+contexto, getApplicationContext());
        }

    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartServiceIntent = new Intent(getApplicationContext(),this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        // FLAG_ONE_SHOT lets the pending intent fire once; the ELAPSED_REALTIME alarm set one
        // second ahead restarts the service but does not wake a sleeping device.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1,restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000,
                restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);
    }
    /**
     * Copies every element except the one at index into a new array and leaves the input
     * unchanged; for example [a,b,c] at index 0 gives [b,c]. An index below 0 or past the end
     * throws IndexOutOfBoundsException.
     */
    public static  JSONArray removeAtJsonArrayIndex(JSONArray jsonArray,int index) throws JSONException {
        if(index > jsonArray.length() -1||index < 0)
            throw new IndexOutOfBoundsException();
        JSONArray subArray = new JSONArray();
        for(int i = 0,size = jsonArray.length();i< size;i++){
            if(i != index){
                subArray.put(jsonArray.get(i));
            }
        }
        return subArray;
    }
    /**
     * Only appends to the static queue and does not start the service itself; the report is sent
     * on the next start or when a running chain advances.
     */
    public static void addReporte(JSONObject reporte){

            if(reportes==null)
                reportes = new JSONArray();
            reportes.put(reporte);

    }
}
