/*
 * Lets a list of Displayables be treated as one. Map operations fan out to each non-null element,
 * and getBounds merges the elements' bounds so that addToMap can frame them all with one camera
 * animation. Because it extends ArrayList, it can be filled and iterated like any list. It parcels
 * itself as a count followed by each element, which are read back with the shared
 * DISPLAYABLE_CLASSES class loader.
 */
package au.gov.priravex.tmr.traffic.model.map;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

import com.google.maps.android.data.geojson.GeoJsonLayer;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.R;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class DisplayableCollection<T extends Displayable> extends ArrayList<T> implements Displayable {

    private static final String TAG = "DisplayableCollection";

    public DisplayableCollection(int capacity) {
        super(capacity);
    }

    public DisplayableCollection() {
    }

    @SafeVarargs
    public DisplayableCollection(T... items) {
        // Arrays.asList views the varargs array and the collection constructor copies it, so this
        // collection does not share the array.
        this(Arrays.asList(items));
    }

    public DisplayableCollection(Collection<? extends T> collection) {
        super(collection);
    }

    @Override
    public void addToMap(@NonNull Context context, @NonNull GoogleMap map, @NonNull GeoJsonLayer clusterListener) {

        // Null elements may sit in the list; they are skipped here and in the other fan-out
        // methods.
        for (T item : this) {
            if (item != null) {
                item.addToMap(context, map, clusterListener);
            }
        }

        LatLngBounds bounds = getBounds();
        if (bounds != null) {
            try {
                // The padding comes from the camera_animation_padding dimension, cut to whole
                // pixels, and the bounds are first stretched north by Util.adjustForMenu. An
                // IllegalStateException from the map is logged rather than thrown, so the items
                // already added stay on the map.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(Util.adjustForMenu(context, bounds), (int) context.getResources().getDimension(R.dimen.camera_animation_padding)));
            } catch (IllegalStateException e) {
                Log.e(TAG, "Could not animate camera to bounds: " + e.getMessage(), e);
            }

        }
    }

    @Override
    public void addToMapWithBearing(@NonNull Context context, @NonNull GoogleMap map, @NonNull GeoJsonLayer clusterListener, float currentBearing) {
        for (T item : this) {
            if (item != null) {
                // Elements get the plain addToMap; only the camera uses currentBearing.
                item.addToMap(context, map, clusterListener);
            }
        }

        LatLngBounds bounds = getBounds();
        if (bounds != null) {
            try {
            	// Move the camera so the bounds fit, with padding
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(Util.adjustForMenu(context, bounds), (int) context.getResources().getDimension(R.dimen.camera_animation_padding)));
                // Zoom to level 16 on the centre of the bounds with the given bearing, tilted 10 degrees
            	float tipAngle = 10f;
                // The target is the centre of the unadjusted bounds, not of the menu-adjusted
                // bounds passed to animateCamera.
                map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(bounds.getCenter()).zoom(16f).bearing(currentBearing).tilt(tipAngle).build()));
            } catch (IllegalStateException e) {
                Log.e(TAG, "Could not animate camera to bounds: " + e.getMessage(), e);
            }

        }
    }

    @Override
    public void setVisible(boolean visible, @NonNull GoogleMap map) {

    }

    @Override
    public void clearCachedMarkers() {
        for (T item : this) {
            if (item != null) item.clearCachedMarkers();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Nullable
    @Override
    public LatLngBounds getBounds() {
        // Returns null for an empty list or when no element reports bounds. The hasBounds flag
        // keeps build() from running on an empty LatLngBounds.Builder, which it rejects. Example:
        // item bounds (0,0)-(1,1) and (2,-1)-(3,0) merge to (0,-1)-(3,1).
        LatLngBounds result = null;
        if (size() > 0) {
            boolean hasBounds = false;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (T item : this) {
                LatLngBounds bounds = item != null ? item.getBounds() : null;
                if (bounds != null) {
                    builder.include(bounds.southwest);
                    builder.include(bounds.northeast);
                    hasBounds = true;
                }
            }
            if (hasBounds) {
                result = builder.build();
            }
        }
        return result;
    }

    @Override
    public void removeFromMap() {
        for (T item : this) {
            if (item != null) item.removeFromMap();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The format is the element count followed by each element, and the Parcel constructor
        // below must read them in the same order.
        dest.writeInt(size());
        for (T item : this) {
            dest.writeParcelable(item, flags);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public DisplayableCollection(Parcel in) {
        int size = in.readInt();
        ensureCapacity(size);
        for (int i = 0; i < size; i++) {
            // The unchecked cast assumes the parcel holds elements of this collection's type. A
            // mismatch only shows up later, as a ClassCastException where an element is used.
            add((T) in.readParcelable(DISPLAYABLE_CLASSES.classLoader));
        }
    }

    public static final Creator<DisplayableCollection> CREATOR = new SimpleCreator<>(DisplayableCollection.class);

}
