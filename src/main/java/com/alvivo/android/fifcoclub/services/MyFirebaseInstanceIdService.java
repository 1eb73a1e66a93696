/*
 * Logs each new Firebase messaging token under NOTICIA, without the token value;
 * MyFirebaseMessagingService inherits this.
 */
package com.alvivo.android.fifcoclub.services;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseInstanceIdService extends FirebaseMessagingService {
    public static final String TAG = "NOTICIA";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.d(TAG, "Refreshed token");
    }
}
