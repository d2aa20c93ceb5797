/*
 * Models one route from a Google Directions response as Gson binds it, with nested legs, steps,
 * polylines and transit details. From these it derives totals, endpoints, paths, turn instructions
 * and transit summaries, walking the legs and then each leg's steps in order. getMode feeds
 * getTransitDescription and toString, and getSummary falls back to getTransitDescription. toCellar
 * gathers these values into a MutableRoute that holds a shallow copy of this route. Parcelling and
 * JSON output both go through Gson via GsonCreator, so the nested types carry only fields.
 */
package au.gov.priravex.tmr.traffic.model.google;

import com.google.maps.android.PolyUtil;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import au.gov.priravex.tmr.traffic.model.TransportMode;
import au.gov.priravex.tmr.traffic.model.cellar.MutableRoute;
import au.gov.priravex.tmr.traffic.model.cellar.ReadableRoute;
import au.gov.priravex.tmr.traffic.util.DateTimeFormat;
import au.gov.priravex.tmr.traffic.util.GsonCreator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.simple.JSONAware;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class GoogleRoute implements Comparable<GoogleRoute>, Parcelable, JSONAware {

    /**
     * Rebuilds routes from parcels through GsonCreator, pairing with writeToParcel, which also
     * delegates to GsonCreator.
     */
    public static final Creator<GoogleRoute> CREATOR = new GsonCreator<GoogleRoute>(GoogleRoute.class);

    private GoogleBounds bounds;

    private List<Leg> legs;

    /**
     * Package-private and may stay null, in which case getMode derives the mode from the steps.
     */
    TransportMode mode;

    /**
     * Encoded polyline for the whole route; getOverviewPath decodes it and toCellar needs at least
     * two decoded points from it.
     */
    private GooglePolyLine overview_polyline;

    /**
     * May be absent or empty, in which case getSummary fills it from the transit description.
     */
    private String summary;

    @Override
    public int compareTo(GoogleRoute another) {
        // Orders routes by total leg duration, shortest first: 600 s against 900 s gives -1, and
        // equal totals give 0.
        int duration = getDuration();
        int otherDuration = another.getDuration();
        return duration < otherDuration ? -1 : (duration == otherDuration ? 0 : 1);
    }

    /**
     * Shallow copy: the legs list and the bounds, polyline and leg objects are shared with the
     * source, not cloned.
     */
    protected GoogleRoute(GoogleRoute route) {
        overview_polyline = route.overview_polyline;
        bounds = route.bounds;
        mode = route.mode;
        legs = route.legs;
        summary = route.summary;
    }

    /**
     * Sums each leg's distance value; a null legs list gives 0.
     */
    private int getDistance() {
        int distance = 0;
        if (this.legs != null) {
            for (Leg leg : this.legs) {
                distance += leg.distance.value;
            }
        }
        return distance;
    }

    /**
     * Sums each leg's duration value in seconds, so legs of 300 and 420 give 720; a null legs list
     * gives 0.
     */
    private int getDuration() {
        int duration = 0;
        if (this.legs != null) {
            for (Leg leg : this.legs) {
                duration += leg.duration.value;
            }
        }
        return duration;
    }

    /**
     * The destination comes from the last leg, and is null when there are no legs.
     */
    private String getEndAddress() {
        if (this.legs != null) {
            int size = this.legs.size();
            if (size > 0) {
                return this.legs.get(size - 1).end_address;
            }
        }
        return null;
    }

    private LatLng getEndLocation() {
        if (this.legs != null) {
            int size = this.legs.size();
            if (size > 0) {
                return this.legs.get(size - 1).end_location.toLatLng();
            }
        }
        return null;
    }

    /**
     * The origin comes from the first leg, mirroring getEndAddress.
     */
    private String getStartAddress() {
        return (this.legs == null || this.legs.size() <= 0) ? null : this.legs.get(0).start_address;
    }

    private LatLng getStartLocation() {
        return (this.legs == null || this.legs.size() <= 0) ? null : this.legs.get(0).start_location.toLatLng();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public LatLngBounds getBounds() {

        // Turns the response's southwest and northeast corners into a LatLngBounds; bounds must be
        // present.
        return new LatLngBounds(bounds.southwest.toLatLng(), bounds.northeast.toLatLng());

    }

    public String getDestination(Context context) {

        // Passes both the last leg's address and its end coordinate to
        // ReadableRoute.Util.displayName, which produces the label.
        return ReadableRoute.Util.displayName(context, getEndAddress(), getEndLocation());

    }

    /**
     * Finer than the overview path: concatenates every step's decoded polyline in leg-then-step
     * order, skipping steps with no polyline.
     */
    public List<LatLng> getDetailedPathFromSubPaths() {

        List<LatLng> path = new ArrayList<>();

        if (legs != null) {

            for (Leg leg : legs) {

                for (GoogleRoute.Step step : leg.steps) {

                    if (step.polyline != null) {
                        path.addAll(PolyUtil.decode(step.polyline.points));
                    }

                }

            }

        }

        return path;
    }

    public List<Instruction> getInstructions() {

        List<Instruction> instructions = new ArrayList<>();

        // This loop needs legs to be non-null, unlike the path and total methods.
        for (Leg leg : legs) {

            for (GoogleRoute.Step step : leg.steps) {

                // Step text arrives as HTML, so it is turned into styled text for display.
                Spanned html_instructions = Html.fromHtml(step.html_instructions);

                // Pairs the step's own display strings, so 1.2 km with 4 mins gives "1.2 km (4
                // mins)"; Locale.ENGLISH keeps the format fixed.
                String summary = String.format(Locale.ENGLISH, "%s (%s)", step.distance.text, step.duration.text);

                instructions.add(new Instruction(html_instructions, summary));
            }
        }

        return instructions;
    }

    public TransportMode getMode() {
        // An explicitly set mode wins; otherwise the first step whose mode is not Other decides,
        // and Other is returned when every step is Other.
        if (this.mode != null) {
            return this.mode;
        }
        // Reached only when mode is null, and legs must then be non-null.
        for (Leg leg : this.legs) {
            for (Step step : leg.steps) {
                TransportMode mode = step.getMode();
                if (mode != TransportMode.Other) {
                    return mode;
                }
            }
        }
        return TransportMode.Other;
    }

    public String getOrigin(Context context) {

        return ReadableRoute.Util.displayName(context, getStartAddress(), getStartLocation());

    }

    public String getOverview() {

        // Returns the still-encoded points, unlike getOverviewPath.
        return overview_polyline == null ? null : overview_polyline.points;

    }

    /**
     * A missing polyline, or points that PolyUtil.decode rejects with IllegalArgumentException, yields an
     * empty path instead of an exception.
     */
    public List<LatLng> getOverviewPath() {
        if (this.overview_polyline == null || this.overview_polyline.points == null) {
            return Collections.emptyList();
        }
        try {
            return PolyUtil.decode(this.overview_polyline.points);
        } catch (IllegalArgumentException e) {
            return Collections.emptyList();
        }
    }

    public String getSummary() {

        // The computed description is stored back into summary, so later calls reuse it; a null
        // result leaves it null and it is recomputed on the next call.
        if (summary == null || summary.length() <= 0) {

            summary = getTransitDescription();

        }

        return summary;
    }

    public String getTransitDescription() {

        TransportMode mode = getMode();

        // Non-transit routes get no description, while a null mode passes this check and is
        // handled like transit.
        if (mode != null && mode != TransportMode.Transit) {
            return null;
        }

        List<String> agencies = new ArrayList<>();

        for (GoogleRoute.Leg leg : legs) {

            for (GoogleRoute.Step step : leg.steps) {

                // Only transit steps with line details add a name, preferring the short name; a
                // line used by two steps is added twice.
                if (step.getMode() == TransportMode.Transit && step.transit_details != null && step.transit_details.line != null) {

                    String name = step.transit_details.line.getName();

                    if (name != null) {
                        agencies.add(name);
                    }
                }
            }
        }

        StringBuilder summaryBuilder = new StringBuilder();

        int length = agencies.size();

        // Joins names as a list: A, B, C give "A, B and C", two names give "A and B", one gives
        // just that name and none gives an empty string.
        for (int i = 0; i < length; i++) {

            if (i > 0) {

                if (i == length - 1) {
                    summaryBuilder.append(" and ");
                } else {
                    summaryBuilder.append(", ");
                }

            }

            summaryBuilder.append(agencies.get(i));
        }

        return summaryBuilder.toString();
    }

    public List<String> getTransitRoutes() {

        List<String> routes = new ArrayList<>();

        for (Leg leg : legs) {
            for (Step step : leg.steps) {
                // Labels come from TransitDetailsLine.toString, which joins agency, vehicle and
                // line name with colons.
                String transportLabel = step.getTransportLabel();
                if (transportLabel != null) {
                    routes.add(transportLabel);
                }
            }
        }

        // Returns null rather than an empty list when no step is a transit step with line details.
        return routes.size() <= 0 ? null : routes;
    }

    public MutableRoute toCellar() {
        // A missing or undecodable polyline yields an empty path, so such routes, like
        // single-point ones, produce no MutableRoute.
        List<LatLng> path = getOverviewPath();
        if (path.size() < 2) {
            return null;
        }

        MutableRoute route = new MutableRoute();
        route.setPath(path);
        route.setStartAddress(getStartAddress());
        route.setEndAddress(getEndAddress());
        route.setTransitRoutes(getTransitRoutes());
        route.setSummary(getSummary());
        // Stores a shallow copy of this route as the source route, sharing its legs.
        route.setSrcRoute(new GoogleRoute(this));
        route.setMode(getMode());
        return route;
    }

    @Override
    public String toJSONString() {
        // Serialises the whole object graph, including the mode field when it is set.
        return GsonCreator.GSON.toJson(this);
    }

    @Override
    public String toString() {
        String modeStr;
        // Transit and Driving get fixed labels; other modes use the enum's own toString.
        switch (getMode()) {
            case Transit:
                modeStr = "Public Transport";
                break;
            case Driving:
                modeStr = "Driving";
                break;
            default:
                modeStr = getMode().toString();
                break;
        }
        // The duration is summed in seconds and multiplied by 1000L to pass milliseconds as a
        // long, so 720 s becomes 720000.
        return String.format(Locale.ENGLISH, "%s:  %s", modeStr, DateTimeFormat.printPeriod(getDuration() * 1000L));
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        GsonCreator.writeToParcel(this, parcel, i);
    }

    private static final class GooglePolyLine {
        String points;
    }

    private static final class GoogleBounds {
        GoogleLatLng northeast;
        GoogleLatLng southwest;
    }

    /**
     * One origin-to-destination segment; the path, instruction and transit methods walk its steps
     * in order.
     */
    private static final class Leg {
        DescribedValue distance;
        DescribedValue duration;
        String end_address;
        GoogleLatLng end_location;
        String start_address;
        GoogleLatLng start_location;
        List<Step> steps;
    }

    /**
     * Display pair built by getInstructions: info holds the styled step text, and data holds the
     * distance and duration summary.
     */
    public static final class Instruction {

        public final CharSequence info;
        public final String data;

        public Instruction(CharSequence info, String data) {
            this.info = info;
            this.data = data;
        }
    }

    private static final class Step {
        DescribedValue distance;
        DescribedValue duration;
        GoogleLatLng end_location;
        String html_instructions;
        GooglePolyLine polyline;
        GoogleLatLng start_location;
        TransitDetails transit_details;
        /**
         * Raw mode string from the response, mapped through TransportMode.fromString on each
         * getMode call.
         */
        String travel_mode;

        public TransportMode getMode() {
            return TransportMode.fromString(travel_mode);
        }

        public String getTransportLabel() {
            // Only transit steps with line details get a label; others return null and
            // getTransitRoutes skips them.
            if (getMode() == TransportMode.Transit) {
                if (transit_details != null && transit_details.line != null) {
                    return transit_details.line.toString();
                }
            }
            return null;
        }
    }

    private static final class TransitDetails {
        TransitDetailsLine line;
    }

    /**
     * Inherits name from Named; agencies and vehicle are also Named, so only their names are read.
     */
    private static final class TransitDetailsLine extends Named {

        Named[] agencies;
        String short_name;
        Named vehicle;

        String getAgency() {
            // Only the first agency is used; an absent or empty array gives null.
            if (this.agencies != null && this.agencies.length > 0) {
                return this.agencies[0].name;
            }
            return null;
        }

        public String getName() {
            // Prefers the short name over the inherited full name.
            if (short_name != null) {
                return short_name;
            }
            return name;
        }

        String getVehicle() {
            return this.vehicle == null ? null : this.vehicle.name;
        }

        @Override
        public String toString() {
            // Joins agency, vehicle and name with colons, in that order.
            return TextUtils.join(":", new String[] { getAgency(), getVehicle(), getName() });
        }
    }

    private static class Named {
        String name;
    }

}
