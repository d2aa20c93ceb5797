package au.gov.priravex.tmr.traffic.data;

import au.com.bravarel.cellar.util.StreamHelper;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.RightMove;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.simple.JSONObject;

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
	 * Posts {"location":{"latitude":..,"longitude":..}}. Nothing is sent until the Observable is
	 * subscribed to; a non-200 answer is emitted as an error.
	 */
	@SuppressWarnings("unchecked")
	public Observable<ResponseBody> reportLocation(LatLng location) {
		return Observable.fromCallable(() -> {
			JSONObject point = new JSONObject();
			point.put("latitude", location.latitude);
			point.put("longitude", location.longitude);
			JSONObject report = new JSONObject();
			report.put("location", point);

			HttpURLConnection connection = (HttpURLConnection) new URL(reportUrl).openConnection();
			try {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(report.toJSONString().getBytes("UTF-8"));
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
