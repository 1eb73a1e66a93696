package com.alvivo.android.fifcoclub.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives "restartservice", which UploadPhotos_RT_Service sends when it is destroyed with photos
 * still to upload, and starts the service again.
 */
public class Restarter extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, UploadPhotos_RT_Service.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(service);
		} else {
			context.startService(service);
		}
	}
}
