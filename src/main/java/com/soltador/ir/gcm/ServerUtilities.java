package com.soltador.ir.gcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.soltador.ir.Config;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Helper class used to register the device with the push server.
 */
public final class ServerUtilities {

    private static final String TAG = ServerUtilities.class.getName();

    /**
     * Number of retry attempts to register the device with the server.
     */
    private static final int MAX_ATTEMPTS = 5;

    /**
     * Base time in milliseconds of the exponential backoff used to retry the
     * registration.
     */
    private static final int BACKOFF_MILLIS = 2000;

    /**
     * Random instance.
     */
    private static final Random sRandom = new Random();

    /**
     * Register this account/device pair within the server.
     *
     * @return whether the registration succeeded or not.
     */
    public static boolean register(final Context context, final String registrationId) {

        Log.i(TAG, "registering device (regId = " + registrationId + ")");
        // Any locale language other than "sv" is sent to the server as "en".
        String language = context.getResources().getConfiguration().locale.getLanguage();
        if ("sv".equals(language)) {
            language = "sv";
        } else {
            language = "en";
        }
        String serverUrl = Config.GCM_SERVER_URL + "/register.php";
        Map<String, String> params = new HashMap<String, String>();
        params.put("device_token", registrationId);
        params.put("language", language);
        params.put("app_id", "com.soltador.ir");

        // The random jitter is 0 to 999 ms. With a start of 2500, the waits after failures one to
        // four are 2500, 5000, 10000 and 20000 ms, so the thread can block for up to about 45 s.
        // Call this method off the main thread.
        long backoff = BACKOFF_MILLIS + sRandom.nextInt(1000);

        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            Log.v(TAG, "Attempt #" + i + " to register");
            try {
                sendGetRequest(serverUrl, params);
                // The flag is set only after an HTTP 200, and GCMIntentService.onUnregistered
                // reads it.
                GCMRegistrar.setRegisteredOnServer(context, true);
                return true;
            } catch (IOException e) {
                // Retry on any error.
                Log.e(TAG, "Failed to register on attempt " + i, e);
                // There is no sleep after the last failed attempt.
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Log.v(TAG, "Sleeping for " + backoff + " ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Interrupted - exit.
                    Log.d(TAG, "Thread interrupted: abort remaining retries!");
                    // Restores the interrupt status so the caller can still see it.
                    Thread.currentThread().interrupt();
                    return false;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
        return false;
    }

    /**
     * Only logs the unregistration; the server is not contacted.
     */
    static void unregister(final Context context, final String regId) {
        Log.i(TAG, "unregistering device (regId = " + regId + ")");
    }

    /**
     * Issue a GET request to the server.
     *
     * @param endpoint request address.
     * @param params   request parameters.
     * @throws java.io.IOException propagated from the request.
     */
    private static void sendGetRequest(String endpoint, Map<String, String> params) throws IOException {
        // Parameter order follows HashMap iteration and is not fixed, e.g.
        // register.php?language=en&app_id=com.soltador.ir&device_token=... in any order.
        StringBuilder urlStringBuilder = new StringBuilder(endpoint);
        urlStringBuilder.append('?');

        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            urlStringBuilder.append(param.getKey()).append('=').append(param.getValue());
            if (iterator.hasNext()) {
                urlStringBuilder.append('&');
            }
        }
        String urlString = urlStringBuilder.toString();
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            // This unchecked exception is not caught by register, so it ends the retries
            // immediately, unlike an IOException.
            throw new IllegalArgumentException("invalid url: " + urlString);
        }
        Log.v(TAG, "Sending request: " + urlString);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            // Only the status code is checked. Any other code becomes an IOException, which
            // register retries.
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Request failed with error code "
                        + responseCode);
            }
        } finally {
            if (conn != null) {
                // Runs whether the request succeeded or failed.
                conn.disconnect();
            }
        }
    }

}
