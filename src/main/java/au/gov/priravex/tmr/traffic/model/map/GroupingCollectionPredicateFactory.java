/*
 * Maps each filter type to a Guava Predicate over Incident that decides whether an incident
 * belongs in that filter's map layer. The predicates check the incident's type string and
 * Incident.Type, and several of them consult default SharedPreferences, which are captured when
 * the predicate is built but read at each test. Closures and events are split by
 * isClosureOrRestrictionIncident, so the two sets never overlap. FILTER_TYPES fixes the order that
 * the manager's index-based changeFilters uses, and fromString turns a constant name back into a
 * FILTER_TYPE.
 */
package au.gov.priravex.tmr.traffic.model.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.util.Pair;

import au.gov.priravex.tmr.traffic.model.cellar.Incident;

import java.util.HashMap;
import java.util.Map;

import com.google.common.base.Predicate;

public class GroupingCollectionPredicateFactory {

    /**
     * Array order sets the index used by changeFilters. It differs from the enum declaration order.
     */
    public static final FILTER_TYPE[] FILTER_TYPES = {FILTER_TYPE.FILTER_INCIDENTS, FILTER_TYPE.FILTER_CLOSURES, FILTER_TYPE.FILTER_EVENTS, FILTER_TYPE.FILTER_CONGESTION, FILTER_TYPE.FILTER_CAMERAS, FILTER_TYPE.FILTER_FREIGHT};

    /**
     * Compares the text with each constant's name as returned by toString, so the case must match
     * exactly. Null or unknown text returns null.
     */
    public static FILTER_TYPE fromString(String text) {
        for (FILTER_TYPE type : GroupingCollectionPredicateFactory.FILTER_TYPES) {
            if (type.toString().equals(text)) {
                return type;
            }
        }
        return null;
    }

    public enum FILTER_TYPE {
        FILTER_INCIDENTS, FILTER_CLOSURES, FILTER_EVENTS, FILTER_FREIGHT, FILTER_CAMERAS, FILTER_CONGESTION
    }

    public static Predicate<Incident> buildPredicate(FILTER_TYPE type, Context context) {
        // A null type throws NullPointerException at the switch.
        switch (type) {
            case FILTER_INCIDENTS:
                return buildIncidentsPredicate();
            case FILTER_CLOSURES:
                return buildClosuresPredicate(context);
            case FILTER_EVENTS:
                return buildEventsPredicate(context);
            case FILTER_FREIGHT:
                return buildFreightPredicate(context);
            case FILTER_CAMERAS:
                return buildCamerasPredicate();
            case FILTER_CONGESTION:
                return buildCongestionPredicate(context);
        }
        // Java needs a return after the switch, although every current constant has a case above.
        return buildIncidentsPredicate();
    }

    private static Predicate<Incident> buildCamerasPredicate() {
        // Camera records match on the type string alone, with no preference or active check.
        return incident -> incident.getType().equals("Camera");
    }

    private static Predicate<Incident> buildIncidentsPredicate() {
        return (incident) -> {

            final String type = incident.getType();
            final Incident.Type incidentType = incident.getIncidentType();

            // Closures and restrictions are left to the closures filter. Only hazards, crashes and
            // flooding count here, and no preference can hide them.
            if (!incident.isClosureOrRestrictionIncident()) {
                if (type.equals("Incident")) {
                    if (incidentType == Incident.Type.T_TMR_HAZARD ||
                            incidentType == Incident.Type.T_TMR_CRASH ||
                            incidentType == Incident.Type.T_TMR_FLOODING){
                        return true;
                    }
                }
            }

            return false;
        };
    }

    private static Predicate<Incident> buildClosuresPredicate(Context context) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return incident -> {

            if (!incident.isClosureOrRestrictionIncident()) {
                return false;
            }
            // The order of the checks matters. A future closure follows show_future_events even if
            // it has been reopened, and a reopened one follows show_reopened_roads whatever
            // isActive says. Both preferences default to hidden.
            if (incident.isFutureEvent()) {
                return prefs.getBoolean("show_future_events", false);
            }
            if (incident.hasBeenReopened()) {
                return prefs.getBoolean("show_reopened_roads", false);
            }
            return incident.isActive();
        };
    }

    private static Predicate<Incident> buildEventsPredicate(Context context) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return (incident) -> {

            final String type = incident.getType();
            final Incident.Type incidentType = incident.getIncidentType();

            if (type.equals("Incident")) {
                if (incidentType == Incident.Type.T_TMR_ROADWORKS ||
                        incidentType == Incident.Type.T_TMR_SPECIAL_EVENT ||
                        incidentType == Incident.Type.CitsRoadworks) {
                    // Roadworks and events that close or restrict a road are left to the closures
                    // filter, so the two layers never show the same incident.
                    if (incident.isClosureOrRestrictionIncident()) {
                        return false;
                    }
                    if (incident.isFutureEvent()) {
                        return prefs.getBoolean("show_future_events", false);
                    }
                    return incident.isActive();
                }
            }

            return false;
        };
    }

    private static Predicate<Incident> buildCongestionPredicate(Context context) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return (incident) -> {
            final String type = incident.getType();
            final Incident.Type incidentType = incident.getIncidentType();

            if (type.equals("Incident")) {
                if (incidentType == Incident.Type.T_TMR_CONGESTION) {
                    // Congestion is shown until show_congestion is set to false.
                    return prefs.getBoolean("show_congestion", true);
                }
            }
            return false;
        };
    }

    private static Predicate<Incident> buildFreightPredicate(Context context) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return incident -> {

            String type = incident.getType();

            if (type.equals("Incident")) {
                Incident.Type incidentType = incident.getIncidentType();
                // Only these four types can match; any other Incident.Type falls out of the switch
                // and returns false.
                switch (incidentType) {
                    case RestStop:
                        return prefs.getBoolean("show_rest_areas", true);
                    case Bridge:
                        return prefs.getBoolean("settings_show_bridges", true);
                    case LoadingZone:
                        return prefs.getBoolean("show_loading_zones", true);
                    case RestrictionEntryPoint: {

                        // Route code -> (preference key, default value)
                        Map<String, Pair<String, Boolean>> routeCodeOption = new HashMap<>();
                        routeCodeOption.put("HMLNH", Pair.create("settings_show_restrictions_hml_national_highways", true));
                        routeCodeOption.put("NORTBD", Pair.create("settings_show_restrictions_no_road_trains_or_bdoubles", true));
                        routeCodeOption.put("HMLOR", Pair.create("settings_show_restrictions_hml_other_declared_roads", true));
                        routeCodeOption.put("HMLLR", Pair.create("settings_show_restrictions_hml_local_authority_roads", true));
                        routeCodeOption.put("B23", Pair.create("settings_show_restrictions_23metre_bdoubles_only", true));
                        routeCodeOption.put("B25", Pair.create("settings_show_restrictions_25metre_bdoubles_and_lower", true));
                        routeCodeOption.put("RT1", Pair.create("settings_show_restrictions_type1_road_trains_and_lower", false));
                        routeCodeOption.put("RT2", Pair.create("settings_show_restrictions_type2_road_trains_and_lower", false));
                        routeCodeOption.put("P2B", Pair.create("settings_show_restrictions_approved_2bpbs_route", false));
                        routeCodeOption.put("P2BASS", Pair.create("settings_show_restrictions_assessed_2bpbs_route", false));
                        routeCodeOption.put("P3BASS", Pair.create("settings_show_restrictions_assessed_3bpbs_route", false));
                        routeCodeOption.put("P4BASS", Pair.create("settings_show_restrictions_assessed_4bpbs_route", false));
                        routeCodeOption.put("QUAD", Pair.create("settings_show_restrictions_quadaxle_semitrailers", false));

                        // The incident shows if any one of its route codes is enabled, and no
                        // codes gives false. Route codes that are not a key above are skipped.
                        for (String routeCode : incident.getRouteCodes()) {
                            // Example: an incident with codes RT1 and B23 and no saved
                            // preferences. RT1 defaults to false and is passed over; B23 defaults
                            // to true, so the incident is shown.
                            Pair<String, Boolean> option = routeCodeOption.get(routeCode);
                            if (option != null && prefs.getBoolean(option.first, option.second)) {
                                return true;
                            }
                        }

                        return false;
                    }
                }
            }

            return false;
        };
    }

}
