// Stand-in for com.google.android.libraries.places.widget.AutocompleteActivity (missing from the
// served places 6.x): a search field (android.R.id.edit) over a list of predictions
// (android.R.id.list) from Places' client. Picking one fetches the fields asked for and returns
// the place with RESULT_OK; a failed lookup returns its Status with RESULT_ERROR; Back returns
// RESULT_CANCELED. Autocomplete reads both from the result Intent.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.List;

public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;

    private PlacesClient client;
    private EditText queryView;
    private ArrayAdapter<CharSequence> adapter;
    private List<AutocompletePrediction> predictions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client = Places.createClient(this);

        queryView = new EditText(this);
        queryView.setId(android.R.id.edit);
        queryView.setSingleLine();
        ListView listView = new ListView(this);
        listView.setId(android.R.id.list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(queryView);
        layout.addView(listView);
        setContentView(layout);

        queryView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString());
            }
        });
        listView.setOnItemClickListener((parent, view, position, id) -> select(predictions.get(position)));
    }

    private void search(String query) {
        // Unlike the SDK's own screen, which groups its lookups under a session token, this
        // request carries only the typed text and, when both corner extras are present, a
        // rectangular location bias.
        FindAutocompletePredictionsRequest.Builder request = FindAutocompletePredictionsRequest.builder().setQuery(query);
        LatLng southwest = getIntent().getParcelableExtra(Autocomplete.EXTRA_BIAS_SOUTHWEST);
        LatLng northeast = getIntent().getParcelableExtra(Autocomplete.EXTRA_BIAS_NORTHEAST);
        if (southwest != null && northeast != null) {
            request.setLocationBias(RectangularBounds.newInstance(southwest, northeast));
        }
        client.findAutocompletePredictions(request.build())
                .addOnSuccessListener(this, response -> {
                    // Answers to text since replaced are dropped.
                    if (!query.equals(queryView.getText().toString())) {
                        return;
                    }
                    predictions = response.getAutocompletePredictions();
                    adapter.clear();
                    for (AutocompletePrediction prediction : predictions) {
                        adapter.add(prediction.getFullText(null));
                    }
                })
                .addOnFailureListener(this, this::finishWithError);
    }

    private void select(AutocompletePrediction prediction) {
        List<Place.Field> fields = new ArrayList<>();
        for (String name : getIntent().getStringArrayListExtra(Autocomplete.EXTRA_FIELDS)) {
            fields.add(Place.Field.valueOf(name));
        }
        client.fetchPlace(FetchPlaceRequest.newInstance(prediction.getPlaceId(), fields))
                .addOnSuccessListener(this, response -> {
                    setResult(RESULT_OK, new Intent().putExtra(Autocomplete.EXTRA_PLACE, response.getPlace()));
                    finish();
                })
                .addOnFailureListener(this, this::finishWithError);
    }

    private void finishWithError(Exception e) {
        Status status = e instanceof ApiException ? ((ApiException) e).getStatus()
                : new Status(CommonStatusCodes.INTERNAL_ERROR, String.valueOf(e));
        setResult(RESULT_ERROR, new Intent().putExtra(Autocomplete.EXTRA_STATUS, status));
        finish();
    }
}
