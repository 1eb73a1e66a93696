/*
 * Lets a user attach up to six photos of a promotion at a point of sale, taken with the camera or
 * picked from the gallery, and save them as a report. onCreate reads the promotion, point of sale
 * and report data from the launching intent. A picker dialog leads to a camera or gallery request,
 * and onActivityResult decodes the returned image into fotos through addFoto, which also reveals
 * the next slot. guardarReporte asks for confirmation, then guardarReporte2 either stores
 * everything locally when offline, uploads a single photo directly, or saves the report first and
 * queues two or more photos for UploadPhotos_RT_Service. The confirmed save blocks touches with
 * FLAG_NOT_TOUCHABLE until a finish, progressDismiss or a hideProgress callback clears it.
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
import android.graphics.Bitmap;
import android.net.Uri;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alvivo.android.fifcoclub.services.UploadPhotos_RF_Service;
import com.alvivo.android.fifcoclub.services.UploadPhotos_RT_Service;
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
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RT_PromocionActivity extends AppCompatActivity{

    private View actionBar;
    private View buttonBack;
    private Context context;
    private RT_PromocionActivity activity;
    /**
     * Camera target file, kept across recreation through onSaveInstanceState and deleted once its
     * bitmap has been read in onActivityResult.
     */
    private File output;

    private static final String EXTRA_FILENAME = "com.alvivo.android.fifcoclub.EXTRA_FILENAME";
    private static final String FILENAME = "CameraContentDemo.jpeg";
    /**
     * Request code that onActivityResult uses to tell a camera result apart from
     * GALLERY_REQUEST_CODE.
     */
    private static final int CAMERA_REQUEST = 1888;
    /**
     * FileProvider content URI given to the camera as EXTRA_OUTPUT; onActivityResult decodes the
     * photo from this URI, not from the result intent.
     */
    private Uri mImageUri;

    /**
     * Preview slots 1 to 6; slot n is visible while n photos or more are attached, because addFoto
     * shows slot cantFotos and deleteFoto hides slot cantFotos + 1.
     */
    private LinearLayout adjImg1, adjImg2, adjImg3, adjImg4, adjImg5, adjImg6;
    /**
     * Attached bitmaps in the order added; index i belongs to slot i + 1, and the ver_N and
     * delete_N buttons address fixed indexes 0 to 5.
     */
    private ArrayList<Bitmap> fotos;
    private Bundle savedInstanceState;
    /**
     * cantFotos moves in step with fotos.size() through addFoto and deleteFoto; fotosSubidas
     * counts replies in the chained upload handlers and is reset before each chain.
     */
    private int cantFotos, fotosSubidas = 0;
    private TextView pdvName, distName, canalName, rutaName, promoName;
    /**
     * File names returned by ReportsCache.saveImage on the multi-photo online path, handed to
     * sendPhotosRT once the server returns the report ID.
     */
    private JSONArray photos;
    private AlertDialog confirmDialog;
    /**
     * position is echoed back in every result intent so the calling screen can match the result to
     * the row it opened.
     */
    private String idReporte, idPromo, idPdv, position;
    /**
     * True when the intent carried a non-empty "cantidad"; it turns picking, adding, deleting,
     * viewing and saving into no-ops.
     */
    private boolean reporteActivado = false;
    private boolean isAdded = false;
    private ProgressDialog progress;
    private boolean isOffline = false;
    /**
     * Set only when offline: the promoData object extended with report keys and later the IMAGENES
     * array, passed to ReportsCache.addReportRT.
     */
    private JSONObject offlineData;

    /**
     * Holds FotoN and ThumbN keys filled by uploadImgResponse, uploadThumbResponse and
     * uploadThumbResponse2, then sent as one string by finishLoad.
     */
    private JSONObject urlsFotosUploaded;
    private PickImageDialog pidDialog;
    /**
     * Only the exact value "YES" adds the gallery option to the picker dialog.
     */
    private String permisoGaleria;
    private UserPreferences prefs;

    private String currentPhotoPath;
    private static final int GALLERY_REQUEST_CODE = 101;

    private UploadPhotos_RF_Service ups;
    private Intent uploadPhotos_RT_Service;

    private ImageCache imageCache;

    private static final int MY_CAMERA_PERMISSION_CODE = 100;
    /**
     * Request code shared by both camera permission requests and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 201;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        setContentView(R.layout.activity_rt_promocion);
        // Recreated while the camera was open, the screen takes back the file the camera writes.
        if (savedInstanceState != null) {
            mImageUri = savedInstanceState.getParcelable("mImageUri");
            output = (File) savedInstanceState.getSerializable("output");
        }

        // Preferences supply the gallery setting here and the user ID sent with every upload and
        // save request.
        prefs = new UserPreferences(this);

        permisoGaleria = prefs.getPermisoGaleria();

        ActionBar actionBar =  getSupportActionBar();
        actionBar.show();
        // UiUtils builds the custom action bar view; its back button is routed to salir so it asks
        // the same confirmation as the system back key.
        this.actionBar = UiUtils.setActionBar(actionBar, getLayoutInflater(), true, this);
        this.buttonBack = this.actionBar.findViewById(R.id.backButton);
        UiUtils.setBackActionBar(this.actionBar, this);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                salir();
            }
        });

        context = this;
        activity = this;
        imageCache = new ImageCache(this);

        UrlImageView image = findViewById(R.id.bannerImage);
        // The banner URL from the "BANNER" extra is stored on the view before loading, then
        // fetched through imageCache.
        image.url = getIntent().getStringExtra("BANNER");
        UiUtils.loadImageUrl(imageCache, image, image.url);

        // idReporte is sent with every save request and, when offline, stored under REPORTE.
        idReporte = getIntent().getStringExtra("idReporte");
        Log.e("-DEBUG- id ", idReporte);

        fotos = new ArrayList<>();
        cantFotos = 0;

        pdvName = findViewById(R.id.pdvName);
        distName = findViewById(R.id.distribuidorName);
        canalName = findViewById(R.id.canalName);
        rutaName = findViewById(R.id.rutaName);
        promoName = findViewById(R.id.promo_name);

        adjImg1 = findViewById(R.id.img_adj_1);
        adjImg2 = findViewById(R.id.img_adj_2);
        adjImg3 = findViewById(R.id.img_adj_3);
        adjImg4 = findViewById(R.id.img_adj_4);
        adjImg5 = findViewById(R.id.img_adj_5);
        adjImg6 = findViewById(R.id.img_adj_6);

        // Both extras are JSON strings; a missing key throws JSONException, which skips the rest
        // of this block, so position, isAdded, cantidad handling and offline data stay at their
        // defaults.
        try {
            JSONObject promoData = new JSONObject(getIntent().getStringExtra("promoData"));
            JSONObject pdvData = new JSONObject(getIntent().getStringExtra("pdvDataFinded"));

            promoName.setText(promoData.getString("PROMOCION"));
            idPromo = promoData.getString("ID");
            idPdv = pdvData.getString("ID");
            pdvName.setText(pdvData.getString("PDV"));
            rutaName.setText(pdvData.getString("RUTA"));
            distName.setText(pdvData.getString("DISTRIBUIDOR"));

            position = getIntent().getStringExtra("position");
            isAdded = getIntent().getBooleanExtra("IsAdded", false);

            // "cantidad" is the photo count of an already activated promotion. It reveals up to
            // three slots, for example "2" shows slots 1 and 2 and "5" shows slots 1 to 3, while
            // fotos stays empty; reporteActivado then keeps the ver and delete buttons from
            // reading it.
            String cantidad = getIntent().getStringExtra("cantidad");

            if(cantidad != null && !cantidad.isEmpty()){
                reporteActivado = true;
                UiUtils.showInfoDialog(context,"Promoción activada","Esta promoción ya ha sido activada.");
                int cantidadInt = Integer.parseInt(cantidad);
                adjImg1.setVisibility(View.VISIBLE);
                if(cantidadInt > 1 ){
                    adjImg2.setVisibility(View.VISIBLE);
                }
                if(cantidadInt > 2){
                    adjImg3.setVisibility(View.VISIBLE);
                }
            }

            // offlineData is the same object as promoData, so the added OFFLINE, REPORTE, PROMO,
            // PDV and ADDED keys also appear in promoData.
            isOffline = getIntent().getBooleanExtra("isOffline", false);
            if (isOffline){
                offlineData = promoData;
                offlineData.put("OFFLINE", "TRUE");
                offlineData.put("REPORTE", idReporte);
                offlineData.put("PROMO", idPromo);
                offlineData.put("PDV", idPdv);
                offlineData.put("ADDED", isAdded);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Layout click handler. Six is the limit because there are six preview slots, and addFoto has
     * no case beyond the sixth.
     */
    public void pickPhotoChooser(View view){

        if(reporteActivado){return;}

        if(cantFotos >= 6){
            UiUtils.showErrorAlert(context, "Error.", "Solo puede subir un máximo de 6 fotografías.");
        }else{
            seleccionarimagen();
        }
    }

    /**
     * Builds one of two picker dialogs; when the gallery is not allowed, only the camera is
     * offered and the gallery callback does nothing. The dialog is kept in pidDialog so
     * onActivityResult can dismiss it.
     */
    public void seleccionarimagen(){

        if(permisoGaleria.equals("YES")){
            pidDialog = PickImageDialog.build(new PickSetup()
                    .setPickTypes(EPickType.CAMERA, EPickType.GALLERY))
                    .setOnClick(new IPickClick() {
                        @Override
                        public void onGalleryClick() {
                            pickFromGallery();
                        }

                        @Override
                        public void onCameraClick() {

                            // Camera and external storage write access are both required; if
                            // either is missing both are requested, and the camera is opened later
                            // from onRequestPermissionsResult.
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        REQUEST_CAMERA_PERMISSION
                                );
                            }else {
                                dispatchTakePictureIntent();
                            }
                        }
                    }).show(this);
        }else{
            pidDialog = PickImageDialog.build(new PickSetup()
                    .setPickTypes(EPickType.CAMERA))
                    .setOnClick(new IPickClick() {

                        @Override
                        public void onCameraClick() {

                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        REQUEST_CAMERA_PERMISSION
                                );
                            }else {
                                dispatchTakePictureIntent();
                            }
                        }

                        @Override
                        public void onGalleryClick() {

                        }

                    }).show(this);
        }


    }

    /**
     * Creates a uniquely named file with the given prefix and suffix in a hidden .temp folder
     * under external storage, creating the folder first if needed; File.createTempFile throws if
     * the prefix has fewer than three characters.
     */
    private File createTemporaryFile(String part, String ext) throws Exception
    {
        File tempDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp/");
        if(!tempDir.exists())
        {
            tempDir.mkdirs();
        }
        return File.createTempFile(part, ext, tempDir);
    }

    /**
     * Starts the camera only if some app can handle ACTION_IMAGE_CAPTURE; if the target file
     * cannot be created, nothing is launched and the user gets no message.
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
                // Both values are set before launching so that onSaveInstanceState can store them
                // if the activity is destroyed while the camera is in front.
                output = photoFile;
                // The authority is the package name plus ".provider" and must match a FileProvider
                // declared for the app, or getUriForFile throws.
                mImageUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", output);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                startActivityForResult(takePictureIntent, CAMERA_REQUEST);
            }
        }
    }

    /**
     * Creates an empty file in the app's external Pictures folder, named JPEG_ plus the current
     * time in milliseconds, an underscore, createTempFile's random digits and ".jpg". If
     * getExternalFilesDir returns null, createTempFile falls back to the system temp folder.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = String.valueOf(System.currentTimeMillis());
        File image = null;
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // currentPhotoPath records the absolute path of the newest camera file.
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Opens a picker limited to JPEG and PNG images; the chosen URI comes back in onActivityResult
     * under GALLERY_REQUEST_CODE.
     */
    private void pickFromGallery(){
        //Create an Intent with action as ACTION_PICK
        Intent intent=new Intent(Intent.ACTION_PICK);
        // Sets the type as image/*. This ensures only components of type image are selected
        intent.setType("image/*");
        //We pass an extra array with the accepted mime types. This will ensure only components with these MIME types as targeted.
        String[] mimeTypes = {"image/jpeg", "image/png"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES,mimeTypes);
        // Launching the Intent
        startActivityForResult(intent,GALLERY_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION){
            // Only grantResults[0], the camera permission, is checked before opening the camera.
            // An empty array, as when the request is interrupted, falls through to the denial
            // toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePictureIntent();
            } else {
                Toast.makeText(activity, "Se han negado los permisos.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Stores the camera URI and file so that a recreated activity can still read the photo the
     * camera wrote.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mImageUri", mImageUri);
        outState.putSerializable("output", output);
    }

    /**
     * Handles both camera and gallery results. The picker dialog is closed first, then a
     * successful result is decoded into a full-size bitmap and passed to addFoto. Any other result
     * code, including a user cancel, shows an error alert.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.e("DEBUG - onActivityR", "code "+requestCode+"result "+resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // pidDialog is assigned in seleccionarimagen before any camera or gallery request is
        // started; a screen recreated meanwhile has none.
        if (pidDialog != null) {
            pidDialog.dismiss();
        }

        Bitmap photo = null;
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == CAMERA_REQUEST) {

                try {
                    // The photo is read from mImageUri, the file given to the camera, because the
                    // camera writes there instead of returning data.
                    photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mImageUri);
                    addFoto(photo);
                    // The camera file is deleted only after a successful decode; if reading
                    // throws, the error is reported through ServerClient.saveError and the file is
                    // left in place.
                    output.delete();

                } catch (FileNotFoundException e) {
                    ServerClient.saveError("FileNotFoundException "+e.toString(), context);
                    UiUtils.showErrorAlert(context, "Alerta", e.toString());
                    e.printStackTrace();

                } catch (IOException e) {
                    ServerClient.saveError("IOException "+e.toString(), context);
                    UiUtils.showErrorAlert(context, "Alerta", e.toString());
                    e.printStackTrace();

                }

            }

            if (requestCode == GALLERY_REQUEST_CODE) {
                //data.getData return the content URI for the selected Image
                if(data != null && data.getData() != null){
                    Uri selectedImage = data.getData();
                    try {
                        photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                        addFoto(photo);
                    } catch (IOException e) {
                        e.printStackTrace();
                        UiUtils.showErrorAlert(context, "Alerta", "Ocurrió un error al obtener la imagen seleccionada desde la galería.\n" + "Intentelo de nuevo");
                    }
                    Log.e("DEBUG - onActivityR", "image "+selectedImage);
                }
            }
        } else {

            if (requestCode == CAMERA_REQUEST) {
                UiUtils.showErrorAlert(context, "Alerta", "Ocurrió un error al obtener la imagen capturada desde la cámara.\n" + "Intentelo de nuevo");
            } else if (requestCode == GALLERY_REQUEST_CODE) {
                UiUtils.showErrorAlert(context, "Alerta", "Ocurrió un error al obtener la imagen seleccionada desde la galería.\n" + "Intentelo de nuevo");
            }

        }
    }

    /**
     * Appends the bitmap, then reveals the slot whose number equals the new count. For example,
     * the third photo raises cantFotos from 2 to 3 and shows slot 3.
     */
    private void addFoto(Bitmap photo){

        if(reporteActivado){return;}

        cantFotos++;
        fotos.add(photo);

        switch (cantFotos){
            case 1:
                adjImg1.setVisibility(View.VISIBLE);
                break;
            case 2:
                adjImg2.setVisibility(View.VISIBLE);
                break;
            case 3:
                adjImg3.setVisibility(View.VISIBLE);
                break;
            case 4:
                adjImg4.setVisibility(View.VISIBLE);
                break;
            case 5:
                adjImg5.setVisibility(View.VISIBLE);
                break;
            case 6:
                adjImg6.setVisibility(View.VISIBLE);
                break;
        }

    }

    public void deleteFoto(View view){

        if(reporteActivado){return;}

        // The count is lowered before the switch below, which hides slot cantFotos + 1. For
        // example, with photos [A, B, C], delete_2 removes index 1, leaving [A, C] and cantFotos
        // 2, so slot 3 is hidden and slot 2 now shows C.
        cantFotos--;

        switch (view.getId()){
            case R.id.delete_1:
                fotos.remove(0);
                break;
            case R.id.delete_2:
                fotos.remove(1);
                break;
            case R.id.delete_3:
                fotos.remove(2);
                break;
            case R.id.delete_4:
                fotos.remove(3);
                break;
            case R.id.delete_5:
                fotos.remove(4);
                break;
            case R.id.delete_6:
                fotos.remove(5);
                break;
        }

        // Hide the last visible slot, the remaining photos shift down
        switch (cantFotos){
            case 0:
                adjImg1.setVisibility(View.GONE);
                break;
            case 1:
                adjImg2.setVisibility(View.GONE);
                break;
            case 2:
                adjImg3.setVisibility(View.GONE);
                break;
            case 3:
                adjImg4.setVisibility(View.GONE);
                break;
            case 4:
                adjImg5.setVisibility(View.GONE);
                break;
            case 5:
                adjImg6.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * Looks up the bitmap by the fixed index of the tapped ver button and shows it in a dialog;
     * the visible slots always match existing indexes while fotos and cantFotos stay in step.
     */
    public void verFoto(View view){

        if(reporteActivado){return;}

        Bitmap bitmap = null;

        switch (view.getId()){
            case R.id.ver_1:
                bitmap = fotos.get(0);
                break;
            case R.id.ver_2:
                bitmap = fotos.get(1);
                break;
            case R.id.ver_3:
                bitmap = fotos.get(2);
                break;
            case R.id.ver_4:
                bitmap = fotos.get(3);
                break;
            case R.id.ver_5:
                bitmap = fotos.get(4);
                break;
            case R.id.ver_6:
                bitmap = fotos.get(5);
                break;
        }

        UiUtils.showBannerDialog(this, bitmap, getLayoutInflater());

    }

    /**
     * At least one photo is required. The loading view is shown before the confirmation dialog and
     * is hidden again on cancel, back or a tap outside.
     */
    public void guardarReporte(View view){

        if(reporteActivado){return;}

        if(cantFotos < 1){
            UiUtils.showErrorAlert(context, "Error.", "Debes adjuntar al menos una fotografía.");
        }else{

            findViewById(R.id.loading_view).setVisibility(View.VISIBLE);

            confirmDialog = new AlertDialog.Builder(this)
                    .setTitle("Confirmar")
                    .setMessage("Esta seguro(a) que desea guardar.\nUna vez guardada(s) la(s) foto(s) no podrá ser eliminada(s).")
                    .setCancelable(true)
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            confirmDialog.dismiss();
                            try {
                                // Blocks all touches on the window while the save runs; the
                                // offline branch, progressDismiss and the hideProgress callbacks
                                // clear the flag again.
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                guardarReporte2();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            findViewById(R.id.loading_view).setVisibility(View.GONE);
                            confirmDialog.dismiss();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            findViewById(R.id.loading_view).setVisibility(View.GONE);
                        }
                    })
                    .show();

        }

    }

    /**
     * Chooses one of three save paths. Offline, the report is stored locally. Online with one
     * photo, the photo is uploaded directly. Online with two or more, the photos are stored
     * locally and the report is saved first.
     */
    private void guardarReporte2(){

        if (isOffline){

            // Offline path: each bitmap is written at full size through ReportsCache and its file
            // name goes into IMAGENES. An exception is only printed, and the report is still added
            // without reaching the network.
            ReportsCache rc = new ReportsCache(context);

            try {
                JSONArray imagenes = new JSONArray();
                String fileName;
                for (Bitmap data : fotos){
                    fileName = rc.saveImage(data);
                    imagenes.put(fileName);
                }

                offlineData.put("IMAGENES", imagenes);

            } catch (Exception e) {
                e.printStackTrace();
            }

            rc.addReportRT(offlineData);

            Intent data = new Intent();
            data.putExtra("position",position);
            data.putExtra("promo",idPromo);
            data.putExtra("pdv",idPdv);
            data.putExtra("cantidad",""+fotos.size());
            data.putExtra("added",isAdded);
            // Result code 200 signals a saved report to the caller. cantidad is sent as a string,
            // for example "3", and added carries the IsAdded flag back.
            setResult(200, data);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            finish();

        }else{

            // Single photo: passes 800 to DataUtils.getResizedBitmap and encodes the result as
            // JPEG quality 70 in Base64. It then passes that bitmap through getResizedBitmap again
            // with 200 and encodes it at quality 30 as the thumbnail.
            if (fotos.size() < 2){

                fotosSubidas = 0;
                Bitmap bitmap = DataUtils.getResizedBitmap(fotos.get(0), 800);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                String foto = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                Log.e("DEBUG","ENVIANDO....");

                bitmap = DataUtils.getResizedBitmap(bitmap, 200);
                ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos2);
                String thumb = Base64.encodeToString(baos2.toByteArray(), Base64.DEFAULT);
                Log.e("DEBUG","ENVIANDO....");

                // Both Base64 strings go in one request; uploadImgResponse2 takes the returned
                // FOTO and THUMB URLs and saves the report with them.
                ServerClient.uploadPhotosRT("", "", prefs.getUserId(), foto, thumb, uploadImgResponse2);

            }else {

                fotosSubidas = 0;
                photos = new JSONArray();

                ReportsCache rc = new ReportsCache(getApplicationContext());

                // Photos are stored locally and uploaded later by UploadPhotos_RT_Service
                for (Bitmap foto : fotos){

                    // Each photo is passed to getResizedBitmap with 1600 before being written, so
                    // the queued files are smaller than the originals.
                    foto = DataUtils.getResizedBitmap(foto, 1600);

                    String fileName = rc.saveImage(foto);
                    photos.put(fileName);
                }

                // This overload sends no photo data; finishResponse2 receives the new report ID
                // and only then hands the stored files to the upload service.
                ServerClient.saveRepoPromoRT(idReporte, idPromo, idPdv, isAdded, prefs.getUserId(), finishResponse2);

            }
        }
    }

    /**
     * Uploads photos one after another: each valid reply increments fotosSubidas, stores the
     * returned NAME under FotoN and starts the next photo. After the last one, it resets the
     * counter and starts the thumbnail chain. For example, with three photos the first reply
     * stores Foto1 and uploads index 1 with code "10001".
     */
    AsyncHttpResponseHandler uploadImgResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            if(ServerClient.validateResponse(context, responseBody)){

                try {
                    fotosSubidas++;

                    String str = new String(responseBody,"UTF-8");
                    Gson gson = new Gson();
                    Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
                    Map<String, Object> myMap = gson.fromJson(str, type);

                    String link =  (String) myMap.get("NAME");
                    String id =  (String) myMap.get("ID");

                    urlsFotosUploaded.put("Foto"+fotosSubidas, link);

                    if(fotosSubidas < fotos.size()){
                        // The next photo's reply goes to uploadImgResponse2, not back to this
                        // handler.
                        ServerClient.UploadImg(fotos.get(fotosSubidas),
                                prefs.getUserId(), "1000"+fotosSubidas, uploadImgResponse2);
                    }else{
                        fotosSubidas = 0;
                        ServerClient.UploadThumbnail(fotos.get(fotosSubidas),
                                prefs.getUserId(), "2000"+fotosSubidas, uploadThumbResponse);
                    }

                    Log.e("-DEBUG-", "url "+link+" id "+id);

                }catch (Exception e) {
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
     * Reply handler for the single-photo upload: reads the FOTO and THUMB URLs and passes them to
     * saveRepoPromoRT, whose reply goes to finishResponse. A parse failure ends the save through
     * progressDismiss so the user can try again.
     */
    ServerClient.ResponseHandler uploadImgResponse2 = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(byte[] responseBody) {

            try {

                String str = new String(responseBody,"UTF-8");
                Gson gson = new Gson();
                Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
                Map<String, Object> myMap = gson.fromJson(str, type);

                String url_1 =  (String) myMap.get("FOTO");
                String url_t1 =  (String) myMap.get("THUMB");

                JSONObject urlsFotosSubidas= new JSONObject();

                urlsFotosSubidas.put("Foto1", url_1);
                urlsFotosSubidas.put("Thumb1", url_t1);

                ServerClient.saveRepoPromoRT(idReporte, idPromo, idPdv, isAdded, prefs.getUserId(), url_1, url_t1, finishResponse);

            }catch(Exception e){
                e.printStackTrace();
                UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
                progressDismiss();
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            super.onFailure(statusCode, headers, responseBody, error);
            progressDismiss();
        }

        // Only restores touch input; the loading view is left as it is.
        @Override
        public void hideProgress() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    };

    /**
     * Thumbnail counterpart of uploadImgResponse: each valid reply stores NAME under ThumbN and
     * uploads the next thumbnail with code "2000" plus the index, and after the last one it calls
     * finishLoad.
     */
    AsyncHttpResponseHandler uploadThumbResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {


            if(ServerClient.validateResponse(context, responseBody)){

                try {
                    fotosSubidas++;

                    String str = new String(responseBody,"UTF-8");
                    Gson gson = new Gson();
                    Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
                    Map<String, Object> myMap = gson.fromJson(str, type);

                    String link =  (String) myMap.get("NAME");
                    String id =  (String) myMap.get("ID");

                    urlsFotosUploaded.put("Thumb"+fotosSubidas, link);

                    if(fotosSubidas < fotos.size()){
                        ServerClient.UploadThumbnail(fotos.get(fotosSubidas),
                                prefs.getUserId(), "2000"+fotosSubidas, uploadThumbResponse);
                    }else{
                        finishLoad();
                    }

                    Log.e("-DEBUG-", "url "+link+" id "+id);

                }catch (Exception e) {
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
     * Same thumbnail chain as uploadThumbResponse built on ServerClient.ResponseHandler, and it
     * keeps passing itself as the handler for the next thumbnail.
     */
    ServerClient.ResponseHandler uploadThumbResponse2 = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(byte[] responseBody) {

            try {
                fotosSubidas++;

                String str = new String(responseBody,"UTF-8");
                Gson gson = new Gson();
                Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
                Map<String, Object> myMap = gson.fromJson(str, type);

                String link =  (String) myMap.get("NAME");
                String id =  (String) myMap.get("ID");

                urlsFotosUploaded.put("Thumb"+fotosSubidas, link);

                if(fotosSubidas < fotos.size()){
                    ServerClient.UploadThumbnail(fotos.get(fotosSubidas),
                            prefs.getUserId(), "2000"+fotosSubidas, uploadThumbResponse2);
                }else{
                    finishLoad();
                }

                Log.e("-DEBUG-", "url "+link+" id "+id);

            }catch (Exception e) {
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
     * urlsFotosUploaded is sent as a single JSON string holding the FotoN and ThumbN keys.
     */
    private void finishLoad(){

        Log.e("-DEBUG- fotos ", urlsFotosUploaded.toString());

        // A new UserPreferences is built here only to read the user ID.
        UserPreferences prefs = new UserPreferences(context);

        // The reply goes to finishResponse2, which also passes the photos field to sendPhotosRT.
        ServerClient.saveRepoPromo(idReporte, idPromo, idPdv, isAdded, prefs.getUserId(), urlsFotosUploaded.toString(), finishResponse2);

    }

    /**
     * Final step of the single-photo path: reads the new report ID from the reply, returns it to
     * the caller with result 200 along with position, promo, pdv and the photo count, then closes
     * the screen.
     */
    AsyncHttpResponseHandler finishResponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            try {

                String str = new String(responseBody,"UTF-8");
                Log.e("-DEBUG- str" , str);
                // A reply without "ID" throws here. The activity is then left open, the user is told
                // and can save again.
                JSONObject object = new JSONObject(str);
                String id = object.getString("ID");
                Log.e("-DEBUG- id" , id);
                Intent data = new Intent();
                data.putExtra("position",position);
                data.putExtra("id",id);
                data.putExtra("promo",idPromo);
                data.putExtra("pdv",idPdv);
                data.putExtra("cantidad",""+fotos.size());
                setResult(200, data);
                finish();
                progressDismiss();

            }catch (Exception e) {
                e.printStackTrace();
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
     * Final step of the multi-photo path: returns result 200 with the server's report ID, then
     * queues the locally stored photos under that ID before closing. On an exception here, only
     * the error alert is shown.
     */
    ServerClient.ResponseHandler finishResponse2 = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(byte[] responseBody) {

            try {

                String str = new String(responseBody,"UTF-8");
                Log.e("-DEBUG- str" , str);
                JSONObject object = new JSONObject(str);
                String id = object.getString("ID");
                Log.e("-DEBUG- id" , id);
                Intent data = new Intent();
                data.putExtra("position",position);
                data.putExtra("id",id);
                data.putExtra("promo",idPromo);
                data.putExtra("pdv",idPdv);
                data.putExtra("cantidad",""+fotos.size());
                setResult(200, data);

                // The queue is filled only after the server's ID is known, because each queued job
                // carries it as idReporte.
                sendPhotosRT(id, prefs.getUserId(), photos);
                finish();

            }catch (Exception e) {
                e.printStackTrace();
                UiUtils.showErrorAlert(context, R.string.error_label, R.string.server_error_msg);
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

    /**
     * Turns each stored file name into a job holding the photo, the new report ID, the
     * REPORTE_PROMO context and the user ID, and passes it to UploadPhotos_RT_Service.addReporte.
     * The service is started only if it is not already running.
     */
    private void sendPhotosRT(String idReporte, String idUser, JSONArray photos) throws JSONException {

        uploadPhotos_RT_Service = new Intent(context.getApplicationContext(), UploadPhotos_RT_Service.class);
        uploadPhotos_RT_Service.setAction("com.alvivo.android.fifcoclub.Services.SEND_RT_PHOTOS");

        // The idReporte parameter is the server's new ID; it shadows the field that came from the
        // launching intent.
        for (int i =0; i<photos.length();i++){
            JSONObject object = new JSONObject();
            object.put("photo", photos.getString(i));
            object.put("idReporte", idReporte);
            object.put("context", "REPORTE_PROMO");
            object.put("idUser", idUser);
            UploadPhotos_RT_Service.addReporte(object);
        }

        boolean serviceRunning = isMyServiceRunning(UploadPhotos_RT_Service.class);

        if(!serviceRunning){
            startService(uploadPhotos_RT_Service);
        }
    }

    /**
     * The system back key uses the same confirmation as the action bar back button.
     */
    @Override
    public void onBackPressed() {
        salir();
    }

    /**
     * Asks before leaving; on accept it returns result code 500 with no data, so the caller can
     * tell an abandoned screen from a save, which returns 200.
     */
    private void salir() {
        UiUtils.showInfoDialog(context, "Atención", "¿Está seguro de querer salir sin guardar los cambios?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                setResult(500,null);
                finish();
            }
        });
    }

    /**
     * Compares the class name with each running service reported by ActivityManager; on recent
     * Android versions getRunningServices lists only the caller's own services, which covers this
     * app's upload service.
     */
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /** Ends a save that failed: the loading view goes and the screen takes touches again. */
    private void progressDismiss(){

        // The ProgressDialog field is checked for null before dismissing.
        if (progress != null){
            progress.dismiss();
        }
        findViewById(R.id.loading_view).setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

    }

}
