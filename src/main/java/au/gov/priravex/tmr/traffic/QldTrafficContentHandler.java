/*
 * Loads traffic incidents, nearby incidents, incidents near calendar appointment locations, and
 * traffic cameras for MainActivity, and keeps the latest of each in memory. Each incident getter
 * returns an Observable. It either re-fetches or replays the cache, depending on whether the cache
 * is empty, a refresh is forced, or a timestamp in shared preferences is older than that feed's
 * refresh rate. onResume starts the periodic jobs and onPause cancels them, so the two must be
 * called in pairs. Each periodic refresh is bracketed by startIncidentRefresh and
 * finishIncidentRefresh, which tell registered listeners and drive MainActivity's loading
 * indicator. Cached incidents and cameras are merged into one collection for the map.
 */
package au.gov.priravex.tmr.traffic;

import com.cocoahero.android.geojson.Feature;

import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.util.ListWrapper;
import au.gov.priravex.tmr.traffic.data.CameraClient;
import au.gov.priravex.tmr.traffic.loaders.CalendarLoader;
import au.gov.priravex.tmr.traffic.loaders.IncidentLoader;
import au.gov.priravex.tmr.traffic.loaders.RPCIncidentLoader;
import au.gov.priravex.tmr.traffic.model.CalendarInstance;
import au.gov.priravex.tmr.traffic.model.Camera;
import au.gov.priravex.tmr.traffic.model.GeoJSON;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.model.map.Displayable;
import au.gov.priravex.tmr.traffic.model.map.IncidentCollection;

import java.util.function.Predicate;
import rx.Subscription;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class QldTrafficContentHandler {

    public static String TAG = "IncidentLoadingMgr";

    /**
     * Preference keys holding the time a fetch of each feed last began.
     */
    private static final String kAllIncidentsTimeAccessed = "key_all_incidents_access_time";
    private static final String kNearbyTimeAccessed = "key_nearby_access_time";
    private static final String kCalendarTimeAccessed = "key_calendar_access_time";

    /**
     * Caches filled as a side effect of the fetch observables; each stays null until its first
     * successful load.
     */
    private IncidentCollection mAllIncidentsNearCalendarLocations;
    private IncidentCollection mIncidents;
    private IncidentCollection mCameras;
    private IncidentCollection mNearbyIncidents;
    /**
     * Set when new incidents arrive and cleared by refreshMapContent, so
     * refreshMapContentIfNecessary knows the map is behind.
     */
    private boolean mIsMapContentStale = true;
    private Displayable mLatestMapContent;

    /**
     * The UI job ticks every 60 s but incidents are re-fetched only after 120 s, so about every
     * other tick replays the cache.
     */
    private static final long kAllIncidentsRefreshRate = 120000L; // Every 2 minutes
    private static final long kUIRefreshRate = 60000L; // Every 1 minute
    private static final long kNearbyRefreshRate = 10 * 1000L; // Every 10 seconds
    private static final long kCalendarRefreshRate = 10 * 1000L; // Every 10 seconds

    private final MainActivity mMainActivity;
    /**
     * Called in insertion order at the start and end of each periodic refresh; the same listener
     * added twice is called twice.
     */
    private final List<IncidentRefreshListener> mRefreshListeners = new ArrayList<>();
    /**
     * Every job started in onResume, held so onPause can cancel them all.
     */
    private final List<Subscription> mSubscriptions = new ArrayList<>();

    private boolean mIsRefreshing = false;

    QldTrafficContentHandler(MainActivity mainActivity) {
        this.mMainActivity = mainActivity;
    }

    public void addRefreshListener(IncidentRefreshListener listener) {
        mRefreshListeners.add(listener);
    }

    /**
     * Runs both loaders on whatever thread subscribes, so it must not be subscribed on the main
     * thread; getAllCalendarIncidents subscribes it on the io scheduler.
     */
    private Observable<IncidentCollection> getAllCalendarIncidentsFromServer() {
        return Observable.create(e -> {
            List<CalendarInstance> itemsNear = new CalendarLoader(mMainActivity).loadInBackground();
            if (itemsNear != null && itemsNear.size() > 0) {
                final List<GeoJSON> locations= new ArrayList<GeoJSON>(itemsNear.size());
                for(CalendarInstance inst : itemsNear) {
                    locations.add(GeoJSON.point(inst.getLocation()));
                }
                // This check can only matter if the list is empty, so the non-empty branch
                // normally goes on to the RPC query.
                if(locations.isEmpty()) {
                    e.onNext(new IncidentCollection(0, mMainActivity));
                    e.onCompleted();
                    return;
                }
                // One query for all appointment points, using radius argument 2000 and flag true.
                final List<Incident> response = (List) new RPCIncidentLoader(mMainActivity, RPCIncidentLoader.getArgs(locations, 2000, true)).loadInBackground();
                IncidentCollection incidents = new IncidentCollection(response, mMainActivity);
                // Only incidents the collection considers possibly visible are kept, and that
                // filtered set becomes the cache.
                e.onNext(mAllIncidentsNearCalendarLocations = new IncidentCollection(incidents.getAllPossiblyVisibleIncidents(), mMainActivity));
                e.onCompleted();
            } else {
                e.onNext(new IncidentCollection(0, mMainActivity));
                e.onCompleted();
            }
        });
    }

    private Observable<IncidentCollection> getNearbyIncidentsFromServer() {
        // The location is read when the Observable is built, not when it runs. Without a location
        // the result is an empty collection and mNearbyIncidents is left as it was.
        final Location location = mMainActivity.getCellar().getUserLocation();
        if (location != null) {
            return Observable.create(e -> {
                List<Incident> nearbyIncidents = (List) new RPCIncidentLoader(mMainActivity,
                        RPCIncidentLoader.getArgs(new LatLng(location.getLatitude(), location.getLongitude()), 1500, true)).loadInBackground();

                List<Incident> filtered = new IncidentCollection(nearbyIncidents, mMainActivity).getAllPossiblyVisibleIncidents();
                e.onNext(mNearbyIncidents = new IncidentCollection(filtered, mMainActivity));
                e.onCompleted();
            });
        } else {
            return Observable.just(new IncidentCollection(0, mMainActivity));
        }
    }

    public void finishIncidentRefresh(IncidentCollection incidents) {
        // The logged size comes from the cached mIncidents, not from the collection passed in.
        Log.d(TAG, "Periodic Incident Refresh - COMPLETE, size: " + (mIncidents == null ? 0 : mIncidents.size()));
        for (IncidentRefreshListener listener : mRefreshListeners) {
            listener.onRefreshComplete(incidents);
        }
        if (!mMainActivity.isDriveMode()) {
            mMainActivity.setLoading(false);
        }
        mIsRefreshing = false;
    }

    public Observable<IncidentCollection> getAllIncidents() {
        return getAllIncidents(false);
    }

    public Observable<IncidentCollection> getAllIncidents(boolean forceRefresh) {
        SharedPreferences prefs = mMainActivity.getCellar().getPreferences();
        // With no stored time, the default Long.MAX_VALUE makes now - timeAccessed negative, so
        // only a null cache or forceRefresh can trigger a fetch.
        long timeAccessed = prefs.getLong(kAllIncidentsTimeAccessed, Long.MAX_VALUE);
        long now = Calendar.getInstance().getTimeInMillis();

        // Example: the time is stored at 0 ms. A call at 60,000 ms gives 60,000 < 120,000 and
        // replays the cache; a call at 120,000 ms fetches again.
        if (mIncidents == null || forceRefresh || now - timeAccessed >= kAllIncidentsRefreshRate) {
            // The timestamp is written when the Observable is built, before the fetch runs, so
            // calls shortly after replay the cache even if this fetch has not finished.
            prefs.edit().putLong(kAllIncidentsTimeAccessed, now).apply(); // Debounce call

            return Observable.create(e -> {
                List<Bottle> responseAllIncidents = IncidentLoader.allIncidents(mMainActivity).loadInBackground();

                // A null response keeps the previous collection, and that collection is what gets
                // emitted.
                if (responseAllIncidents != null) {
                    mIncidents = new IncidentCollection(responseAllIncidents, mMainActivity);
                    mIsMapContentStale = true;
                }

                e.onNext(mIncidents);
                e.onCompleted();
            });
        } else {
            return Observable.just(mIncidents);
        }
    }

    public Observable<IncidentCollection> getAllCalendarIncidents() {
        SharedPreferences prefs = mMainActivity.getCellar().getPreferences();
        long timeAccessed = prefs.getLong(kCalendarTimeAccessed, Long.MAX_VALUE);
        long now = Calendar.getInstance().getTimeInMillis();

        // The calendar feed has its own 10 s window and timestamp, separate from the all-incidents
        // one.
        if (mAllIncidentsNearCalendarLocations == null || now - timeAccessed >= kCalendarRefreshRate) {
            prefs.edit().putLong(kCalendarTimeAccessed, now).apply(); // Debounce call
            // The calendar fetch starts only after the all-incidents step emits, and both run on
            // the io scheduler.
            return getAllIncidents().subscribeOn(Schedulers.io()).flatMap(incidentCollection ->
                    getAllCalendarIncidentsFromServer());
        } else {
            return Observable.just(mAllIncidentsNearCalendarLocations);
        }
    }

    /**
     * Returns a new list on every call, and an empty one when nothing has loaded yet.
     */
    public List<Incident> getFilteredCachedIncidents(Predicate<Incident> predicate) {
        List<Incident> filtered = new ArrayList<Incident>();
        if (mIncidents == null) {
            return filtered;
        }
        // mIncidents is cast through a raw ListWrapper so it can be iterated as incidents.
        for (Incident incident : (ListWrapper<Incident>) (ListWrapper) mIncidents) {
            if (predicate.test(incident)) {
                filtered.add(incident);
            }
        }
        return filtered;
    }

    public Observable<IncidentCollection> getIncidentsNearby(boolean mForceRefreshOfNearby) {
        SharedPreferences prefs = mMainActivity.getCellar().getPreferences();
        long timeAccessed = prefs.getLong(kNearbyTimeAccessed, Long.MAX_VALUE);
        long now = Calendar.getInstance().getTimeInMillis();

        // Same pattern as the calendar feed, with a 10 s window; the caller's flag bypasses it.
        if (mNearbyIncidents == null || mForceRefreshOfNearby || now - timeAccessed >= kNearbyRefreshRate) {
            prefs.edit().putLong(kNearbyTimeAccessed, now).apply(); // Debounce call
            return getAllIncidents().subscribeOn(Schedulers.io()).flatMap(incidentCollection ->
                    getNearbyIncidentsFromServer());
        } else {
            return Observable.just(mNearbyIncidents);
        }
    }

    public boolean isRefreshing() {
        return mIsRefreshing;
    }

    /**
     * Cancels every periodic job and forgets it, so the next onResume starts fresh ones.
     */
    void onPause() {
        for(Subscription subscriber : mSubscriptions) {
            subscriber.unsubscribe();
        }
        mSubscriptions.clear();
    }

    /**
     * Starts three jobs. Background sync fires at once and then every 120 s. The UI refresh fires
     * at once and then every 60 s: it marks the start on the main thread, loads incidents on io,
     * and hands them to finishIncidentRefresh on the main thread. retry resubscribes after an
     * error, which restarts the interval from zero. Cameras are fetched once per resume.
     */
    void onResume() {
        // Subscribe to our background sync
        mSubscriptions.add(Observable.interval(0L, kAllIncidentsRefreshRate, TimeUnit.MILLISECONDS, Schedulers.io())
                .subscribe(aLong -> MoveCellar.getInstance(mMainActivity).startBackgroundSync(),
                        throwable -> Log.e(TAG, "Error performing background sync.")));

        // Subscribe to the incident refresh job
        mSubscriptions.add(Observable.interval(0L, kUIRefreshRate, TimeUnit.MILLISECONDS, Schedulers.io())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(aLong -> startIncidentRefresh())
                .observeOn(Schedulers.io())
                .flatMap(aLong -> getAllIncidents())
                .doOnError(t -> Log.e(TAG, "Exception in periodic incident refresh: " + t.getMessage(), t))
                .retry()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(incidents -> finishIncidentRefresh(incidents),
                        t -> Log.e(TAG, "Exception applying periodic incident refresh: " + t.getMessage(), t)));

        // Subscribe to the camera refresh job
        mSubscriptions.add(new CameraClient().getCameras()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(featureCollection -> {
                    // Replaces the whole camera cache each time; its capacity is the feature
                    // count.
                    mCameras = new IncidentCollection(featureCollection.getFeatures().size(), mMainActivity);
                    for (Feature feature : featureCollection.getFeatures()) {
                        // A feature that fails to parse is logged and skipped; the rest are still
                        // added.
                        try {
                            Camera camera = Camera.fromFeature(feature);
                            mCameras.add(camera);
                        } catch (JSONException je) {
                            Log.e(TAG, "Error parsing cameras feed.", je);
                        }
                    }
                    // Redraws the map so the new cameras appear with the current incidents.
                    refreshMapContent();
                }, throwable -> Log.e(TAG, "Error getting camera list.", throwable)));
    }

    public void refreshMapContent() {
        // Capacity is the sum of both caches, with an empty cache counting as 0. Incidents are
        // added before cameras.
        IncidentCollection allMapContent = new IncidentCollection((mIncidents == null ? 0 : mIncidents.size()) + (mCameras == null ? 0 : mCameras.size()), mMainActivity);
        if (mIncidents != null) {
            allMapContent.addAll(mIncidents);
        }

        if (mCameras != null) {
            allMapContent.addAll(mCameras);
        }

        allMapContent.setShowAllIncidentsOnMap(false);
        mLatestMapContent = allMapContent;
        // Cleared before handing the content to MainActivity, so a later
        // refreshMapContentIfNecessary with equal content does nothing.
        mIsMapContentStale = false;
        mMainActivity.setMapContent(allMapContent, true);
    }

    public void refreshMapContentIfNecessary(Displayable updatedContent) {
        // Redraws unless content is already cached and not stale and the argument equals it; a
        // null argument always forces a redraw.
        if (mIsMapContentStale || mLatestMapContent == null || updatedContent == null || !mLatestMapContent.equals(updatedContent)) {
            refreshMapContent();
        }
    }

    public void removeRefreshListener(IncidentRefreshListener mapFragment) {
        mRefreshListeners.remove(mapFragment);
    }

    public void startIncidentRefresh() {
        // Stops overlapping refreshes; a second tick before finishIncidentRefresh clears the flag
        // does not notify listeners again.
        if (!mIsRefreshing) {
            Log.d(TAG, "Periodic Incident Refresh - START");
            mIsRefreshing = true;
            // The loading indicator is shown only when something is listening and drive mode is
            // off.
            if (!mMainActivity.isDriveMode() && mRefreshListeners.size() > 0) {
                mMainActivity.setLoading(true);
            }
            for (IncidentRefreshListener listener : mRefreshListeners) {
                listener.onRefreshStarted();
            }
        }
    }

    /**
     * Callbacks run on the main thread during the periodic refresh started in onResume.
     */
    public interface IncidentRefreshListener {
        void onRefreshComplete(IncidentCollection result);
        void onRefreshStarted();
    }
}
