/*
 * Downloads one file behind a progress dialog and then opens it. onCreate reads the arguments and
 * starts DownloadTask. The task streams the HTTP body into a temporary file and reports (max,
 * progress) pairs. Those pairs are kept in mMax and mProgress and also pushed to the dialog when
 * one is shown. On success the task renames the file into place, makes it readable to all and
 * records its mimetype in the "downloads" preferences, which openFile later reads. Retaining the
 * instance and clearing the dismiss message in onDestroyView keep the download alive across
 * rotation; onDestroy cancels it.
 */
package com.soltador.ir.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * Downloads a file into the download folder behind a progress dialog, then opens it. Arguments:
 * "URL_KEY", "FILENAME_KEY", "MIMETYPE_KEY" and "FILESIZE_KEY", a Long or a String that may be
 * null; without a size the response's content length is used. Cancelling the dialog stops the
 * download.
 */
public class FileDownloadProgressDialogFragment extends SherlockDialogFragment {

    /**
     * Callers must put the arguments under these literal names, since the constants are private.
     */
    private static final String URL_KEY = "URL_KEY";
    private static final String FILENAME_KEY = "FILENAME_KEY";
    private static final String MIMETYPE_KEY = "MIMETYPE_KEY";
    private static final String FILESIZE_KEY = "FILESIZE_KEY";

    /**
     * Maps the name of each downloaded file to the mimetype it was downloaded with.
     */
    private static final String PREFERENCE_FILE = "downloads";
    /**
     * Each read fills at most 8 KiB and publishes one progress update.
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * Holds the application context, which outlives the activity, so the task can still use it
     * after a rotation.
     */
    private Context mContext;
    private String mUrl;
    private File mFile;
    private String mMimetype;
    /**
     * 0 means the size is unknown, and the response's content length is used instead.
     */
    private long mFileSize;
    private DownloadTask mDownloadTask;

    // Kept here so a dialog created again after rotation shows the same progress
    private int mMax;
    private int mProgress;

    /**
     * The one folder downloads are kept in, also listed by MyDownloadsFragment.
     */
    public static File getDownloadDirectory(Context context) {
        // Returns null when external storage cannot be used, which selects the internal fallback
        // below.
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null) {
            // No external storage (or, before API 19, no permission to write it): a folder of its
            // own, as getFilesDir() also holds the image files. Viewer apps must be able to enter
            // it to open a downloaded file.
            directory = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
            directory.mkdirs();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                // Executable for everyone, so other apps can enter the folder to reach a file by
                // path.
                directory.setExecutable(true, false);
            }
        }
        return directory;
    }

    /**
     * Opens a downloaded file with the mimetype it was downloaded with.
     */
    public static void openFile(Context context, File file) {
        // A file with no recorded name gives a null mimetype, and the intent then carries only the
        // file Uri.
        String mimetype = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
                .getString(file.getName(), null);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), mimetype);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No app found to open " + file.getName(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the download goes on across rotation; see onDestroyView.
        setRetainInstance(true);

        Bundle args = getArguments();
        mContext = getActivity().getApplicationContext();
        mUrl = args.getString(URL_KEY);
        // The same file name reuses the same path, so a later download replaces the earlier file
        // when it is renamed.
        mFile = new File(getDownloadDirectory(mContext), args.getString(FILENAME_KEY));
        mMimetype = args.getString(MIMETYPE_KEY);
        try {
            // A Long from news, a String from results; null or 0 leaves the size unknown.
            mFileSize = Long.parseLong(String.valueOf(args.get(FILESIZE_KEY)));
        } catch (NumberFormatException e) {
            mFileSize = 0;
        }
        // Seeds the bar before the first update; 0 makes the dialog indeterminate until the task
        // learns a size.
        mMax = (int) mFileSize;

        mDownloadTask = new DownloadTask();
        // onCreate runs once per retained instance, so a rotation does not start a second
        // download.
        mDownloadTask.execute();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(mFile.getName());
        progressDialog.setCanceledOnTouchOutside(false);
        // Restores the bar from the fields, so a dialog created again after rotation starts at the
        // current progress.
        updateProgress(progressDialog);
        return progressDialog;
    }

    @Override
    public void onDestroyView() {
        // The dialog of a retained fragment is dismissed with the view on rotation; its dismiss
        // message would then remove the fragment, and with it the download.
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reached when the dialog is cancelled, which removes this fragment, or when the host
        // finishes. A finished download is not affected.
        mDownloadTask.cancel(true);
    }

    private void updateProgress(ProgressDialog progressDialog) {
        // A missing content length arrives as -1, so any value of 0 or less shows a spinning bar
        // instead of a fixed scale.
        progressDialog.setIndeterminate(mMax <= 0);
        progressDialog.setMax(mMax);
        progressDialog.setProgress(mProgress);
    }

    /**
     * Downloads to a hidden file in the same folder and renames it only when complete, so no
     * partial file is left under the real name.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            File partFile = null;
            boolean downloadCompleted = false;

            HttpURLConnection urlConnection = null;
            InputStream in = null;
            OutputStream out = null;

            try {
                urlConnection = (HttpURLConnection) new URL(mUrl).openConnection();

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // The size from the arguments wins. Otherwise getContentLength is used: for
                    // example a 2048-byte body gives 2048, and a response without a length gives
                    // -1.
                    int size = mFileSize > 0 ? (int) mFileSize : urlConnection.getContentLength();
                    // Sent before any bytes are read, so the bar switches to the right scale right
                    // away.
                    publishProgress(size, 0);

                    // Unique, so a cancelled download still ending cannot touch a new one's file
                    partFile = File.createTempFile(".download", null, mFile.getParentFile());
                    in = urlConnection.getInputStream();
                    out = new FileOutputStream(partFile);

                    byte[] buffer = new byte[BUFFER_SIZE];
                    int bytesRead;
                    int total = 0;

                    // isCancelled is checked before each read, so cancel(true) from onDestroy
                    // stops the loop at the next buffer.
                    while (!isCancelled() && (bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                        total += bytesRead;
                        publishProgress(size, total);
                    }
                    // Closed before the rename so every written byte is in the file; the quiet
                    // close in finally then only repeats it.
                    out.close();

                    // A cancel after the last read or a failed rename leaves the result false. The
                    // temporary file is then deleted in finally, and mFile is not replaced.
                    downloadCompleted = !isCancelled() && partFile.renameTo(mFile);
                }
            } catch (IOException e) {
                // Non-200 responses skip the block above, so they also end up false and show the
                // failure toast.
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
                // Nothing is left to delete after the rename
                if (partFile != null) {
                    partFile.delete();
                }
            }

            if (downloadCompleted) {
                // Readable by the viewer app also in the internal fallback folder
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    mFile.setReadable(true, false);
                }
                // commit writes synchronously on this background thread, so the mimetype is stored
                // before onPostExecute calls openFile.
                mContext.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE).edit()
                        .putString(mFile.getName(), mMimetype).commit();
            }

            return downloadCompleted;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the max and values[1] is the bytes so far, as published in
            // doInBackground.
            mMax = values[0];
            mProgress = values[1];

            // The dialog is null between a rotation's view teardown and the new dialog's creation;
            // the fields carry the progress over.
            ProgressDialog progressDialog = (ProgressDialog) getDialog();
            if (progressDialog != null) {
                updateProgress(progressDialog);
            }
        }

        @Override
        protected void onPostExecute(Boolean downloadCompleted) {
            // The host may be stopped by now, so the state may already be saved.
            dismissAllowingStateLoss();

            if (downloadCompleted) {
                // Runs only for a task that was not cancelled, because AsyncTask skips
                // onPostExecute after cancel.
                openFile(getActivity(), mFile);
            } else {
                Toast.makeText(mContext, "Download failed", Toast.LENGTH_SHORT).show();
            }
        }

    }

}
