package au.com.bravarel.cellar.files;

import android.content.Context;
import android.net.Uri;

/**
 * A wrapper for Downloader to use Cellar's v2/filedata path for the base URL
 */
public class CellarDownloader extends Downloader {

	public CellarDownloader(Context context, Uri baseURL) {
		// Download URLs resolve under baseURL/v2/filedata/, and Downloader adds the trailing
		// slash.
		super(context, baseURL.buildUpon().appendPath("v2").appendPath("filedata").build().toString());
	}
}
