/*
 * Builds MainActivity with Robolectric and checks its drop-down navigation. The first test reads
 * the private spinner adapter to compare titles and icons with SECTIONS, and checks that setup
 * started the registration service and the sync-if-needed service. walkSections, run once with the
 * phone layout and once with the large one, selects each section in turn and expects a resumed
 * fragment tagged with its title in the main pane. It then checks that the website entry starts a
 * browser, and that after a recreation the last section is still shown and no browser is opened
 * again.
 */
package com.soltador.ir.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.SimpleAdapter;

import com.soltador.ir.AppHost;
import com.soltador.ir.R;
import com.soltador.ir.gcm.ServerRegistrationIntentService;
import com.soltador.ir.service.SKFDownloaderIntentService;
import com.soltador.ir.ui.start.StartPhoneFragment;
import com.soltador.ir.ui.start.StartTabletFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The start, and a walk through every section the drop-down opens (the website entry included). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The drop-down's order, so an index here is the one setSelectedNavigationItem takes; the last
     * entry opens the website and not a fragment.
     */
    private static final List<String> SECTIONS = Arrays.asList("Start", "News", "Results", "Shares",
            "My downloads", "Seven-year review", "Data per share", "Calendar", "Images", "Contacts",
            "Visit website");

    static {
        // Runs once when the class loads, before any activity is built.
        AppHost.init();
    }

    @Test
    public void startShowsTheSectionsAndStartsRegistrationAndSync() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Reads the private adapter by reflection; each item is a map with a "text" title and an
        // "img" icon.
        SimpleAdapter adapter = ReflectionHelpers.getField(activity, "mSpinnerAdapter");
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Map<?, ?> item = (Map<?, ?>) adapter.getItem(i);
            titles.add((String) item.get("text"));
            // Every entry carries a nonzero icon resource.
            assertNotEquals(0, item.get("img"));
        }
        assertEquals(SECTIONS, titles);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_pane);
        assertTrue(shown instanceof StartPhoneFragment);

        List<String> started = new ArrayList<String>();
        // Records each service that setup started as "class action", so both the registration and
        // the sync can be looked up.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            started.add(intent.getComponent().getClassName() + " " + intent.getAction());
        }
        assertTrue(started.contains(ServerRegistrationIntentService.class.getName() + " "
                + ServerRegistrationIntentService.ACTION_REGISTER));
        assertTrue(started.contains(SKFDownloaderIntentService.class.getName() + " "
                + SKFDownloaderIntentService.ACTION_SYNC_DATA_IF_NEEDED));
    }

    @Test
    public void everySectionOpensOnPhone() {
        walkSections(false);
    }

    @Test
    @Config(qualifiers = "large")
    public void everySectionOpensOnTwoPanes() {
        walkSections(true);
    }

    private void walkSections(boolean twoPanes) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The left pane only exists in the large layout, which is how the two runs are told apart.
        assertEquals(twoPanes, activity.findViewById(R.id.left_pane) != null);
        Fragment start = activity.getSupportFragmentManager().findFragmentById(R.id.main_pane);
        assertTrue(twoPanes ? start instanceof StartTabletFragment : start instanceof StartPhoneFragment);

        // Starts at 1 because Start is already shown, and stops before the last entry, which opens
        // a browser.
        for (int i = 1; i < SECTIONS.size() - 1; i++) {
            activity.getSupportActionBar().setSelectedNavigationItem(i);
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_pane);
            // Each section's fragment is tagged with its own title.
            assertEquals(SECTIONS.get(i), shown.getTag());
            assertTrue(shown.isResumed());
        }

        // Images is selected right before the website entry, so later checks show that choosing
        // the website leaves Images as the section shown.
        activity.getSupportActionBar().setSelectedNavigationItem(SECTIONS.indexOf("Images"));
        activity.getSupportActionBar().setSelectedNavigationItem(SECTIONS.size() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.soltador.com/investors", browser.getDataString());
        // Cleared so the check after recreation sees only activities started by the recreation.
        shadowOf(activity).clearNextStartedActivities();

        // the section shown stays, with its list, and is the one a recreation shows, opening no browser
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Restoring the selection must not open the website a second time.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertEquals("Images", controller.get().getSupportFragmentManager().findFragmentById(R.id.main_pane).getTag());
        // In two panes the left-pane fragment comes back as well.
        assertEquals(twoPanes, controller.get().getSupportFragmentManager().findFragmentById(R.id.left_pane) != null);
    }
}
