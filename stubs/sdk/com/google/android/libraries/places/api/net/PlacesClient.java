// Stand-in for com.google.android.libraries.places.api.net.PlacesClient (the served places 6.x
// client does not load on Java 17): the lookups, answered by the replacement server's place
// search (see Places). Tasks complete off the main thread; their listeners run on it.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;

public interface PlacesClient {
    Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request);

    Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request);
}
