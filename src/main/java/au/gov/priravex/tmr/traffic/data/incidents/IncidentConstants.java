/*
 * Holds the tuning values for location-based traffic alerts in static fields and two static maps,
 * seeded with built-in defaults and read through static getters. Calling startFirebaseListener
 * attaches a Firebase Realtime Database listener to a config node. Each snapshot it receives
 * overwrites whichever fields and map entries it carries, converting some units on the way. Until
 * the first snapshot arrives, or if startFirebaseListener is never called, readers see the
 * defaults, and keys absent from a snapshot keep their previous value. The setters and raw map
 * accessors are package-private, so code outside this package can only read.
 */
package au.gov.priravex.tmr.traffic.data.incidents;

import au.gov.priravex.tmr.traffic.model.cellar.Incident;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * All state is static, so every reader in the process shares one set of thresholds and sees a
 * snapshot's values on its next read.
 */
public class IncidentConstants {

  /**
   * Keys of the scalar settings under the config node, matched by the listener through valueNames.
   */
  private static final String DISTANCE_THRESHOLD_MINIMUM = "alertDistanceThresholdMinimum";
  private static final String COURSE_THRESHOLD = "alertCourseThreshold";
  private static final String LOCATION_ACCURACY_THRESHOLD = "alertLocationAccuracyThreshold";
  private static final String SPEED_ACCURACY_THRESHOLD = "alertSpeedAccuracyThreshold";
  private static final String STALE_LOCATION_THRESHOLD = "alertStaleLocationThreshold";
  private static final String APPROACH_PATH_COURSE_THRESHOLD = "approachPathCourseThreshold";
  private static final String APPROACH_PATH_DISTANCE_THRESHOLD = "approachPathDistanceThreshold";
  private static final String APPROACH_PATH_CHECKS = "approachPathChecks";
  private static final String SPEED_WARNING_CURVE_SPEED = "excessSpeedWarningForCurveSpeed";
  private static final String SPEED_WARNING_OVERTAKING_LANE = "excessSpeedWarningForOvertakingZone";
  private static final String SPEED_WARNING_SCHOOL_ZONE_1 = "excessSpeedWarningForSchoolZone1";
  private static final String SPEED_WARNING_SCHOOL_ZONE_3 = "excessSpeedWarningForSchoolZone3";
  private static final String SPEED_WARNING_ROADWORKS_LANE_1 = "excessSpeedWarningForRoadworksZone1";
  private static final String SPEED_WARNING_ROADWORKS_LANE_3 = "excessSpeedWarningForRoadworksZone3";
  private static final String REST_AREA_DRIVING_TIME = "restAreaDrivingTime";
  private static final String ROADWORK_ALERT_DISTANCE = "roadworkAlertDistance";
  private static final String ROADWORK_ALERT_TIME = "roadworksAlertTime";

  public static final float INCIDENT_ALERT_DISPLAY_KILOMETERS_MINIMUM = 950;

  public static final String APPROACH_WARNING_LOCATION = "approachWarningLocation";

  public static final String OVERTAKING_LANE = "overtakingLane";

  public static final String VARIABLE_SPEED_LIMIT = "variableSpeedLimit";

  public static final String TRAFFIC_QUEUE = "trafficQueue";

  /**
   * Child paths below the production node, picked by startFirebaseListener's useTestConfig flag.
   */
  public static final String CITS_CONFIG = "config/cits";
  public static final String CITS_CONFIG_TEST = "config/cits-test";
  public static final String CITS_CONFIG_TOGGLE = "cits_config_toggle";
  
  public static final String DRIVE_MODE_SETTING_COMPASS = "drive_mode_compass";

  public static final String DRIVE_MODE_SETTINGS_MUTE = "drive_mode_mute";

  /**
   * Default values used until a snapshot supplies the matching key; the listener replaces them in
   * place and never resets them.
   */
  private static float alertDistanceThresholdMinimum = 50;

  private static float alertCourseThreshold = 20;

  private static float alertLocationAccuracyThreshold = 10;

  private static float alertSpeedAccuracyThreshold = 10;

  /**
   * The listener multiplies the remote value by 1000, so a remote 30 yields this default of 30000.
   */
  private static float alertStaleLocationThreshold = 30000;

  private static float approachPathCourseThreshold = 20;

  private static float approachPathDistanceThreshold = 20;

  private static float excessSpeedWarningForCurveSpeed = 20;

  private static float excessSpeedWarningForOvertakingZone = 15;

  private static float excessSpeedWarningForRoadworksZone1 = 20;
  private static float excessSpeedWarningForRoadworksZone3 = 2;

  private static float excessSpeedWarningForSchoolZone1 = 20;
  private static float excessSpeedWarningForSchoolZone3 = 2;

  /**
   * Public and assigned directly by the listener, unlike the other settings, which go through
   * setters; approachPathChecks() returns the same value.
   */
  public static boolean approachPathChecks = true;

  /**
   * 2 * 60 * 60 = 7200; the listener multiplies the remote value by 60, so a remote 120 restores
   * this default.
   */
  private static float restAreaDrivingTime = 2 * 60 * 60;

  private static float roadworkAlertDistance = 1000;

  /**
   * 3 * 60 = 180; the listener multiplies the remote value by 60, so a remote 3 reproduces this
   * default.
   */
  private static float roadworkAlertTime = 3 * 60;

  public static final float OVERTAKING_LANE_THRESHOLD_MINIMUM_DISTANCE_METRES = 500.0f;

  public static final float ROADWORK_THRESHOLD_ACTIVE_ZONE_DISTANCE_METRES = 50.0f;

  public static final long REST_AREA_MINIMUM_REST_TIME_SEC = 300;

  /**
   * Set by startFirebaseListener to the chosen config node and null until then, so
   * startFirebaseListeners must not run before it is assigned.
   */
  private static DatabaseReference firebaseDatabaseReference;

  /**
   * Speed values keyed by Incident.Type.configThresholdString(), built as an anonymous HashMap
   * subclass whose initializer block inserts the defaults. The listener may replace every entry
   * except OVERTAKING_LANE, which speedThresholdNames leaves out.
   */
  private static final Map<String, Float> speedThresholds = new HashMap<String, Float>() {
    {
      put(TRAFFIC_QUEUE, 60f);
      put(VARIABLE_SPEED_LIMIT, 40f);
      put(APPROACH_WARNING_LOCATION, 60f);
      put(OVERTAKING_LANE, 100f);
    }
  };

  /**
   * Distance values keyed by each CitsAlert's thresholdFormattedString(); any CitsAlert not put
   * here has no entry until a snapshot supplies one.
   */
  private static final Map<String, Float> distanceThresholds = new HashMap<String, Float>() {
    {
      put(CitsAlert.CurveWarning1.thresholdFormattedString(), 250f);
      put(CitsAlert.CurveWarning2.thresholdFormattedString(), 150f);
      put(CitsAlert.Congestion1.thresholdFormattedString(), 1000f);
      put(CitsAlert.Congestion2.thresholdFormattedString(), 500f);
      put(CitsAlert.IntersectionApproach1.thresholdFormattedString(), 250f);
      put(CitsAlert.IntersectionApproach2.thresholdFormattedString(), 150f);
      put(CitsAlert.RestArea1.thresholdFormattedString(), 1000f);
      put(CitsAlert.RestArea2.thresholdFormattedString(), 200f);
      put(CitsAlert.Roadworks1.thresholdFormattedString(), 250f);
      put(CitsAlert.Roadworks2.thresholdFormattedString(), 150f);
      put(CitsAlert.OvertakingLane1.thresholdFormattedString(), 2000f);
      put(CitsAlert.OvertakingLane2.thresholdFormattedString(), 1000f);
      put(CitsAlert.SchoolZone1.thresholdFormattedString(), 250f);
      put(CitsAlert.Hazard.thresholdFormattedString(), 1000f);
      put(CitsAlert.FloodedRoad.thresholdFormattedString(), 2000f);
      put(CitsAlert.Crash.thresholdFormattedString(), 2000f);
      put(CitsAlert.SpecialEvent.thresholdFormattedString(), 2000f);
    }
  };

  /**
   * Returns the live map rather than a copy, so the listener's put calls change what
   * alertDistanceThresholdMetresForAlert reads.
   */
  static Map getDistanceThresholds() {
    return distanceThresholds;
  }

  /**
   * Looks up by the alert's formatted key and unboxes the Float, so the key must have an entry; a
   * missing one unboxes null and throws NullPointerException.
   */
  public static float alertDistanceThresholdMetresForAlert(CitsAlert alert) {
    return distanceThresholds.get(alert.thresholdFormattedString());
  }

  /**
   * Same lookup for speeds: the type's key must be one of the four seeded in speedThresholds, or
   * unboxing null throws.
   */
  public static float alertSpeedThresholdForIncident(Incident.Type incidentType) {
    return speedThresholds.get(incidentType.configThresholdString());
  }

  public static boolean approachPathChecks() {
    return approachPathChecks;
  }

  static Map getSpeedThresholds() {
    return speedThresholds;
  }

  /**
   * Setters store the value as given, with no range check; the listener calls them after any unit
   * conversion.
   */
  static void setAlertCourseThreshold(float newAlertCourseThreshold) {
    alertCourseThreshold = newAlertCourseThreshold;
  }

  static void setAlertDistanceThresholdMinimum(float newAlertDistanceThresholdMinimum) {
    alertDistanceThresholdMinimum = newAlertDistanceThresholdMinimum;
  }

  static void setAlertLocationAccuracyThreshold(float newAlertLocationAccuracyThreshold) {
    alertLocationAccuracyThreshold = newAlertLocationAccuracyThreshold;
  }

  static void setAlertSpeedAccuracyThreshold(float newSpeedThreshold) {
    alertSpeedAccuracyThreshold = newSpeedThreshold;
  }

  static void setAlertStaleLocationThreshold(float newAlertStaleLocationThreshold) {
    alertStaleLocationThreshold = newAlertStaleLocationThreshold;
  }

  /**
   * Getters return the current value, which can differ between two calls if a snapshot arrives in
   * between.
   */
  public static float getAlertApproachPathCourseThreshold() {
    return approachPathCourseThreshold;
  }

  public static float getAlertCourseThreshold() {
    return alertCourseThreshold;
  }

  public static float getAlertDistanceThresholdMinimum() {
    return alertDistanceThresholdMinimum;
  }

  public static float getAlertLocationAccuracyThreshold() {
    return alertLocationAccuracyThreshold;
  }

  public static float getAlertSpeedAccuracyThreshold() {
    return alertSpeedAccuracyThreshold;
  }

  public static float getAlertStaleLocationThreshold() {
    return alertStaleLocationThreshold;
  }

  public static float getApproachPathDistanceThreshold() {
    return approachPathDistanceThreshold;
  }

  public static float getExcessSpeedWarningForCurveSpeed() {
    return excessSpeedWarningForCurveSpeed;
  }

  public static float getExcessSpeedWarningForOvertakingZone() {
    return excessSpeedWarningForOvertakingZone;
  }

  public static float getExcessSpeedWarningForRoadworksZone1() {
    return excessSpeedWarningForRoadworksZone1;
  }
  public static float getExcessSpeedWarningForRoadworksZone3() {
    return excessSpeedWarningForRoadworksZone3;
  }

  public static float getExcessSpeedWarningForSchoolZone1() {
    return excessSpeedWarningForSchoolZone1;
  }
  public static float getExcessSpeedWarningForSchoolZone3() {
    return excessSpeedWarningForSchoolZone3;
  }

  /**
   * Builds a fresh reference to the top-level production node on each call; startFirebaseListener
   * then descends to a config child.
   */
  public static DatabaseReference getFirebaseReference() {
    return FirebaseDatabase.getInstance().getReference("production");
  }

  public static float getRestAreaDrivingTime() {
    return restAreaDrivingTime;
  }

  public static float getRoadworkAlertDistance() {
    return roadworkAlertDistance;
  }

  public static float getRoadworkAlertTime() {
    return roadworkAlertTime;
  }

  static void setApproachPathCourseThreshold(float newAlertPathCourseThreshold) {
    approachPathCourseThreshold = newAlertPathCourseThreshold;
  }

  static void setApproachPathDistanceThreshold(float newApproachPathDistanceThreshold) {
    approachPathDistanceThreshold = newApproachPathDistanceThreshold;
  }

  static void setExcessSpeedWarningForCurveSpeed(float newExcessSpeedWarningForCurveSpeed) {
    excessSpeedWarningForCurveSpeed = newExcessSpeedWarningForCurveSpeed;
  }

  static void setExcessSpeedWarningForOvertakingZone(float newExcessSpeedWarningForOvertakingZone) {
    excessSpeedWarningForOvertakingZone = newExcessSpeedWarningForOvertakingZone;
  }

  static void setExcessSpeedWarningForRoadworksZone1(float newExcessSpeedWarningForRoadworksZone1) {
    excessSpeedWarningForRoadworksZone1 = newExcessSpeedWarningForRoadworksZone1;
  }
  static void setExcessSpeedWarningForRoadworksZone3(float newExcessSpeedWarningForRoadworksZone3) {
    excessSpeedWarningForRoadworksZone3 = newExcessSpeedWarningForRoadworksZone3;
  }

  static void setExcessSpeedWarningForSchoolZone1(float newExcessSpeedWarningForSchoolZone1) {
    excessSpeedWarningForSchoolZone1 = newExcessSpeedWarningForSchoolZone1;
  }
  static void setExcessSpeedWarningForSchoolZone3(float newExcessSpeedWarningForSchoolZone3) {
    excessSpeedWarningForSchoolZone3 = newExcessSpeedWarningForSchoolZone3;
  }

  static void setRestAreaDrivingTime(float newRestAreaDrivingTime) {
    restAreaDrivingTime = newRestAreaDrivingTime;
  }

  static void setRoadworkAlertDistance(float newRoadworkAlertDistance) {
    roadworkAlertDistance = newRoadworkAlertDistance;
  }

  static void setRoadworkAlertTime(float newRoadworkAlertTime) {
    roadworkAlertTime = newRoadworkAlertTime;
  }

  /**
   * Each call replaces firebaseDatabaseReference and adds another listener, and nothing here
   * detaches a listener added by an earlier call.
   */
  public static void startFirebaseListener(boolean useTestConfig) {
    // The resulting path is production/config/cits-test when useTestConfig is true, otherwise
    // production/config/cits.
    firebaseDatabaseReference = getFirebaseReference().child(useTestConfig ? CITS_CONFIG_TEST : CITS_CONFIG);
    // keepSynced(true) asks the Firebase client to keep this node's local cache current even while
    // no listener is attached.
    firebaseDatabaseReference.keepSynced(true);
    // Must follow the assignment above, because the listener is added to
    // firebaseDatabaseReference.
    startFirebaseListeners();
  }

  /**
   * Scalar keys looked up in each snapshot; a remote key not listed here is ignored, and each
   * listed key needs a matching case in the switch below.
   */
  public static final ArrayList<String> valueNames = new ArrayList<>(
      Arrays.asList(SPEED_ACCURACY_THRESHOLD, STALE_LOCATION_THRESHOLD, DISTANCE_THRESHOLD_MINIMUM,
          LOCATION_ACCURACY_THRESHOLD, COURSE_THRESHOLD, APPROACH_PATH_COURSE_THRESHOLD,
          APPROACH_PATH_DISTANCE_THRESHOLD, SPEED_WARNING_CURVE_SPEED, SPEED_WARNING_OVERTAKING_LANE, SPEED_WARNING_SCHOOL_ZONE_1,
          SPEED_WARNING_SCHOOL_ZONE_3, SPEED_WARNING_ROADWORKS_LANE_1, SPEED_WARNING_ROADWORKS_LANE_3, REST_AREA_DRIVING_TIME,
          APPROACH_PATH_CHECKS, ROADWORK_ALERT_DISTANCE, ROADWORK_ALERT_TIME));

  /**
   * Keys of speedThresholds the listener may overwrite; OVERTAKING_LANE is absent, so its 100
   * stays fixed.
   */
  public static ArrayList<String> speedThresholdNames = new ArrayList<>(
      Arrays.asList(TRAFFIC_QUEUE, VARIABLE_SPEED_LIMIT, APPROACH_WARNING_LOCATION));

  /**
   * Firebase calls onDataChange with the node's current contents once data is available and again
   * after each change to the node.
   */
  private static void startFirebaseListeners() {
    firebaseDatabaseReference.addValueEventListener(new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        // The node is read as a map of child keys; whole numbers arrive as Long, booleans as
        // Boolean and nested nodes as maps.
        Map<String, Object> thresholds = (Map<String, Object>) dataSnapshot.getValue();
        // A null value means the node is empty or absent, in which case every setting keeps its
        // current value.
        if (thresholds != null) {
          for (String valueName : valueNames) {
            Object value = thresholds.get(valueName);
            // Skipping null leaves the previous value in place, so deleting a key remotely does
            // not restore a default.
            if (value != null) {
              switch (valueName) {
                case DISTANCE_THRESHOLD_MINIMUM:
                  // Each numeric case casts to Long, so the stored value must be a whole number;
                  // the database returns a decimal as Double, which the cast rejects with
                  // ClassCastException.
                  setAlertDistanceThresholdMinimum(((Long) value).floatValue());
                  break;
                case COURSE_THRESHOLD:
                  setAlertCourseThreshold(((Long) value).floatValue());
                  break;
                case LOCATION_ACCURACY_THRESHOLD:
                  setAlertLocationAccuracyThreshold(((Long) value).floatValue());
                  break;
                case SPEED_ACCURACY_THRESHOLD:
                  setAlertSpeedAccuracyThreshold(((Long) value).floatValue());
                  break;
                case STALE_LOCATION_THRESHOLD:
                  // Multiplied by 1000: a remote 30 becomes 30000, the default.
                  setAlertStaleLocationThreshold(((Long) value).floatValue() * 1000);
                  break;
                case APPROACH_PATH_DISTANCE_THRESHOLD:
                  setApproachPathDistanceThreshold(((Long) value).floatValue());
                  break;
                case SPEED_WARNING_CURVE_SPEED:
                  setExcessSpeedWarningForCurveSpeed(((Long) value).floatValue());
                  break;
                case SPEED_WARNING_OVERTAKING_LANE:
                  setExcessSpeedWarningForOvertakingZone(((Long) value).floatValue());
                  break;
                case APPROACH_PATH_COURSE_THRESHOLD:
                  setApproachPathCourseThreshold(((Long) value).floatValue());
                  break;
                case REST_AREA_DRIVING_TIME:
                  // Multiplied by 60: a remote 120 becomes 7200, the default.
                  setRestAreaDrivingTime(((Long) value).floatValue() * 60);
                  break;
                case ROADWORK_ALERT_DISTANCE:
                  setRoadworkAlertDistance(((Long) value).floatValue());
                  break;
                case ROADWORK_ALERT_TIME:
                  // Multiplied by 60: a remote 3 becomes 180, the default.
                  setRoadworkAlertTime(((Long) value).floatValue() * 60);
                  break;
                case APPROACH_PATH_CHECKS:
                  // Unboxed from Boolean, so this key must hold true or false rather than a
                  // number.
                  approachPathChecks = (boolean) value;
                  break;
                case SPEED_WARNING_ROADWORKS_LANE_1:
                  setExcessSpeedWarningForRoadworksZone1(((Long) value).floatValue());
                  break;
                case SPEED_WARNING_ROADWORKS_LANE_3:
                  setExcessSpeedWarningForRoadworksZone3(((Long) value).floatValue());
                  break;
                case SPEED_WARNING_SCHOOL_ZONE_1:
                  setExcessSpeedWarningForSchoolZone1(((Long) value).floatValue());
                  break;
                case SPEED_WARNING_SCHOOL_ZONE_3:
                  setExcessSpeedWarningForSchoolZone3(((Long) value).floatValue());
              }
            }
          }
          // Nested map of per-alert distances; only keys equal to some CitsAlert's formatted
          // string are read, and any others are ignored.
          Map<String, Long> incomingDistanceThresholds = (Map<String, Long>) thresholds.get("distanceThresholds");
          if (incomingDistanceThresholds != null) {
            for (CitsAlert alert : CitsAlert.values()) {
              String valueName = alert.thresholdFormattedString();
              Long value = incomingDistanceThresholds.get(valueName);
              if (value != null) {
                float longValue = value.floatValue();
                // Replaces the entry in the live map, or adds one for an alert with no default,
                // which alertDistanceThresholdMetresForAlert then returns.
                getDistanceThresholds().put(valueName, longValue);
              }
            }
          }
          // Nested map of per-type speeds, read only for the names in speedThresholdNames.
          Map<String, Long> incomingSpeedThresholds = (Map<String, Long>) thresholds.get("speedThresholds");
          if (incomingSpeedThresholds != null) {
            for (String incidentType : speedThresholdNames) {
              Long value = incomingSpeedThresholds.get(incidentType);
              if (value != null) {
                float longValue = value.floatValue();
                getSpeedThresholds().put(incidentType, longValue);
              }
            }
          }
        }
      }

      // Errors such as a denied read are ignored, so the values from the last snapshot, or the
      // defaults, remain in use.
      @Override
      public void onCancelled(DatabaseError databaseError) {
      }
    });
  }
}
