package com.google.android.gms.gcm;

import android.content.Context;

/**
 * STAND-IN for Google Cloud Messaging (play-services-gcm), which no registry here serves and
 * Google retired for Firebase Cloud Messaging: the app only gets the instance, and pushes come
 * through Firebase.
 */
public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) instance = new GoogleCloudMessaging();
        return instance;
    }
}
