package au.gov.priravex.tmr.traffic.data;

import android.content.Context;
import android.net.Uri;

import au.com.bravarel.cellar.util.StreamHelper;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.model.RouteLocation;
import au.gov.priravex.tmr.traffic.model.TransportMode;
import au.gov.priravex.tmr.traffic.model.google.ApiException;
import au.gov.priravex.tmr.traffic.model.google.DirectionsResponse;
import au.gov.priravex.tmr.traffic.model.google.GeocodeResponse;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * Google Directions and Geocoding web APIs, and place lookups through the Places SDK. Every call
 * blocks, so none may run on the main thread. Failures to reach the server are reported as an
 * ApiException with the status UNKNOWN_ERROR.
 */
public class GoogleClient {
	private final static String STATUS_UNKNOWN = "UNKNOWN_ERROR";

	private final Context context;
	private final String apiBase;
	private final String key;

	public GoogleClient(Context context) {
		this.context = context;
		apiBase = context.getString(R.string.google_api_base);
		key = context.getString(R.string.google_maps_key);
	}

	/**
	 * The times are sent for transit only, the one mode that takes them. The routes come back
	 * stamped with the mode.
	 */
	public DirectionsResponse getDirections(RouteLocation origin, RouteLocation destination, TransportMode mode, List<RouteLocation> waypoints, boolean alternatives, Date arrivalTime, Date departureTime) throws ApiException {
		final Uri.Builder uri = Uri.parse(apiBase + "/directions/json").buildUpon()
				.appendQueryParameter("origin", origin.getApiValue(context))
				.appendQueryParameter("destination", destination.getApiValue(context))
				.appendQueryParameter("mode", mode.toString())
				.appendQueryParameter("alternatives", Boolean.toString(alternatives));
		if (waypoints != null && waypoints.size() > 0) {
			final StringBuilder via = new StringBuilder();
			for (RouteLocation waypoint : waypoints) {
				if (via.length() > 0) {
					via.append('|');
				}
				via.append(waypoint.getApiValue(context));
			}
			uri.appendQueryParameter("waypoints", via.toString());
		}
		if (mode == TransportMode.Transit && arrivalTime != null) {
			uri.appendQueryParameter("arrival_time", Long.toString(arrivalTime.getTime() / 1000));
		}
		if (mode == TransportMode.Transit && departureTime != null) {
			uri.appendQueryParameter("departure_time", Long.toString(departureTime.getTime() / 1000));
		}

		final DirectionsResponse response = new DirectionsResponse(MoveCellar.GSON, get(uri));
		response.checkStatus();
		response.setMode(mode);
		return response;
	}

	/**
	 * Null when nothing matches the address.
	 */
	public LatLng getLocationFromGeocoding(String address) throws ApiException {
		final Uri.Builder uri = Uri.parse(apiBase + "/geocode/json").buildUpon()
				.appendQueryParameter("address", address);
		final GeocodeResponse response = MoveCellar.GSON.fromJson(get(uri), GeocodeResponse.class);
		if (response.hasNoResults()) {
			return null;
		}
		response.checkStatus();
		return response.getLocation();
	}

	/**
	 * The formatted address nearest the location, or null when there is none.
	 */
	public String getAddressFromGeocoding(LatLng location) throws ApiException {
		final Uri.Builder uri = Uri.parse(apiBase + "/geocode/json").buildUpon()
				.appendQueryParameter("latlng", String.format(Locale.ENGLISH, "%f,%f", location.latitude, location.longitude));
		final String json = get(uri);
		final GeocodeResponse response = MoveCellar.GSON.fromJson(json, GeocodeResponse.class);
		if (response.hasNoResults()) {
			return null;
		}
		response.checkStatus();
		final AddressResponse addresses = MoveCellar.GSON.fromJson(json, AddressResponse.class);
		return addresses.results[0].formatted_address;
	}

	public LatLng getLocationFromPlacesApi(String placeId, PlacesClient placesClient) throws ApiException {
		final FetchPlaceRequest request = FetchPlaceRequest.newInstance(placeId, Collections.singletonList(Place.Field.LAT_LNG));
		try {
			return Tasks.await(placesClient.fetchPlace(request)).getPlace().getLatLng();
		} catch (ExecutionException e) {
			throw new ApiException(STATUS_UNKNOWN, String.valueOf(e.getCause()));
		} catch (InterruptedException e) {
			throw new ApiException(STATUS_UNKNOWN, e.toString());
		}
	}

	private String get(Uri.Builder uri) throws ApiException {
		uri.appendQueryParameter("key", key);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new ApiException(STATUS_UNKNOWN, "HTTP " + connection.getResponseCode());
			}
			try (InputStream in = connection.getInputStream()) {
				return StreamHelper.toString(in);
			}
		} catch (IOException e) {
			throw new ApiException(STATUS_UNKNOWN, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * The field names are the JSON keys they are filled from.
	 */
	private static final class AddressResponse {
		Address[] results;
	}

	private static final class Address {
		String formatted_address;
	}
}
