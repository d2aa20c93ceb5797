/*
 * Holds the incidents shown on the map and links them to a grouping manager that clusters and
 * filters them. The context-taking constructors hand the list to the activity's grouping manager
 * at once; a collection rebuilt from a parcel gets one only on its first updateIncidentsOnMap.
 * addToMap clears each incident's cached markers, rebuilds its GeoJSON styling and passes the list
 * to the grouping manager; when showing all incidents is enabled it also moves the camera to fit
 * them. Bounds and centre are computed lazily and cached until the list changes.
 */
package au.gov.priravex.tmr.traffic.model.map;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

import com.google.maps.android.data.geojson.GeoJsonLayer;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.util.ObservableArrayList;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import rx.Subscription;

public final class IncidentCollection extends ObservableArrayList<Incident> implements Displayable {

    private static final String TAG = "IncidentCollection";

    public static final Parcelable.Creator<IncidentCollection> CREATOR = new SimpleCreator<>(IncidentCollection.class);

    /**
     * Cached fit of the incidents: after calculateBounds at most one of bounds and centre is
     * non-null, and onListModified resets both.
     */
    private LatLngBounds bounds;
    private LatLng centre;
    private boolean includeUser;
    private Subscription mCamPosChangeSubscriber;
    /**
     * Gates camera movement in addToMap; it is not written to the parcel, so a restored collection
     * starts with it false.
     */
    private boolean showAllIncidentsOnMap = false;
    private GroupingCollectionManager groupingCollectionManager;

    /**
     * Items that are not Incidents are dropped, so the list can end up shorter than the capacity
     * reserved from items.size(). Each incident has its pin override applied before it is added.
     * The context must be a MainActivity, because setupGroupCollections casts it.
     */
    public IncidentCollection(Collection<? extends Bottle> items, Context context) {
        super(items.size());
        for (Bottle item : items) {
            if (item instanceof Incident) {
                Incident incident = (Incident) item;
                incident.applyPinOverride();
                add(incident);
            }
        }

        setupGroupCollections(context);
    }

    public IncidentCollection(int size, Context ctx) {
        super(size);
        setupGroupCollections(ctx);
    }

    /**
     * Reads fields in the exact order writeToParcel writes them: count, each incident, bounds,
     * centre, then includeUser as an int. It uses the Incident subclasses' class loader so each
     * concrete incident type can be unparcelled.
     */
    public IncidentCollection(Parcel in) {
        int size = in.readInt();
        ensureCapacity(size);
        ClassLoader loader = Incident.SUBCLASSES.classLoader;
        for (int i = 0; i < size; i++) {
            add((Incident) in.readParcelable(loader));
        }
        bounds = in.readParcelable(loader);
        centre = in.readParcelable(loader);
        includeUser = (in.readInt() != 0);
    }

    // Fits all non-public-transport incidents; with fewer than two points only a centre is kept.
    private void calculateBounds() {
        // Recomputes only while both caches are empty, so a result is reused until a list change
        // clears them; an empty list leaves both null.
        if (bounds == null && centre == null && size() > 0) {
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            int count = 0;
            for (Incident incident : this) {
                if (!incident.getIncidentType().isPublicTransport()) {
                    // centre is overwritten only by non-null centres, so it ends as the last
                    // non-public-transport incident's non-null centre.
                    LatLng incidentCentre = incident.getCentre();
                    if (incidentCentre != null) {
                        centre = incidentCentre;
                        bounds.include(incidentCentre);
                        count++;
                    }
                }
            }

            // Example: three incidents with centres give bounds around those three and centre is
            // cleared; exactly one gives null bounds and keeps that point as centre; none leaves
            // both null.
            if (count >= 2) {
                this.bounds = bounds.build();
                centre = null;
            } else {
                this.bounds = null;
            }
        }
    }

    public boolean isIncludeUser() {
        return includeUser;
    }

    public void setIncludeUser(boolean includeUser) {
        this.includeUser = includeUser;
    }

    public void setShowAllIncidentsOnMap(boolean showAllIncidentsOnMap) {
        this.showAllIncidentsOnMap = showAllIncidentsOnMap;
    }

    @Override
    public void addToMap(Context ctx, GoogleMap map, GeoJsonLayer callbacks) {
        // Markers are cleared and features rebuilt on every call, whether or not the camera then
        // moves.
        clearCachedMarkers();
        updateIncidentsOnMap(ctx, map);

        if (showAllIncidentsOnMap) {
            calculateBounds();
            LatLngBounds bounds = this.bounds;
            if (bounds != null) {
                if (includeUser) {
                    // Rebuilds the bounds from their two corners plus the user's position so the
                    // fit covers both; without a known location the incident bounds are used
                    // unchanged.
                    Location location = MoveCellar.getInstance(ctx).getUserLocation();
                    if (location != null) {
                        bounds = LatLngBounds.builder()
                                .include(bounds.northeast)
                                .include(bounds.southwest)
                                .include(new LatLng(location.getLatitude(), location.getLongitude()))
                                .build();
                    }
                }

                // newLatLngBounds with padding throws IllegalStateException when the map has not
                // been laid out yet; the error is logged and the camera stays where it was.
                try {
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(Util.adjustForMenu(ctx, bounds), (int) ctx.getResources().getDimension(R.dimen.map_padding)));
                } catch (IllegalStateException ise) {
                    Log.e(TAG, "Could not animate camera to bounds: " + ise.getMessage(), ise);
                }
            } else if (centre != null) {
                // With a single incident point, a known user location turns it into a two-point
                // fit, and the early return skips the plain pan below.
                if (includeUser) {
                    Location location = MoveCellar.getInstance(ctx).getUserLocation();
                    if (location != null) {
                        bounds = LatLngBounds.builder()
                                .include(new LatLng(location.getLatitude(), location.getLongitude()))
                                .include(centre)
                                .build();
                        try {
                            map.moveCamera(CameraUpdateFactory.newLatLngBounds(Util.adjustForMenu(ctx, bounds), (int) ctx.getResources().getDimension(R.dimen.map_padding)));
                        } catch (IllegalStateException ise) {
                            Log.e(TAG, "Could not animate camera to bounds: " + ise.getMessage(), ise);
                        }
                        return;
                    }
                }
                // Pans to the centre as adjusted by Util.adjustForMenu against the current visible
                // region, keeping the current zoom.
                map.moveCamera(CameraUpdateFactory.newLatLng(Util.adjustForMenu(ctx, map.getProjection().getVisibleRegion(), centre)));
            } else if (includeUser) {
                Location location = MoveCellar.getInstance(ctx).getUserLocation();
                if (location != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLng(Util.adjustForMenu(ctx, map.getProjection().getVisibleRegion(), new LatLng(location.getLatitude(), location.getLongitude()))));
                }
            }
        }
    }

    /**
     * Filtering is left to the grouping manager, which receives this collection and the filter
     * string unchanged.
     */
    public Collection<Incident> getIncidentsForMap(String filter) {

        return groupingCollectionManager.getIncidentsCollection(this, filter);

    }

    public void applyFilter(final boolean[] checkedItems, GoogleMap map) {
        groupingCollectionManager.changeFilters(checkedItems, map);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void clearCachedMarkers() {
        for (Incident incident : this) {
            incident.clearCachedMarkers();
        }
    }

    /**
     * This method and the three getters below each scan the list once and return a new list of
     * matching incidents in list order, empty when none match.
     */
    public List<Incident> getAllRestrictionEntryPoints() {
        List<Incident> incidents = new ArrayList<>();
        for (Incident incident : this) {
            if (incident.isRestrictionEntryPoint()) {
                incidents.add(incident);
            }
        }
        return incidents;
    }

    public List<Incident> getAllPossiblyVisibleIncidents() {
        List<Incident> incidents = new ArrayList<>();
        for (Incident incident : this) {
            if (incident.canAppearOnMap()) {
                incidents.add(incident);
            }
        }
        return incidents;
    }

    public List<Incident> getAllBridges() {
        List<Incident> incidents = new ArrayList<>();
        for (Incident incident : this) {
            if (incident.isBridge()) {
                incidents.add(incident);
            }
        }
        return incidents;
    }

    public List<Incident> getAllLoadingZones() {
        List<Incident> incidents = new ArrayList<>();
        for (Incident incident : this) {
            if (incident.isLoadingZone()) {
                incidents.add(incident);
            }
        }
        return incidents;
    }

    @Override
    public LatLngBounds getBounds() {
        // Returns the multi-point fit, a buffered box around the single centre, or null when no
        // non-public-transport incident has a centre.
        calculateBounds();
        if (bounds != null) {
            return bounds;
        } else if (centre != null) {
            return Util.bufferBounds(centre);
        } else {
            return null;
        }
    }

    public Incident getIncidentById(String id) {
        // A null id returns null without scanning; otherwise the first incident whose id equals it
        // is returned.
        if (id == null) {
            return null;
        }

        for (Incident incident : this) {
            if (id.equals(incident.getId())) {
                return incident;
            }
        }

        return null;
    }

    @Override
    protected synchronized void onListModified() {
        super.onListModified();
        bounds = null;
        centre = null;
    }

    @Override
    public void removeFromMap() {
        // The subscription is released and nulled so a repeated call skips it; each incident then
        // removes its own map objects.
        if (mCamPosChangeSubscriber != null) {
            mCamPosChangeSubscriber.unsubscribe();
            mCamPosChangeSubscriber = null;
        }

        for (Incident incident : this) {
            incident.removeFromMap();
        }
    }

    @Override
    public void setVisible(boolean visible, GoogleMap map) {

    }

    public void updateIncidentsOnMap(Context ctx, GoogleMap map) {
        // The context must be a MainActivity; the styling values come from its resources.
        MainActivity activity = (MainActivity) ctx;

        for (Incident incident : this) {
            incident.setUpGeoJsonFeature(activity.getResources().getDimension(R.dimen.map_incident_stroke_width),
                    activity.getResources().getColor(R.color.map_stoppage_incident_polygon_stroke),
                    activity.getResources().getColor(R.color.map_stoppage_incident_polygon_fill),
                    activity.getResources().getDimension(R.dimen.map_bridge_stroke_width),
                    activity.getResources().getColor(R.color.map_bridge_open),
                    activity.getResources().getColor(R.color.map_bridge_closed));
        }

        // A collection restored from a parcel has no grouping manager yet and takes the
        // activity's.
        if (groupingCollectionManager == null) {
            groupingCollectionManager = activity.getGroupingCollectionManager();
        }

        // Listeners are registered on the given map and the incidents are passed to the manager
        // again on every call.
        groupingCollectionManager.registerMapListeners(map);

        groupingCollectionManager.setIncidents(this);
    }

    private void setupGroupCollections(Context ctx) {

        groupingCollectionManager = ((MainActivity) ctx).getGroupingCollectionManager();

        groupingCollectionManager.setIncidents(this);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor; showAllIncidentsOnMap and the
        // grouping manager are not written.
        dest.writeInt(size());
        for (Incident incident : this) {
            dest.writeParcelable(incident, flags);
        }
        dest.writeParcelable(bounds, flags);
        dest.writeParcelable(centre, flags);
        dest.writeInt((includeUser ? 1 : 0));
    }
}
