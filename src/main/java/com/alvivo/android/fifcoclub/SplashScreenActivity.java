package com.alvivo.android.fifcoclub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.alvivo.android.fifcoclub.utils.DataUtils;
import com.alvivo.android.fifcoclub.utils.ServerClient;
import com.alvivo.android.fifcoclub.utils.UserPreferences;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/**
 * Entry screen. It shows the app version and refreshes the stored registration ID. After 2.5
 * seconds it opens the intro screen or a home screen, depending on the stored preferences.
 */
public class SplashScreenActivity extends AppCompatActivity
{
    final public static String TAG = "NOTICIA";

    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private final static String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private TextView tvVersionApp;

    Thread mThread;
    Context context;
    GoogleCloudMessaging gcm;
    String regid;
    Activity activity;
    String token;

    /**
     * Handler for the device-ID upload made on launch. Both callbacks ignore the result, so a
     * failed upload never holds up navigation.
     */
    AsyncHttpResponseHandler noHandler = new AsyncHttpResponseHandler()
    {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseData)
        {

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseData, Throwable error)
        {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        getSupportActionBar().hide();

        context = getApplicationContext();
        activity = this;

        final UserPreferences prefs = new UserPreferences(this);

        // The token arrives asynchronously and is kept in a field; when it comes, an empty stored
        // registration ID is replaced by it. Nothing below waits for it, so it may still be null
        // when used.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {

                if(task.isSuccessful()){

                    token = task.getResult();
                    Log.d(TAG, "Token received");
                    // A registration ID that had to be saved again is saved now, with the token.
                    if (regid != null && regid.isEmpty()) {
                        registerInBackground(prefs);
                    }

                }
            }
        });

        tvVersionApp = findViewById(R.id.lvl_numero_version);
        tvVersionApp.setText(DataUtils.getAppVersionsName(context));

        if(checkPlayServices())
        {
            gcm = GoogleCloudMessaging.getInstance(this);

            regid = getRegistrationId(context, prefs);

            // An empty regid means either no stored ID or an ID saved under a different
            // versionCode. In both cases the ID is saved again.
            if(regid.isEmpty())
            {
                registerInBackground(prefs);
            }
        }

        // Posted from onCreate on the main thread, so run() executes on the UI thread after 2500
        // ms.
        new Handler().postDelayed(new Runnable() {

            //Showing splash screen with a timer. This will be useful when you
            //want to show case your app logo / company

            @Override
            public void run() 
            {
                // This method will be executed once the timer is over
            	// Start your app main activity
            	
            	UserPreferences prefs = new UserPreferences(activity);
            	
            	// With empty preferences the intro screen opens. Otherwise a home screen opens.
            	if(prefs.isEmpty() == true)
            	{
	            	Intent i = new Intent(getApplicationContext(), IntroActivity.class);
	            	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		startActivity(i);
	
	        		// close this activity
	        		finish();
            	}
            	else
            	{
            		// The stored user and registration IDs are reported on every launch that
            		// reaches this branch. The response is ignored.
            		ServerClient.sendDeviceId(prefs.getUserId(), prefs.getRegId(), noHandler);
            		
            		// isFifco2 decides which home screen opens.
            		Intent i = new Intent(getApplicationContext(), prefs.isFifco2() ? Fifco2Activity.class:MainActivity.class);
	            	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		startActivity(i);
	
	        		// close this activity
	        		finish();
            	}
            }
        }, 2500);
    }
    
    /**
     * Returns false when Play services are missing or unusable. If the user can resolve the
     * problem, a dialog opens with request code 9000, but the splash timer still proceeds.
     */
    private boolean checkPlayServices() 
    {
	    GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
	    
	    final int result = googleAPI.isGooglePlayServicesAvailable(this);
	    if (result != ConnectionResult.SUCCESS) 
	    {
	        if(googleAPI.isUserResolvableError(result)) 
	        {
	        	googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
	     }
	        return false;
	    }
	    return true;
	}
    
    private void checkAppVersion()
    {
        UserPreferences userPrefs = new UserPreferences(context);
        userPrefs.getLastUpdate();
    }
    
    /**
     * @return the stored registration ID, or an empty string if there is none
     * or it was saved by a different app version.
     */
    private String getRegistrationId(Context context, UserPreferences prefs) 
    {
        String regId = prefs.getRegId();
        if (regId.isEmpty()) 
        {
            return "";
        }
        
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getAppVersion();
        int currentVersion = DataUtils.getAppVersionsCode(context);
        // Any versionCode change, up or down, discards the stored ID.
        if (registeredVersion != currentVersion) {
            return "";
        }

        return regId;
    }
    
    /**
     * Stores the registration ID and the app versionCode in the user
     * preferences on a background thread.
     */
    private void registerInBackground(final UserPreferences prefs) 
    {
        // Runs the preferences write off the main thread. It pairs the token (none before it
        // arrives) with the current versionCode, which is the value getRegistrationId compares
        // against.
        new AsyncTask() 
        {

            @Override
            protected Object doInBackground(Object... arg0) 
            {
                String msg = "Device registered, registration ID=" + token;
                prefs.saveRegistrationId(token, DataUtils.getAppVersionsCode(context));
                return msg;
            }

            @Override
            protected void onPostExecute(Object msg) 
            {

            }
        }.execute(null, null, null);
    }
}
