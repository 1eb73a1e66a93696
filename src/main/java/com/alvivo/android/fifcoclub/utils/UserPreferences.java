/*
 * Keeps the signed-in user's profile, device and push registration data, notification state and
 * offline queues of promos, reports and report photos in one private SharedPreferences file. Each
 * method opens its own editor and commits with apply(), so each write is visible at once to later
 * reads through this object. The offline queues are JSON arrays stored as strings: the add methods
 * parse, append and write back, the get methods parse, and the clear and set methods drop or
 * replace them. clear() wipes everything except the cached device id, so getDeviceId returns the
 * same value after a logout.
 */
package com.alvivo.android.fifcoclub.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPreferences {

    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String KEY_BANNER = "BANNER";
    public static final String KEY_NOMBRE = "NOMBRE";
    public static final String KEY_CEDULA = "CEDULA";
    public static final String KEY_EMAIL = "EMAIL";
    public static final String KEY_COMPANY = "COMPANY";
    public static final String KEY_PIN = "PIN";
    public static final String KEY_USER_ID = "USER_ID";
    public static final String KEY_COMPANY_ID = "COMPANY_ID";
    public static final String KEY_DEVICE_ID = "DEVICE_ID";
    public static final String KEY_COLOR1 = "COLOR1";
    public static final String KEY_COLOR2 = "COLOR2";
    public static final String KEY_ADMIN = "ADMIN";
    public static final String KEY_RUTA = "RUTA";
    public static final String KEY_NOTIF = "NOTIFICATION";
    public static final String KEY_LAST_NOTIF = "LAST_NOTIF";
    public static final String KEY_CHECKED_NOTIFS = "CHECKED_NOTIFS";
    public static final String KEY_OFFLINE_PROMO = "OFFLINE_PROMO";
    public static final String KEY_OFFLINE_PROMO_RT = "OFFLINE_PROMO_RT";
    public static final String KEY_OFFLINE_REPORTES = "OFFLINE_REPORTES";
    public static final String KEY_OFFLINE_REPORTES_FOTOS = "OFFLINE_REPORTES_FOTOS";
    public static final String KEY_OFFLINE_REPORTES_FOTOS_RT = "OFFLINE_REPORTES_FOTOS_RT";
    public static final String KEY_FIFCO2 = "FIFCO2";
    /**
     * Used as a preference key by savePermisoGaleria and getPermisoGaleria, so this string's value
     * names the stored entry.
     */
    public static final String PERMISO_GALERIA = "NO";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PREFERENCE_KEY = "com.alvivo.android.fifcoclub.PREFERENCES_KEY";
    private static final String LAST_UPDATE = "lastUpdate";
    private static final String INCIDENCIAS = "incidencias";
    /**
     * Backing store for every method. Several instances built from the same context and file name
     * share its contents.
     */
    private SharedPreferences prefs;

    public UserPreferences(Context context) {
        this.prefs = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Removes all stored data, but first reads the device id and writes it back in the same
     * editor. A missing or empty id is not restored, and the next getDeviceId call then reads it
     * again from the system.
     */
    public void clear(){
        String id = null;
        if (prefs.contains(KEY_DEVICE_ID)){
            id = prefs.getString(KEY_DEVICE_ID, "");
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        if (id != null && !id.isEmpty()){ editor.putString(KEY_DEVICE_ID, id); }
        editor.apply();
    }

    /**
     * Only the user id decides this. The eight-argument saveUserInfo or saveUserId makes it false.
     * The four-argument saveUserInfo does not write a user id, so it leaves it true.
     */
    public boolean isEmpty(){
        return !prefs.contains(KEY_USER_ID);
    }

    /**
     * Returns null rather than "0" when nothing was saved, so callers can tell "never updated"
     * from a stored zero.
     */
    public String getLastUpdate(){
        if (prefs.contains(LAST_UPDATE)){
            // stored as a long by saveLastUpdate
            return String.valueOf(prefs.getLong(LAST_UPDATE, 0));
        }
        return null;
    }

    /**
     * The Long is unboxed for putLong, so a null argument throws NullPointerException before
     * anything is written.
     */
    public void saveLastUpdate(Long lastUpdate){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAST_UPDATE, lastUpdate);
        editor.apply();
    }

    /**
     * The app version is stored with the registration id so getAppVersion can later be compared
     * with the running version. Both default to "" and 0 when unset.
     */
    public void saveRegistrationId(String regID, int appVersion){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regID);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }

    /**
     * Reads ANDROID_ID from the system only on the first call and caches it. Later calls return
     * the stored copy, which clear() keeps.
     */
    public String getDeviceId(Context ctx){
        String deviceId;
        if (prefs.contains(KEY_DEVICE_ID)){
            deviceId = prefs.getString(KEY_DEVICE_ID, "");
            return deviceId;
        }else{
            deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_DEVICE_ID, deviceId);
            editor.apply();
        }
        return deviceId;
    }

    /**
     * One key per policy, for example poli "3" becomes "ACC_POLITICA_3". Only the key's presence
     * matters to isAccPolitica; the "TRUE" value is never read back. clear() removes these flags
     * too.
     */
    public void setAccPolitica(String poli){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ACC_POLITICA_"+poli, "TRUE");
        editor.apply();
    }

    public boolean isAccPolitica(String poli){
        return prefs.contains("ACC_POLITICA_"+poli);
    }

    public String getRegId(){
        return prefs.getString(PROPERTY_REG_ID, "");
    }

    public int getAppVersion(){
        return prefs.getInt(PROPERTY_APP_VERSION, 0);
    }

    public void saveNotifMsg(String msg){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_NOTIF, msg);
        editor.apply();
    }

    /**
     * Returns null when no message is stored, so a stored empty string stays distinct from "none".
     */
    public String getNotifMsg(){
        String msg;
        if (prefs.contains(KEY_NOTIF)){
            msg = prefs.getString(KEY_NOTIF, "");
            return msg;
        } else { return null; }
    }

    public void deleteNotif(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_NOTIF);
        editor.apply();
    }

    /**
     * Writes the full profile in one editor, so readers see all fields change together. fifco2 is
     * turned into a boolean that is true only for 1; for example 0 or 2 both store false. Writing
     * the user id here makes isEmpty false.
     */
    public void saveUserInfo(String nombre, String email, String company, String pin, String user_id, String company_id, int fifco2, String ruta){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_NOMBRE, nombre);
        editor.putString(KEY_EMAIL, email);
        editor.putString(KEY_PIN, pin);
        editor.putString(KEY_COMPANY, company);
        editor.putString(KEY_USER_ID, user_id);
        editor.putString(KEY_COMPANY_ID, company_id);
        editor.putBoolean(KEY_FIFCO2, fifco2 == 1);
        editor.putString(KEY_RUTA, ruta);
        editor.apply();
    }

    /**
     * Only these four fields change; user id, pin, company id, route and the fifco2 flag keep
     * their earlier values.
     */
    public void saveUserInfo(String nombre, String email, String cedula, String company){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_NOMBRE, nombre);
        editor.putString(KEY_EMAIL, email);
        editor.putString(KEY_CEDULA, cedula);
        editor.putString(KEY_COMPANY, company);
        editor.apply();
    }

    public void savePin(String pin){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_PIN, pin);
        editor.apply();
    }

    public void savePermisoGaleria(String per){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PERMISO_GALERIA, per);
        editor.apply();
    }

    /**
     * Returns "" when savePermisoGaleria was never called.
     */
    public String getPermisoGaleria(){
        return prefs.getString(PERMISO_GALERIA, "");
    }

    public void saveUserId(String user_id){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_USER_ID, user_id);
        editor.apply();
    }

    public void saveColors(String color1, String color2){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_COLOR1, color1);
        editor.putString(KEY_COLOR2, color2);
        editor.apply();
    }

    /**
     * Returns true only when the banner differs from the stored one, so callers can skip reloading
     * an unchanged banner. Before any save the stored value is "", so any non-empty banner returns
     * true. A null banner throws NullPointerException from equals.
     */
    public boolean saveBanner(String banner){
        String savedBanner = prefs.getString(KEY_BANNER, "");
        if (banner.equals(savedBanner)){
            return false;
        }else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_BANNER, banner);
            editor.apply();
            return true;
        }
    }

    public void saveCompanyId(String id){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_COMPANY_ID, id);
        editor.apply();
    }

    /**
     * Once the checked flag is set, returns true without comparing. Otherwise it compares with the
     * last stored id. For example, with "7" stored, "7" returns false and writes nothing, while
     * "8" stores "8", sets the flag and returns true. From then on every call returns true until
     * resetCheckedNotifs removes the flag.
     */
    public boolean checkLastNotif(String last_notif){
        if (prefs.contains(KEY_CHECKED_NOTIFS)){
            return true;
        }else{
            String lastNotification = null;
            if (prefs.contains(KEY_LAST_NOTIF)){
                lastNotification = prefs.getString(KEY_LAST_NOTIF, "");
            }
            if (lastNotification != null && lastNotification.equals(last_notif)){
                return false;
            }else{
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(KEY_CHECKED_NOTIFS, "TRUE");
                editor.putString(KEY_LAST_NOTIF, last_notif);
                editor.apply();
                return true;
            }
        }
    }

    /**
     * Removes only the flag. The last notification id stays, so the next checkLastNotif compares
     * against it again.
     */
    public void resetCheckedNotifs(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_CHECKED_NOTIFS);
        editor.apply();
    }

    /**
     * Read-modify-write of the whole queue. A stored string that fails to parse is replaced by a
     * new array holding only this promo, so earlier entries are lost. Order of calls is kept,
     * since put appends at the end.
     */
    public void addOfflinePromo(JSONObject promo){
        String offlineProm = prefs.getString(KEY_OFFLINE_PROMO, null);
        JSONArray array = new JSONArray();
        if (offlineProm != null){
            try {
                array = new JSONArray(offlineProm);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        array.put(promo);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_OFFLINE_PROMO, array.toString());
        editor.apply();
    }

    /**
     * Same append logic as addOfflinePromo but on its own key, so the two queues never mix.
     */
    public void addOfflinePromoRT(JSONObject promo){
        String offlineProm = prefs.getString(KEY_OFFLINE_PROMO_RT, null);
        JSONArray array = new JSONArray();
        if (offlineProm != null){
            try {
                array = new JSONArray(offlineProm);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        array.put(promo);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_OFFLINE_PROMO_RT, array.toString());
        editor.apply();
    }

    /**
     * Returns null both when no queue exists and when the stored text is not a valid JSON array.
     * Callers need a null check in either case.
     */
    public JSONArray getOfflinePromos(){
        String offlineProm = prefs.getString(KEY_OFFLINE_PROMO, null);
        if (offlineProm != null){
            try {
                JSONArray array = new JSONArray(offlineProm);
                return array;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public JSONArray getOfflinePromosRT(){
        String offlineProm = prefs.getString(KEY_OFFLINE_PROMO_RT, null);
        if (offlineProm != null){
            try {
                JSONArray array = new JSONArray(offlineProm);
                return array;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Reads the queue filled by addOfflineRepoFotos. It returns null when the queue is absent or
     * unparsable.
     */
    public JSONArray getOfflineFotosRF(){
        String offlineFotos = prefs.getString(KEY_OFFLINE_REPORTES_FOTOS, null);
        if (offlineFotos != null){
            try {
                JSONArray array = new JSONArray(offlineFotos);
                return array;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public JSONArray getOfflineFotosRT(){
        String offlineFotos = prefs.getString(KEY_OFFLINE_REPORTES_FOTOS_RT, null);
        if (offlineFotos != null){
            try {
                JSONArray array = new JSONArray(offlineFotos);
                return array;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Clears only the photo queue. Reports queued by addOfflineReporte stay until
     * setOfflineReportes(null).
     */
    public void clearOfflineFotos(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_OFFLINE_REPORTES_FOTOS);
        editor.apply();
    }

    public void clearOfflineFotosRT(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_OFFLINE_REPORTES_FOTOS_RT);
        editor.apply();
    }

    public void clearOfflinePromosRT(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_OFFLINE_PROMO_RT);
        editor.apply();
    }

    /**
     * Replaces the whole queue, for example with the entries that are still unsent. Passing null
     * removes the key, so getOfflinePromos then returns null.
     */
    public void setOfflinePromos(JSONArray offlinePromos){
        SharedPreferences.Editor editor = prefs.edit();
        if (offlinePromos == null) {
            editor.remove(KEY_OFFLINE_PROMO);
        }else{
            editor.putString(KEY_OFFLINE_PROMO, offlinePromos.toString());
        }
        editor.apply();
    }

    /**
     * Appends one report. An unparsable stored queue is replaced by a new array holding just this
     * report.
     */
    public void addOfflineReporte(JSONObject repo){
        String offlineRep = prefs.getString(KEY_OFFLINE_REPORTES, null);
        JSONArray array = new JSONArray();
        if (offlineRep != null){
            try {
                array = new JSONArray(offlineRep);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        array.put(repo);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_OFFLINE_REPORTES, array.toString());
        editor.apply();
    }

    /**
     * Photos are queued apart from their report under their own key, so they can be sent and
     * cleared on their own with clearOfflineFotos.
     */
    public void addOfflineRepoFotos(JSONObject fotos){
        String offlineFotos = prefs.getString(KEY_OFFLINE_REPORTES_FOTOS, null);
        JSONArray array = new JSONArray();
        if (offlineFotos != null){
            try {
                array = new JSONArray(offlineFotos);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        array.put(fotos);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_OFFLINE_REPORTES_FOTOS, array.toString());
        editor.apply();
    }

    /**
     * Same as addOfflineRepoFotos but stored under the RT photo key, which clearOfflineFotosRT
     * empties.
     */
    public void addOfflineRepoFotosRT(JSONObject fotos){
        String offlineFotos = prefs.getString(KEY_OFFLINE_REPORTES_FOTOS_RT, null);
        JSONArray array = new JSONArray();
        if (offlineFotos != null){
            try {
                array = new JSONArray(offlineFotos);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        array.put(fotos);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_OFFLINE_REPORTES_FOTOS_RT, array.toString());
        editor.apply();
    }

    /**
     * Returns null when nothing is queued or when parsing fails. An empty array comes back only if
     * one was stored through setOfflineReportes.
     */
    public JSONArray getOfflineReportes(){
        String offlineReportes = prefs.getString(KEY_OFFLINE_REPORTES, null);
        if (offlineReportes != null){
            try {
                JSONArray array = new JSONArray(offlineReportes);
                return array;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * A null array removes the key. Any other array, even an empty one, is stored as its JSON
     * text.
     */
    public void setOfflineReportes(JSONArray offlineArray){
        SharedPreferences.Editor editor = prefs.edit();
        if (offlineArray == null) {
            editor.remove(KEY_OFFLINE_REPORTES);
        }else{
            editor.putString(KEY_OFFLINE_REPORTES, offlineArray.toString());
        }
        editor.apply();
    }

    /**
     * Defaults to false when no profile was saved with the eight-argument saveUserInfo.
     */
    public boolean isFifco2(){
        return prefs.getBoolean(KEY_FIFCO2, false);
    }

    public String getNombre(){
        return prefs.getString(KEY_NOMBRE, "");
    }

    public String getCedula(){
        return prefs.getString(KEY_CEDULA, "");
    }

    public String getEmail(){
        return prefs.getString(KEY_EMAIL, "");
    }

    public String getCompany(){
        return prefs.getString(KEY_COMPANY, "");
    }

    public String getCompanyId(){
        return prefs.getString(KEY_COMPANY_ID, "");
    }

    /**
     * Returns "" when no pin has been saved; it is stored as plain text under its key.
     */
    public String getPin(){
        return prefs.getString(KEY_PIN, "");
    }

    public String getUserId(){
        return prefs.getString(KEY_USER_ID, "");
    }

    public String getColor1(){
        return prefs.getString(KEY_COLOR1, "");
    }

    public String getColor2(){
        return prefs.getString(KEY_COLOR2, "");
    }

    /**
     * Defaults to false until setIsAdmin runs; clear() resets it by removing the key.
     */
    public boolean isAdmin(){
        return prefs.getBoolean(KEY_ADMIN, false);
    }

    /**
     * Written both by saveRuta and by the eight-argument saveUserInfo; whichever ran last wins.
     */
    public String getMiRuta(){
        return prefs.getString(KEY_RUTA, "");
    }

    public void setIsAdmin(boolean admin){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_ADMIN, admin);
        editor.apply();
    }

    public void saveRuta(String ruta){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_RUTA, ruta);
        editor.apply();
    }

    /**
     * Stored as given, without parsing; getIncidencias returns "" when it was never set.
     */
    public void setIncidencias(String incidencias){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(INCIDENCIAS, incidencias);
        editor.apply();
    }

    public String getIncidencias(){
        return prefs.getString(INCIDENCIAS, "");
    }
}
