/*
 * Lists the files in the download folder on every resume and opens one on a tap. Each visible file
 * adds one row (name and size) for the SimpleAdapter and one entry in mFiles in the same loop, so
 * a list position indexes both. openFile then uses the mimetype recorded when the file was
 * downloaded.
 */
package com.soltador.ir.ui.mydownloads;

import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockListFragment;
import com.soltador.ir.ui.FileDownloadProgressDialogFragment;
import com.soltador.ir.ui.news.NewsDetailsFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the downloaded files with their sizes. A tap opens a file with the mimetype it was
 * downloaded with.
 */
public class MyDownloadsFragment extends SherlockListFragment {

    // The listed files, in list order
    private List<File> mFiles = new ArrayList<File>();

    @Override
    public void onResume() {
        super.onResume();

        // Read again on every resume, as files are downloaded from other screens.
        File[] files = FileDownloadProgressDialogFragment.getDownloadDirectory(getActivity()).listFiles();
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        // Cleared together with building the new data, so positions and files stay aligned.
        mFiles.clear();

        // listFiles returns null when the folder cannot be listed, which leaves the list empty.
        if (files != null) {
            // All files share one folder, so sorting by path orders them by name.
            Arrays.sort(files);
            for (File file : files) {
                // Hidden files are downloads not yet complete.
                if (file.isFile() && !file.isHidden()) {
                    Map<String, String> row = new HashMap<String, String>();
                    row.put("name", file.getName());
                    row.put("size", NewsDetailsFragment.getSizeString(file.length()));
                    data.add(row);
                    mFiles.add(file);
                }
            }
        }

        setListAdapter(new SimpleAdapter(getActivity(), data, android.R.layout.simple_list_item_2,
                new String[] { "name", "size" }, new int[] { android.R.id.text1, android.R.id.text2 }));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Valid because mFiles and the adapter's rows were filled in the same loop.
        FileDownloadProgressDialogFragment.openFile(getActivity(), mFiles.get(position));
    }

}
