/*
 * Drives the app under Robolectric for the tests and the start. Its static block points the app's
 * server URLs at DataServer before anything reads them. runStartedServices takes services the app
 * has started, builds each one, runs its work on the service's own looper, then destroys it.
 * waitFor and settle repeat that together with idling the main looper, polling a condition or a
 * quiet period. Every run intent is logged for ranServices.
 */
package com.soltador.ir;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import com.soltador.ir.service.SKFDownloaderIntentService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stub.DataServer;

/**
 * Plays the host's part for the tests and the start: it points Config at the data and push
 * server stand-in, runs the services the app starts as Android would, and waits for the
 * app's background work.
 */
public final class AppHost {

    static {
        // Config reads these once, so the stand-in runs for the whole JVM.
        if (System.getProperty("ir.data.base.url") == null) {
            // The server's port is read from the start call, so the URLs follow whatever port it
            // runs on.
            int port = DataServer.start(0);
            System.setProperty("ir.data.base.url", "http://127.0.0.1:" + port + "/app/company/");
            System.setProperty("ir.gcm.server.url", "http://127.0.0.1:" + port + "/push");
        }
    }

    /** Every service intent run so far, in order. */
    private static final List<Intent> sRanServices = new ArrayList<Intent>();

    /**
     * Only static helpers; no instances.
     */
    private AppHost() {
    }

    /** Makes sure the stand-in runs and Config points at it; call before the app starts. */
    public static void init() {
    }

    /** The service intents run so far, in order. */
    public static List<Intent> ranServices() {
        // Returns a copy, so callers cannot change the log.
        return new ArrayList<Intent>(sRanServices);
    }

    /** Syncs the data from the stand-in, as MainActivity.onResume has it done. */
    public static void syncData() {
        SKFDownloaderIntentService.runIntentInServiceWithWakeLock(RuntimeEnvironment.getApplication(),
                new Intent(SKFDownloaderIntentService.ACTION_SYNC_DATA_IF_NEEDED));
        runStartedServices();
    }

    /** Runs the services started so far, and those they start, each to its end. */
    public static int runStartedServices() {
        int count = 0;
        Intent intent;
        // Idles first so services started by pending main-thread work are also found.
        shadowOf(Looper.getMainLooper()).idle();
        // A service that starts another adds a new intent to the queue, so the loop keeps going
        // until none remain.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            runService(intent);
            shadowOf(Looper.getMainLooper()).idle();
            count++;
        }
        return count;
    }

    /** Creates the service the intent names, hands it the intent and waits for its work. */
    public static void runService(Intent intent) {
        Class<? extends Service> serviceClass;
        try {
            serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ServiceController<? extends Service> controller =
                Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        // The service's work runs on its own looper, read from its private field; idling it runs
        // the handled intent before destroy.
        Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(looper).idle();
        controller.destroy();
        sRanServices.add(intent);
    }

    /**
     * Lets the app work (main looper, started services, loaders and tasks on their threads) until
     * the condition holds; fails after the timeout.
     */
    public static void waitFor(Callable<Boolean> condition, long timeoutMillis) {
        // The condition is checked before the deadline, so it still passes when it first holds on
        // the last round.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            try {
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                // The sleep gives loaders and AsyncTasks on their own threads time to advance
                // between rounds.
                Thread.sleep(20);
            } catch (AssertionError e) {
                // Rethrown as is, so a timeout is not wrapped inside another AssertionError.
                throw e;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app work until it has been quiet for a while, at most the given time. */
    public static void settle(long timeoutMillis) {
        // A one-slot array, so the anonymous Callable can reset it.
        final long[] quietSince = {System.currentTimeMillis()};
        try {
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Any service run or pending main-looper work restarts the quiet period.
                    if (runStartedServices() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) {
                        quietSince[0] = System.currentTimeMillis();
                    }
                    // For example, if the last service runs at t=0 and nothing else happens, this
                    // turns true on the first round after t=1500 ms.
                    return System.currentTimeMillis() - quietSince[0] > 1500;
                }
            }, timeoutMillis);
        } catch (AssertionError e) {
            // still busy (the ticker repeats): what has arrived so far is shown
        }
    }
}
