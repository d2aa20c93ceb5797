/*
 * Builds display-ready versions of the user's saved routes. Each Route is read from local storage
 * only, then RPCClient fetches that route's incidents, and the route is wrapped with them and a
 * colour chosen by transport mode. These calls run one after another, so load time grows with the
 * number of saved routes. A network failure for one route gives it an empty incident list rather
 * than failing the whole load.
 */
package au.gov.priravex.tmr.traffic.loaders;

import android.content.Context;

import au.com.bravarel.cellar.Cellar;
import au.com.bravarel.cellar.data.CachingDataSource;
import au.com.bravarel.cellar.data.net.NetworkHelper;
import au.com.bravarel.cellar.util.BasicLoader;
import au.com.bravarel.cellar.util.CL;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.RPCClient;
import au.gov.priravex.tmr.traffic.model.TransportMode;
import au.gov.priravex.tmr.traffic.model.cellar.DisplayRoute;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.model.cellar.Route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyRoutesLoader extends BasicLoader<List<DisplayRoute>> {
    public MyRoutesLoader(Context context) {
        // Cache for a relatively long time...
        super(context, 300);
    }

    @Override
    public List<DisplayRoute> loadInBackground() {
        final Context context = getContext();
        final Cellar cellar = MoveCellar.getInstance(context);
        final RPCClient rpc = cellar.getInstance(RPCClient.class);
        // Load all routes from database (local only)
        final List<Route> routes = cellar.findAll(Route.class, CachingDataSource.SearchMode.LocalOnly);
        // Sized to the route count since exactly one DisplayRoute is made per stored route, in the
        // order findAll returned them.
        final List<DisplayRoute> displayArray = new ArrayList<>(routes.size());
        for (Route route: routes) {
            // load route incidents
            List<Incident> traffic;
            try {
                traffic = rpc.getRouteIncidents(route);
            } catch (NetworkHelper.RemoteCellarException e) {
                CL.e("Error fetching incidents on route", e);
                traffic = Collections.emptyList();
            }
            // Transit routes get the transport colour and every other mode the travel colour.
            final int color = route.getMode() == TransportMode.Transit ? context.getResources().getColor(R.color.transport_color) : context.getResources().getColor(R.color.travel_color);
            final DisplayRoute displayRoute = new DisplayRoute(route, color, traffic);
            // The returned positions are discarded; it is called only for its effect on
            // displayRoute before the list is returned.
            displayRoute.getIncidentPositions();
            displayArray.add(displayRoute);
        }
        return displayArray;
    }

    public static final int ID = R.id.myroutes_loader_id;
}
