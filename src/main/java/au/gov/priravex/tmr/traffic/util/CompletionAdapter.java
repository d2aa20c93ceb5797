/*
 * Adapter whose Filter turns typed text into place suggestions: performFiltering asks the
 * PlacesClient on the filter thread and wraps the answers as LocationPredictions, publishResults
 * swaps them into the predictions list, and getCount, getItem and getView read that list for the
 * dropdown.
 */
package au.gov.priravex.tmr.traffic.util;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import au.gov.priravex.tmr.traffic.data.PlacesConstants;
import au.gov.priravex.tmr.traffic.model.google.LocationPrediction;

import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Place suggestions for an AutoCompleteTextView, as LocationPredictions whose id is the place id.
 * The lookups are biased to Queensland and kept to Australia.
 */
public class CompletionAdapter extends BaseAdapter implements Filterable {
    private static final String TAG = "CompletionAdapter";

    private final LayoutInflater inflater;
    private final PlacesClient placesClient;
    /**
     * Starts empty, so the dropdown shows nothing until the first filtering publishes.
     */
    private List<LocationPrediction> predictions = Collections.emptyList();

    public CompletionAdapter(Context context, PlacesClient placesClient) {
        this.inflater = LayoutInflater.from(context);
        this.placesClient = placesClient;
    }

    @Override
    public int getCount() {
        return predictions.size();
    }

    @Override
    public LocationPrediction getItem(int position) {
        return predictions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, since the place id is a string.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycles convertView when the list offers one, else inflates the platform's one-line
        // dropdown row.
        View view = convertView != null ? convertView : inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getDescription());
        return view;
    }

    @Override
    public Filter getFilter() {
        // A new Filter on each call; the suggestions every such filter publishes go into this
        // adapter's one predictions field.
        return new Filter() {
            /**
             * Runs on the filter's worker thread. A failed lookup is logged and gives no
             * suggestions.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<LocationPrediction> found = new ArrayList<>();
                // Null or empty text sends no request and publishes an empty list.
                if (constraint != null && constraint.length() > 0) {
                    FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                            .setQuery(constraint.toString())
                            .setLocationBias(PlacesConstants.QLDBounds)
                            .setCountry("au")
                            .build();
                    try {
                        // Tasks.await blocks until the Places task finishes and rethrows its
                        // failure, which is why this request must stay off the main thread.
                        FindAutocompletePredictionsResponse response = Tasks.await(placesClient.findAutocompletePredictions(request));
                        for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                            // getFullText(null) asks for the text without any span styling for the
                            // matched part.
                            found.add(new LocationPrediction(prediction.getFullText(null).toString(), prediction.getPlaceId()));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error getting place predictions", e);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The unchecked cast holds because performFiltering always stores an ArrayList of
                // LocationPrediction in values.
                predictions = (List<LocationPrediction>) results.values;
                // Zero results, whether from empty text, an empty answer or a failure, are
                // reported as invalidated; any other count is reported as changed.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
