/*
 * Resolves one address or place reference to a LatLng in the background. getArgs puts the text
 * under one of two keys, depending on whether it came from the Places API, and the constructor
 * reads it back to choose the lookup path. loadInBackground then calls GoogleClient's Places or
 * geocoding lookup, and it yields null when that throws ApiException.
 */
package au.gov.priravex.tmr.traffic.loaders;

import android.content.Context;
import android.os.Bundle;

import au.com.bravarel.cellar.util.BasicLoader;
import au.com.bravarel.cellar.util.CL;
import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.GoogleClient;
import au.gov.priravex.tmr.traffic.model.google.ApiException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.net.PlacesClient;

public class GeocodeLoader extends BasicLoader<LatLng> {
    private final String addressOrReference;
    private final PlacesClient mPlacesClient;
    /**
     * True only when the Bundle held the reference key; it selects the Places lookup.
     */
    private final boolean fromPlaces;

    private static final String ADDRESS = "address";
    private static final String REFERENCE = "reference";

    @Override
    public LatLng loadInBackground() {
        // We could return a list of LatLng objects to manage multiple results
        final GoogleClient g  = MoveCellar.getInstance(getContext(), GoogleClient.class);
        try {
            LatLng loc = null;
            if(fromPlaces) {
                loc = g.getLocationFromPlacesApi(addressOrReference, mPlacesClient);
            } else {
                loc = g.getLocationFromGeocoding(addressOrReference);
            }
            return loc;
        } catch (ApiException e) {
            CL.e("Error from API", e);
            return null;
        }
    }

    public GeocodeLoader(final Context context, final Bundle args) {
        super(context, 120);

        // The address key is checked first, so a Bundle holding both keys is geocoded as an
        // address; with neither key, an empty string is geocoded.
        if (args.containsKey(ADDRESS)) {
            addressOrReference = args.getString(ADDRESS);
            this.fromPlaces = false;
        } else if (args.containsKey(REFERENCE)) {
            addressOrReference = args.getString(REFERENCE);
            this.fromPlaces = true;
        } else {
            addressOrReference = "";
            this.fromPlaces = false;
        }

        // The context must be a MainActivity, which supplies the PlacesClient; any other Context
        // fails this cast with ClassCastException.
        MainActivity activity = (MainActivity) context;
        mPlacesClient = activity.getPlacesClient();
    }

    public static Bundle getArgs(final String _address, final boolean _fromPlaces) {
        final Bundle args = new Bundle();
        if(_fromPlaces) {
            args.putString(REFERENCE, _address);
        } else {
            args.putString(ADDRESS, _address);
        }
        return args;
    }

    public static final int ID = R.id.geocode_loader_id;
}
