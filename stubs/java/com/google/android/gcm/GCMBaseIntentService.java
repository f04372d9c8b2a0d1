/*
 * Stand-in for the outside GCM client library (com.google.android.gcm), for this project,
 * written from the app's calls. It is not Google's code.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Base for the app's service that handles the intents {@link GCMBroadcastReceiver} passes on.
 * <ul>
 * <li>REGISTRATION with "registration_id": the id is stored, then
 * {@link #onRegistered} is called.</li>
 * <li>REGISTRATION with "unregistered": the stored id is cleared, then {@link #onUnregistered}
 * is called with the old id.</li>
 * <li>REGISTRATION with "error": {@link #onRecoverableError} for SERVICE_NOT_AVAILABLE,
 * {@link #onError} otherwise.</li>
 * <li>RECEIVE: {@link #onMessage}.</li>
 * </ul>
 * Each intent is handled on the IntentService worker thread; other intents are ignored.
 */
public abstract class GCMBaseIntentService extends IntentService {

    /**
     * @param senderIds the sender ids the app registers with; the stand-in does not use them.
     */
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            handleRegistration(intent);
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            // Every RECEIVE intent goes to onMessage here; the real library sends one whose
            // message_type is deleted_messages to onDeletedMessages instead, and releases its wake
            // lock after each intent, which this stub never holds.
            onMessage(this, intent);
        }
    }

    private void handleRegistration(Intent intent) {
        String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
        if (registrationId != null) {
            GCMRegistrar.setRegistrationId(this, registrationId);
            onRegistered(this, registrationId);
        } else if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED)) {
            String oldRegistrationId = GCMRegistrar.getRegistrationId(this);
            GCMRegistrar.setRegistrationId(this, "");
            onUnregistered(this, oldRegistrationId);
        } else if (error != null) {
            if (GCMRegistrar.ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
                // The stand-in never retries, whatever the answer.
                onRecoverableError(this, error);
            } else {
                onError(this, error);
            }
        }
    }

    /**
     * Called after the device got a registration id, which is already stored.
     */
    protected abstract void onRegistered(Context context, String registrationId);

    /**
     * Called after the device was unregistered, with the id it had.
     */
    protected abstract void onUnregistered(Context context, String registrationId);

    /**
     * Called for each push message; its data is in the intent's extras.
     */
    protected abstract void onMessage(Context context, Intent intent);

    /**
     * Called for a registration error that cannot be recovered from.
     */
    protected abstract void onError(Context context, String errorId);

    /**
     * Called for the recoverable error SERVICE_NOT_AVAILABLE.
     *
     * @return whether the operation should be retried; true by default.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

}
