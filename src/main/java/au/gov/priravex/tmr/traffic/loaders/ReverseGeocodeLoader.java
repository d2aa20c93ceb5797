package au.gov.priravex.tmr.traffic.loaders;

import android.content.Context;
import android.os.Bundle;

import au.com.bravarel.cellar.util.BasicLoader;
import au.com.bravarel.cellar.util.CL;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.data.GoogleClient;
import au.gov.priravex.tmr.traffic.model.google.ApiException;

import com.google.android.gms.maps.model.LatLng;

/**
 * Finds the address nearest a point. The point and the id of the item that asked stay readable on
 * the loader, since the result is only the address text.
 */
public class ReverseGeocodeLoader extends BasicLoader<String> {
    private static final String LOCATION = "location";
    private static final String SRC_ID = "src_id";

    public final LatLng location;
    public final int srcId;

    public ReverseGeocodeLoader(final Context context, final Bundle args) {
        super(context, 120);

        location = args.getParcelable(LOCATION);
        srcId = args.getInt(SRC_ID, 0);
    }

    /**
     * API errors are logged and give null, the same result as a point with no address.
     */
    @Override
    public String loadInBackground() {
        final GoogleClient g = MoveCellar.getInstance(getContext(), GoogleClient.class);
        try {
            return g.getAddressFromGeocoding(location);
        } catch (ApiException e) {
            CL.e("Error from API", e);
            return null;
        }
    }

    public static Bundle getArgs(final LatLng location) {
        final Bundle args = new Bundle();
        args.putParcelable(LOCATION, location);
        return args;
    }

    public static Bundle getArgs(final LatLng location, final int srcId) {
        final Bundle args = getArgs(location);
        args.putInt(SRC_ID, srcId);
        return args;
    }
}
