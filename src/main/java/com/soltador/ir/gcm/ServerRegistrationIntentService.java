package com.soltador.ir.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.soltador.ir.Config;

/**
 * Intent service used to register to the server on a background thread.
 * <ul>
 * <li>If the device is not already registered, does so.</li>
 * <li>If the device is already registered, simply re-registers it on the
 * server</li>
 * </ul>
 */
public class ServerRegistrationIntentService extends IntentService {

    public static final String ACTION_REGISTER = "com.soltador.ir.gcm.ACTION_REGISTER";

    // this object guards the wake lock shared by the callers and the service
    private final static Object LOCK = ServerRegistrationIntentService.class;

    private static PowerManager.WakeLock sWakeLock;

    public ServerRegistrationIntentService() {
        super("ServerRegistrationIntentService");
    }

    /**
     * Start this service only through this method. The wake lock is acquired here and released
     * once for each intent handled.
     */
    public static void runIntentInServiceWithWakeLock(Context context, Intent intent) {
        synchronized (LOCK) {
            // The lock is created lazily under LOCK, so concurrent first callers share a single
            // wake lock.
            if (sWakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ServerRegistrationIntentService.class.getName());
            }
        }
        // Acquired before startService, so the device stays awake until onHandleIntent finishes.
        // The lock is reference-counted, so each acquire needs exactly one release.
        sWakeLock.acquire();
        // Makes the intent explicit for this service, whatever component it was built for.
        intent.setClassName(context, ServerRegistrationIntentService.class.getName());
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        try {

            if (ACTION_REGISTER.equals(action)) {

                GCMRegistrar.checkDevice(this);

                String registrationId = GCMRegistrar.getRegistrationId(this);

                // An empty ID means there is no GCM registration yet. After registration,
                // GCMIntentService.onRegistered does the server step.
                if (TextUtils.isEmpty(registrationId)) {
                    // Registers the device with GCM.
                    GCMRegistrar.register(this, Config.GCM_SENDER_ID);
                } else {
                    // Device is already registered on GCM, check server.
                    if (GCMRegistrar.isRegisteredOnServer(this)) {
                        Log.i("skf", "Already registered on the GCM server");
                    }
                    // The device is registered with the server even when it is already marked
                    // registered, so the server gets the current ID and language.
                    boolean registered =
                            ServerUtilities.register(this, registrationId);
                    // All attempts to register with the app server failed,
                    // so unregister the device from GCM.
                    if (!registered) {
                        // Unregistering leads to GCMIntentService.onUnregistered, which ignores
                        // the callback unless the registered-on-server flag is set.
                        GCMRegistrar.unregister(this);
                    }
                }
            } else {
                // Any other action is rejected, and the finally block still releases the wake
                // lock.
                throw new IllegalArgumentException();
            }
        } finally {
            // Release the power lock, so phone can get back to sleep.
            // The lock is reference-counted by default, so multiple
            // messages are ok.
            synchronized (LOCK) {
                sWakeLock.release();
            }
        }
    }

}
