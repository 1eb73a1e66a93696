/*
 * Shows one promotion for a point of sale from JSON and text extras in the launching intent, and
 * lets the user attach up to six photos from the camera or, when the stored gallery flag is "YES",
 * from the gallery. Attached photos live as bitmaps in fotos, and cantFotos counts them and
 * decides which of the six slot layouts are visible. After confirmation, guardarReporte2 takes one
 * of three paths. Offline, the images are written to ReportsCache and the report is stored
 * locally. Online with one photo, the photo is uploaded inline and the report is saved with its
 * URLs; online with more, the report is saved first and the cached photos are handed to
 * UploadPhotos_RF_Service under the ID the server returns. A successful save finishes with result
 * code 200 and leaving through salir gives 500, while during a save the window ignores touches
 * until a handler or progressDismiss clears that flag.
 */
package com.alvivo.android.fifcoclub;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alvivo.android.fifcoclub.services.UploadPhotos_RF_Service;
import com.alvivo.android.fifcoclub.ui.UrlImageView;
import com.alvivo.android.fifcoclub.utils.DataUtils;
import com.alvivo.android.fifcoclub.utils.ImageCache;
import com.alvivo.android.fifcoclub.utils.ReportsCache;
import com.alvivo.android.fifcoclub.utils.ServerClient;
import com.alvivo.android.fifcoclub.utils.UiUtils;
import com.alvivo.android.fifcoclub.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.vansuita.pickimage.bundle.PickSetup;
import com.vansuita.pickimage.dialog.PickImageDialog;
import com.vansuita.pickimage.enums.EPickType;
import com.vansuita.pickimage.listeners.IPickClick;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RF_PromocionActivity extends AppCompatActivity {

    /**
     * context and activity both hold this activity, so the anonymous listeners and response
     * handlers below can use it as a Context or call finish on it.
     */
    private Context context;
    private TextView promoName, pdvName, zonaName, canalName, rutaName;
    private ImageCache imageCache;
    private UserPreferences prefs;
    private RF_PromocionActivity activity;
    private Bundle savedInstanceState;
    private static final int GALLERY_REQUEST_CODE = 101;
    private UploadPhotos_RF_Service ups;
    /**
     * fotos holds the attached bitmaps in slot order, and cantFotos is kept equal to its size by
     * addFoto and deleteFoto; the slot switches and the index lookups in verFoto rely on that
     * match.
     */
    private ArrayList<Bitmap> fotos;
    private int cantFotos;
    /**
     * idReporte comes straight from the intent, idPdv and idPromo are read from the promo and
     * point-of-sale JSON, permisoGaleria is compared with "YES", and position is passed back
     * untouched in every result.
     */
    private String idReporte, idPdv, idPromo, permisoGaleria, position;
    private ProgressDialog progress;
    private AlertDialog confirmDialog;
    private JSONArray photos;
    /**
     * Counter for the sequential upload handlers: before incrementing it is the index of the next
     * bitmap in fotos, and after incrementing it is the 1-based suffix of the Foto or Thumb key.
     */
    private int fotosSubidas = 0;
    private JSONObject urlsFotosUploaded;
    private Intent uploadPhotosService;
    private LinearLayout adjImg1, adjImg2, adjImg3, adjImg4, adjImg5, adjImg6;
    /**
     * reporteActivado is set when the intent carries a photo count, and from then on every photo
     * and save action returns at once; isAdded is sent to the server and returned to the caller.
     */
    private boolean reporteActivado = false, isAdded = false;
    private View actionBar;
    private View buttonBack;
    /**
     * Set only when isOffline is true; it is the promo JSON extended with report fields, and it is
     * the object ReportsCache stores.
     */
    private JSONObject offlineData;
    private boolean isOffline = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState=savedInstanceState;
        setContentView(R.layout.activity_rf__promocion);
        // Recreated while the camera was open, the screen takes back the file the camera writes.
        if (savedInstanceState != null) {
            mImageUri = savedInstanceState.getParcelable("mImageUri");
            output = (File) savedInstanceState.getSerializable("output");
        }

        prefs = new UserPreferences(this);
        // Read once here; seleccionarimagen offers the gallery only when this equals "YES".
        permisoGaleria = prefs.getPermisoGaleria();

        /**
         * Se asignan todos los elementos de la vista y se crea la cache de imagenes
         */
        getSupportActionBar().show();
        // The custom back button and onBackPressed both go through salir, so either way of leaving
        // asks for confirmation first.
        actionBar = UiUtils.setActionBar(getSupportActionBar(),getLayoutInflater(),true,this);
        buttonBack = actionBar.findViewById(R.id.backButton);
        UiUtils.setBackActionBar(actionBar,this);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                salir();
            }
        });
        context = this;
        activity = this;
        imageCache = new ImageCache(this);
        UrlImageView banner = (UrlImageView) findViewById(R.id.bannerImage);

        String bUrl = getIntent().getStringExtra("BANNER");
        banner.url = bUrl;
        UiUtils.loadImageUrl(imageCache, banner, bUrl);
        idReporte = getIntent().getStringExtra("idReporte");
        Log.e("-DEBUG- id ", idReporte);
        fotos = new ArrayList<>();
        cantFotos = 0;

        pdvName = (TextView) findViewById(R.id.pdvName);
        zonaName = (TextView) findViewById(R.id.zonaName);
        canalName = (TextView) findViewById(R.id.canalName);
        rutaName = (TextView) findViewById(R.id.rutaName);
        promoName = (TextView) findViewById(R.id.promo_name);

        adjImg1 = (LinearLayout) findViewById(R.id.img_adj_1);
        adjImg2 = (LinearLayout) findViewById(R.id.img_adj_2);
        adjImg3 = (LinearLayout) findViewById(R.id.img_adj_3);
        adjImg4 = (LinearLayout) findViewById(R.id.img_adj_4);
        adjImg5 = (LinearLayout) findViewById(R.id.img_adj_5);
        adjImg6 = (LinearLayout) findViewById(R.id.img_adj_6);

        // Any missing key or malformed JSON extra throws JSONException and skips the rest of this
        // block, including the offline setup below.
        try {
            JSONObject promoData = new JSONObject(getIntent().getStringExtra("promoData"));
            JSONObject pdvData = new JSONObject(getIntent().getStringExtra("pdvDataFinded"));

            String ruta = getIntent().getStringExtra("RUTA");
            String zona = getIntent().getStringExtra("ZONA");

            promoName.setText(promoData.getString("PROMOCION"));
            // These IDs come from the JSON ID fields and are sent to saveRepoPromo and returned in
            // each result intent.
            idPromo = promoData.getString("ID");
            idPdv = pdvData.getString("ID");
            pdvName.setText(pdvData.getString("PDV"));
            zonaName.setText(zona);
            canalName.setText(pdvData.getString("CANAL"));
            rutaName.setText(ruta);
            position = getIntent().getStringExtra("position");
            isAdded = getIntent().getBooleanExtra("IsAdded",false);
            String cantidad = getIntent().getStringExtra("cantidad");
            // A non-empty count means photos were already saved for this promotion, so the screen
            // turns read-only and shows at most three slots: "2" shows slots 1 and 2, and "5"
            // shows slots 1 to 3.
            if(cantidad!=null && !cantidad.isEmpty()){
                reporteActivado = true;
                UiUtils.showInfoDialog(context, "Promoción activada", "Esta promoción ya ha sido activada.");
                int c = Integer.parseInt(cantidad);
                adjImg1.setVisibility(View.VISIBLE);
                if(c>1){
                    adjImg2.setVisibility(View.VISIBLE);
                }
                if(c>2){
                    adjImg3.setVisibility(View.VISIBLE);
                }
            }

            isOffline = getIntent().getBooleanExtra("isOffline",false);
            if(isOffline){
                // offlineData is the same object as promoData, not a copy, so these fields sit
                // beside the promo's own keys; guardarReporte2 adds IMAGENES before storing it.
                offlineData = promoData;
                offlineData.put("OFFLINE","TRUE");
                offlineData.put("REPORTE",idReporte);
                offlineData.put("PROMO",idPromo);
                offlineData.put("PDV",idPdv);
                offlineData.put("ADDED",isAdded);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Refuses once the report is active or six photos are attached, so cantFotos cannot pass 6
     * through this entry; otherwise it opens the picker.
     */
    public void pickPhotoChooser(View v){

        if(reporteActivado){
            return;
        }

        if(cantFotos >= 6){
            UiUtils.showErrorAlert(context, "Error.", "Solo puede subir un máximo de 6 fotografías.");
            return;
        }
        seleccionarimagen();
    }

    private PickImageDialog pidDialog;

    /**
     * Builds the picker dialog with camera and gallery when permisoGaleria is "YES", or with the
     * camera alone otherwise, where the gallery callback does nothing. The dialog is kept in
     * pidDialog so that onActivityResult can close it. The camera needs both CAMERA and
     * WRITE_EXTERNAL_STORAGE; if either is missing, both are requested under
     * REQUEST_CAMERA_PERMISSION and onRequestPermissionsResult retries. Build or show errors are
     * shown to the user and reported through ServerClient.saveError, tagged "en 1" or "en 2" by
     * branch.
     */
    public void seleccionarimagen() {

        if(permisoGaleria.equals("YES")){
            try {
                pidDialog = PickImageDialog.build(new PickSetup().setPickTypes(EPickType.CAMERA, EPickType.GALLERY)).setOnClick(new IPickClick() {
                    @Override
                    public void onGalleryClick() {
                        pickFromGallery();
                    }

                    @Override
                    public void onCameraClick() {
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            dispatchTakePictureIntent();
                        } else {
                            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA_PERMISSION);
                        }
                    }
                }).show(this);
            } catch (Exception ex) {
                UiUtils.showErrorAlert(context, "Alerta", "Error al intentar iniciar la camara: " + ex.toString());
                ServerClient.saveError("Error al intentar iniciar la camara: " + ex.toString() + " en 1", context);
            }
        }else{
            try {
                pidDialog = PickImageDialog.build(new PickSetup().setPickTypes(EPickType.CAMERA)).setOnClick(new IPickClick() {
                    @Override
                    public void onGalleryClick() {
                    }

                    @Override
                    public void onCameraClick() {
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            dispatchTakePictureIntent();
                        } else {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA_PERMISSION);
                        }
                    }
                }).show(this);
            } catch (Exception ex) {
                UiUtils.showErrorAlert(context, "Alerta", "Error al intentar iniciar la camara: " + ex.toString());
                ServerClient.saveError("Error al intentar iniciar la camara: " + ex.toString() + " en 2", context);
            }
        }



    }

    private static final String FILENAME = "CameraContentDemo.jpeg";
    private static final String EXTRA_FILENAME = "com.alvivo.android.fifcoclub.EXTRA_FILENAME";
    private static final int CAMERA_REQUEST = 1888;
    private Uri mImageUri;
    private File output;
    private String currentPhotoPath;
    /**
     * Starts the camera only when some app handles ACTION_IMAGE_CAPTURE and the target file could
     * be created; otherwise it returns with no message. The camera writes full-size output to
     * mImageUri instead of returning a thumbnail. output and mImageUri are what
     * onSaveInstanceState keeps, so the result can still be read if this activity is recreated
     * while the camera runs.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File

            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                output = photoFile;
                // getUriForFile needs a FileProvider declared under the authority
                // "<package>.provider" whose paths cover this directory; the content URI lets the
                // camera app write into a file owned by this app.
                mImageUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", output);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                startActivityForResult(takePictureIntent, CAMERA_REQUEST);
            }
        }
    }
    /**
     * Creates an empty file in the app's external Pictures directory named like
     * JPEG_<millis>_<random>.jpg and records its absolute path in currentPhotoPath; createTempFile
     * adds the random part, so two captures in the same millisecond still get distinct files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = "JPEG_" + System.currentTimeMillis() + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                timeStamp,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mImageUri", mImageUri);
        outState.putSerializable("output", output);
    }

    private static final int MY_CAMERA_PERMISSION_CODE = 100;
    /**
     * Opens an image picker limited to JPEG and PNG through EXTRA_MIME_TYPES; the choice arrives
     * in onActivityResult under GALLERY_REQUEST_CODE.
     */
    private void pickFromGallery() {
        //Create an Intent with action as ACTION_PICK
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Sets the type as image/*. This ensures only components of type image are selected
        intent.setType("image/*");
        //We pass an extra array with the accepted mime types. This will ensure only components with these MIME types as targeted.
        String[] mimeTypes = {"image/jpeg", "image/png"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        // Launching the Intent
        startActivityForResult(intent, GALLERY_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePictureIntent();
            } else {
                UiUtils.showInfoDialog(context, "Lo sentimos", "No se puede continuar sin los permisos necesarios.");
            }
        }
    }
    private static final int REQUEST_CAMERA_PERMISSION = 201;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(pidDialog!=null){
            pidDialog.dismiss();
        }

        Bitmap thumbnail = null;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAMERA_REQUEST) {
                try {
                    // Reads the full file the camera wrote through mImageUri, which after
                    // recreation is the value restored in onCreate. The bitmap is decoded into
                    // memory, which is why the file can be deleted right after.
                    thumbnail = MediaStore.Images.Media.getBitmap(getContentResolver(), mImageUri);
                    addFoto(thumbnail);

                    // Delete the temporary image file
                    output.delete();
                } catch (FileNotFoundException e) {
                    ServerClient.saveError("FileNotFoundException " + e.toString(), context);
                    UiUtils.showErrorAlert(context, "Alerta", e.toString());
                    e.printStackTrace();
                } catch (IOException e) {
                    ServerClient.saveError("IOException " + e.toString(), context);
                    UiUtils.showErrorAlert(context, "Alerta", e.toString());
                    e.printStackTrace();
                }
            } else if (requestCode == GALLERY_REQUEST_CODE) {
                //data.getData return the content URI for the selected Image
                if (data != null && data.getData() != null) {
                    Uri image = data.getData();
                    try {
                        // File.lastModified returns 0 when the file cannot be read, and 0 is older
                        // than any cutoff the current clock gives, so an unresolvable path is
                        // rejected as too old.
                        File imgFile = new File(getRealPathFromURI(image));

                        Date fecha = new Date(imgFile.lastModified());
                        Log.e("DEBUG - FECHA", fecha.toString());
                        Log.e("DEBUG - MILLIS IMG", String.valueOf(fecha.getTime()));
                        Log.e("DEBUG - MILLIS NOW", String.valueOf(System.currentTimeMillis()));
                        // Two days is 1000 * 60 * 60 * 24 * 2 = 172,800,000 ms, which still fits
                        // the int arithmetic before it widens to long. A photo modified 47 hours
                        // ago passes; one from 49 hours ago is rejected and never decoded.
                        long dosDiasEnMilis = (1000 * 60 * 60 * 24 * 2);
                        if (fecha.getTime() < (System.currentTimeMillis() - dosDiasEnMilis)) {
                            UiUtils.showErrorAlert(context, "ALERTA", "Debes seleccionar una foto que haya sido tomada hace menos de 48 horas");
                            return;
                        }

                        //Get the Image from data
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            thumbnail = MediaStore.Images.Media.getBitmap(getContentResolver(), image);
                        } else {
                            ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), image);
                            thumbnail = ImageDecoder.decodeBitmap(source);
                        }
                        addFoto(thumbnail);
                    } catch (IOException e) {
                        // A decode failure is only printed: no photo is added and the user sees no
                        // message.
                        e.printStackTrace();
                    }
                    Log.e("DEBUG - onActivityR", "image " + image);
                }
            }
        } else {
            // Any result other than RESULT_OK, including the user backing out of the camera or
            // gallery, ends here with an error alert.
            if (requestCode == CAMERA_REQUEST) {
                UiUtils.showErrorAlert(context, "Alerta", "Ocurrió un error al obtener la imagen capturada desde la cámara.\nIntentelo de nuevo");
            } else if (requestCode == GALLERY_REQUEST_CODE) {
                UiUtils.showErrorAlert(context, "Alerta", "Ocurrió un error al obtener la imagen seleccionada desde la galería.\nIntentelo de nuevo");
            }
        }

    }

    /**
     * This returns the DATA column of the first row. When the resolver returns no cursor, no row or
     * no DATA column, the URI path is used as is.
     */
    private String getRealPathFromURI(Uri contentUri) {
            Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
            String result;
            if (cursor == null) {
                result = contentUri.getPath();
            } else {
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                result = cursor.moveToFirst() && idx >= 0 ? cursor.getString(idx) : null;
                cursor.close();
                if (result == null) {
                    result = contentUri.getPath();
                }
            }
        return result;
    }

    /**
     * Reached from onActivityResult after a decode. getByteCount is width × height × bytes per
     * pixel, so a 5×5 ARGB_8888 bitmap (100 bytes) passes and a 4×4 one (64 bytes) is treated as a
     * failed decode. The new count picks the slot to reveal, so slot n appears with the nth photo.
     */
    private void addFoto(Bitmap bmp) {
        if(reporteActivado){
            return;
        }

        if(bmp.getByteCount()<100){
            Toast.makeText(context, "Ha ocurrido un error, vuelve a seleccionar la foto.", Toast.LENGTH_SHORT).show();
            return;
        }

        cantFotos++;
        fotos.add(bmp);

        switch (cantFotos){
            case 1: adjImg1.setVisibility(View.VISIBLE); break;
            case 2: adjImg2.setVisibility(View.VISIBLE); break;
            case 3: adjImg3.setVisibility(View.VISIBLE); break;
            case 4: adjImg4.setVisibility(View.VISIBLE); break;
            case 5: adjImg5.setVisibility(View.VISIBLE); break;
            case 6: adjImg6.setVisibility(View.VISIBLE); break;
        }

    }

    /**
     * Removes the photo behind the pressed delete button, then hides the last visible slot rather
     * than the pressed one, so visible slots stay 1..cantFotos while later photos shift down. With
     * three photos, delete_1 removes index 0, the list becomes [second, third], cantFotos becomes
     * 2 and slot 3 is hidden, so slot 1 now views the former second photo.
     */
    public void deleteFoto(View v){
        if(reporteActivado){
            return;
        }
        cantFotos--;
        switch (v.getId()){
            case R.id.delete_1: fotos.remove(0); break;
            case R.id.delete_2: fotos.remove(1); break;
            case R.id.delete_3: fotos.remove(2); break;
            case R.id.delete_4: fotos.remove(3); break;
            case R.id.delete_5: fotos.remove(4); break;
            case R.id.delete_6: fotos.remove(5); break;
        }

        switch (cantFotos){
            case 0: adjImg1.setVisibility(View.GONE); break;
            case 1: adjImg2.setVisibility(View.GONE); break;
            case 2: adjImg3.setVisibility(View.GONE); break;
            case 3: adjImg4.setVisibility(View.GONE); break;
            case 4: adjImg5.setVisibility(View.GONE); break;
            case 5: adjImg6.setVisibility(View.GONE); break;
        }
    }

    /**
     * Shows the bitmap at the pressed view button's index in a dialog; indexes match slots because
     * deleteFoto keeps the slots contiguous.
     */
    public void verFoto(View v){
        if(reporteActivado){
            return;
        }
        Bitmap bmp = null;
        switch (v.getId()){
            case R.id.ver_1: bmp=fotos.get(0); break;
            case R.id.ver_2: bmp=fotos.get(1); break;
            case R.id.ver_3: bmp=fotos.get(2); break;
            case R.id.ver_4: bmp=fotos.get(3); break;
            case R.id.ver_5: bmp=fotos.get(4); break;
            case R.id.ver_6: bmp=fotos.get(5); break;
        }
        UiUtils.showBannerDialog(this,bmp,getLayoutInflater());
    }

    /**
     * Requires at least one attached photo, then asks for confirmation, because saved photos
     * cannot be removed afterwards.
     */
    public void guardarReporte(View v){
        if(reporteActivado){
            return;
        }
        if(cantFotos <1){
            UiUtils.showErrorAlert(context, "Error.", "Debes adjuntar al menos una fotografía.");
            return;
        }

        // The loading view is shown before confirmation. The cancel button, the back key and a tap
        // outside hide it again.
        findViewById(R.id.loading_view).setVisibility(View.VISIBLE);

        confirmDialog = new AlertDialog.Builder(this)
                .setTitle("Confirmar")
                .setMessage("Esta seguro(a) que desea guardar.\nUna vez guardada(s) la(s) foto(s) no podrá ser eliminada(s).")
                .setCancelable(true)
                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmDialog.dismiss();
                        try {
                            // Blocking touches before guardarReporte2 means taps cannot start a
                            // second save while one runs. The flag is cleared by progressDismiss,
                            // by the handlers' hideProgress, or directly in the offline branch.
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            guardarReporte2();
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        findViewById(R.id.loading_view).setVisibility(View.GONE);
                        confirmDialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        findViewById(R.id.loading_view).setVisibility(View.GONE);
                    }
                }).show();
    }

        /**
         * Picks the save path. The offline path and the online path for two or more photos keep
         * photos as files through ReportsCache.saveImage; only the single-photo path sends image
         * bytes itself.
         */
        private void guardarReporte2(){
            if(isOffline){
                // Each bitmap is written by ReportsCache and its returned path collected for
                // IMAGENES. If a write throws, IMAGENES is not set, but the report is still stored
                // and the screen still closes below.
                ReportsCache rc = new ReportsCache(context);
                try{
                    JSONArray pathFotos = new JSONArray();
                    for(Bitmap bmp : fotos){
                        String imgPath = rc.saveImage(bmp);
                        pathFotos.put(imgPath);
                    }
                    offlineData.put("IMAGENES",pathFotos);
                }catch (Exception ex){
                    ex.printStackTrace();
                }

                rc.addReportRF(offlineData);
                // Offline results carry "added" but no "id", because no server ID exists yet.
                Intent intent = new Intent();
                intent.putExtra("position", position);
                intent.putExtra("promo", idPromo);
                intent.putExtra("pdv", idPdv);
                intent.putExtra("cantidad", ""+fotos.size());
                intent.putExtra("added", isAdded);
                setResult(200, intent);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                finish();
            }else {
                // With exactly one photo (guardarReporte guarantees at least one), the image is
                // sent inline as two Base64 JPEGs: the 800 resize at quality 70, and a 200 resize
                // of that already resized bitmap at quality 30.
                if(fotos.size()<2) {
                    fotosSubidas=0;
                    Bitmap imagenOr = fotos.get(0);
                    Bitmap bmp = DataUtils.getResizedBitmap(imagenOr, 800);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                    String photoB64 = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
                    Log.e("DEBUG", "ENVIANDO....");

                    ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                    bmp = DataUtils.getResizedBitmap(bmp, 200);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 30, stream2);
                    String thumbB64 = Base64.encodeToString(stream2.toByteArray(), Base64.DEFAULT);
                    Log.e("DEBUG", "ENVIANDO....");

                    // uploadImgResponse2 receives the reply and saves the report with the returned
                    // URLs.
                    ServerClient.uploadPhotosRF("", prefs.getUserId(), photoB64, thumbB64, "1", uploadImgResponse2);
                }else{
                    // With two or more photos, each 800 resize is written to ReportsCache and only
                    // its path is kept in photos. The report is saved with an empty URL payload,
                    // and finishResponse2 hands these paths to the background upload service under
                    // the returned report ID.
                    photos = new JSONArray();
                    ReportsCache rc = new ReportsCache(getApplicationContext());
                    for(Bitmap bmp : fotos){
                        Bitmap resized = DataUtils.getResizedBitmap(bmp, 800);
                        String pathThumbFile = rc.saveImage(resized);
                        photos.put(pathThumbFile);
                    }
                    ServerClient.saveRepoPromo(idReporte,idPromo,idPdv,isAdded,prefs.getUserId(),"",finishResponse2);
                }
            }
        }

    /**
     * Reply to the inline single-photo upload: reads FOTO and THUMB from the JSON body, stores
     * them as Foto1 and Thumb1, and saves the report with that payload, which finishResponse then
     * completes. Gson maps JSON strings to String and numbers to Double, so a non-string FOTO or
     * THUMB makes the cast throw; exceptions here are only printed.
     */
    ServerClient.ResponseHandler uploadImgResponse2 = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(byte[] responseData) {
            try {
                String str = new String(responseData, "UTF-8");
                Gson gson = new Gson();
                Map<String, Object> map = gson.fromJson(str, new TypeToken<HashMap<String,
                        Object>>() {}.getType());

                String url = (String) map.get("FOTO");
                String thumb = (String) map.get("THUMB");
                JSONObject urls = new JSONObject();
                urls.put("Foto1",url);
                urls.put("Thumb1",thumb);

                ServerClient.saveRepoPromo(idReporte,idPromo,idPdv,isAdded,prefs.getUserId(),urls.toString(),finishResponse);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            super.onFailure(statusCode, headers, responseBody, error);
            progressDismiss();
        }

        // Gives touches back to the window; the loading view is left as it is.
        @Override
        public void hideProgress() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    };

    /**
     * Called by the thumbnail handlers once the counter reaches fotos.size(); it saves the report,
     * with finishResponse2 handling the reply.
     */
    private void finishLoad(){
        // urlsFotosUploaded holds Foto<n> and Thumb<n> keys for every photo when this runs, and it
        // is sent as the report's URL payload.
        Log.e("-DEBUG- fotos ",urlsFotosUploaded.toString());

        UserPreferences prefs = new UserPreferences(context);
        ServerClient.saveRepoPromo(idReporte,idPromo,idPdv,isAdded,prefs.getUserId(),urlsFotosUploaded.toString(),finishResponse2);
    }

    /**
     * Uploads photos one at a time. Each validated reply stores NAME under Foto<n> and starts the
     * next upload, tagged "1000" plus its index. After the last photo, the counter resets and the
     * thumbnail chain starts at index 0. With two photos: the first reply gives Foto1 and uploads
     * index 1 as "10001"; the second gives Foto2, resets to 0 and uploads thumbnail 0 as "20000".
     * An invalid or failed reply stops the chain with an alert and progressDismiss.
     */
    AsyncHttpResponseHandler uploadImgResponse = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            if(ServerClient.validateResponse(context, responseBody)){
                try {

                    fotosSubidas++;
                    String str = new String(responseBody, "UTF-8");
                    Gson gson = new Gson();
                    Map<String, Object> map = gson.fromJson(str, new TypeToken<HashMap<String,
                            Object>>() {}.getType());

                    // Upload replies carry NAME (stored URL) and ID. Only NAME is kept in
                    // urlsFotosUploaded.
                    String url = (String) map.get("NAME");
                    String id = (String) map.get("ID");

                    urlsFotosUploaded.put("Foto"+fotosSubidas,url);

                    if(fotosSubidas<fotos.size()){
                        ServerClient.UploadImg(fotos.get(fotosSubidas), prefs.getUserId(), "1000"+fotosSubidas, uploadImgResponse);
                    }else{
                        fotosSubidas=0;
                        ServerClient.UploadThumbnail(fotos.get(fotosSubidas), prefs.getUserId(), "2000"+fotosSubidas, uploadThumbResponse);
                    }

                    Log.e("-DEBUG-","url "+url+" id "+id);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
                progressDismiss();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
            progressDismiss();
        }
    };

    /**
     * Same thumbnail chain as uploadThumbResponse, built on ServerClient.ResponseHandler and
     * chaining to itself; a reply that fails to parse stops it with an alert.
     */
    ServerClient.ResponseHandler uploadThumbResponse2 = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(byte[] responseData) {
                try {

                    fotosSubidas++;
                    String str = new String(responseData, "UTF-8");
                    Gson gson = new Gson();
                    Map<String, Object> map = gson.fromJson(str, new TypeToken<HashMap<String,
                            Object>>() {}.getType());

                    String url = (String) map.get("NAME");
                    String id = (String) map.get("ID");

                    urlsFotosUploaded.put("Thumb"+fotosSubidas,url);

                    if(fotosSubidas<fotos.size()){
                        ServerClient.UploadThumbnail(fotos.get(fotosSubidas), prefs.getUserId(), "2000"+fotosSubidas, uploadThumbResponse2);
                    }else{
                        finishLoad();
                    }

                    Log.e("-DEBUG-","url "+url+" id "+id);

                } catch (Exception e) {
                    e.printStackTrace();
                    UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
                    progressDismiss();
                }
        }

        @Override
        public void hideProgress() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    };

    /**
     * Uploads thumbnails one at a time from index 0. Each reply stores NAME as Thumb<n> and starts
     * the next, tagged "2000" plus the index, such as "20001", until the counter reaches
     * fotos.size() and finishLoad saves the report. Continuing the two-photo trace: a reply gives
     * Thumb1 and uploads index 1; the next gives Thumb2 and calls finishLoad.
     */
    AsyncHttpResponseHandler uploadThumbResponse = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            if(ServerClient.validateResponse(context, responseBody)){
                try {

                    fotosSubidas++;
                    String str = new String(responseBody, "UTF-8");
                    Gson gson = new Gson();
                    Map<String, Object> map = gson.fromJson(str, new TypeToken<HashMap<String,
                            Object>>() {}.getType());

                    String url = (String) map.get("NAME");
                    String id = (String) map.get("ID");

                    urlsFotosUploaded.put("Thumb"+fotosSubidas,url);

                    if(fotosSubidas<fotos.size()){
                        ServerClient.UploadThumbnail(fotos.get(fotosSubidas), prefs.getUserId(), "2000"+fotosSubidas, uploadThumbResponse);
                    }else{
                        finishLoad();
                    }

                    Log.e("-DEBUG-","url "+url+" id "+id);

                } catch (Exception e) {
                    e.printStackTrace();
                    UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
                    progressDismiss();
                }
            }else{
                UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
                progressDismiss();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
            progressDismiss();
        }
    };

    /**
     * Final reply of the single-photo path: the report ID from the JSON body goes back in the
     * result with code 200. progressDismiss still runs after finish, because finish only schedules
     * the close.
     */
    AsyncHttpResponseHandler finishResponse = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try{
                String str = new String(responseBody, "UTF-8");
                Log.e("-DEBUG- str",str);
                JSONObject json = new JSONObject(str);
                String id = json.getString("ID");
                Log.e("-DEBUG- id",id);

                Intent intent = new Intent();
                intent.putExtra("position", position);
                intent.putExtra("id", id);
                intent.putExtra("promo", idPromo);
                intent.putExtra("pdv", idPdv);
                intent.putExtra("cantidad", ""+fotos.size());
                setResult(200, intent);
                finish();

                progressDismiss();
            }catch (Exception ex){
                ex.printStackTrace();
                UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
                progressDismiss();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
            progressDismiss();
        }
    };

    /**
     * Final reply of the multi-photo path and of finishLoad: it returns the new report ID with
     * code 200, then queues the cached photos under that ID in the background service before
     * closing. The photos are filed under the server's ID, not under the intent's idReporte.
     */
    ServerClient.ResponseHandler finishResponse2 = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(byte[] responseData) {
            try{
                String str = new String(responseData, "UTF-8");
                Log.e("-DEBUG- str",str);
                JSONObject json = new JSONObject(str);
                String id = json.getString("ID");
                Log.e("-DEBUG- id",id);

                Intent intent = new Intent();
                intent.putExtra("position", position);
                intent.putExtra("id", id);
                intent.putExtra("promo", idPromo);
                intent.putExtra("pdv", idPdv);
                intent.putExtra("cantidad", ""+fotos.size());
                setResult(200, intent);

                sendPhotosRF(id,prefs.getUserId(),photos);

                finish();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
            progressDismiss();
        }

        // Also after a reply that fails validation, so the user can save again.
        @Override
        public void hideProgress() {
            progressDismiss();
        }
    };

    /** Ends a save that failed: the loading view goes and the screen takes touches again. */
    private void progressDismiss(){
        if (progress!=null) progress.dismiss();
        findViewById(R.id.loading_view).setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * The idReporte parameter is the server's report ID and hides the field of the same name. Each
     * path becomes one entry with a 1-based numberFoto, so three photos give 1, 2 and 3, and every
     * entry is passed to the static addReporte before the service check. The service is started
     * only when it is not already running.
     */
    private void sendPhotosRF(String idReporte, String idUser, JSONArray photos) throws JSONException {
        uploadPhotosService = new Intent(context.getApplicationContext(), UploadPhotos_RF_Service.class);
        uploadPhotosService.setAction("com.alvivo.android.fifcoclub.Services.SEND_RF_PHOTOS");
        for(int i=0; i<photos.length();i++){
            JSONObject photoData = new JSONObject();
            photoData.put("photo", photos.getString(i));
            photoData.put("idReporte", idReporte);
            photoData.put("idUser", idUser);
            photoData.put("numberFoto", ""+(i+1));
            UploadPhotos_RF_Service.addReporte(photoData);
        }
        if (!isMyServiceRunning(UploadPhotos_RF_Service.class)) {
            startService(uploadPhotosService);
        }

    }

    @Override
    public void onBackPressed() {
        salir();
    }

    /**
     * Confirms leaving without saving; on Accept the result is 500 with no data, which callers can
     * tell apart from the 200 of a save.
     */
    private void salir(){
        UiUtils.showInfoDialog(context, "Atención", "¿Está seguro de querer salir sin guardar los cambios?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(500, null);
                activity.finish();
            }
        });
    }

    @SuppressWarnings("deprecation")
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.i ("Service status", "Running");
                return true;
            }
        }
        Log.i ("Service status", "Not running");
        return false;
    }
}
