/*
 * Represents the user's position among map items. It draws nothing and only reports a small
 * buffered box around the last known location for camera fitting, reaching the location through a
 * weakly held MoveCellar instance.
 */
package au.gov.priravex.tmr.traffic.model.map;

import com.google.android.gms.maps.GoogleMap;

import com.google.maps.android.data.geojson.GeoJsonLayer;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.MoveCellar;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.ref.WeakReference;

public class UserLocation implements Displayable {

    public static final Parcelable.Creator<UserLocation> CREATOR = new SimpleCreator<>(UserLocation.class);

    private WeakReference<MoveCellar> cellar;

    public UserLocation(Context ctx) {
        cellar = new WeakReference<MoveCellar>(MoveCellar.getInstance(ctx));
    }

    public UserLocation(Parcel in) {
        // Nothing is parcelled, so a restored instance starts with an empty reference until
        // addToMap fetches the instance from its context.
        cellar = new WeakReference<MoveCellar>(null);
    }

    @Override
    public void addToMap(Context ctx, GoogleMap map, GeoJsonLayer callbacks) {
        // Fetches the instance again only when the weak reference has been cleared or was never
        // filled.
        if (cellar.get() == null) {
            cellar = new WeakReference<MoveCellar>(MoveCellar.getInstance(ctx));
        }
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
        // Returns null when the reference is cleared or no location is known.
        MoveCellar cellar = this.cellar.get();
        Location loc = cellar != null ? cellar.getUserLocation() : null;
        if (loc != null) {
            return Util.bufferBounds(new LatLng(loc.getLatitude(), loc.getLongitude()));
        } else {
            return null;
        }
    }

    @Override
    public void removeFromMap() {

    }

    @Override
    public void setVisible(boolean visible, GoogleMap map) {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
