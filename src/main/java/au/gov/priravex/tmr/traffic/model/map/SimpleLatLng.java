/*
 * Puts one marker on the map at a fixed point, using the default pin or a chosen drawable
 * resource, and can report a small buffered box around the point for camera fitting. The parcel
 * holds only the point and the bounds flag.
 */
package au.gov.priravex.tmr.traffic.model.map;

import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import com.google.maps.android.data.geojson.GeoJsonLayer;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class SimpleLatLng implements Displayable{

    public static final Parcelable.Creator<SimpleLatLng> CREATOR = new SimpleCreator<>(SimpleLatLng.class);

    private final LatLng loc;
    private final boolean includeBounds;
    Marker mMarker;

    /**
     * Zero means no custom image; the value is not parcelled, so a restored instance shows the
     * default marker.
     */
    private int iconImage = 0;
    public SimpleLatLng(LatLng loc) {
        this(loc, false);
    }

    public SimpleLatLng(LatLng loc, boolean includeBounds) {
        this.loc = loc;
        this.includeBounds = includeBounds;

    }

    public SimpleLatLng(Parcel in) {
        loc = (LatLng) in.readParcelable(SimpleLatLng.class.getClassLoader());
        includeBounds = (in.readInt() != 0);
    }

    @Override
    public void addToMap(Context ctx, GoogleMap map, GeoJsonLayer callbacks) {
        // Each call adds a new marker and keeps only the latest, so removeFromMap removes only the
        // marker from the last call.
        MarkerOptions markerOptions = new MarkerOptions().position(loc);
        if(iconImage != 0)
            markerOptions.icon(BitmapDescriptorFactory.fromResource(iconImage));
        else
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker());
        mMarker = map.addMarker(markerOptions);
    }

    @Override
    public void clearCachedMarkers() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public LatLngBounds getBounds() {
        // When includeBounds is false this returns null, so the point contributes no bounds.
        return includeBounds ? Util.bufferBounds(loc) : null;
    }

    @Override
    public void removeFromMap() {
        if(mMarker != null)
            mMarker.remove();
    }

    @Override
    public void setVisible(boolean visible, GoogleMap map) {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(loc, flags);
        dest.writeInt((includeBounds ? 1 : 0));
    }

    /**
     * Returns this so it can be chained after the constructor; it must be set before addToMap for
     * the image to be used.
     */
    public SimpleLatLng setCustomImage(int resource) {
        iconImage = resource;
        return this;
    }
}
