/*
 * Builds form-encoded POST requests and sends them with RestClient.post, one static method per
 * remote operation. Each method fills a fresh RequestParams with named fields and passes the
 * caller's AsyncHttpResponseHandler through unchanged, so the caller's handler decides how replies
 * are used. The image methods resize, JPEG-compress and Base64-encode a Bitmap on the calling
 * thread before the request is queued. Replies are checked by validateResponse, which treats a
 * body that is not a JSON object, or one that has an "ERROR" key, as a failure and shows an alert.
 * ResponseHandler ties that check into onSuccess, and every path through onSuccess and onFailure
 * calls hideProgress.
 */
package com.alvivo.android.fifcoclub.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class ServerClient{

	/**
	 * Operation names given to RestClient.post. The names do not always match their values:
	 * registrar posts to the value of REGISTER_URL and recoverUser to LOGIN_URL, so go by the
	 * string. GET_RF_PDVDATA and GET_RT_PDVDATA each serve several queries, told apart by the
	 * "tipo" field.
	 */
	private static final String REGISTER_URL = "login";
	private static final String TOKEN_URL = "saveToken";
	private static final String SAVE_CHECKIN_URL = "saveCheckIn";
	private static final String UPDATE_PLACE_URL = "updatePlace";
	private static final String SAVE_PLACE_URL = "savePlace";
	private static final String UPLOAD_PHOTO_URL = "uploadPhoto";
	private static final String SEND_NOTIF_URL = "sendNotif2";
	private static final String FACTURAR_URL = "facturar";
	private static final String LOGIN_URL = "recoverUser";
	private static final String RECOVER_URL = "recoverPassw";
	private static final String SAVE_REPO_PROMO = "saveRepoFotoPromo";
	private static final String SAVE_REPO_PROMO_RT = "saveRepoPromoRT";
	private static final String SAVE_REPO_FOTO_PDV = "saveReporteFotografico";
	private static final String SET_PROMO_NO_IMPLEMENTADA = "setPromoNoImplementada";
	private static final String GET_RF_PDVDATA = "getRFPdvData";
	private static final String GET_RT_PDVDATA = "getRTPdvData";
	private static final String RF_UPLOAD_PHOTOS = "rfUploadPhotos";
	private static final String RT_UPLOAD_PHOTOS = "rtUploadFotos";
	private static final String RT_UPDATE_PDV = "rtUpdatePdv";
	private static final String RT_CREATE_NEW_PDV = "rtCreateNewPdv";
	private static final String GET_LATEST_VERSION = "getAppLatestVersion";
	private static final String GET_RT_TIPOS_NEGOCIO = "rtGetTiposNegocio";
	private static final String GET_RT_LISTAS_DESPL = "rtGetListasDesplegables";
	private static final String GET_LOCALIDADES = "getLocalidades";
	private static final String SAVE_ERROR = "saveError";
	
	/**
	 * Reports an error string and ignores the reply, because processResult and hideProgress are
	 * empty. Any exception thrown while posting is swallowed so the caller never sees it. The
	 * inherited onSuccess and onFailure still run, so a bad reply or a network failure can still
	 * show an alert.
	 */
	public static void saveError(String error, Context context){
		RequestParams params = new RequestParams();
		
		params.put("error", error);
		
		try {
			RestClient.post(SAVE_ERROR, params, new ResponseHandler(context) {
				
				@Override
				public void processResult(byte[] response) {}
				
				@Override
				public void hideProgress() {}
			});
		} catch (Exception e) {}
	}
	
	/**
	 * The appId argument is sent under the field name "version", not "appId".
	 */
	public static void getAppLatestVersion(String appId, String userId, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		
		params.put("version", appId);
		params.put("user", userId);
		
		RestClient.post(GET_LATEST_VERSION, params, handler);
	}
	/**
	 * Update Points of Sales
	 * @param datos
	 * @param handler
	 */
	public static void rtUpdatePdv(JSONObject datos, String userId, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		
		params.put("InfoPDV", datos);
		params.put("UserId", userId);
				
		RestClient.post(RT_UPDATE_PDV, params, handler);
	}
	
	/**
	 * Sends the same two fields as rtUpdatePdv. Only the endpoint tells the server to create a
	 * record rather than update one.
	 */
	public static void rtCreateNewPdv(JSONObject datos, String userId, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		
		params.put("InfoPDV", datos);
		params.put("UserId", userId);
				
		RestClient.post(RT_CREATE_NEW_PDV, params, handler);
	}
	
	/**
	 * Batch form: all photos go as one string in "photos". The two overloads below post single
	 * photos to the same endpoint.
	 */
	public static void uploadPhotosRF(String idReporte, String userId, String photosData, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		
		params.put("idReporte", idReporte);
		params.put("idUser", userId);
		params.put("photos", photosData);
		
		RestClient.post(RF_UPLOAD_PHOTOS, params, handler);
	}
	
	/**
	 * Single-photo form that adds "numberFoto". Every argument here and in the next overload is a
	 * String, so only the count picks the overload. Watch the order: (photo, numberFoto) here,
	 * (foto, thumbnail, numberFoto) below.
	 */
	public static void uploadPhotosRF(String idReporte, String userId, String photo, String numberFoto, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		
		params.put("idReporte", idReporte);
		params.put("idUser", userId);
		params.put("numberFoto", numberFoto);
		params.put("foto", photo);
		
		RestClient.post(RF_UPLOAD_PHOTOS, params, handler);
	}
	
	/**
	 * Same as the single-photo form plus a "thumbnail" field. The photo itself is sent under
	 * "foto".
	 */
	public static void uploadPhotosRF(String idReporte, String userId, String foto, String thumbnail, String numberFoto, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		
		params.put("idReporte", idReporte);
		params.put("idUser", userId);
		params.put("numberFoto", numberFoto);		
		params.put("foto", foto);
		params.put("thumbnail", thumbnail);
		
		RestClient.post(RF_UPLOAD_PHOTOS, params, handler);
	}	
	/**
	 * Upload photo for RT (CONTEXT: REPORTE_VISITA or REPORTE_PROMO)
	 * @param photo 
	 * @param context
	 * @param userId
	 * @param handler
	 */
	public static void uploadPhotosRT(String context, String idReporte, String userId, String photo, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		
		// The String parameter context is a plain request field, not an Android Context.
		params.put("idReporte", idReporte);
		params.put("context", context);
		params.put("idUser", userId);
		params.put("photo", photo);
				
		RestClient.post(RT_UPLOAD_PHOTOS, params, handler);
	}
	
	/**
	 * Adds a "thumbnail" field to the same request shape as the overload above.
	 */
	public static void uploadPhotosRT(String context, String idReporte, String userId, String photo, String thumbnail, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		
		params.put("idReporte", idReporte);
		params.put("context", context);
		params.put("idUser", userId);
		params.put("photo", photo);
		params.put("thumbnail", thumbnail);
				
		RestClient.post(RT_UPLOAD_PHOTOS, params, handler);
	}
	
	public static void saveRepoFotoPdv(String idReporte, String userId, String pdvId, String extras, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		
		params.put("idReporte", idReporte);
		params.put("idUser", userId);
		params.put("idPdv", pdvId);
		params.put("extras", extras);
		
		RestClient.post(SAVE_REPO_FOTO_PDV, params, handler);
	}
	
	/**
	 * The boolean manual is sent as the string "1" or "0", the same encoding used in
	 * saveRepoPromoRT and setPromoNoImplementada.
	 */
	public static void saveRepoPromo(String idReporte, String promoId, String pdvId, boolean manual, String userId,
			String photoids, AsyncHttpResponseHandler handler) {
		
		RequestParams params = new RequestParams();
		
		params.put("idUser", userId);
		params.put("idReporte", idReporte);
		params.put("idPromo", promoId);
		params.put("idPdv", pdvId);
		params.put("fotos", photoids);
		params.put("manual", manual ? "1" : "0");
		
		RestClient.post(SAVE_REPO_PROMO, params, handler);
	}
	
	public static void saveRepoPromoRT(String idReporte, String promoId, String pdvId, boolean manual, String userId,
			AsyncHttpResponseHandler handler) {
		
		RequestParams params = new RequestParams();
		
		params.put("idUser", userId);
		params.put("idReporte", idReporte);
		params.put("idPromo", promoId);
		params.put("idPdv", pdvId);
		params.put("manual", manual ? "1" : "0");
		
		RestClient.post(SAVE_REPO_PROMO_RT, params, handler);
	}
	
	/**
	 * Photo variant of the overload above: photoid is sent as "foto", with "thumbnail" beside it.
	 */
	public static void saveRepoPromoRT(String idReporte, String promoId, String pdvId, boolean manual, String userId,
			String photoid, String thumbnail, AsyncHttpResponseHandler handler) {
		
		RequestParams params = new RequestParams();
		
		params.put("idUser", userId);
		params.put("idReporte", idReporte);
		params.put("idPromo", promoId);
		params.put("idPdv", pdvId);
		params.put("manual", manual ? "1" : "0");
		params.put("foto", photoid);
		params.put("thumbnail", thumbnail);
		
		RestClient.post(SAVE_REPO_PROMO_RT, params, handler);
	}
	
	/**
	 * The tipo value "FINDPDV" selects the search query on GET_RF_PDVDATA. searchPdvDataRT sends
	 * the same tipo to the RT endpoint and adds a distributor id.
	 */
	public static void searchPdvData(String search, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		
		params.put("tipo", "FINDPDV");
		params.put("search", search);
		
		RestClient.post(GET_RF_PDVDATA, params, handler);
	}
	
	/**
	 * distId is an int, so it goes through RequestParams' non-String put overload.
	 */
	public static void searchPdvDataRT(String search, int distId, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		
		params.put("tipo", "FINDPDV");
		params.put("search", search);
		params.put("distribuidor", distId);
		
		RestClient.post(GET_RT_PDVDATA, params, handler);
	}
	
	public static void getPdvInfoRT(String codigo, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		
		params.put("tipo", "GET_INFO_PDV");
		params.put("codigoPdv", codigo);
		
		RestClient.post(GET_RT_PDVDATA, params, handler);
	}
	
	/**
	 * Sends tipo "GETPROMOS2" to the RF endpoint. The RT list below uses "GETPROMOS" on a
	 * different endpoint, so the two values are not interchangeable.
	 */
	public static void getPromosList(AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		
		params.put("tipo", "GETPROMOS2");
		
		RestClient.post(GET_RF_PDVDATA, params, handler);
	}
	
	public static void getRTPromosList(AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		
		params.put("tipo", "GETPROMOS");
		
		RestClient.post(GET_RT_PDVDATA, params, handler);
	}
	
	/**
	 * These three lookups send no fields at all, only an empty RequestParams.
	 */
	public static void getRTListasDesplegables(AsyncHttpResponseHandler handler) {
		RestClient.post(GET_RT_LISTAS_DESPL, new RequestParams(), handler);
	}
	
	public static void getRTTiposNegocio(AsyncHttpResponseHandler handler) {
		RestClient.post(GET_RT_TIPOS_NEGOCIO, new RequestParams(), handler);
	}
	
	public static void getLocalidades(AsyncHttpResponseHandler handler) {
		RestClient.post(GET_LOCALIDADES, new RequestParams(), handler);
	}
	
	
	public static void getPromosPDV(String codigoPdv, String user, AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		
		params.put("tipo", "GETPROMOS_PDV");
		params.put("codigoPdv", codigoPdv);
		params.put("user", user);
		
		RestClient.post(GET_RF_PDVDATA, params, handler);
	}
	
	
	/**
	 * The bitmap is limited with DataUtils.getResizedBitmap(…, 1600) and compressed to JPEG at
	 * quality 90. The result goes in the "attachment" field. Resizing, compression and encoding
	 * all finish before RestClient.post is called, so they block whichever thread calls this
	 * method.
	 */
	public static void UploadImg(Bitmap bitmap, String user, String photoId, AsyncHttpResponseHandler handler){
		RequestParams params = new RequestParams();
		params.put("user", user);
		params.put("photoId", photoId);
		
		// Only the local parameter is reassigned. The caller's Bitmap reference is left alone, and
		// the compress call below works on the resized result.
		bitmap = DataUtils.getResizedBitmap(bitmap, 1600);
		
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
		byte[] byte_arr = byteArrayOutputStream.toByteArray();
		// Base64.DEFAULT inserts line breaks in the output. Encoding grows the payload by about a
		// third, so a 300,000-byte JPEG becomes roughly 400,000 characters before the breaks.
		String resultado = Base64.encodeToString(byte_arr, Base64.DEFAULT);
		
		params.put("attachment", resultado);
		
		RestClient.post(UPLOAD_PHOTO_URL, params, handler);
	}
	
	/**
	 * Same endpoint and field names as UploadImg. Only the size limit (800 instead of 1600) and
	 * the JPEG quality (60 instead of 90) differ, so the server cannot tell a thumbnail from a
	 * full image by the request shape.
	 */
	public static void UploadThumbnail(Bitmap bitmap, String user, String photoId, AsyncHttpResponseHandler handler){
		RequestParams params = new RequestParams();
		params.put("user", user);
		params.put("photoId", photoId);
		
		bitmap = DataUtils.getResizedBitmap(bitmap, 800);
		
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
		byte[] byte_arr = byteArrayOutputStream.toByteArray();
		String resultado = Base64.encodeToString(byte_arr, Base64.DEFAULT);
		
		params.put("attachment", resultado);
		
		RestClient.post(UPLOAD_PHOTO_URL, params, handler);
	}
	
	public static void updatePlace(String id, String nombre, String contacto, AsyncHttpResponseHandler handler){		
		RequestParams params = new RequestParams();
		
		params.put("id", id);
		params.put("nombre", nombre);
		params.put("contacto", contacto);
		
		RestClient.post(UPDATE_PLACE_URL, params, handler);
	}
	
	/**
	 * A null id leaves the "id" field out entirely rather than sending an empty value. Every other
	 * field is always put.
	 */
	public static void savePlace(String id, String nombre, String lat, String lon, String contacto, String company, AsyncHttpResponseHandler handler){
				
		RequestParams params = new RequestParams();
		
		if(id != null){
			params.put("id", id);
		}
		params.put("lat", lat);
		params.put("lon", lon);
		params.put("nombre", nombre);
		params.put("contacto", contacto);
		params.put("company", company);
		
		RestClient.post(SAVE_PLACE_URL, params, handler);
	
	}
	
	/**
	 * Photos become numbered fields IMG1, IMG2, and so on, each holding the photo object's "NAME"
	 * value. A null list sends no IMG fields.
	 */
	public static void saveCheckIn(String user, String company, String place, String comment, String tipo, ArrayList<JSONObject> photos, AsyncHttpResponseHandler handler){		
		RequestParams params = new RequestParams();
		
		params.put("user", user);
		params.put("company", company);
		params.put("comment", comment);
		params.put("place", place);
		params.put("tipo", tipo);
		
		if(photos != null){
			int i = 1;
			for (JSONObject attachment : photos) {
				// i is increased only after a successful put, so a photo whose "NAME" lookup
				// throws is skipped without leaving a gap. For example, with three photos where
				// the second has no NAME, the fields sent are IMG1 and IMG2.
				try {
					params.put("IMG"+i, attachment.get("NAME"));
					i++;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
				
		RestClient.post(SAVE_CHECKIN_URL, params, handler);
	}
	
	
	public static void sendNotif(String msg, String user, String company, String contest, AsyncHttpResponseHandler handler){		
		RequestParams params = new RequestParams();
		
		params.put("msg", msg);
		params.put("user", user);
		params.put("company", company);
		// A contest of "0" means no contest field is sent. Any other value, including null, is
		// passed to put.
		if(!"0".equals(contest)){
			params.put("contest", contest);
		}
				
		RestClient.post(SEND_NOTIF_URL, params, handler);
	}
	
	
	public static void facturar(String contest, String user, String factura, String monto, AsyncHttpResponseHandler handler){		
		RequestParams params = new RequestParams();
		
		params.put("contest", contest);
		params.put("user", user);
		params.put("factura", factura);
		params.put("monto", monto);
				
		RestClient.post(FACTURAR_URL, params, handler);
	}
	
	/**
	 * The token is sent under the field name "deviceId".
	 */
	public static void sendDeviceId(String user, String token, AsyncHttpResponseHandler handler){
		
		RequestParams params = new RequestParams();
		params.put("user", user);
		params.put("deviceId", token);
				
		RestClient.post(TOKEN_URL, params, handler);
	}
	
	/**
	 * The device token goes under "tokenAndroid", next to the identity fields and the PIN.
	 */
	public static void registrar(String name, String cedula, String email, String company, String pin, String devToken, AsyncHttpResponseHandler handler){		
		RequestParams params = new RequestParams();
		
		params.put("nombre", name);
		params.put("cedula", cedula);
		params.put("email", email);
		params.put("company", company);
		params.put("pin", pin);
		params.put("tokenAndroid", devToken);
		
		RestClient.post(REGISTER_URL, params, handler);
	}
	
	
	/**
	 * "os" is always the literal "ANDROID". setPromoNoImplementada sends the same field.
	 */
	public static void recoverUser(String email, String pin, String version, AsyncHttpResponseHandler handler){		
		RequestParams params = new RequestParams();
		
		params.put("email", email);
		params.put("pin", pin);
		params.put("version", version);
		params.put("os", "ANDROID");
		
		RestClient.post(LOGIN_URL, params, handler);
	}
	
	/**
	 * idReporte is a long here, while the other report methods take it as a String.
	 */
	public static void setPromoNoImplementada(String idPromo, long idReporte, String idPdv, String colaboradorId, String incidenciaId, boolean manual, String razon,
			AsyncHttpResponseHandler handler) {
		
		RequestParams params = new RequestParams();
		
		params.put("promoId", idPromo);
		params.put("reporteId", idReporte);
		params.put("pdvId", idPdv);
		params.put("userId", colaboradorId);
		params.put("incidenciaId", incidenciaId);
		params.put("manual", manual ? "1" : "0");
		params.put("os", "ANDROID");
		params.put("razon", razon);
		
		
		RestClient.post(SET_PROMO_NO_IMPLEMENTADA, params, handler);
		
	}
	
	public static void recoverPin(String email, AsyncHttpResponseHandler handler){		
		RequestParams params = new RequestParams();
		
		params.put("email", email);
				
		RestClient.post(RECOVER_URL, params, handler);
	}
	
	/**
	 * Decodes the body as UTF-8 and parses it with Gson into a String-to-Object map. It returns
	 * true only when parsing succeeds and there is no "ERROR" key; any other content passes. For
	 * example, {"OK":1} gives true, while {"ERROR":"<b>PIN</b> inválido"} shows an alert reading
	 * "PIN inválido" and gives false.
	 */
	public static boolean validateResponse(Context context, byte[] response){
		try {
			
			String aux = new String(response, "UTF-8");
			Gson gson = new Gson();
		    // A body that is not a JSON object (an array or malformed text) makes fromJson throw.
		    // An empty body parses to null, so the containsKey below throws. Both cases end in the
		    // catch.
		    Map<String,Object> map = gson.fromJson(aux, new TypeToken<HashMap<String,Object>>(){}.getType());

			if(map.containsKey("ERROR")){
				// Html.fromHtml strips markup from the server's message. A non-String "ERROR"
				// value fails the cast and falls into the catch.
				UiUtils.showErrorAlert(context, "Error", Html.fromHtml((String)map.get("ERROR")).toString());
				return false;
			}
			
		} catch (Exception e) {
			// Logs the raw body with the exception and shows a generic alert. The method then
			// reports failure, so callers cannot tell a parse failure from a server "ERROR".
			try {
				Log.e("DEBUG", "ERROR "+new String(response, "UTF-8")+" "+e.toString());
				UiUtils.showErrorAlert(context, "Error...", "Error al recibir la respuesta del servidor: "+e.toString());
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			return false;
		}
		
		return true;
	}
	
	/**
	 * Subclasses supply processResult, which consumes a reply that has passed validateResponse,
	 * and hideProgress, which clears whatever loading state the caller shows. The context is used
	 * only for the alert dialogs.
	 */
	public static abstract class ResponseHandler extends AsyncHttpResponseHandler{
		
		Context context;
		
		public abstract void processResult(byte[] response);
	    public abstract void hideProgress();
		
		public ResponseHandler(Context context) {
			super();
			this.context = context;
		}

		/**
		 * Flow: validate first, and call processResult only if the reply passes. An exception
		 * thrown by processResult is caught and shown as an alert, and hideProgress is called on
		 * each of the three branches.
		 */
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if(validateResponse(context, responseBody)){
				try{
					processResult(responseBody);
					// hideProgress runs only after processResult returns normally. If
					// processResult throws, the catch block calls it instead.
					hideProgress();					
					
				}catch(Exception e){
					e.printStackTrace();
					UiUtils.showErrorAlert(context, "Error..", "Error al recibir los datos del servidor: "+e.toString());
					hideProgress();
				}
			} else {
				hideProgress();
			}	
			
		}
		
		/**
		 * hideProgress is called before any alert is built. The message is chosen by matching a
		 * substring of error.toString(): a DNS-resolution failure gets the weak-connection message
		 * with the offline-mode hint, and anything else shows the raw error text.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,	Throwable error) {
			hideProgress();
			if(error.toString().contains("UnknownHostException exception: Unable to resolve host")){
				UiUtils.showErrorAlert(context, "Error.", "Su conexión con internet es débil y Fifco Club no logra "
															+ "conectarse al servidor, verifique su conexión o use el modo offline.");
			}else{
				UiUtils.showErrorAlert(context, "Error.", "Error de conexión con el servidor: "+error.toString());				
			}
			
		}
	}
	    
}
