/*
 * Defines the contract for anything the traffic map can draw. Items add themselves to a GoogleMap
 * with a shared GeoJsonLayer, report bounds for camera fitting, and can be hidden, removed or made
 * to drop their cached markers. Util holds static helpers that pad a single point into bounds and
 * shift bounds or a point to make room for the unusable strip at the top of the map that
 * MainActivity reports. Wrapper carries either one Displayable or a list across a Parcel, and
 * unwrapDisplayable turns a list back into a DisplayableCollection.
 */
package au.gov.priravex.tmr.traffic.model.map;

import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.maps.model.VisibleRegion;

import com.google.maps.android.data.geojson.GeoJsonLayer;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.fragments.MenuFragment;
import au.gov.priravex.tmr.traffic.model.CalendarInstance;
import au.gov.priravex.tmr.traffic.model.Camera;
import au.gov.priravex.tmr.traffic.model.cellar.DisplayRoute;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.model.cellar.Place;
import au.gov.priravex.tmr.traffic.model.google.DisplayGoogleRoute;
import au.gov.priravex.tmr.traffic.util.ClassLoaderHack;
import au.gov.priravex.tmr.traffic.util.Config;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collection;

public interface Displayable extends Parcelable {

    /**
     * Wrapper and DisplayableCollection pass its classLoader to each readParcelable call when they
     * rebuild nested items from a parcel.
     */
    final ClassLoaderHack<Displayable> DISPLAYABLE_CLASSES = new ClassLoaderHack<>(
            Displayable.class,
            DisplayableCollection.class,
            IncidentCollection.class,
            SimpleLatLng.class,
            SimpleLine.class,
            MenuFragment.NeedsLoad.class,
            Incident.class,
            CalendarInstance.class,
            DisplayGoogleRoute.class,
            DisplayRoute.class,
            Place.class,
            UserLocation.class,
            Camera.class);

    void addToMap(@NonNull Context context, @NonNull GoogleMap map, @NonNull GeoJsonLayer clusterListener);

    /**
     * The default ignores the bearing and only adds the item; DisplayableCollection overrides it
     * to also rotate and tilt the camera.
     */
    default void addToMapWithBearing(@NonNull Context context, @NonNull GoogleMap map, @NonNull GeoJsonLayer clusterListener, float currentBearing) {
        addToMap(context, map, clusterListener);
    }

    /**
     * May be null; DisplayableCollection skips null results when it merges its items' bounds, and
     * it only animates the camera when some item has bounds.
     */
    @Nullable LatLngBounds getBounds();

    void removeFromMap();

    void setVisible(boolean visible, @NonNull GoogleMap map);

    void clearCachedMarkers();

    final class Util {

        /**
         * The fraction of the map at the top that is not usable, as reported by MainActivity, or 0 for any other context.
         */
        private static float getUnusableFractionAtTopOfMap(Context context) {
            return context instanceof MainActivity ?
                    ((MainActivity) context).getUnusableFractionAtTopOfMap() :
                    0f;
        }

        /**
         * When displaying a list of items on a map, we often want the map to zoom in to show them all. When the top part
         * of the map is unusable, this method extends the bounds northwards by that fraction of their height so the items
         * remain in the usable part.
         */
        public static LatLngBounds adjustForMenu(Context context, LatLngBounds bounds) {
            // With DYNAMIC_MENU off, or with a context other than MainActivity (fraction 0), the
            // bounds come back unchanged.
            if (Config.DYNAMIC_MENU && bounds != null) {
                final float unusableFraction = getUnusableFractionAtTopOfMap(context);
                // The subtracted term is negative, so north grows. With sw latitude 10.0, ne
                // latitude 11.0 and a fraction of 0.2, the new north is 11.0 - 0.2 * (10.0 - 11.0)
                // = 11.2, and the south edge stays put.
                double adjustedNorth = bounds.northeast.latitude - unusableFraction * (bounds.southwest.latitude - bounds.northeast.latitude);
                bounds = new LatLngBounds(bounds.southwest, new LatLng(adjustedNorth, bounds.northeast.longitude));
            }
            return bounds;
        }

        private static final float BUFFER_LAT = 0.0023f;
        private static final float BUFFER_LNG = 0.0026f;

        /**
         * Returns a box centred on the point, extending BUFFER_LAT above and below and BUFFER_LNG
         * to either side, which gives a single point a non-empty area to fit. A point at latitude
         * -27.0 spans roughly -27.0023 to -26.9977. A null point gives null.
         */
        public static LatLngBounds bufferBounds(LatLng latLng) {
            return latLng != null
                    ? new LatLngBounds(new LatLng(latLng.latitude - BUFFER_LAT, latLng.longitude - BUFFER_LNG), new LatLng(latLng.latitude + BUFFER_LAT, latLng.longitude + BUFFER_LNG))
                    : null;
        }

        /**
         * When the top part of the map is unusable, this method shifts the given point so it is centred appropriately.
         */
        public static LatLng adjustForMenu(Context context, VisibleRegion projection, LatLng point) {
            if (Config.DYNAMIC_MENU && point != null) {
                // Midpoints of two opposite edges of the projection; the point is moved along the line between them.
                LatLng screenCentre = new LatLng((projection.nearLeft.latitude + projection.nearRight.latitude) / 2, (projection.nearLeft.longitude + projection.nearRight.longitude) / 2);
                LatLng mapCentre = new LatLng((projection.farLeft.latitude + projection.farRight.latitude) / 2, (projection.farLeft.longitude + projection.farRight.longitude) / 2);
                float unusableFraction = Displayable.Util.getUnusableFractionAtTopOfMap(context);
                // Example: a near-edge midpoint latitude of -27.50, a far-edge midpoint of -27.40
                // and a fraction of 0.1 move the point 0.01 degrees toward the far edge. A
                // fraction of 0 leaves it where it was.
                point = new LatLng(
                        point.latitude + (mapCentre.latitude - screenCentre.latitude) * unusableFraction,
                        point.longitude + (mapCentre.longitude - screenCentre.longitude) * unusableFraction);
            }
            return point;
        }

        private Util() {
        }

    }

    /**
     * Wraps a Displayable or list of Displayable objects for parceling.
     */
    final class Wrapper implements Parcelable {

        /**
         * The public constructors set at most one of wrapped and wrappedList; wrapping a null
         * Displayable leaves both null.
         */
        @Nullable
        public final Displayable wrapped;
        @Nullable
        public final Collection<Displayable> wrappedList;

        public Wrapper(@Nullable Displayable wrapped) {
            this.wrapped = wrapped;
            this.wrappedList = null;
        }

        public Wrapper(@NonNull Collection<? extends Displayable> wrapped) {
            this.wrapped = null;
            // The ArrayList constructor copies the caller's collection, so later changes to the
            // source don't reach this wrapper.
            this.wrappedList = new ArrayList<>(wrapped);
        }

        /**
         * Reads in the same order that writeToParcel writes: first the single item, then a size in
         * which -1 stands for a null list. Changing one side without the other breaks round trips.
         */
        public Wrapper(Parcel in) {
            wrapped = in.readParcelable(Displayable.DISPLAYABLE_CLASSES.classLoader);
            int size = in.readInt();
            if (size >= 0) {
                wrappedList = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    wrappedList.add(in.readParcelable(Displayable.DISPLAYABLE_CLASSES.classLoader));
                }
            } else {
                wrappedList = null;
            }
        }

        @Override public int describeContents() {
            return 0;
        }

        @Override public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(wrapped, flags);
            if (wrappedList != null) {
                dest.writeInt(wrappedList.size());
                for (Displayable displayable : wrappedList) {
                    dest.writeParcelable(displayable, flags);
                }
            } else {
                // Using -1 for a null list lets an empty list (size 0) come back as an empty list
                // rather than as null.
                dest.writeInt(-1);
            }
        }

        public static final Creator<Wrapper> CREATOR = new SimpleCreator<>(Wrapper.class);

        public static Collection<Displayable> unwrapCollection(Wrapper wrapper) {
            return wrapper != null ? wrapper.wrappedList : null;
        }

        /**
         * Prefers the single item; a list is wrapped in a new DisplayableCollection so that
         * callers get one Displayable either way. A null wrapper, or one with both fields null,
         * gives null.
         */
        public static Displayable unwrapDisplayable(Wrapper wrapper) {
            if (wrapper != null) {
                if (wrapper.wrapped != null) {
                    return wrapper.wrapped;
                } else if (wrapper.wrappedList != null) {
                    return new DisplayableCollection<>(wrapper.wrappedList);
                }
            }
            return null;
        }

    }

}
