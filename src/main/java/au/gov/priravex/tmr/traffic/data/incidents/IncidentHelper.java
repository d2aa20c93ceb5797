/*
 * Decides which alert, if any, a driver should get for one incident, given the device's current
 * location. getTriggerLevel routes on the incident's type, and for some types also on approach
 * type, category or usage type, to a per-kind method. That method builds an ordered list of
 * deferred pass/fail checks on how fresh and accurate the fix is, and on speed, heading and
 * approach path. performChecks runs the list in order, stops at the first failure and logs its
 * message. Only when every check passes is distance (and, for variable speed limits, speed again)
 * turned into an alert level; every method is static and reads its thresholds from
 * IncidentConstants.
 */
package au.gov.priravex.tmr.traffic.data.incidents;

import android.location.Location;
import android.util.Pair;

import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.util.LocationUtils;
import au.gov.priravex.tmr.traffic.util.SpeedUtils;
import au.gov.priravex.tmr.traffic.util.debug.CitsDebugLogger;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.google.common.collect.FluentIterable;

/**
 * Holds only static methods and no fields, so each evaluation reads its thresholds from
 * IncidentConstants at the time of the call.
 */
public class IncidentHelper {

    /**
     * One deferred test. first is true for pass, and second is the message performChecks logs when
     * the test fails. Wrapping each test in a lambda means it is not evaluated until performChecks
     * reaches it.
     */
    @FunctionalInterface
    public interface Checks {
        Pair<Boolean, String> checkThreshold();
    }

    /**
     * Entry point that routes the incident to the check for its type; any type not listed here
     * yields CitsAlert.None. The four T_TMR_ types share one path, which switches on type again to
     * pick the alert it returns.
     */
    public static CitsAlert getTriggerLevel(Incident incident, Location location) {
        CitsAlert result;
        switch (incident.getIncidentType()) {
            case CitsCurveSpeed:
                result = checkCurveSpeedAlertLevel(incident, location);
                break;
            case CitsOvertakingLane:
                result = checkOvertakingLaneAlertLevel(incident, location);
                break;
            case CitsVariableSpeedLimit:
                result = checkRoadSpeedLimitAlertLevel(incident, location);
                break;
            case CitsApproachWarningLocation:
                result = checkIntersectionApproachTypeAlertLevel(incident, location);
                break;
            case CitsRestArea:
                result = checkForRestAreaAlertLevel(incident, location);
                break;
            case CitsTrafficQueue:
                result = checkTrafficQueueAlertLevel(incident, location);
                break;
            case T_TMR_HAZARD:
            case T_TMR_CRASH:
            case T_TMR_FLOODING:
            case T_TMR_SPECIAL_EVENT:
                result = checkIncidentEventType(incident, location);
                break;
            default:
                result = CitsAlert.None;
        }
        return result;
    }

    /**
     * Main check for on route approach to intersection
     *
     * @param incident The incident to check if the driver should be alerted for.
     * @param location Driver's location
     * @return The {@link CitsAlert} based on driver's current
     * location and the incident's location
     */
    private static CitsAlert checkApproachAlertLevel(Incident incident, Location location) {
        //Checks
        ArrayList<Checks> stageOneChecks = new ArrayList<Checks>();
        // The heading goes through longValue, so any fractional degrees are dropped before the
        // bearing comparison; for example, 92.7 becomes 92.
        float currentCourse = incident.getIncidentHeading().longValue();
        // A speed base of 0 means the driver passes only when strictly faster than the configured
        // approach speed threshold itself. For example, a threshold of 20 passes at 21 km/h but
        // not at 20.
        stageOneChecks.add(() ->
                checkSpeedAboveThreshold(location, 0, IncidentConstants.alertSpeedThresholdForIncident(Incident.Type.CitsApproachWarningLocation)));
        stageOneChecks.add(() -> locationStaleCheck(location.getTime()));
        stageOneChecks.add(() -> isWithinPolarThreshold(currentCourse, location));
        stageOneChecks.add(() -> locationAccuracyCheck(location));
        stageOneChecks.add(() -> speedAccuracyCheck(location));
        // The two approach-path checks are added only when the global flag is on. Being last in
        // the list, the scan over every path point runs only after the cheaper checks have passed.
        if (approachPathChecks()) {
            stageOneChecks.add(() -> checkApproachPathDistance(incident, location));
            stageOneChecks.add(() -> isWithinApproachPathThreshold(incident, location));
        }
        boolean checksPassed = performChecks(stageOneChecks);
        if (!checksPassed) {
            return CitsAlert.None;
        }
        // This line is logged once every check has passed but before distance is considered, so it
        // does not mean an alert was raised.
        CitsDebugLogger.logCheck(true, String.format("Checks passed for intersection approach: %s", incident.getId()));
        //Only alert if within distance threshold
        CitsAlert alertLevel1 = CitsAlert.IntersectionApproach1;
        CitsAlert alertLevel2 = CitsAlert.IntersectionApproach2;
        float alertLevel1Threshold = IncidentConstants.alertDistanceThresholdMetresForAlert(alertLevel1);
        float alertLevel2Threshold = IncidentConstants.alertDistanceThresholdMetresForAlert(alertLevel2);
        return getIncidentAlertLevelForIncident(incident, location, alertLevel1, alertLevel2, alertLevel1Threshold, alertLevel2Threshold);
    }

    /**
     * Delegates the geometry to the incident, using the configured approach path distance; the
     * message is only for the debug log.
     */
    private static Pair<Boolean, String> checkApproachPathDistance(Incident incident, Location location) {
        boolean isWithinDistance = incident.isApproachPathWithinDistanceTo(location,
                IncidentConstants.getApproachPathDistanceThreshold());
        return new Pair<>(isWithinDistance, (isWithinDistance) ? "Within threshold distance to approach path" : "Not close enough to Approach Path");
    }

    /**
     * Flattens the three-level approach path into (distance in metres, point) pairs. The list
     * keeps path order, so callers can use a pair's index as its position along the path. A null
     * path gives an empty list, which isWithinApproachPathThreshold then treats as a pass.
     */
    private static ArrayList<Pair<Float, LatLng>> getClosestApproachPath(Incident incident, Location location) {
        ArrayList<Pair<Float, LatLng>> distances = new ArrayList<>();
        List<List<List<LatLng>>> approachPath = incident.getApproachPath();

        if (approachPath == null) {
            return distances;
        }

        // Location.distanceBetween writes the distance into results[0]. One array is reused for
        // every point, and its value is copied out before the next call overwrites it.
        float[] results = new float[1];
        for (List<List<LatLng>> pathSet : approachPath) {
            for (List<LatLng> path : pathSet) {
                for (LatLng latLng : path) {
                    Location.distanceBetween(
                            location.getLatitude(), location.getLongitude(),
                            latLng.latitude, latLng.longitude, results);
                    float distanceMeters = results[0];
                    Pair<Float, LatLng> distanceAndLatLng = new Pair<>(distanceMeters, latLng);
                    distances.add(distanceAndLatLng);
                }
            }
        }
        return distances;
    }

    /**
     * Passes only when the current speed is strictly greater than incidentSpeed plus
     * alertThreshold; for example, a 60 curve speed with a 10 margin needs more than 70 km/h. A
     * location without speed fails rather than passes.
     */
    private static Pair<Boolean, String> checkSpeedAboveThreshold(Location location, float incidentSpeed, float alertThreshold) {
        if (!location.hasSpeed())
            return new Pair<>(false, String.format("Cannot detect current speed"));

        float currentSpeed = SpeedUtils.convertToKMH(location.getSpeed());
        float speedThresholdCurveSpeed = incidentSpeed + alertThreshold;
        return new Pair<>(
                (currentSpeed > speedThresholdCurveSpeed),
                String.format(Locale.getDefault(), "Speed Check Above Threshold: \nCurrent Speed: %.2f \nSpeed Threshold: %.2f", currentSpeed, speedThresholdCurveSpeed)
        );
    }

    /**
     * Mirror of checkSpeedAboveThreshold: it passes only when speed is strictly below
     * incidentSpeed minus alertThreshold. For example, 80 with a margin of 10 passes at 69 but not
     * at 70, and a location without speed fails.
     */
    private static Pair<Boolean, String> checkSpeedBelowThreshold(Location location, float incidentSpeed, float alertThreshold) {
        if (!location.hasSpeed())
            return new Pair<>(false, String.format("Cannot detect current speed"));

        float currentSpeed = SpeedUtils.convertToKMH(location.getSpeed());
        float overtakingSpeedThreshold = incidentSpeed - alertThreshold;
        return new Pair<>(
                (currentSpeed < overtakingSpeedThreshold),
                String.format(Locale.getDefault(), "Speed Check Below Threshold: \nCurrent Speed: %.2f \nSpeed Threshold: %.2f", currentSpeed, overtakingSpeedThreshold)
        );
    }

    /**
     * Comparator on the distance element. It returns the sign of the difference instead of casting
     * the float difference to int, so gaps under one metre, such as 0.4, still sort in order
     * rather than truncating to 0.
     */
    private static int sortDistance(Pair<Float, LatLng> current, Pair<Float, LatLng> other) {
        float distanceCurrent = current.first;
        float distanceToCompareFrom = other.first;
        float distance = distanceCurrent - distanceToCompareFrom;

        if (distance < 0)
            return -1;
        if (distance > 0)
            return 1;
        return 0;
    }

    /**
     * Fails when the fix carries no accuracy. Otherwise it passes only when the reported accuracy
     * radius is strictly below the threshold.
     */
    private static Pair<Boolean, String> locationAccuracyCheck(Location location) {
        if (!location.hasAccuracy())
            return new Pair<>(false, "Location doesn't have accuracy");

        return new Pair<>(location.getAccuracy() < IncidentConstants.getAlertLocationAccuracyThreshold(),
                String.format("Location Accuracy Check: %.2f", location.getAccuracy()));
    }

    /**
     * A location that reports no speed accuracy fails, so such fixes get no alert from any path
     * that adds this check; the rest area path does not add it.
     */
    private static Pair<Boolean, String> speedAccuracyCheck(Location location) {
        float speedAccuracyThreshold = IncidentConstants.getAlertSpeedAccuracyThreshold();
        if (location.hasSpeedAccuracy()) {
            return new Pair<>(
                    location.getSpeedAccuracyMetersPerSecond() < speedAccuracyThreshold,
                    String.format("Speed is accurate: %.2f", location.getSpeedAccuracyMetersPerSecond())
            );
        } else {
            return new Pair<>(false, "Speed isn't accurate");
        }
    }

    /**
     * Compares against the wall clock as an absolute difference in milliseconds, so a fix stamped
     * ahead of the device clock also passes when close enough. With a 5000 ms threshold, a fix 4 s
     * old or 4 s in the future is valid.
     */
    private static Pair<Boolean, String> locationStaleCheck(long locationTimestamp) {
        boolean isValid = (Math.abs(System.currentTimeMillis() - locationTimestamp) < IncidentConstants.getAlertStaleLocationThreshold());
        return new Pair<>(isValid, String.format("Location Stale Check: %b", isValid));
    }

    /**
     * Reads the flag on every call, so the checks each path adds follow the current value in
     * IncidentConstants.
     */
    private static boolean approachPathChecks() {
        return IncidentConstants.approachPathChecks();
    }

    /**
     * Finds the smallest angle between two courses, folding differences over 180 back around the
     * circle: 350 and 10 give 340, then min(340, 20) = 20. It assumes both courses lie within 0 to
     * 360, and it uses the approach-path course threshold rather than the general one.
     */
    private static Boolean isCourseWithinThreshold(float incidentCourse, float locationCourse) {
        float courseDiff = Math.abs(locationCourse - incidentCourse);
        courseDiff = Math.min(courseDiff, 360 - courseDiff);
        return (courseDiff < IncidentConstants.getAlertApproachPathCourseThreshold());
    }

    /**
     * Polar Coordinate Check
     */
    public static Pair<Boolean, String> isWithinPolarThreshold(float incidentHeading, Location location) {
        // A missing bearing fails outright. The comparison uses the same wrap-around as
        // isCourseWithinThreshold but against the general course threshold; for example, heading 5
        // and bearing 355 differ by 10, not 350.
        if (!location.hasBearing()) {
            return new Pair<>(false, "Location has no bearing");
        }

        float locationCourse = location.getBearing();
        float courseDifference = Math.abs(incidentHeading - locationCourse);
        float minCourse = Math.min(courseDifference, 360 - courseDifference);
        boolean isWithinThreshold = (minCourse < IncidentConstants.getAlertCourseThreshold());
        return new Pair<>(isWithinThreshold, String.format("Heading Threshold Check Difference: %.2f. \nIt must be lower than %.2f.",
                minCourse, IncidentConstants.getAlertCourseThreshold()));
    }

    /**
     * Incident Approach Path Check
     */
    public static Pair<Boolean, String> isWithinApproachPathThreshold(Incident incident, Location location) {
        // Compares the driver's bearing with the local direction of the approach path, taken from
        // the two path points nearest the driver.
        ArrayList<Pair<Float, LatLng>> distances = getClosestApproachPath(incident, location);
        Pair<Float, LatLng> closestItem;
        Pair<Float, LatLng> secondClosestItem;
        // This is a sorted copy in ascending distance. The unsorted list is kept because its order
        // is the order along the path, which the direction step needs.
        List<Pair<Float, LatLng>> sortedDistances = FluentIterable.from(distances).toSortedList((a, b) -> sortDistance(a, b));
        // With fewer than two points there is no segment to take a direction from, so the check
        // passes; this includes a null approach path.
        if (distances.size() < 2) {
            return new Pair<>(true, "Not enough points to check course: pass");
        }

        if (location.hasBearing()) {
            closestItem = sortedDistances.get(0);
            secondClosestItem = sortedDistances.get(1);

            //Get the direction of the approach path to check if direction of travel matches
            double courseToApproachPath;
            // In both branches the bearing runs from whichever of the two points appears later in
            // the flattened list toward the one appearing earlier, so the direction depends on
            // list order, not on which point is nearer. The two points can come from different
            // sub-paths, because all of them are flattened into one list.
            if (distances.indexOf(closestItem) > distances.indexOf(secondClosestItem)) {
                //closest one comes later in the path -> calc bearing from closest to second closest
                courseToApproachPath = LocationUtils.bearingToCoordinates(
                        closestItem.second,
                        secondClosestItem.second
                );
            } else {
                //closest one comes earlier in the path -> calc bearing from second closest to closest
                courseToApproachPath = LocationUtils.bearingToCoordinates(
                        secondClosestItem.second,
                        closestItem.second
                );
            }

            float userHeading = location.getBearing();
            // The argument order does not matter here, because the course difference is taken as
            // an absolute value.
            boolean isWithinCourseThreshold = isCourseWithinThreshold(userHeading, (float) courseToApproachPath);
            return new Pair<>(isWithinCourseThreshold, (isWithinCourseThreshold) ? "On correct approach path" : "Not on correct approach path");
        } else {
            return new Pair<>(false, "Location has no bearing");
        }
    }

    /**
     * Alert Level Functions
     */
    private static CitsAlert getIncidentAlertLevelForIncident(Incident incident, Location location, CitsAlert alertLevel1, CitsAlert alertLevel2, float alertLevel1Threshold, float alertLevel2Threshold) {
        // Tests the nearest range first: inside the minimum distance gives None, then the level-2
        // range is tried, then level 1, so level 2 wins whenever both ranges contain the driver.
        // With a 50 m minimum, a 300 m level 2 and a 1000 m level 1, a driver gets None at 30 m,
        // level 2 at 200 m, level 1 at 600 m and None at 1500 m.
        float eventAlertThreshold = IncidentConstants.getAlertDistanceThresholdMinimum();
        LatLng locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        if (incident.isWithinDistanceTo(locationLatLng, eventAlertThreshold)) {
            //too close to the incident to alert
            CitsDebugLogger.addLog(false, String.format("Not alerting: within minimum distance: #%s, %.0fm", incident.getId(), eventAlertThreshold));
            return CitsAlert.None;

        } else if (incident.isWithinDistanceTo(locationLatLng, alertLevel2Threshold)) {
            //Second alert level
            CitsDebugLogger.addLog(true, String.format("Alerting: within threshold 2: #%s, %.2fm", incident.getId(), alertLevel2Threshold));
            // When a caller passes None with a zero threshold, as the event and school zone
            // callers do, this branch can only return None.
            return alertLevel2;

        } else if (incident.isWithinDistanceTo(locationLatLng, alertLevel1Threshold)) {
            //First alert level
            CitsDebugLogger.addLog(true, String.format("Alerting: within threshold 1: #%s, %.2fm", incident.getId(), alertLevel1Threshold));
            return alertLevel1;
        }

        CitsDebugLogger.addLog(false, String.format("Not alerting: too far from incident: #%s", incident.getId()));
        return CitsAlert.None;
    }

    private static CitsAlert getIncidentAlertLevelForVSLIncident(Incident incident, Location location, CitsAlert alertLevel1, CitsAlert alertLevel2, CitsAlert eventAlertLevelThreshold, float alertLevel1Threshold, float alertLevel2Threshold, float alertSpeedThreshold, float eventSpeedThreshold) {
        // Unlike the plain distance version, being inside the minimum distance raises an alert
        // instead of silencing one, but only when speed exceeds the limit plus the event margin;
        // for example, a 40 limit with a 20 margin needs more than 60 km/h. Otherwise control
        // falls to the milder speed test, even inside the minimum distance.
        float eventAlertThreshold = IncidentConstants.getAlertDistanceThresholdMinimum();
        // The limit comes from the numeric accessor getIncidentSpeedValue, whereas the curve path
        // parses getIncidentSpeed as text.
        float speedLimit = incident.getIncidentSpeedValue();
        LatLng locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());

        // checkSpeedAboveThreshold runs here outside performChecks, so only .first is used and its
        // message is never logged.
        if (incident.isWithinDistanceTo(locationLatLng, eventAlertThreshold) && checkSpeedAboveThreshold(location, speedLimit, eventSpeedThreshold).first) {
            CitsDebugLogger.addLog(true, String.format(Locale.getDefault(), "Alerting: within event alert distance: #%s, %.0fm", incident.getId(), eventAlertThreshold));
            return eventAlertLevelThreshold;

        } else if (checkSpeedAboveThreshold(location, speedLimit, alertSpeedThreshold).first) {
            //go on to alerts depending on distance
            if (alertLevel2 != CitsAlert.None
                    && incident.isWithinDistanceTo(locationLatLng, alertLevel2Threshold)) {
                //Second alert level
                CitsDebugLogger.addLog(true, String.format(Locale.getDefault(), "Alerting: within threshold 2: #%s, %.2fm", incident.getId(), alertLevel2Threshold));
                return alertLevel2;

            } else if (incident.isWithinDistanceTo(locationLatLng, alertLevel1Threshold)) {
                //First alert level
                CitsDebugLogger.addLog(true, String.format(Locale.getDefault(), "Alerting: within threshold 1: #%s, %.2fm", incident.getId(), alertLevel1Threshold));
                return alertLevel1;

            }
        }

        // Reached both when the driver is out of range and when speed is not above the limit plus
        // alertSpeedThreshold, for example 44 km/h in a 40 zone with a margin of 5.
        CitsDebugLogger.addLog(false, String.format("Not alerting: too far from incident: #%s", incident.getId()));
        return CitsAlert.None;
    }

    private static CitsAlert checkCurveSpeedAlertLevel(Incident incident, Location location) {
        //Checks
        ArrayList<Checks> stageOneChecks = new ArrayList<Checks>();
        // Float.parseFloat throws NumberFormatException on a non-numeric speed string and
        // NullPointerException on null, and neither is caught here or in getTriggerLevel.
        float incidentSpeed = Float.parseFloat(incident.getIncidentSpeed());
        float currentCourse = incident.getIncidentHeading().longValue();
        // Passes only when the driver exceeds the curve's own speed plus the configured excess
        // margin.
        stageOneChecks.add(() -> checkSpeedAboveThreshold(location, incidentSpeed, IncidentConstants.getExcessSpeedWarningForCurveSpeed()));
        stageOneChecks.add(() -> locationStaleCheck(location.getTime()));
        stageOneChecks.add(() -> isWithinPolarThreshold(currentCourse, location));
        stageOneChecks.add(() -> locationAccuracyCheck(location));
        stageOneChecks.add(() -> speedAccuracyCheck(location));

        if (approachPathChecks()) {
            stageOneChecks.add(() -> checkApproachPathDistance(incident, location));
            stageOneChecks.add(() -> isWithinApproachPathThreshold(incident, location));
        }

        boolean checksPassed = performChecks(stageOneChecks);
        if (!checksPassed) {
            return CitsAlert.None;
        }

        CitsDebugLogger.logCheck(true, String.format("Checks passed for curve speed: %s", incident.getId()));
        //Only alert if within distance threshold
        CitsAlert alertLevel1 = CitsAlert.CurveWarning1;
        CitsAlert alertLevel2 = CitsAlert.CurveWarning2;
        float alertLevel1Threshold = IncidentConstants.alertDistanceThresholdMetresForAlert(alertLevel1);
        float alertLevel2Threshold = IncidentConstants.alertDistanceThresholdMetresForAlert(alertLevel2);
        return getIncidentAlertLevelForIncident(incident, location, alertLevel1, alertLevel2, alertLevel1Threshold, alertLevel2Threshold);

    }

    /**
     * Rest areas skip both speed checks and always add the approach-path checks, whatever the
     * approachPathChecks flag says.
     */
    private static CitsAlert checkForRestAreaAlertLevel(Incident incident, Location location) {
        //Checks
        ArrayList<Checks> stageOneChecks = new ArrayList<Checks>();
        float currentCourse = incident.getIncidentHeading().longValue();
        stageOneChecks.add(() -> locationStaleCheck(location.getTime()));
        stageOneChecks.add(() -> isWithinPolarThreshold(currentCourse, location));
        stageOneChecks.add(() -> locationAccuracyCheck(location));
        stageOneChecks.add(() -> checkApproachPathDistance(incident, location));
        stageOneChecks.add(() -> isWithinApproachPathThreshold(incident, location));

        boolean checksPassed = performChecks(stageOneChecks);
        if (!checksPassed) {
            return CitsAlert.None;
        }

        CitsDebugLogger.logCheck(true, String.format("Checks passed for Rest Area: %s", incident.getId()));
        //Only alert if within distance threshold
        CitsAlert alertLevel1 = CitsAlert.RestArea1;
        CitsAlert alertLevel2 = CitsAlert.RestArea2;
        float alertLevel1Threshold = IncidentConstants.alertDistanceThresholdMetresForAlert(alertLevel1);
        float alertLevel2Threshold = IncidentConstants.alertDistanceThresholdMetresForAlert(alertLevel2);
        return getIncidentAlertLevelForIncident(incident, location, alertLevel1, alertLevel2, alertLevel1Threshold, alertLevel2Threshold);

    }

    /**
     * Each of the four event types maps to its own single alert. The default case is not reached
     * from getTriggerLevel, which routes only these four types here.
     */
    private static CitsAlert checkIncidentEventType(Incident incident, Location location) {
        switch (incident.getIncidentType()) {
            case T_TMR_CRASH:
                return checkIncidentEventAlertLevel(incident, location, CitsAlert.Crash);
            case T_TMR_HAZARD:
                return checkIncidentEventAlertLevel(incident, location, CitsAlert.Hazard);
            case T_TMR_FLOODING:
                return checkIncidentEventAlertLevel(incident, location, CitsAlert.FloodedRoad);
            case T_TMR_SPECIAL_EVENT:
                return checkIncidentEventAlertLevel(incident, location, CitsAlert.SpecialEvent);
            default:
                return CitsAlert.None;
        }
    }

    /**
     * Event alerts check only the quality of the fix, not heading, speed or approach path, so a
     * driver travelling in any direction inside the level-1 range gets the alert.
     */
    private static CitsAlert checkIncidentEventAlertLevel(Incident incident, Location location, CitsAlert alertLevel1) {
        //Checks
        ArrayList<Checks> stageOneChecks = new ArrayList<Checks>();
        stageOneChecks.add(() -> locationStaleCheck(location.getTime()));
        stageOneChecks.add(() -> locationAccuracyCheck(location));
        stageOneChecks.add(() -> speedAccuracyCheck(location));

        boolean checksPassed = performChecks(stageOneChecks);
        if (!checksPassed) {
            return CitsAlert.None;
        }

        CitsDebugLogger.logCheck(true, String.format("Checks passed for %s: %s", alertLevel1.name(), incident.getId()));
        //Only alert if within distance threshold
        CitsAlert alertLevel2 = CitsAlert.None;
        float alertLevel1Threshold = IncidentConstants.alertDistanceThresholdMetresForAlert(alertLevel1);
        float alertLevel2Threshold = 0f;
        return getIncidentAlertLevelForIncident(incident, location, alertLevel1, alertLevel2, alertLevel1Threshold, alertLevel2Threshold);
    }

    /**
     * Only Unknown and the four sign, signal and roundabout types get approach alerts; every other
     * approach type returns None.
     */
    private static CitsAlert checkIntersectionApproachTypeAlertLevel(Incident incident, Location location) {
        switch (incident.getIncidentApproachType()) {
            case Unknown:
            case StopSign:
            case GiveWaySign:
            case TrafficSignal:
            case Roundabout:
                return checkApproachAlertLevel(incident, location);
            case NarrowRoad:
            case OnRamp:
            case OffRamp:
            case LevelCrossing:
            case SteepAscent:
            case SteepDecent:
                return CitsAlert.None;
            default:
                return CitsAlert.None;
        }
    }

    private static CitsAlert checkOvertakingLaneAlertLevel(Incident incident, Location location) {
        //Checks
        ArrayList<Checks> stageOneChecks = new ArrayList<Checks>();
        // The speed base here is the configured overtaking speed threshold, not a speed stored on
        // the incident, and the margin is subtracted. The driver must be slower than base minus
        // margin; for example, 80 minus 10 means under 70 km/h.
        float currentSpeedThreshold = IncidentConstants.alertSpeedThresholdForIncident(Incident.Type.CitsOvertakingLane);
        float currentCourse = incident.getIncidentHeading().longValue();
        stageOneChecks.add(() -> checkSpeedBelowThreshold(location, currentSpeedThreshold, IncidentConstants.getExcessSpeedWarningForOvertakingZone()));
        stageOneChecks.add(() -> locationStaleCheck(location.getTime()));
        stageOneChecks.add(() -> isWithinPolarThreshold(currentCourse, location));
        stageOneChecks.add(() -> locationAccuracyCheck(location));
        stageOneChecks.add(() -> speedAccuracyCheck(location));

        if (approachPathChecks()) {
            stageOneChecks.add(() -> checkApproachPathDistance(incident, location));
            stageOneChecks.add(() -> isWithinApproachPathThreshold(incident, location));
        }

        boolean checksPassed = performChecks(stageOneChecks);
        if (!checksPassed) {
            return CitsAlert.None;
        }

        CitsDebugLogger.logCheck(true, String.format("Checks passed for overtaking curve: %s", incident.getId()));
        //Only alert if within distance threshold
        CitsAlert alertLevel1 = CitsAlert.OvertakingLane1;
        CitsAlert alertLevel2 = CitsAlert.OvertakingLane2;
        float alertLevel1Threshold = IncidentConstants.alertDistanceThresholdMetresForAlert(alertLevel1);
        float alertLevel2Threshold = IncidentConstants.alertDistanceThresholdMetresForAlert(alertLevel2);
        return getIncidentAlertLevelForIncident(incident, location, alertLevel1, alertLevel2, alertLevel1Threshold, alertLevel2Threshold);

    }

    /**
     * Static limits never alert; only variable ones continue to the usage-type switch.
     */
    private static CitsAlert checkRoadSpeedLimitAlertLevel(Incident incident, Location location) {
        switch (incident.getIncidentCategoryType()) {
            case StaticCategory:
                return CitsAlert.None;
            case VariableCategory:
                return checkVariableSpeedLimitAlertLevel(incident, location);
            default:
                return CitsAlert.None;
        }
    }

    /**
     * Only the Roadworks and Education usage types produce alerts; any other usage type returns
     * None.
     */
    private static CitsAlert checkVariableSpeedLimitAlertLevel(Incident incident, Location location) {
        switch (incident.getIncidentSafetyUsageType()) {
            case Roadworks:
                return checkRoadWorksAlertLevel(incident, location);
            case Education:
                return checkSchoolZoneAlertLevel(incident, location);
            default:
                return CitsAlert.None;
        }
    }

    /**
     * Roadworks use three levels. Roadworks3 applies inside the minimum distance when speed is
     * past the zone-3 margin; otherwise Roadworks2 or Roadworks1 is chosen by distance when speed
     * is past the zone-1 margin.
     */
    private static CitsAlert checkRoadWorksAlertLevel(Incident incident, Location location) {
        //Checks
        ArrayList<Checks> stageOneChecks = new ArrayList<Checks>();
        stageOneChecks.add(() -> locationStaleCheck(location.getTime()));
        stageOneChecks.add(() -> locationAccuracyCheck(location));
        stageOneChecks.add(() -> speedAccuracyCheck(location));

        boolean checksPassed = performChecks(stageOneChecks);
        if (!checksPassed) {
            return CitsAlert.None;
        }

        CitsDebugLogger.logCheck(true, String.format("Checks passed for roadworks: %s", incident.getId()));
        //Only alert if within distance threshold
        CitsAlert alertLevel1 = CitsAlert.Roadworks1;
        CitsAlert alertLevel2 = CitsAlert.Roadworks2;
        CitsAlert eventThresholdAlertLevel = CitsAlert.Roadworks3;
        float alertLevel1Threshold = IncidentConstants.alertDistanceThresholdMetresForAlert(alertLevel1);
        float alertLevel2Threshold = IncidentConstants.alertDistanceThresholdMetresForAlert(alertLevel2);
        float alertSpeedThreshold = IncidentConstants.getExcessSpeedWarningForRoadworksZone1();
        float eventSpeedThreshold = IncidentConstants.getExcessSpeedWarningForRoadworksZone3();

        return getIncidentAlertLevelForVSLIncident(incident, location, alertLevel1, alertLevel2, eventThresholdAlertLevel, alertLevel1Threshold, alertLevel2Threshold, alertSpeedThreshold, eventSpeedThreshold);
    }

    /**
     * School zones give SchoolZone1 by distance when speed is past the zone-1 margin, and
     * SchoolZone2 inside the minimum distance when speed is past the zone-3 margin. The level-2
     * distance branch is skipped because its level is None.
     */
    private static CitsAlert checkSchoolZoneAlertLevel(Incident incident, Location location) {
        //Checks
        ArrayList<Checks> stageOneChecks = new ArrayList<Checks>();
        stageOneChecks.add(() -> locationStaleCheck(location.getTime()));
        stageOneChecks.add(() -> locationAccuracyCheck(location));
        stageOneChecks.add(() -> speedAccuracyCheck(location));

        boolean checksPassed = performChecks(stageOneChecks);
        if (!checksPassed) {
            return CitsAlert.None;
        }

        CitsDebugLogger.logCheck(true, String.format("Checks passed for school zone: %s", incident.getId()));
        //Only alert if within distance threshold
        CitsAlert alertLevel1 = CitsAlert.SchoolZone1;
        CitsAlert alertLevel2 = CitsAlert.None;
        CitsAlert eventThresholdAlertLevel = CitsAlert.SchoolZone2;
        float alertLevel1Threshold = IncidentConstants.alertDistanceThresholdMetresForAlert(alertLevel1);
        float alertLevel2Threshold = 0f;
        float alertSpeedThreshold = IncidentConstants.getExcessSpeedWarningForSchoolZone1();
        float eventSpeedThreshold = IncidentConstants.getExcessSpeedWarningForSchoolZone3();

        return getIncidentAlertLevelForVSLIncident(incident, location, alertLevel1, alertLevel2, eventThresholdAlertLevel, alertLevel1Threshold, alertLevel2Threshold, alertSpeedThreshold, eventSpeedThreshold);
    }

    /**
     * Same flow as the intersection approach. Speed must exceed the configured queue speed
     * threshold over a base of 0, so a driver already at or below it is not warned.
     */
    private static CitsAlert checkTrafficQueueAlertLevel(Incident incident, Location location) {
        //Checks
        ArrayList<Checks> stageOneChecks = new ArrayList<Checks>();
        float currentCourse = incident.getIncidentHeading().longValue();
        stageOneChecks.add(() -> checkSpeedAboveThreshold(location, 0, IncidentConstants.alertSpeedThresholdForIncident(Incident.Type.CitsTrafficQueue)));
        stageOneChecks.add(() -> locationStaleCheck(location.getTime()));
        stageOneChecks.add(() -> isWithinPolarThreshold(currentCourse, location));
        stageOneChecks.add(() -> locationAccuracyCheck(location));
        stageOneChecks.add(() -> speedAccuracyCheck(location));

        if (approachPathChecks()) {
            stageOneChecks.add(() -> checkApproachPathDistance(incident, location));
            stageOneChecks.add(() -> isWithinApproachPathThreshold(incident, location));
        }

        boolean checksPassed = performChecks(stageOneChecks);
        if (!checksPassed) {
            return CitsAlert.None;
        }

        CitsDebugLogger.logCheck(true, String.format("Checks passed for congestion approach: %s", incident.getId()));
        //Only alert if within distance threshold
        CitsAlert alertLevel1 = CitsAlert.Congestion1;
        CitsAlert alertLevel2 = CitsAlert.Congestion2;
        float alertLevel1Threshold = IncidentConstants.alertDistanceThresholdMetresForAlert(alertLevel1);
        float alertLevel2Threshold = IncidentConstants.alertDistanceThresholdMetresForAlert(alertLevel2);
        return getIncidentAlertLevelForIncident(incident, location, alertLevel1, alertLevel2, alertLevel1Threshold, alertLevel2Threshold);

    }

    /**
     * Evaluates the deferred checks in list order and returns at the first failure, logging only
     * that check's message. Later checks never run, so their cost and their log output are
     * skipped, and an empty list passes.
     */
    private static boolean performChecks(ArrayList<Checks> stageOneChecks) {
        for (Checks check : stageOneChecks) {
            Pair<Boolean, String> result = check.checkThreshold();
            if (!result.first) {
                CitsDebugLogger.logCheck(false, result.second);
                return false;
            }
        }

        return true;
    }

}
