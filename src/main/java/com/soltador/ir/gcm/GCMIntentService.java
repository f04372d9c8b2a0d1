/*
 * Handles GCM callbacks on the library's background service. A new registration id is sent to the
 * push server through ServerUtilities. An incoming message that carries both "navigate" and
 * "message" extras is turned into a sync-and-notify request for SKFDownloaderIntentService. Errors
 * are only logged, and the decision to retry a recoverable error is left to the base class.
 */
package com.soltador.ir.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.soltador.ir.Config;
import com.soltador.ir.service.SKFDownloaderIntentService;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = GCMIntentService.class.getName();

    /**
     * Uses Config.GCM_SENDER_ID, the sender ID ServerRegistrationIntentService registers with.
     */
    public GCMIntentService() {
        super(Config.GCM_SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId=" + registrationId);
        // register blocks while it retries, up to five attempts, with sleeps starting at about
        // 2000 to 2999 ms and doubling each time. Its boolean result is not used here.
        ServerUtilities.register(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
        // The flag is set by ServerUtilities.register after a successful request.
        // ServerUtilities.unregister only writes a log line.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            ServerUtilities.unregister(context, registrationId);
        } else {
            // This callback results from the call to unregister made by
            // ServerRegistrationIntentService when the registration to the server failed.
            Log.d(TAG, "Ignoring unregister callback");
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {

        String navigate = intent.getStringExtra("navigate");

        String message = intent.getStringExtra("message");

        // If either extra is missing, the message is dropped without any log.
        if (navigate != null && message != null) {
            Intent syncAndNotifyIntent = new Intent(SKFDownloaderIntentService.ACTION_SYNC_NEWS_AND_NOTIFY);
            syncAndNotifyIntent.putExtra(SKFDownloaderIntentService.KEY_NAVIGATE, navigate);
            syncAndNotifyIntent.putExtra(SKFDownloaderIntentService.KEY_MESSAGE, message);

            // The downloader service is started under a wake lock, so the device stays awake until
            // the sync runs.
            SKFDownloaderIntentService.runIntentInServiceWithWakeLock(this, syncAndNotifyIntent);
        }
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.e(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.w(TAG, "Received recoverable error: " + errorId);
        // The base class result decides whether GCM retries the operation.
        return super.onRecoverableError(context, errorId);
    }

}
