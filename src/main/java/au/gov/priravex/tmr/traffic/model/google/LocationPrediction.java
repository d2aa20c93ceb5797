/*
 * Holds one place prediction, a description plus an optional id, and makes it routable, comparable
 * by value and parcelable. parse reads an HTTP response body as JSON into
 * LocationPredictionResponse. It returns the predictions only when the HTTP status is 200 and the
 * JSON status is OK. The description serves as display name, route location and string form, while
 * the id is kept for getId, equality, hashing and parcelling.
 */
package au.gov.priravex.tmr.traffic.model.google;

import com.google.gson.Gson;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.model.Routable;
import au.gov.priravex.tmr.traffic.model.RouteLocation;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;

public class LocationPrediction implements Routable, Parcelable {

    public static final Creator<LocationPrediction> CREATOR = new SimpleCreator<>(LocationPrediction.class);

    private String description;

    private String id;

    public LocationPrediction(String name) {
        // Always throws a RuntimeException, so predictions come from the two-argument constructor
        // or a parcel.
        throw new RuntimeException("Creating dummy location in non-debug build!");
    }

    public LocationPrediction(String description, String id) {
        this.description = description;
        this.id = id;
    }

    /**
     * Reads fields in the order writeToParcel writes them: description, then id.
     */
    public LocationPrediction(Parcel in) {
        this.description = in.readString();
        this.id = in.readString();
    }

    public static List<LocationPrediction> parse(HttpResponse response, Gson jsonParser) {
        List<LocationPrediction> predictions = null;
        InputStreamReader input = null;
        // Non-200 responses, IO failures and non-OK statuses all leave predictions null, which
        // becomes an empty list.
        if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
            try {
                input = new InputStreamReader(response.getEntity().getContent());
                LocationPredictionResponse predictionResponse = jsonParser.fromJson(input, LocationPredictionResponse.class);
                if (predictionResponse.isOk()) {
                    predictions = predictionResponse.getPredictions();
                }
            } catch (IOException e) {
            } finally {
                if (input != null) {
                    try {
                        // Closing the reader in finally also closes the entity stream, whether
                        // parsing succeeded or not.
                        input.close();
                    } catch (IOException e2) {
                    }
                }
            }
        }
        return predictions == null ? Collections.<LocationPrediction> emptyList() : predictions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else {
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            LocationPrediction that = (LocationPrediction) o;

            // Two predictions match when their descriptions are equal and their ids are equal or
            // both null, in line with hashCode.
            return description.equals(that.description) && (id != null ? id.equals(that.id) : that.id == null);

        }
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String getDisplayName(Context context) {

        return description;

    }

    public String getId() {
        return id;
    }

    @Override
    public RouteLocation getRouteLocation() {

        // Only the description is passed on; the id is not part of the route location.
        return new RouteLocation(description);

    }

    @Override
    public int hashCode() {
        int result = description.hashCode();
        // Combines the same two fields as equals, with a null id counting as 0.
        result = 31 * result + (id != null ? id.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return description;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match the Parcel constructor's read order.
        parcel.writeString(this.description);
        parcel.writeString(this.id);
    }

    private static class LocationPredictionResponse {

        private LocationPrediction[] predictions;
        private String status;

        public List<LocationPrediction> getPredictions() {
            // Wraps the array in a read-only list view; a missing array gives null, so parse falls
            // back to an empty list.
            return predictions == null ? null : Collections.unmodifiableList(Arrays.asList(predictions));
        }

        public boolean isOk() {
            // Only the exact status string OK counts as success, and a missing status does not.
            return "OK".equals(status);
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "Status: %s, \tpredictions: %s", status, Arrays.toString(predictions));
        }
    }
}
