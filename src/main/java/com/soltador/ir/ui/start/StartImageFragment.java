/*
 * Shows a start image that is cached in the app's cache directory and refreshed when a JSON feed
 * reports a newer one. onCreateView starts two background tasks in a chain. The first reads the
 * feed, compares the date of its first series entry with a timestamp stored on disk, deletes both
 * cache files when the feed is newer, and returns the image location. Its onPostExecute starts the
 * second task. That task downloads the image only when the image file is missing, writes a new
 * timestamp, and shows the decoded file. The two cache files are the only state the tasks share.
 */
package com.soltador.ir.ui.start;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.soltador.ir.Config;
import com.soltador.ir.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

public class StartImageFragment extends SherlockFragment { 
	protected File imageFileOnDisk;
	protected File timestampFileOnDisk;
	protected ImageView mStartImageView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		Log.i("StartImage", "onCreateView");
		// The timestamp file holds a number of seconds as decimal text, written by
		// DownloadImageTask.
		this.imageFileOnDisk = new File(getActivity().getCacheDir(), "startimage");
		this.timestampFileOnDisk = new File(getActivity().getCacheDir(), "timestamp_for_startimage_cache");

		View v = inflater.inflate(R.layout.start_image_fragment, container, false);
		mStartImageView = (ImageView) v.findViewById (R.id.startImageView);
		
		URL url;
		try {
			// A failure to build the URL or start the task is only logged, and the view is
			// returned without an image.
			url = new URL(Config.DATA_BASE_URL + "?type=imagearchive&category=app_asset");
			// execute returns at once, so this log line runs before any download work.
			new DownloadStartImageURLTask().execute(url);
			Log.i("Start", "Came back to main thread");
		} catch (Exception e) {
			Log.i("Exception", e.getLocalizedMessage());
		}
		return v;		
	}   
	/**
	 * readLine strips line endings and none are added back, so the single-line timestamp file
	 * yields just its number.
	 */
	public static String convertStreamToString(InputStream is) throws Exception {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    while ((line = reader.readLine()) != null) {
	      sb.append(line);
	    }
	    return sb.toString();
	}
	public static String getStringFromFile (String filePath) throws Exception {
	    File file = new File(filePath);
	    FileInputStream fin = new FileInputStream(file);
	    String ret = convertStreamToString(fin);
	    fin.close();        
	    return ret;
	}
	private class DownloadStartImageURLTask extends AsyncTask<URL, Void, String> {

	    /**
	     * Runs off the UI thread and returns the image location, or null when the feed cannot be
	     * read or parsed.
	     */
	    protected String doInBackground(URL... urls) {
			Log.i("Start", "DownloadStartImageURLTask started");

			ObjectMapper mapper = new ObjectMapper();
			JsonNode root = null;

			try {
				Log.i("Start", "Will parse url for JSON: " + urls[0]);
				root = mapper.readTree(urls[0]);
				

		    	// Only the first entry of the series is used, for both its date and its
		    	// low-resolution location. A feed without them gives missing nodes: date 0 and an
		    	// empty location.
		    	final JsonNode timestampJsonNode = root.path("data").path("imagearchive").path("series").path(0).path("date_ts");
		    	final JsonNode locationJsonNode = root.path("data").path("imagearchive").path("series").path(0).path("versions").path("lowres").path("location");
		    	
		    	// Stays 0 when the timestamp file is missing or not a number, so any feed date
		    	// above 0 forces a refresh.
		    	long timestamp = 0;
				try 
				{
					timestamp = Long.parseLong(
							getStringFromFile(
									timestampFileOnDisk.toString())); 
				} catch (Exception e) {
					Log.e("Start", "Error on getting time stamp " + e.getLocalizedMessage());
				}
				Log.i("Start", "Comparing timestamps: " + timestamp + " to " + timestampJsonNode.asLong());
		    	// For example, stored 1000 and feed 1200 delete both files, so the next task
		    	// downloads again; a feed date of 0 never triggers a refresh.
		    	if (timestamp < timestampJsonNode.asLong())
		    	{
					Log.i("Start", "Comparing timestamps: Needs update");
		    		imageFileOnDisk.delete();
		    		timestampFileOnDisk.delete();
		    	}
		    	else
		    	{
					Log.i("Start", "Comparing timestamps: OK");
		    	}
				
				return locationJsonNode.asText();
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
	    }
	    protected void onPostExecute(String result) 
	    { 
			Log.i("Start", "DownloadStartImageURLTask finished with result: " + result);
	    	// Runs on the UI thread; the image task always follows the timestamp check, using
	    	// whatever location it returned.
	    	new DownloadImageTask(mStartImageView).execute(result);
	    }
	}  



	
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView imageView;

	    public DownloadImageTask(ImageView imageView) {
	        this.imageView = imageView;
	    }

	    protected Bitmap doInBackground(String... urls) {
			Log.i("Start", "DownloadImageTask started");

	    	final String imageUrl = urls[0];
	        Bitmap bitmap = null;
			try {
				// The file is missing on the first run or after the check above deleted it;
				// otherwise the cached copy is used.
				if (!imageFileOnDisk.exists())
				{
					Log.i("Start", "No file on disk, downloading");
		            InputStream input = new BufferedInputStream(new URL(imageUrl).openStream());
		            OutputStream output = new FileOutputStream(imageFileOnDisk);
		
		            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
		            byte data[] = new byte[1024];
		            int count;
		
		            while ((count = input.read(data)) != -1) {
		                output.write(data, 0, count);
		            }
		
		            output.flush();
		            output.close();
		            input.close();
		            
		            BufferedWriter out = 
	                            new BufferedWriter(new FileWriter(timestampFileOnDisk));

		            // The stored timestamp is the download time in seconds, not the feed date; the
		            // cache counts as current until the feed reports a later date.
		            Long ts = System.currentTimeMillis()/1000;
		            out.write(ts.toString());
		            out.flush();
		            out.close();
				}
				else
				{
					Log.i("Start", "File is on disk, using cache");
				}

	            // Both branches decode from the cache file; any exception above leaves the bitmap
	            // null.
	            bitmap = BitmapFactory.decodeFile(imageFileOnDisk.toString());
	        } catch (Exception e) {
	            Log.e("Error", String.valueOf(e.getMessage()));
	            e.printStackTrace();
	        } 

	        return bitmap;
	    }

	    protected void onPostExecute(Bitmap result) {
	    	
			Log.i("Start", "DownloadImageTask finished");
	        // Runs on the UI thread, so the view can be updated here.
	        imageView.setImageBitmap(result);
	    }
	}	

}
