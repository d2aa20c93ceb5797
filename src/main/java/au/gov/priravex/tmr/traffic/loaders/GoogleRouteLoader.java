/*
 * Fetches Google directions from an origin to a destination, through optional waypoints, for each
 * requested transport mode, and emits the routes one by one as DisplayGoogleRoute objects on an
 * RxJava Observable. Arguments travel in a Bundle built by getArgs and read back by the Bundle
 * constructor, which reduces the Routable endpoints to RouteLocations. The Observable body queries
 * every mode, merges and sorts the per-mode route lists, then attaches RPCClient incidents and a
 * colour chosen by mode to each route before emitting it. Nothing is fetched until the Observable
 * is subscribed, since Observable.create defers its body.
 */
package au.gov.priravex.tmr.traffic.loaders;

import android.content.Context;
import android.os.Bundle;

import au.com.bravarel.cellar.Cellar;
import au.com.bravarel.cellar.data.net.NetworkHelper;
import au.com.bravarel.cellar.util.CL;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.GoogleClient;
import au.gov.priravex.tmr.traffic.data.RPCClient;
import au.gov.priravex.tmr.traffic.model.Routable;
import au.gov.priravex.tmr.traffic.model.RouteLocation;
import au.gov.priravex.tmr.traffic.model.TransportMode;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.model.google.ApiException;
import au.gov.priravex.tmr.traffic.model.google.DirectionsResponse;
import au.gov.priravex.tmr.traffic.model.google.DisplayGoogleRoute;
import au.gov.priravex.tmr.traffic.model.google.GoogleRoute;
import au.gov.priravex.tmr.traffic.util.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import rx.Observable;

public class GoogleRouteLoader {
    private final RouteLocation destination;
    private final RouteLocation origin;
    private final List<RouteLocation> waypoints;
    private final Collection<TransportMode> modes;

    /**
     * Each Parcelable read goes through Config.hack on the same Bundle, while modes are rebuilt
     * directly from the ordinal array written by getArgs.
     */
    public GoogleRouteLoader(final Bundle args) {
        this(
            (Routable) Config.hack(GoogleRouteLoader.class, args).getParcelable(ORIGIN),
            (Routable) Config.hack(GoogleRouteLoader.class, args).getParcelable(DESTINATION),
            TransportMode.valuesOf(args.getIntArray(MODES)),
            Config.hack(GoogleRouteLoader.class, args).getParcelableArrayList(WAYPOINTS)
        );
    }

    private static final String ORIGIN = "origin";
    private static final String DESTINATION = "destination";
    private static final String MODES = "modes";
    private static final String WAYPOINTS = "waypoints";
    /**
     * Only the endpoints' RouteLocations are kept; modes and waypoints are stored as given, and
     * waypoints is null when the Bundle lacked that key and is passed to getDirections as is.
     */
    public GoogleRouteLoader(final Routable start, final Routable end, final Collection<TransportMode> modes, final ArrayList<RouteLocation> waypoints) {
        origin = start.getRouteLocation();
        destination = end.getRouteLocation();
        this.modes = modes;
        this.waypoints = waypoints;
    }

    public static Bundle getArgs(final Routable start, final Routable end, final Collection<TransportMode> modes, final ArrayList<RouteLocation> waypoints) {
        final Bundle args = new Bundle();
        args.putParcelable(ORIGIN, start.getRouteLocation());
        args.putParcelable(DESTINATION, end.getRouteLocation());
        // Modes are stored as enum ordinals, so reordering TransportMode constants changes how
        // Bundles built earlier are read back.
        args.putIntArray(MODES, TransportMode.ordinals(modes));
        // Stored as a list, because the constructor reads it back with getParcelableArrayList
        args.putParcelableArrayList(WAYPOINTS, waypoints);
        return args;
    }

    public static final int ID = R.id.google_route_loader_id;

    /**
     * Concatenates the lists in iteration order, sized exactly, so lists of 2 and 3 routes give
     * one new list of 5. With one source that list itself comes back, not a copy, so the caller's
     * sort changes it; with none the result is an immutable empty list.
     */
    private static <T> List<T> merge(final Collection<? extends List<T>> sources) {
        final List<T> destination;
        switch (sources.size()) {
            case 0:
                // Nothing to do
                return Collections.emptyList();
            case 1:
                // Simple
                return sources.iterator().next();
            default:
                // Less simple
                int size = 0;
                for (List<T> l : sources) {
                    size += l.size();
                }
                destination = new ArrayList<>(size);
                for (List<T> l : sources) {
                    destination.addAll(l);
                }
                return destination;
        }
    }

    public Observable<DisplayGoogleRoute> loadRoutesAsObservables(final Context context) {
        // With no modes the Observable emits a single null item, so subscribers must accept null.
        if (modes.size() == 0) {
            return Observable.just(null);
        }

        Observable<DisplayGoogleRoute> obs = Observable.create(emitter -> {

            Cellar cellar = MoveCellar.getInstance(context);
            GoogleClient g  = cellar.getInstance(GoogleClient.class);

            // One list of routes per transport mode
            final List<List<GoogleRoute>> routes = new ArrayList<>(modes.size());

            // Taken once, so every mode's request uses the same time.
            final Date arrivalTime = new Date();

            ApiException apiError = null;

            for (TransportMode mode : modes) {
                try {
                    final DirectionsResponse response = g.getDirections(
                        origin, destination,
                        mode,
                        waypoints,
                        true,
                        arrivalTime,
                        null
                    );
                    if (response != null) {
                        // The response is added as a route list, so DirectionsResponse is itself a
                        // List of GoogleRoute; a null response is skipped and counts as neither
                        // routes nor an error.
                        routes.add(response);
                    }
                } catch (ApiException e) {
                    CL.e("API error", e);
                    // An API error for one mode is kept, and the loop still goes on with the
                    // remaining modes. It is reported through onError only if no mode gave routes.
                    apiError = e;
                }

            }

            // Fails only when no mode gave routes and at least one threw; one mode failing while
            // another returns routes still emits the routes that came back.
            if (routes.isEmpty() && apiError != null) {
                emitter.onError(apiError);
                return;
            }

            if (routes.size() > 0) {
                final List<GoogleRoute> flatMap = merge(routes);
                // Uses GoogleRoute's natural order across all modes, so routes of different modes
                // can interleave in the emitted sequence.
                Collections.sort(flatMap);

                final RPCClient rpc = cellar.getInstance(RPCClient.class);

                for (GoogleRoute route: flatMap) {
                    // load route incidents
                    List<Incident> traffic;
                    try {
                        // One RPC call per route, made in turn before that route is emitted; a
                        // network failure leaves the route with no incidents instead of ending the
                        // stream.
                        traffic = rpc.getPathIncidents(route.getDetailedPathFromSubPaths(), route.getTransitRoutes());
                    } catch (NetworkHelper.RemoteCellarException e) {
                        CL.e("Error fetching incidents on route", e);
                        traffic = Collections.emptyList();
                    }
                    // Transit routes get the transport colour and every other mode the travel
                    // colour.
                    final int color = route.getMode() == TransportMode.Transit ? context.getResources().getColor(R.color.transport_color) : context.getResources().getColor(R.color.travel_color);
                    final DisplayGoogleRoute displayRoute = new DisplayGoogleRoute(route, color, traffic);
                    // The returned positions are discarded; it is called only for its effect on
                    // displayRoute before emission.
                    displayRoute.getIncidentPositions();
                    emitter.onNext(displayRoute);
                }
            }

            // Reached even when no mode returned a response and none failed, so an empty result
            // still completes.
            emitter.onCompleted();
        });

        return obs;
    }
}
