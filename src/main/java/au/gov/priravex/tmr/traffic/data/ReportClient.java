package au.gov.priravex.tmr.traffic.data;

import android.graphics.Bitmap;
import android.util.Base64;

import au.com.bravarel.cellar.util.StreamHelper;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.RightMove;
import au.gov.priravex.tmr.traffic.model.Location;
import au.gov.priravex.tmr.traffic.model.Report;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import rx.Observable;

/**
 * Uploads a quick incident report. The server answers with JSON holding "isCompleted".
 */
public class ReportClient {
	private final String reportUrl;

	public ReportClient() {
		reportUrl = RightMove.getInstance().getString(R.string.report_url);
	}

	/**
	 * Posts the Report as JSON, with the photo, when there is one, as a base64 JPEG in "photo".
	 * Nothing is sent until the Observable is subscribed to; a non-200 answer is emitted as an error.
	 */
	public Observable<ResponseBody> reportLocation(LatLng location, Bitmap photo) {
		return Observable.fromCallable(() -> {
			String jpeg = null;
			if (photo != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
				jpeg = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
			}
			String report = MoveCellar.GSON.toJson(new Report(new Location(location.latitude, location.longitude), jpeg));

			HttpURLConnection connection = (HttpURLConnection) new URL(reportUrl).openConnection();
			try {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(report.getBytes("UTF-8"));
				}
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " from " + reportUrl);
				}
				try (InputStream in = connection.getInputStream()) {
					return new ResponseBody(StreamHelper.toString(in));
				}
			} finally {
				connection.disconnect();
			}
		});
	}

	/**
	 * The body of the server's answer.
	 */
	public static class ResponseBody {
		private final String body;

		ResponseBody(String body) {
			this.body = body;
		}

		public String string() {
			return body;
		}
	}
}
