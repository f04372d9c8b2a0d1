/*
 * Stand-in for the outside GCM client library (com.google.android.gcm), for this project,
 * written from the app's calls. It is not Google's code.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Static helpers to register the device for push messages and to keep the registration state.
 * <p>
 * The stand-in also plays Google's service: {@link #register} hands out a new registration id
 * and {@link #unregister} withdraws it, each answered by a REGISTRATION broadcast to the app's
 * own package. The registration id and the registered-on-server flag are kept in the app's
 * SharedPreferences file {@value #PREFERENCES}.
 */
public final class GCMRegistrar {

    /** Action of the broadcast carrying a registration result. */
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    /** Action of the broadcast carrying a push message. */
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** Extra with the new registration id. */
    static final String EXTRA_REGISTRATION_ID = "registration_id";

    /** Extra present when the device was unregistered; its value is the package name. */
    static final String EXTRA_UNREGISTERED = "unregistered";

    /** Extra with an error id. */
    static final String EXTRA_ERROR = "error";

    /** The only error id that counts as recoverable. */
    static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_ON_SERVER = "registered_on_server";

    private GCMRegistrar() {
    }

    /**
     * Checks that the device can use push messages. Does nothing in the stand-in.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * Returns the stored registration id, or "" when the device is not registered.
     */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(KEY_REGISTRATION_ID, "");
    }

    /**
     * Asks for a registration id. The answer arrives later as a REGISTRATION broadcast with the
     * extra "registration_id"; here it is a new random id.
     *
     * @throws IllegalArgumentException when no sender id is given.
     */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender id");
        }
        String registrationId = "stand-in-" + UUID.randomUUID();
        sendRegistrationBroadcast(context, EXTRA_REGISTRATION_ID, registrationId);
    }

    /**
     * Withdraws the registration. The answer arrives later as a REGISTRATION broadcast with the
     * extra "unregistered".
     */
    public static void unregister(Context context) {
        sendRegistrationBroadcast(context, EXTRA_UNREGISTERED, context.getPackageName());
    }

    /**
     * Returns whether the app marked the current registration as known to its own server.
     */
    public static boolean isRegisteredOnServer(Context context) {
        // The flag here never expires, whereas the GCM library keeps an expiry time with it and
        // reports false once that time has passed.
        return preferences(context).getBoolean(KEY_ON_SERVER, false);
    }

    /**
     * Marks whether the current registration is known to the app's own server.
     */
    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
    }

    /**
     * Releases what the library holds for the given context. Does nothing in the stand-in,
     * which holds nothing.
     */
    public static void onDestroy(Context context) {
    }

    /**
     * Stores the registration id; "" clears it. Called by {@link GCMBaseIntentService}.
     */
    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
    }

    private static void sendRegistrationBroadcast(Context context, String extra, String value) {
        Intent intent = new Intent(ACTION_REGISTRATION)
                .setPackage(context.getPackageName())
                .putExtra(extra, value);
        context.sendBroadcast(intent);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

}
