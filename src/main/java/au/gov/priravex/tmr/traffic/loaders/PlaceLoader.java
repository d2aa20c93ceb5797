/*
 * Loads every saved Place from local storage only, through the app's MoveCellar store.
 */
package au.gov.priravex.tmr.traffic.loaders;

import android.content.Context;

import au.com.bravarel.cellar.Cellar;
import au.com.bravarel.cellar.data.CachingDataSource;
import au.com.bravarel.cellar.util.BasicLoader;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.model.cellar.Place;

import java.util.List;

public class PlaceLoader extends BasicLoader<List<Place>> {
    public PlaceLoader(Context context) {
        // Cache for a relatively long time...
        super(context, 300);
    }

    @Override
    public List<Place> loadInBackground() {
        Cellar cellar = MoveCellar.getInstance(getContext());
        // LocalOnly keeps this load off the network, so the result holds only places already
        // stored on the device, even when none are stored yet.
        return cellar.findAll(Place.class, CachingDataSource.SearchMode.LocalOnly);
    }

    public static final int ID = R.id.place_loader_id;
}
