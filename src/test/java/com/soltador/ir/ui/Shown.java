/*
 * Helpers the UI tests share for reading what a screen displays: the titles in the main pane's
 * list, the HTML last handed to a WebView, and the ACTION_VIEW intent that opens a downloaded
 * file. Each waiting helper polls through AppHost.waitFor for up to 10000 ms and reads the views
 * again on every try, because fragments and adapters can be replaced while data loads. list and
 * html keep what they find in a one-element array so the lambda can set it, and they return the
 * value seen on the last poll.
 */
package com.soltador.ir.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.soltador.ir.AppHost;
import com.soltador.ir.R;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the news, results and download screens show, for the tests. */
public final class Shown {

    /** Checks the tab (unless 0), then waits until the main pane's list shows these titles in order. */
    public static ListFragment list(MainActivity activity, int tab, String... titles) {
        if (tab != 0) {
            ((RadioGroup) activity.findViewById(R.id.radioGroup)).check(tab);
        }
        List<String> expected = Arrays.asList(titles);
        ListFragment[] list = {null};
        AppHost.waitFor(() -> {
            // The fragment is looked up on every poll because a tab change can put a new fragment
            // in main_pane; a fragment whose view is not yet created does not count.
            list[0] = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_pane);
            return list[0] != null && list[0].getView() != null && expected.equals(titles(list[0]));
        }, 10000);
        return list[0];
    }

    /** The titles of the list's rows, in order. */
    public static List<String> titles(ListFragment list) {
        ListAdapter adapter = list.getListAdapter();
        List<String> titles = new ArrayList<String>();
        // A null adapter, as before data arrives, gives an empty list instead of failing, so list
        // keeps waiting.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list.getListView());
            titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Waits until the activity's WebView has been given a page with this headline; returns the page. */
    public static String html(Activity activity, String headline) {
        String[] html = {null};
        AppHost.waitFor(() -> {
            WebView webView = (WebView) activity.findViewById(R.id.webView);
            // A WebView not yet inflated, or not yet given data, counts as an empty page, so
            // contains fails and the wait goes on.
            html[0] = webView == null || shadowOf(webView).getLastLoadDataWithBaseURL() == null ? ""
                    : shadowOf(webView).getLastLoadDataWithBaseURL().data;
            return html[0].contains(headline);
        }, 10000);
        return html[0];
    }

    /** Waits until the activity opens the downloaded file (ACTION_VIEW) with the mimetype. */
    public static void opens(Activity activity, String name, String mimetype) {
        Intent[] view = {null};
        AppHost.waitFor(() -> (view[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals(Uri.fromFile(new File(downloads(), name)), view[0].getData());
        assertEquals(mimetype, view[0].getType());
    }

    public static File downloads() {
        return FileDownloadProgressDialogFragment.getDownloadDirectory(RuntimeEnvironment.getApplication());
    }
}
