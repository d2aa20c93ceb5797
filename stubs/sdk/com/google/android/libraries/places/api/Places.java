// Stand-in for com.google.android.libraries.places.api.Places (the served places 6.x has no
// initialize(Context, String), and its client does not load on Java 17). The client looks places
// up over HTTP at the replacement server's place search: GET <base>/search?query=.. and
// GET <base>/details?place_id=.., base being the app's string resource places_api_base.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Answers place searches through an HTTP server instead of the Places service. initialize picks
 * the base URL, and createClient requires that it has run. Each client runs its lookups as Tasks
 * on a shared daemon thread pool, turning JSON replies into predictions or a Place and any failure
 * into an ApiException.
 */
public final class Places {
    private static final String DEFAULT_BASE = "http://localhost:8765/places";
    private static final Executor EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "places");
        thread.setDaemon(true);
        return thread;
    });

    private static String baseUrl;

    private Places() {
    }

    /**
     * apiKey is ignored, unlike the SDK, which uses the key to authorize its requests; when no
     * places_api_base resource exists, id is 0 and the localhost default is used.
     */
    public static synchronized void initialize(Context context, String apiKey) {
        int id = context.getResources().getIdentifier("places_api_base", "string", context.getPackageName());
        baseUrl = id != 0 ? context.getString(id) : DEFAULT_BASE;
    }

    public static synchronized PlacesClient createClient(Context context) {
        if (baseUrl == null) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new Client(baseUrl);
    }

    private static final class Client implements PlacesClient {
        private final String base;

        Client(String base) {
            this.base = base;
        }

        // Places inside a rectangular bias come first, each group in the server's order.
        @Override
        public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
            return Tasks.call(EXECUTOR, () -> {
                String query = request.getQuery() == null ? "" : request.getQuery();
                List<AutocompletePrediction> inside = new ArrayList<>();
                List<AutocompletePrediction> outside = new ArrayList<>();
                if (!query.trim().isEmpty()) {
                    JSONArray results = get("/search?query=" + URLEncoder.encode(query, "UTF-8")).getJSONArray("results");
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject result = results.getJSONObject(i);
                        String address = result.optString("address");
                        String text = result.getString("name") + (address.isEmpty() ? "" : ", " + address);
                        AutocompletePrediction prediction = new AutocompletePrediction(result.getString("place_id"), text);
                        // The SDK applies a bias in its own ranking, but here a rectangular bias
                        // only splits results into two groups. Any other bias type, or a result
                        // without lat and lng, lands in the outside group.
                        boolean biased = request.getLocationBias() instanceof RectangularBounds
                                && contains((RectangularBounds) request.getLocationBias(), latLng(result));
                        (biased ? inside : outside).add(prediction);
                    }
                }
                inside.addAll(outside);
                return FindAutocompletePredictionsResponse.newInstance(inside);
            });
        }

        @Override
        public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
            return Tasks.call(EXECUTOR, () -> {
                JSONObject result = get("/details?place_id=" + URLEncoder.encode(request.getPlaceId(), "UTF-8"))
                        .getJSONObject("result");
                List<Place.Field> fields = request.getPlaceFields();
                return FetchPlaceResponse.newInstance(new Place(
                        fields.contains(Place.Field.ID) ? result.getString("place_id") : null,
                        fields.contains(Place.Field.NAME) ? result.optString("name", null) : null,
                        fields.contains(Place.Field.ADDRESS) ? result.optString("address", null) : null,
                        fields.contains(Place.Field.LAT_LNG) ? latLng(result) : null));
            });
        }

        private static LatLng latLng(JSONObject result) {
            return result.has("lat") && result.has("lng")
                    ? new LatLng(result.optDouble("lat"), result.optDouble("lng")) : null;
        }

        private static boolean contains(RectangularBounds bounds, LatLng point) {
            return point != null && new LatLngBounds(bounds.getSouthwest(), bounds.getNortheast()).contains(point);
        }

        // Failures come back as the SDK's do, an ApiException carrying a Status.
        private JSONObject get(String path) throws ApiException {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
                try {
                    int code = connection.getResponseCode();
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                    String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new ApiException(new Status(CommonStatusCodes.ERROR, "HTTP " + code + ": " + text));
                    }
                    return new JSONObject(text);
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                throw new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR, e.toString()));
            } catch (JSONException e) {
                throw new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR, e.toString()));
            }
        }
    }
}
