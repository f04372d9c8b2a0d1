/*
 * Stand-in for the outside GCM client library (com.google.android.gcm), for this project,
 * written from the app's calls. It is not Google's code.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push broadcasts and passes each one on to the intent service named by
 * {@link #getGCMIntentServiceClassName}. No wake lock is held in the stand-in.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClassName(context, getGCMIntentServiceClassName(context));
        // Unlike the GCM library, whose receiver also sets the broadcast's result code to
        // RESULT_OK after starting the service, no result is set here.
        context.startService(serviceIntent);
    }

    /**
     * Returns the full class name of the service that handles the broadcasts; by default
     * the class GCMIntentService in the app's package.
     */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }

}
