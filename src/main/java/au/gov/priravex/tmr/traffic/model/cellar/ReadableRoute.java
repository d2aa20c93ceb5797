/*
 * Read-only view of a stored route: the keys under which its addresses, transport mode, encoded
 * path, raw route, name, summary and transit routes are kept, with getters for them. The Util
 * helpers give implementations shared logic. buildSrcRoute turns the RAW_ROUTE value back into a
 * GoogleRoute. origin and destination pass the first or last path point, with the start or end
 * address, to displayName. displayName prefers a place name looked up for the point, then a
 * shortened address, then a coordinate or loading text.
 */
package au.gov.priravex.tmr.traffic.model.cellar;

import android.content.Context;

import au.com.bravarel.cellar.types.ReadableBottle;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.PlacesManager;
import au.gov.priravex.tmr.traffic.model.TransportMode;
import au.gov.priravex.tmr.traffic.model.google.GoogleRoute;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface ReadableRoute extends ReadableBottle {
    String END_ADDRESS = "end_address";
    String MODE = "mode";
    String ENCODED_PATH = "encoded_path";
    String RAW_ROUTE = "raw_route";
    String ROUTE_NAME = "route_name";
    String START_ADDRESS = "start_address";
    String SUMMARY = "summary";
    String TRANSIT_ROUTES = "public_transport_routes";

    String getDestination(Context context);

    String getEndAddress();

    TransportMode getMode();

    String getOrigin(Context context);

    /**
     * @return the polyline path
     */
    List<LatLng> getPath();

    String getRouteName();

    /**
     * @return the raw google route, or null if none is stored
     */
    GoogleRoute getSrcRoute();

    String getStartAddress();

    String getSummary();

    List<String> getTransitRoutes();

    @Override
    MutableRoute mutableCopy();

    @Override
    String toJSONString();

    final class Util {
        private Util() {
        }

        /**
         * @return Build a {@link GoogleRoute} object from the data in the route
         */
        public static GoogleRoute buildSrcRoute(ReadableRoute route) {
            // The raw route may be held as JSON text or as an already built GoogleRoute; an empty
            // string, a missing value or any other type yields null.
            GoogleRoute result = null;
            final Object srcRouteRaw = route.get(RAW_ROUTE);

            if (srcRouteRaw instanceof String) {
                final String strSrcRouteRaw = (String) srcRouteRaw;
                if (strSrcRouteRaw.length() > 0) {
                    result = MoveCellar.GSON.fromJson(strSrcRouteRaw, GoogleRoute.class);
                }
            } else if (srcRouteRaw instanceof GoogleRoute) {
                result = (GoogleRoute) srcRouteRaw;
            }
            return result;
        }

        public static String destination(Context context, ReadableRoute route) {
            String result;
            List<LatLng> pathPoints = route.getPath();
            String endAddress = route.getEndAddress();
            // An empty path gives no point, so the name rests on the address alone.
            LatLng lastPoint = pathPoints.size() > 0 ? pathPoints.get(pathPoints.size() - 1) : null;
            result = displayName(context, endAddress, lastPoint);
            return result;
        }

        public static String displayName(Context context, String address, LatLng point) {
            String result;
            String searchResult = null;
            if (null != point) {
                searchResult = MoveCellar.getInstance(context, PlacesManager.class).getName(point);
            }
            // No point was given, or no name was found for it, so fall back to the address text.
            if (null == searchResult) {
                if (null != address && address.length() > 0) {
                    result = address;
                    // The loop runs only while result still equals address, so it stops after the
                    // first cut. For example, "10 King St, Perth WA" becomes "10 King St" at the
                    // comma, and "Perth WA 6000" is cut before the space to "Perth".
                    int end = 0;
                    final char[] characters = address.toCharArray();

                    // Cut the address at the first comma or " WA"
                    while (end < characters.length && result.equals(address)) {
                        char nextChar = characters[end];
                        if (nextChar == ',') {
                            result = result.substring(0, end);
                        } else if (nextChar == 'W' && end > 1 && characters[end - 1] == ' ' && end < characters.length - 1 && characters[end + 1] == 'A') {
                            // we have encountered " WA" - snip it off.
                            result = result.substring(0, end - 1);
                        }
                        end++;
                    }
                } else {
                    // With no usable address, a known point is shown as its coordinates, otherwise
                    // as a loading text.
                    if (null != point) {
                        result = context.getString(R.string.current_location, point.latitude, point.longitude);
                    } else {
                        result = context.getString(R.string.loading);
                    }
                }
            } else {
                result = searchResult;
            }
            return result;
        }

        public static String origin(Context context, ReadableRoute route) {
            String result;
            List<LatLng> pathPoints = route.getPath();
            String startAddress = route.getStartAddress();
            // Mirrors destination but takes the first path point and the start address.
            LatLng firstPoint = pathPoints.size() > 0 ? pathPoints.get(0) : null;
            result = displayName(context, startAddress, firstPoint);
            return result;
        }
    }
}
