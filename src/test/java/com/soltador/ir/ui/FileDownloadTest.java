/*
 * Checks how a news item's files open from NewsDetailsActivity. newsDetails syncs, opens the
 * item's details and waits until the expected number of file rows are shown, and row() finds a row
 * by the end of its location tag. An HTML file goes straight to a browser intent with no dialog. A
 * PDF shows a progress dialog, is saved under Shown.downloads() and is then opened, after which My
 * downloads in MainActivity lists only finished files and opens them too. The second test runs
 * FileDownloadProgressDialogFragment on a missing file and expects a toast, no activity and an
 * empty downloads folder.
 */
package com.soltador.ir.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltador.ir.AppHost;
import com.soltador.ir.R;
import com.soltador.ir.content.entities.NewsItem;
import com.soltador.ir.ui.news.NewsDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** A news item's file downloaded and opened, then listed in My downloads and opened there. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloadTest {

    static {
        // Runs once when the class loads, before either test syncs.
        AppHost.init();
    }

    @Test
    public void aFileIsDownloadedAndOpenedThenListedInMyDownloads() throws Exception {
        // News item 4 is expected to show three file rows.
        NewsDetailsActivity details = newsDetails(4, 3);
        // The webcast file opens as a view intent on its own location, with no download dialog.
        row(details, "webcast.html").performClick();
        Intent browser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(row(details, "webcast.html").getTag(R.id.file_location), browser.getDataString());
        assertNull(ShadowDialog.getLatestDialog());

        row(details, "report.pdf").performClick();
        // Idling the main looper lets the download dialog appear before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // The progress dialog's message is the file's name.
        assertEquals("report.pdf", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        Shown.opens(details, "report.pdf", "application/pdf");
        // The progress fragment is gone once the download has finished.
        assertNull(details.getSupportFragmentManager().findFragmentByTag("FileDownloadProgressDialogFragment"));
        // The saved file must match the stub server's copy byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/report.pdf").toPath()),
                Files.readAllBytes(new File(Shown.downloads(), "report.pdf").toPath()));

        // a download not yet complete is a hidden file: not listed
        assertTrue(new File(Shown.downloads(), ".download1.tmp").createNewFile());
        // A fresh MainActivity; navigation item 4 is My downloads.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getSupportActionBar().setSelectedNavigationItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        ListFragment list = (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_pane);
        // Only report.pdf is counted: the hidden .download1.tmp made above is left out of the
        // list.
        assertEquals(1, list.getListAdapter().getCount());
        View item = list.getListAdapter().getView(0, null, list.getListView());
        assertEquals("report.pdf", ((TextView) item.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("0.6 KB", ((TextView) item.findViewById(android.R.id.text2)).getText().toString());
        // Tapping the listed file opens it just as the details screen did.
        list.getListView().performItemClick(item, 0, 0);
        Shown.opens(main, "report.pdf", "application/pdf");
    }

    @Test
    public void aFailedDownloadLeavesNoFileAndOpensNothing() {
        // News item 1 is expected to show two file rows.
        NewsDetailsActivity details = newsDetails(1, 2);
        Bundle arguments = new Bundle();
        String location = (String) row(details, "report.pdf").getTag(R.id.file_location);
        // Keeps the server address of a real row but swaps in a file name the server doesn't have.
        arguments.putString("URL_KEY", location.replace("report.pdf", "missing.pdf"));
        arguments.putString("FILENAME_KEY", "missing.pdf");
        arguments.putString("MIMETYPE_KEY", "application/pdf");
        FileDownloadProgressDialogFragment dialog = new FileDownloadProgressDialogFragment();
        dialog.setArguments(arguments);
        // The fragment is shown directly under the tag "download" so the wait below can tell when
        // it has dismissed itself.
        dialog.show(details.getSupportFragmentManager(), "download");
        // Waits up to 10000 ms for the fragment to remove itself after the failure.
        AppHost.waitFor(() -> details.getSupportFragmentManager().findFragmentByTag("download") == null, 10000);
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(details).getNextStartedActivity());
        // The failed download leaves nothing behind, not even a temporary file.
        assertEquals(0, Shown.downloads().list().length);
    }

    /** The news item's details, opened as MainActivity opens them, once its files are listed. */
    private static NewsDetailsActivity newsDetails(long id, int files) {
        // Syncing first makes sure the news item and its file rows exist before the details open.
        AppHost.syncData();
        Intent intent = new Intent().setData(ContentUris.withAppendedId(NewsItem.URI, id));
        NewsDetailsActivity details = Robolectric.buildActivity(NewsDetailsActivity.class, intent).setup().get();
        ViewGroup container = (ViewGroup) details.findViewById(R.id.fileContainer);
        // File rows are added after setup, so the wait blocks until all of them are in the
        // container.
        AppHost.waitFor(() -> container.getChildCount() == files, 10000);
        return details;
    }

    private static View row(NewsDetailsActivity details, String name) {
        ViewGroup container = (ViewGroup) details.findViewById(R.id.fileContainer);
        for (int i = 0; i < container.getChildCount(); i++) {
            // Matching "/" plus the name at the end of the location means a name that only ends
            // the same way does not match.
            if (((String) container.getChildAt(i).getTag(R.id.file_location)).endsWith("/" + name)) {
                return container.getChildAt(i);
            }
        }
        // Fails the test rather than returning null when no row has that file.
        throw new AssertionError("no file row " + name);
    }
}
