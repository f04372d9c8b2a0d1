/*
 * Renders one results item as an HTML page in a WebView and turns clicks on its attachment links
 * into downloads or browser launches. Two cursor loaders run in a chain: the attachments query
 * fills the files map keyed by location, and its completion starts the item query, whose row is
 * merged with that map into the page. The WebViewClient reads the same map to decide what a
 * clicked link does. The item URI comes from the fragment arguments, from saved state or from
 * swapUri, and both queries depend on it.
 */
package com.soltador.ir.ui.results;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.soltador.ir.R;
import com.soltador.ir.content.entities.NewsItemFile;
import com.soltador.ir.ui.FileDownloadProgressDialogFragment;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Shows one results item as HTML in a WebView, with links to its attached files. The files load first
 * and the item second, because getFullHtml builds the links from the file map.
 */
public class ResultsDetailsFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Key for the item URI in the arguments and the saved state; the hosting activity uses it too.
	 */
	public static final String URI_KEY = "URI_KEY";
	/**
	 * Base URL for the generated page, against which relative links and resources in the body
	 * resolve.
	 */
	private static final String BASE_URL = "http://investors.soltador.com/";

	/**
	 * Formats sizes with at most one decimal place, e.g. 1.5; used by getSizeString.
	 */
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.#");

	private static final int RESULTS_ITEM_LOADER_ID = 0;
	private static final int NEWS_ITEM_FILES_LOADER_ID = 1;

	private Uri mUri;
	private WebView mWebView;
	private DateFormat mDateFormat;
	/**
	 * Attachment rows keyed by their location, each a map of column name to value; rebuilt on
	 * every files load and read by getFullHtml and the link handler.
	 */
	private HashMap<String, HashMap<String, String>> files;

	private LayoutInflater mInflater;

	/**
	 * Points the fragment at another item. restartLoader makes both loaders query again even
	 * though their IDs already exist, which initLoader would not do.
	 */
	public void swapUri(Uri uri) {
		mUri = uri;

		getLoaderManager().restartLoader(NEWS_ITEM_FILES_LOADER_ID, null, this);
		getLoaderManager().restartLoader(RESULTS_ITEM_LOADER_ID, null, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Ensure we have the correct locale when displaying times /
		// dates.
		mDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

		// Restores the URI after recreation; onCreateView runs later and replaces it with the
		// argument URI when arguments exist.
		if (savedInstanceState != null) {
			mUri = savedInstanceState.getParcelable(URI_KEY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mInflater = inflater;

		View root = mInflater.inflate(R.layout.results_details, container, false);

		// Use the URI given to us or the one saved in the state
		Bundle args = getArguments();
		if (args != null) {
			mUri = args.getParcelable(URI_KEY);
		}

		mWebView = (WebView) root.findViewById(R.id.webView);

		// This prevents webview from opening default browser
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Lookup is by exact string; getFullHtml writes each file's location as its link
				// href, the same string used as the map key.
				HashMap<String, String> file = files.get(url);

				if (file != null) {
					String location = file.get("location");
					String filename = file.get("name");
					String mimetype = file.get("mimetype");
					String filesize = file.get("filesize");

					// html articles
					if ("text/html".equals(mimetype)) {
						// HTML attachments open in an external viewer through ACTION_VIEW; any
						// other type goes to the download dialog, which receives URL, name,
						// mimetype and size under string keys.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(location)));
					}

					// files
					else {
						FileDownloadProgressDialogFragment dialogFragment = new FileDownloadProgressDialogFragment();
						Bundle args = new Bundle();
						args.putString("URL_KEY", location);
						args.putString("FILENAME_KEY", filename);
						args.putString("MIMETYPE_KEY", mimetype);
						args.putString("FILESIZE_KEY", filesize);
						dialogFragment.setArguments(args);
						dialogFragment.show(getFragmentManager(), "FileDownloadProgressDialogFragment");
					}
				}
				// if link not found in database
				else {
					Toast.makeText(getActivity(), "File not found", Toast.LENGTH_SHORT).show();
				}

				// A file link is handled here (download or browser); returning false for it would
				// let the WebView load the URL itself too, replacing the details page. Other links
				// still load in the WebView.
				return file != null;
			}
		});

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without a URI there is nothing to query. Only the files loader starts here, and its
		// completion starts the item loader.
		if (mUri != null) {
			getLoaderManager().initLoader(NEWS_ITEM_FILES_LOADER_ID, null, this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keeps the current URI, including one set by swapUri, across recreation.
		outState.putParcelable(URI_KEY, mUri);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;

		switch (id) {
		case RESULTS_ITEM_LOADER_ID:
			String[] projectionNewsItem = { "headline", "published_ts", "body" };

			cursorLoader = new CursorLoader(getActivity(), mUri, projectionNewsItem, null, null, null);
			break;
		case NEWS_ITEM_FILES_LOADER_ID:
			String[] projectionFiles = { "news_id", "location", "mimetype",
					"filesize", "name", "title", "caption",
					"group_name", "type" };

			// Attachments are matched by news_id against the URI's last segment, e.g. a URI ending
			// in /42 selects rows with news_id 42.
			cursorLoader = new CursorLoader(getActivity(), NewsItemFile.URI, projectionFiles,
					"news_id=?", new String[] { mUri.getLastPathSegment() }, null);
			break;
		}

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {

		case RESULTS_ITEM_LOADER_ID:
			// Only the first row is used; on an empty cursor isAfterLast is true right after
			// moveToFirst.
			cursor.moveToFirst();

			if (!cursor.isAfterLast()) {
				String headline = cursor.getString(cursor.getColumnIndex("headline"));
				long timestamp = cursor.getLong(cursor.getColumnIndex("published_ts"));
				// published_ts is read as seconds since the epoch, and Date takes milliseconds, so
				// 1000 seconds becomes 1,000,000 ms.
				String when = mDateFormat.format(new Date(timestamp * 1000));
				String body = cursor.getString(cursor.getColumnIndex("body"));

				mWebView.loadDataWithBaseURL(BASE_URL, getFullHtml(headline, when, body), "text/html", "utf-8", null);
			}

			// if cursor in the end
			// nothing found, dirty solution
			else {
				// With no matching row the standalone details screen closes; in any other host
				// activity the fragment is left as it is.
				if (getActivity() instanceof ResultsDetailsActivity) {
					getActivity().finish();
				}
			}
			break;

		case NEWS_ITEM_FILES_LOADER_ID:

			cursor.moveToFirst();

			// A fresh map replaces the old one, so a previous item's attachments don't carry over;
			// a later row with the same location overwrites an earlier one.
			files = new HashMap<String, HashMap<String, String>>();

			while (!cursor.isAfterLast()) {
				HashMap<String, String> file = new HashMap<String, String>();
				file.put("location", cursor.getString(cursor.getColumnIndex("location")));
				file.put("mimetype", cursor.getString(cursor.getColumnIndex("mimetype")));
				file.put("filesize", cursor.getString(cursor.getColumnIndex("filesize")));
				file.put("name", cursor.getString(cursor.getColumnIndex("name")));
				file.put("title", cursor.getString(cursor.getColumnIndex("title")));
				file.put("caption", cursor.getString(cursor.getColumnIndex("caption")));
				file.put("group_name", cursor.getString(cursor.getColumnIndex("group_name")));
				file.put("type", cursor.getString(cursor.getColumnIndex("type")));

				files.put(cursor.getString(cursor.getColumnIndex("location")), file);

				cursor.moveToNext();
			}

			// Started only now so getFullHtml sees the filled map; if the item loader already
			// exists, initLoader reuses it instead of creating a new one.
			getLoaderManager().initLoader(RESULTS_ITEM_LOADER_ID, null, this);
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case RESULTS_ITEM_LOADER_ID:
			// Only the item loader's reset clears the page; the files map is kept.
			mWebView.clearView();
			break;
		}
	}

	/**
	 * Builds the page from inline CSS taken from a string resource, then the headline, the date
	 * and the body inserted as raw HTML, then one list per attachment group.
	 */
	private String getFullHtml(String headline, String date, String body) {
		String html;

		if (files == null) {
			html = "ERROR NO FILES!";
		}

		else {

			StringBuilder stringBuilder = new StringBuilder();

			String css = getString(R.string.css);

			stringBuilder.append("<html><head><style type=\"text/css\">").append(css).append("</style></head><body>");

			stringBuilder.append("<h1>").append(headline).append("</h1>");

			stringBuilder.append("<p>").append(date).append("</p>");

			stringBuilder.append(body);

			// presentation / report
			stringBuilder.append("<div id='events'>");

			// These three group names are shown in this order, and each is also the name of the
			// string resource holding its heading, looked up by name at runtime. Attachments with
			// any other group_name are left out. Within a group they follow the map's iteration
			// order, not the query order.
			for (String groupName : new String[] { "report", "presentation","related" }) {

				int resID = getResources().getIdentifier(groupName, "string", getActivity().getPackageName());

				String groupNameTranslated = getResources().getString(resID);

				stringBuilder.append("<h2>").append(groupNameTranslated).append("</h2>");

				stringBuilder.append("<ul id='eventList'>");

				for (HashMap<String, String> file : files.values()) {
					if (groupName.equals(file.get("group_name"))) {

						String mimetypeImageName = getResources().getResourceEntryName(
								getImageResourceForMimeType(file.get("mimetype")));

						Uri path = Uri.parse("file:///android_res/drawable/" + mimetypeImageName + ".png");

						stringBuilder.append("<li>").append("<a href='" + file.get("location") + "'>")
								.append("<img src='" + path + "' style='float:left;width:30px;margin-right:10px;'>")
								.append(file.get("title"))
								.append("<br style='clear:both;'>")
								.append("</a>")
								.append("</li>");
					}
				}

				stringBuilder.append("</ul>");
			}

			stringBuilder.append("</div>");

			stringBuilder.append("</body></HTML>");

			html = stringBuilder.toString();
		}

		return html;
	}

	/**
	 * Maps a mimetype to its icon drawable; Word documents share the text icon. Any mimetype not
	 * listed, including null, throws IllegalArgumentException out through getFullHtml.
	 */
	private int getImageResourceForMimeType(String mimetype) {

		int id = R.drawable.file_type_image;

		if ("application/msexcel".equals(mimetype)) {
			id = R.drawable.file_type_excel;
		} else if ("text/html".equals(mimetype)) {
			id = R.drawable.file_type_html;
		} else if ("image/jpeg".equals(mimetype) || "image/png".equals(mimetype)) {
			id = R.drawable.file_type_image;
		} else if ("application/pdf".equals(mimetype)) {
			id = R.drawable.file_type_pdf;
		} else if ("text".equals(mimetype)) {
			id = R.drawable.file_type_text;
		} else if ("application/msword".equals(mimetype)) {
			id = R.drawable.file_type_text;
		} else {
			throw new IllegalArgumentException(
					"Unsupported mimetype, should have been filtered out already at download time.");
		}

		return id;
	}

	/**
	 * Uses decimal units: 1500 bytes gives 1500 / 1000.0 = 1.5, shown as 1.5 KB; 2500000 bytes
	 * takes the MB branch and shows 2.5 MB.
	 */
	private String getSizeString(long byteSize) {
		String sizeString;

		if (byteSize < 1000000) {
			sizeString = DECIMAL_FORMAT.format(byteSize / 1000.0) + " KB";
		} else {
			sizeString = DECIMAL_FORMAT.format(byteSize / 1000000.0) + " MB";
		}

		return sizeString;
	}
}
