/*
 * Keeps an in-memory cache of the user's saved places and their route locations. Local saves and
 * deletes change the cache at once. Each change then goes into the cellar data sink, and the
 * "user_content" channel is synced on the io scheduler. After a successful sync, the cache is
 * rebuilt from a remote-only query. updateCachedPlaces replaces the two cached lists whole rather
 * than editing them, and the fields are volatile, so readers on other threads see the new lists.
 */
package au.gov.priravex.tmr.traffic.data;

import android.content.Context;
import android.location.Location;

import au.com.bravarel.cellar.data.CachingDataSource;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.model.RouteLocation;
import au.gov.priravex.tmr.traffic.model.cellar.Place;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import rx.Observable;

import rx.schedulers.Schedulers;

public class PlacesManager {
    public static final String TAG = "PlacesManager";

    public static Observable<List<Place>> getSavedUserPlaces(Context context, CachingDataSource.SearchMode searchMode) {
        return getSavedUserPlaces(MoveCellar.getInstance(context), searchMode);
    }

    public static Observable<List<Place>> getSavedUserPlaces(final MoveCellar moveCellar, final CachingDataSource.SearchMode searchMode) {
        // Cold Observable: findAll runs only when subscribed, on the subscriber's thread unless
        // subscribeOn is applied, and it emits exactly one list.
        return Observable.create(emitter -> {
            emitter.onNext(moveCellar.findAll(Place.class, searchMode));
            emitter.onCompleted();
        });
    }

    private final MoveCellar mCellar;
    private volatile List<Place> mCachedPlace = new LinkedList<>();
    private volatile List<RouteLocation> mCachedRouteLocations = new LinkedList<>();

    public PlacesManager(MoveCellar cellar) {
        mCellar = cellar;
    }

    /**
     * The cache entries are dropped before any sync. The data sink put in syncPlace happens at
     * call time, but the network sync runs only once the returned Observable is subscribed.
     */
    public Observable<Boolean> deletePlace(Place place) {
        mCachedPlace.remove(place);
        mCachedRouteLocations.remove(place.getRouteLocation());
        place.delete();
        return syncPlace(place);
    }

    /**
     * Returns the name of the nearest place whose radius contains the point, or null. For example,
     * with places at 80 m (radius 100) and 50 m (radius 40), the second is skipped because 50 >
     * 40, so the first name is returned.
     */
    public String getName(LatLng location) {
        if (location == null || mCachedPlace == null) {
            return null;
        }

        String foundName = null;
        float minDistance = Float.POSITIVE_INFINITY;
        float[] results = {0.f};
        for (Place place : mCachedPlace) {
            LatLng placeLoc = place.location();
            if (placeLoc == null) {
                continue;
            }

            // distanceBetween writes the distance in metres into results[0], and the array is
            // reused on each iteration.
            Location.distanceBetween(location.latitude, location.longitude, placeLoc.latitude, placeLoc.longitude, results);
            // The strict < keeps the earlier place when two places are equally near.
            if(results[0] <= place.radius() &&
                    results[0] < minDistance){
                minDistance = results[0];
                foundName = place.name();
            }
        }
        return foundName;
    }

    public List<RouteLocation> getRouteLocations() {
        // A read-only view of the list held right now. Once updateCachedPlaces swaps the field, a
        // view taken earlier still shows the old list.
        return Collections.unmodifiableList(mCachedRouteLocations);
    }

    public List<Place> getSavedPlaces() {
        return Collections.unmodifiableList(mCachedPlace);
    }

    public Observable<Boolean> savePlace(Place place) {
        mCachedPlace.add(place);
        mCachedRouteLocations.add(place.getRouteLocation());
        return syncPlace(place);
    }

    public Observable<Boolean> syncPlace(Place place) {
        mCellar.getDataSink().put(place);
        Observable<Boolean> result = Observable.create(emitter -> {
            emitter.onNext(mCellar.syncOnChannel(null, "user_content"));
            emitter.onCompleted();
        });
        // A successful sync triggers a remote-only reload of the cache. A failed sync emits false
        // and leaves the cache as it is.
        return result.subscribeOn(Schedulers.io())
                .flatMap(synced -> synced ? updateCachedPlaces(CachingDataSource.SearchMode.RemoteOnly)
                        : Observable.just(false));
    }

    public Observable<Boolean> updateCachedPlaces(CachingDataSource.SearchMode searchMode) {
        return PlacesManager.getSavedUserPlaces(mCellar, searchMode).subscribeOn(Schedulers.io())
                .flatMap(places -> {
                    List<Place> newPlaces = new LinkedList<>();
                    List<RouteLocation> newRouteLocations = new LinkedList<>();
                    for (Place place : places) {
                        newPlaces.add(place);
                        newRouteLocations.add(place.getRouteLocation());
                    }
                    // Both fields are assigned only after the new lists are complete, so readers
                    // never see a half-built list.
                    mCachedPlace = newPlaces;
                    mCachedRouteLocations = newRouteLocations;
                    return Observable.just(true);
                });
    }
}
