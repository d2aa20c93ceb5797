/*
 * Enumerates the alert levels a CITS incident can trigger and maps each level to what is shown for
 * it: a localized detail string, an icon and title resource pair, a roadworks test and a
 * lower-camel key built from the constant name. The numbered constants are successive stages of
 * one alert kind, such as Roadworks1 to Roadworks3, and the mappings treat those stages alike
 * where only the kind matters. None marks an incident that triggers nothing, and CitsAlertHelper
 * filters it out before alerting.
 */
package au.gov.priravex.tmr.traffic.data.incidents;

import android.content.Context;
import android.util.Pair;

import au.gov.priravex.tmr.traffic.R;

public enum CitsAlert {
    None,
    CurveWarning1,
    CurveWarning2,
    Congestion1,
    Congestion2,
    Roadworks1,
    Roadworks2,
    Roadworks3,
    IntersectionApproach1,
    IntersectionApproach2,
    OvertakingLane1,
    OvertakingLane2,
    RestArea1,
    RestArea2,
    RestArea3,
    SchoolZone1,
    SchoolZone2,
    VariableSpeed,

    // Standard incidents that also trigger alerts
    Hazard,
    FloodedRoad,
    Crash,
    SpecialEvent;

    /**
     * Builds the body text for this level. First stages, both overtaking-lane stages and the four
     * standard incident kinds substitute value into the cits_detail_advisory1 template with
     * String.format. Later stages return a fixed resource string and ignore value. Levels without
     * a case, namely None, RestArea2 and VariableSpeed, reach the default and return an empty
     * string rather than null.
     */
    public String detail(Context context, String value) {
        switch (this) {
            case Congestion1:
                return String.format(context.getString(R.string.cits_detail_advisory1), value);
            case Congestion2:
                return context.getString(R.string.cits_detail_advisory2);

            case CurveWarning1:
                return String.format(context.getString(R.string.cits_detail_advisory1), value);
            case CurveWarning2:
                return context.getString(R.string.cits_detail_advisory3);

            case Roadworks1:
                return String.format(context.getString(R.string.cits_detail_advisory1), value);
            case Roadworks2:
                return context.getString(R.string.cits_detail_advisory2);
            case Roadworks3:
                return context.getString(R.string.cits_detail_advisory3);

            case IntersectionApproach1:
                return String.format(context.getString(R.string.cits_detail_advisory1), value);
            case IntersectionApproach2:
                return context.getString(R.string.cits_detail_advisory3);

            case SchoolZone1:
                return String.format(context.getString(R.string.cits_detail_advisory1), value);
            case SchoolZone2:
                return context.getString(R.string.cits_detail_advisory3);

            case RestArea1:
                return String.format(context.getString(R.string.cits_detail_advisory1), value);
            case RestArea3:
                return context.getString(R.string.cits_detail_advisory5);

            case OvertakingLane1:
                return String.format(context.getString(R.string.cits_detail_advisory1), value);
            case OvertakingLane2:
                return String.format(context.getString(R.string.cits_detail_advisory1), value);

            // Standard incidents add a second sentence after the formatted advisory, joined as
            // "advisory. caution". Hazard, FloodedRoad and Crash use event_driving_caution, while
            // SpecialEvent uses event_cross_paths.
            case Hazard:
                return String.format("%s. %s", String.format(context.getString(R.string.cits_detail_advisory1), value), context.getString(R.string.event_driving_caution));
            case FloodedRoad:
                return String.format("%s. %s", String.format(context.getString(R.string.cits_detail_advisory1), value), context.getString(R.string.event_driving_caution));
            case Crash:
                return String.format("%s. %s", String.format(context.getString(R.string.cits_detail_advisory1), value), context.getString(R.string.event_driving_caution));
            case SpecialEvent:
                return String.format("%s. %s", String.format(context.getString(R.string.cits_detail_advisory1), value), context.getString(R.string.event_cross_paths));
            default:
                return "";
        }
    }

    /**
     * Returns drawable and string resource ids as (icon, title). Stages of one kind share a pair,
     * so the display stays the same as the level escalates. Only the curve warning depends on
     * isUphill: true picks curve_sharp_left and false picks curve_sharp_right. None and
     * VariableSpeed fall to the default (0, 0), and 0 is not a valid Android resource id.
     */
    public Pair<Integer, Integer> iconAndTitle(boolean isUphill) {
        switch (this) {
            case CurveWarning1:
            case CurveWarning2:
                int id = isUphill ? R.drawable.curve_sharp_left : R.drawable.curve_sharp_right;
                return new Pair<>(id, R.string.cits_title_curve_warning);
            case OvertakingLane1:
            case OvertakingLane2:
                return new Pair<>(R.drawable.overtaking_lane_arrow, R.string.cits_title_overtaking_lane);
            case Roadworks1:
            case Roadworks2:
            case Roadworks3:
                return new Pair<>(R.drawable.roadworks, R.string.cits_title_roadworks);
            case IntersectionApproach1:
            case IntersectionApproach2:
                return new Pair<>(R.drawable.intersection_approach, R.string.cits_title_intersection_approach);
            case SchoolZone1:
            case SchoolZone2:
                return new Pair<>(R.drawable.school_zone, R.string.cits_title_school_zone);
            case RestArea1:
            case RestArea2:
            case RestArea3:
                return new Pair<>(R.drawable.rest_area, R.string.cits_title_rest_area);
            case Congestion1:
            case Congestion2:
                return new Pair<>(R.drawable.congestion, R.string.cits_title_congestion);

            case Hazard:
                return new Pair<>(R.drawable.unknown, R.string.cits_title_hazard);
            case Crash:
                return new Pair<>(R.drawable.emergency, R.string.cits_title_crash);
            case FloodedRoad:
                return new Pair<>(R.drawable.flood, R.string.cits_title_flooded_road);
            case SpecialEvent:
                return new Pair<>(R.drawable.march, R.string.cits_title_special_event);
            default:
                return new Pair<>(0, 0);
        }
    }

    /**
     * Covers all three roadworks stages, so CitsAlertHelper applies its roadworks cool-down to
     * every stage alike.
     */
    public boolean isRoadworkAlert() {
        return (this == Roadworks1 ||
                this == Roadworks2 ||
                this == Roadworks3);
    }

    /**
     * Lower-cases only the first character of the constant name and keeps the rest as it is, so
     * Roadworks1 becomes "roadworks1" and IntersectionApproach2 becomes "intersectionApproach2".
     * Enum names are never empty, so charAt(0) is always valid.
     */
    public String thresholdFormattedString() {
        StringBuilder formattedThreshold = new StringBuilder(name());
        formattedThreshold.setCharAt(0, Character.toLowerCase(name().charAt(0)));
        return formattedThreshold.toString();
    }
}
