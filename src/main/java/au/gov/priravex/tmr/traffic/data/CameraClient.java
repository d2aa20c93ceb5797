package au.gov.priravex.tmr.traffic.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import au.com.bravarel.cellar.util.StreamHelper;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.RightMove;

import com.cocoahero.android.geojson.FeatureCollection;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import rx.Observable;

/**
 * The traffic camera GeoJSON feed and the camera images. Nothing is fetched until the returned
 * Observable is subscribed to, and each subscription fetches again.
 */
public class CameraClient {
	private final String feedUrl;

	public CameraClient() {
		feedUrl = RightMove.getInstance().getString(R.string.cameras_feed_url);
	}

	public Observable<FeatureCollection> getCameras() {
		return Observable.fromCallable(() -> {
			HttpURLConnection connection = open(feedUrl);
			try (InputStream in = connection.getInputStream()) {
				return new FeatureCollection(new JSONObject(StreamHelper.toString(in)));
			} finally {
				connection.disconnect();
			}
		});
	}

	/**
	 * Emits an error when the image can't be fetched or decoded.
	 */
	public Observable<Bitmap> getCameraImage(String imageUrl) {
		return Observable.fromCallable(() -> {
			HttpURLConnection connection = open(imageUrl);
			try (InputStream in = connection.getInputStream()) {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap == null) {
					throw new IOException("Not an image: " + imageUrl);
				}
				return bitmap;
			} finally {
				connection.disconnect();
			}
		});
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " from " + url);
		}
		return connection;
	}
}
