/*
 * Tests push registration, incoming push messages and language changes against DataServer. Each
 * test starts MainActivity or sends a broadcast, then lets AppHost run the services this starts.
 * It then checks what DataServer recorded, what GCMRegistrar stored, the notifications posted and
 * the fragment a notification opens. The refusal switch is reset after each test, so a test that
 * refuses registrations does not affect the next.
 */
package com.soltador.ir.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.RadioGroup;

import com.google.android.gcm.GCMRegistrar;
import com.soltador.ir.AppHost;
import com.soltador.ir.R;
import com.soltador.ir.content.entities.NewsItem;
import com.soltador.ir.ui.MainActivity;
import com.soltador.ir.ui.news.NewsListFragment;
import com.soltador.ir.ui.results.ResultsListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.Callable;

import stub.DataServer;

/** Push registration, push messages and language changes. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    static {
        // Runs before any test so the server URLs are set before the app reads them.
        AppHost.init();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void acceptRegistrations() {
        DataServer.refuseRegistrations(false);
    }

    @Test
    public void startRegistersWithGcmAndThePushServer() {
        // Starting the activity is what triggers GCM and server registration; waitForRegistration
        // runs the started services.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForRegistration("en");
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));

        // With an id already held, the service registers with the server again.
        int before = DataServer.registrations().size();
        ServerRegistrationIntentService.runIntentInServiceWithWakeLock(app,
                new Intent(ServerRegistrationIntentService.ACTION_REGISTER));
        AppHost.runStartedServices();
        // Exactly one new registration line shows that the service sent the held id again, without
        // a new GCM registration.
        assertEquals(before + 1, DataServer.registrations().size());
    }

    @Test
    public void languageChangeRegistersAgainWithTheNewLanguage() {
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForRegistration("en");

        // Switching the resource qualifiers changes the locale the app sees, and the broadcast
        // tells it so.
        RuntimeEnvironment.setQualifiers("sv");
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        waitForRegistration("sv");
    }

    @Test
    public void refusedRegistrationUnregistersFromGcmAndIgnoresTheCallback() {
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForRegistration("en");
        // Cleared so the app treats the device as not yet registered on the server.
        GCMRegistrar.setRegisteredOnServer(app, false);
        DataServer.refuseRegistrations(true);
        int before = DataServer.registrations().size();

        Intent intent = new Intent(ServerRegistrationIntentService.ACTION_REGISTER);
        ServerRegistrationIntentService.runIntentInServiceWithWakeLock(app, intent);
        // The intent queued by the start is dropped, so the service runs only below, on a thread
        // marked as interrupted.
        shadowOf(app).clearStartedServices();
        ServerRegistrationIntentService service =
                Robolectric.buildService(ServerRegistrationIntentService.class).create().get();
        // The back-off sleep between attempts ends at once on an interrupted thread.
        Thread.currentThread().interrupt();
        try {
            service.onHandleIntent(intent);
        } finally {
            // Clears the flag so the interrupt cannot leak into later steps or tests.
            Thread.interrupted();
        }
        // Runs what the refusal started, which includes the GCM unregistration whose callback is
        // checked below.
        AppHost.runStartedServices();

        // An empty id shows the device was unregistered from GCM.
        assertEquals("", GCMRegistrar.getRegistrationId(app));
        assertEquals(before, DataServer.registrations().size());
        assertTrue(ShadowLog.getLogsForTag(GCMIntentService.class.getName()).toString()
                .contains("Ignoring unregister callback"));
    }

    @Test
    public void messageSyncsNewsAndItsNotificationOpensTheSectionItNames() {
        sendMessage("results/annual", "Annual report published");
        // waitFor also runs the services the message started, which includes the news sync that
        // comes before the notification.
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(notificationManager()).getAllNotifications().isEmpty();
            }
        }, 10000);
        Cursor news = app.getContentResolver().query(NewsItem.URI, null, null, null, null);
        assertTrue(news.getCount() > 0);
        news.close();

        Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);
        assertEquals("Annual report published", notification.tickerText.toString());
        assertEquals(app.getString(R.string.app_name),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Annual report published",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The intent the notification would open, read from its PendingIntent.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, tapped).setup();
        Fragment shown = controller.get().getSupportFragmentManager().findFragmentById(R.id.main_pane);
        assertTrue(shown instanceof ResultsListFragment);
        RadioGroup tabs = (RadioGroup) shown.getView().findViewById(R.id.radioGroup);
        assertEquals(R.id.tabAnnual, tabs.getCheckedRadioButtonId());

        // Any other value opens the news section, also in the running activity.
        controller.newIntent(new Intent(tapped).putExtra("KEY_NAVIGATE", "news"));
        // Idling runs the fragment change that handling the new intent queued.
        shadowOf(Looper.getMainLooper()).idle();
        shown = controller.get().getSupportFragmentManager().findFragmentById(R.id.main_pane);
        assertTrue(shown instanceof NewsListFragment);
    }

    @Test
    public void messageWithoutNavigateStartsNothing() {
        sendMessage(null, "Annual report published");
        // The broadcast starts one service, which handles the message. With no navigate value it
        // starts no further service and posts nothing.
        AppHost.runService(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
    }

    /**
     * Targeting the package delivers the broadcast to the app's own receiver, as GCM would.
     */
    private void sendMessage(String navigate, String message) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(app.getPackageName())
                .putExtra("navigate", navigate)
                .putExtra("message", message));
        // Idle so the receiver runs, and the service it starts is queued before the caller goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Waits until the push server holds this device's id with the language. */
    private void waitForRegistration(String language) {
        // %s is filled with the current registration id, giving the exact line DataServer must
        // have recorded for that language.
        final String line = "device_token=%s&language=" + language + "&app_id=com.soltador.ir";
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String id = GCMRegistrar.getRegistrationId(app);
                List<String> registrations = DataServer.registrations();
                // Fails until the app holds an id and DataServer has recorded it with this
                // language.
                return !id.isEmpty() && registrations.contains(String.format(line, id));
            }
        }, 10000);
        // Also fails if the wait ended without an id.
        assertFalse(GCMRegistrar.getRegistrationId(app).isEmpty());
    }
}
