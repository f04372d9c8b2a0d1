/*
 * Shows one news item and its attached files from a content URI. Two cursor loaders run side by
 * side: one reads headline, timestamp and body and renders them as an HTML page in the web view,
 * the other reads file rows whose news_id equals the URI's last path segment and inflates one
 * clickable row per file. Each file row carries its mimetype, location and size as view tags,
 * which the click handler reads back to either open an HTML link in a browser or show a download
 * dialog. The loaded headline is kept in a field for the share button.
 */
package com.soltador.ir.ui.news;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.soltador.ir.R;
import com.soltador.ir.content.entities.NewsItemFile;
import com.soltador.ir.ui.FileDownloadProgressDialogFragment;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;

public class NewsDetailsFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
	
	private static final String BASE_URL = "http://investors.example/";
	/**
	 * Argument and saved-state key for the item URI; the hosting activity also uses it to pass the
	 * intent data.
	 */
	public static final String URI_KEY = "URI_KEY";
	private static final int NEWS_ITEM_LOADER_ID = 0;
	private static final int NEWS_ITEM_FILES_LOADER_ID = 1;
	/**
	 * One optional fraction digit, used by getSizeString.
	 */
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.#");

	private DateFormat mDateFormat;
	
	private Uri mUri;

	private WebView mWebView;
  private ViewGroup mFileContainer;

	private LayoutInflater mInflater;

  /**
   * Stays null until the item loader has delivered a row; the share button reads whatever it holds
   * at click time.
   */
  private String headline;
  private String body;

  private static final String APP_URL = "https://play.google.com/store/apps/details?id=com.soltador.ir";
	
	/**
	 * Points the fragment at another item and restarts both loaders, which discards their old
	 * results and queries again through onCreateLoader with the new URI.
	 */
	public void swapUri(Uri uri) {
		mUri = uri;
		
		// reset loaders
		getLoaderManager().restartLoader(NEWS_ITEM_LOADER_ID, null, this);
		getLoaderManager().restartLoader(NEWS_ITEM_FILES_LOADER_ID, null, this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		if (savedInstanceState != null) {
			// onCreateView runs later and replaces this restored URI with the argument URI
			// whenever arguments were set.
			mUri = savedInstanceState.getParcelable(URI_KEY);
		}

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		View root = mInflater.inflate(R.layout.news_details, container, false);

		Bundle arguments = getArguments();
		if (arguments != null) {
			mUri = arguments.getParcelable(URI_KEY);
		}
		
		mWebView = (WebView) root.findViewById(R.id.webView);
		mFileContainer = (ViewGroup) root.findViewById(R.id.fileContainer);

    ImageButton shareButton = (ImageButton) root.findViewById(R.id.shareButton);
    // Shares the headline as subject, and as text followed by the app link.
    shareButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, headline);
            shareIntent.setType("plain/text");
            shareIntent.putExtra(Intent.EXTRA_TEXT, headline + "\n\n" + APP_URL);
            startActivity(shareIntent);
        }
    });
		
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Both queries are built from mUri, so without it no loader is started; swapUri can start
		// them later.
		if (mUri != null) {
			getLoaderManager().initLoader(NEWS_ITEM_LOADER_ID, null, this);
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
		case NEWS_ITEM_LOADER_ID:
			String[] projection = {"headline", "published_ts", "body"};
			cursorLoader = new CursorLoader(getActivity(), mUri, projection, null, null, null);
			break;
		case NEWS_ITEM_FILES_LOADER_ID:
			String[] fileProjection = {"news_id", "location", "mimetype", "filesize"};
			String selection = "news_id=?";
			// The item id is taken as the last path segment, e.g. an item URI ending in /42
			// matches file rows with news_id 42.
			String selectionArgs[] = new String[] { mUri.getLastPathSegment() };
			cursorLoader = new CursorLoader(getActivity(), NewsItemFile.URI, fileProjection, selection, selectionArgs, null);
			break;
		default:

		}
		// Any other id returns null.
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		
		int headlineIndex = -1;
		int publishedTsIndex = -1;
		int bodyIndex = -1;
		int mimetypeIndex = -1;
		int fileLocationIndex = -1;
		int filesizeIndex = -1;
		
		switch (loader.getId()) {
		case NEWS_ITEM_LOADER_ID:
			
			// Only the first row of the item query is read.
			data.moveToFirst();
			
			if (!data.isAfterLast()) {
				headlineIndex = data.getColumnIndex("headline");
				publishedTsIndex = data.getColumnIndex("published_ts");
				bodyIndex = data.getColumnIndex("body");
				
				headline = data.getString(headlineIndex);
				long publishedTs = data.getLong(publishedTsIndex);
				// published_ts is scaled from seconds to milliseconds for Date, e.g. 1,400,000,000
				// becomes 1,400,000,000,000.
				String publishedTsString = mDateFormat.format(new Date(publishedTs * 1000));
        body = data.getString(bodyIndex);

				String html = getFullHtml(headline, publishedTsString, body);
				
				// The base URL lets relative links and images in the body resolve against it.
				mWebView.loadDataWithBaseURL(BASE_URL, html, "text/html", "utf-8", null);
			} else {
				// An empty result closes the screen only when hosted by NewsDetailsActivity; any
				// other host keeps the fragment and its previous content.
				if (getActivity() instanceof NewsDetailsActivity) {
					getActivity().finish();
				}
			}
			
			break;
		case NEWS_ITEM_FILES_LOADER_ID:
			
			// Rows from an earlier delivery are cleared because the loader redelivers the full
			// result after each change.
			mFileContainer.removeAllViews();

			data.moveToFirst();
			
			while (!data.isAfterLast()) {
				View view = mInflater.inflate(R.layout.file, mFileContainer, false);
				
				mimetypeIndex = data.getColumnIndex("mimetype");
				fileLocationIndex = data.getColumnIndex("location");
				filesizeIndex = data.getColumnIndex("filesize");
				
				// These tags are the only link between a row and its file; onClick reads the same
				// keys back.
				view.setTag(R.id.file_mimetype, data.getString(mimetypeIndex));
				view.setTag(R.id.file_location, data.getString(fileLocationIndex));
				view.setTag(R.id.filesize, data.getLong(filesizeIndex));
				view.setOnClickListener(this);
				
				ImageView icon = (ImageView) view.findViewById(R.id.icon);
				// A mimetype not listed in getImageResourceForMimeType throws here and stops
				// building the remaining rows.
				icon.setImageDrawable(getResources().getDrawable(getImageResourceForMimeType(data.getString(mimetypeIndex))));
				
				TextView sizeLabel = (TextView) view.findViewById(R.id.sizeLabel);
				sizeLabel.setText(getSizeString(data.getLong(filesizeIndex)));
				
				
				mFileContainer.addView(view);
				data.moveToNext();
			}
			
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case NEWS_ITEM_LOADER_ID:
			// A reset means the cursor is about to close, so the views built from it are cleared.
			mWebView.clearView();
			break;
		case NEWS_ITEM_FILES_LOADER_ID:
			mFileContainer.removeAllViews();
			break;
		}
	}

	/**
	 * The headline is HTML-escaped, while the body is appended unescaped so its own markup
	 * renders; the stylesheet comes from a string resource.
	 */
	private String getFullHtml(String headline, String publishedTs, String body) {
		StringBuilder html = new StringBuilder();
		
		html.append("<html><head><style type=\"text/css\">")
				.append(getString(R.string.css))
				.append("</style></head><body>");
		
		html.append("<h1>")
				.append(headline != null ? TextUtils.htmlEncode(headline) : null)
				.append("</h1>");
		html.append("<p>")
				.append(publishedTs)
				.append("</p>");
		
		html.append(body);

		html.append("</body></HTML>");
		return html.toString();
	}
	
	/**
	 * Word documents share the text icon, and any mimetype not listed, including null, throws
	 * IllegalArgumentException.
	 */
	private int getImageResourceForMimeType(String mimetype) {
		int res = R.drawable.file_type_text;
		
		if ("application/msexcel".equals(mimetype)) {
			res = R.drawable.file_type_excel;
		} else if ("text/html".equals(mimetype)) {
			res = R.drawable.file_type_html;
		} else if ("image/jpeg".equals(mimetype) || "image/png".equals(mimetype)) {
			res = R.drawable.file_type_image;	
		} else if("application/pdf".equals(mimetype)) {
			res = R.drawable.file_type_pdf;
		} else if ("text".equals(mimetype)) {
			res = R.drawable.file_type_text;
		} else if ("application/msword".equals(mimetype)) {
			res = R.drawable.file_type_text;
		} else {
			throw new IllegalArgumentException("Unsupported mimetype, should have been filtered out already at download time.");
		}
		
		return res;
	}
	
	/**
	 * Uses decimal units, dividing by 1000 or 1000000 rather than 1024: 1,234 bytes gives 1.2 KB
	 * and 2,500,000 bytes gives 2.5 MB.
	 */
	public static String getSizeString (long byteSize) {
		String sizeString;
		
		if (byteSize < 1000000) {
			 sizeString = DECIMAL_FORMAT.format(byteSize / 1000.0) + " KB";
		} else {
			 sizeString = DECIMAL_FORMAT.format(byteSize / 1000000.0) + " MB";
		}
		
		return sizeString;
	}

	@Override
	public void onClick(View v) {
		String url = (String) v.getTag(R.id.file_location);
		Uri uri = Uri.parse(url);
		// The dialog gets the URL's last path segment as file name, e.g. a location ending /q1.pdf
		// yields q1.pdf.
		String filename = uri.getLastPathSegment();
		String mimetype = (String) v.getTag(R.id.file_mimetype);
		Long filesize = (Long) v.getTag(R.id.filesize);

		if ("text/html".equals(mimetype)) {
			// HTML files are opened in the browser instead of being downloaded
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);

		} else {
			FileDownloadProgressDialogFragment downloadProgressDialogFragment = new FileDownloadProgressDialogFragment();
			Bundle arguments = new Bundle();
			arguments.putString("URL_KEY", url);
			arguments.putString("FILENAME_KEY", filename);
			arguments.putString("MIMETYPE_KEY", mimetype);
			arguments.putLong("FILESIZE_KEY", filesize);
			downloadProgressDialogFragment.setArguments(arguments);
			downloadProgressDialogFragment.show(getFragmentManager(), "FileDownloadProgressDialogFragment");
		}

	}
	
}
