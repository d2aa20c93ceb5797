/*
 * Chooses at most one incident to alert on per call from a list of nearby incidents, then queues a
 * voice message for it and returns it. handleCitsIncident rates each incident with
 * IncidentHelper.getTriggerLevel, drops untriggered ones and sorts the rest by CITS_PRIORITY. It
 * then walks that list, skipping incident-and-level pairs already alerted and roadworks still
 * inside the cool-down. The notified sets and the last roadworks incident belong to each instance,
 * while the last alerted id, last level and roadworks timestamp are static and shared by every
 * instance. When nothing triggers after an earlier alert, it launches MainActivity with a dcits
 * action.
 */
package au.gov.priravex.tmr.traffic.data.incidents;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.model.TransportMode;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.util.Config;
import au.gov.priravex.tmr.traffic.util.VoiceMessage;
import au.gov.priravex.tmr.traffic.util.debug.CitsDebugLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import com.google.common.collect.FluentIterable;

public class CitsAlertHelper {
    private static final String NO_ID = "";
    private static final String TAG = "CitsAlertHelper";

    /**
     * Static, so every instance shares it. The inactive branch of handleCitsIncident reads it to
     * decide whether to send the dcits intent.
     */
    private static String lastAlertedCitsIncidentId = NO_ID;
    /**
     * checkRoadworkAlertStatus compares against this value, so it must still hold the previous
     * level when that check runs.
     */
    private static CitsAlert lastCitsAlert = CitsAlert.None;

    // Roadworks alertable incidents
    private Incident lastAlertedRoadworkIncident = null;
    /**
     * The timestamp is static while lastAlertedRoadworkIncident belongs to each instance. A new
     * helper therefore starts with a null incident, and its first roadworks alert always passes
     * the cool-down and resets the shared timestamp.
     */
    private static Date lastRoadworkAlertTimestamp = null;

    private final TransportMode mode = TransportMode.Driving;

    /**
     * setNotifiedIncident adds entries to both sets. A (id, level) pair already in
     * mNotifiedIncidentAlerts suppresses another alert for that incident at that level.
     */
    public final Set<String> mNotifiedIncidents = new HashSet<>();
    private final Set<Pair<String, CitsAlert>> mNotifiedIncidentAlerts = new HashSet<>();
    /**
     * The order sets priority: an earlier entry wins in compareCitsIncidentsByPriority.
     */
    private final static List<Incident.Type> CITS_PRIORITY = new ArrayList<>();

    static {
        // Priority list for Alerting when more than one CITS Incident is nearby
        CITS_PRIORITY.add(Incident.Type.CitsRoadworks);
        CITS_PRIORITY.add(Incident.Type.CitsTrafficQueue);
        CITS_PRIORITY.add(Incident.Type.CitsCurveSpeed);
        CITS_PRIORITY.add(Incident.Type.CitsApproachWarningLocation);
        CITS_PRIORITY.add(Incident.Type.CitsTownEntry);
        CITS_PRIORITY.add(Incident.Type.CitsOvertakingLane);
        CITS_PRIORITY.add(Incident.Type.CitsRestArea);
        CITS_PRIORITY.add(Incident.Type.CitsVariableSpeedLimit);
        CITS_PRIORITY.add(Incident.Type.CitsRoadSpeedLimit);
    }

    /**
     * Returns whether an alert may be raised now, and non-roadworks levels always pass. The first
     * roadworks alert this instance sees, or any roadworks alert while the shared timestamp is
     * unset, passes and records itself. The same incident passes again when its level differs from
     * lastCitsAlert, which is why this check runs before setNotifiedIncident overwrites that
     * field. Otherwise the alert passes only if the cool-down time has elapsed or the new incident
     * lies farther than the configured distance from the last one.
     */
    private boolean checkRoadworkAlertStatus(Incident incident, CitsAlert incidentAlert) {
        if (!incidentAlert.isRoadworkAlert()) {
            return true;
        }

        if (this.lastAlertedRoadworkIncident == null || lastRoadworkAlertTimestamp == null) {
            this.lastAlertedRoadworkIncident = incident;
            lastRoadworkAlertTimestamp = new Date();

            return true;
        }

        // Alert again when the alert level of the last alerted Roadwork changes
        if (Objects.equals(incident.getId(), this.lastAlertedRoadworkIncident.getId()) &&
                incidentAlert != lastCitsAlert
        ) {
            return true;
        }

        // Ensures new Roadwork incident is only alerted once the defined time period has passed or
        // it is more than the defined distance apart
        return hasRoadworkAlertTimeElapsed() || withinRoadworkAlertDistance(incident);
    }

    /**
     * Orders triggered pairs for the alert loop, and a negative result puts a first. For different
     * types the loop returns on whichever type comes first in CITS_PRIORITY. For example, with a
     * as CitsCurveSpeed and b as CitsRoadworks, the loop meets CitsRoadworks first and returns 1,
     * so b goes ahead. A listed type beats an unlisted one. Equal types, or two unlisted types,
     * fall through to comparing ids as strings, so "10" sorts before "9".
     */
    private int compareCitsIncidentsByPriority(Pair<Incident, CitsAlert> a, Pair<Incident, CitsAlert> b) {
        if (a.first.equals(b.first) && a.second.equals(b.second)) {
            return 0;
        } else if (a.first.getIncidentType() != b.first.getIncidentType()) {
            for (Incident.Type t : CITS_PRIORITY) {
                if (a.first.getIncidentType() == t) {
                    return -1;
                } else if (b.first.getIncidentType() == t) {
                    return 1;
                }
            }
        }

        return a.first.getId().compareTo(b.first.getId());
    }

    private static long getFormattedRoadworkAlertTime() {
        return lastRoadworkAlertTimestamp.getTime() / 1000L;
    }

    /**
     * The current time keeps its fraction while the stored timestamp is truncated to whole
     * seconds. For example, a stored 1,000,900 ms becomes 1000 s, and a current 1,300,500 ms gives
     * a difference of 300.5 s, which must exceed the configured alert time.
     * checkRoadworkAlertStatus sets the timestamp before this can run.
     */
    private static boolean hasRoadworkAlertTimeElapsed() {
        double formattedCurrentTime = System.currentTimeMillis() / 1000D;
        return formattedCurrentTime - getFormattedRoadworkAlertTime() > IncidentConstants.getRoadworkAlertTime();
    }

    /**
     * True when the nearest point of the last alerted roadworks incident is farther from the new
     * incident's position than the configured distance, which lets a distant roadworks alert
     * through the cool-down.
     */
    private boolean withinRoadworkAlertDistance(Incident incident) {
        return lastAlertedRoadworkIncident.getMinimumDistanceTo(incident.getPosition()) > IncidentConstants.getRoadworkAlertDistance();
    }

    /**
     * Marks the pair as alerted and makes it the latest alert for the dcits check and the next
     * level comparison.
     */
    private void setNotifiedIncident(Incident incident, CitsAlert incidentAlert) {
        mNotifiedIncidents.add(incident.getId());

        mNotifiedIncidentAlerts.add(new Pair<>(incident.getId(), incidentAlert));
        lastAlertedCitsIncidentId = incident.getId();

        lastCitsAlert = incidentAlert;
    }

    /**
     * Restarts the shared roadworks cool-down from this alert, so later roadworks are measured
     * against this incident and this time.
     */
    private void setNotifiedRoadworkIncident(Incident incident) {
        this.lastAlertedRoadworkIncident = incident;
        lastRoadworkAlertTimestamp = new Date();
    }

    /**
     * Returns the first triggered pair, in priority order, that passes both skip checks, after
     * recording it and queuing its voice message. Lower-priority pairs wait for later calls.
     * Returns null when nothing triggers or when every triggered pair is skipped. The fragment is
     * used only on the inactive path, so it must be non-null there.
     */
    public Pair<Incident, CitsAlert> handleCitsIncident(final Context context, List<Incident> incidents, Location userLocation, Fragment fragment) {
        List<Pair<Incident, CitsAlert>> triggeredIncidents = FluentIterable.from(incidents)
                .transform(it -> new Pair<>(it, IncidentHelper.getTriggerLevel(it, userLocation)))
                .filter((incidentAlertPair) -> incidentAlertPair.second != CitsAlert.None)
                .toSortedList((i1, i2) -> compareCitsIncidentsByPriority(i1, i2));

        Log.i(TAG, String.format("Got %d nearby incidents, of which %d are triggered", incidents.size(), triggeredIncidents.size()));

        if (!triggeredIncidents.isEmpty()) {
            for (Pair<Incident, CitsAlert> data : triggeredIncidents) {
                Incident incident = data.first;
                CitsAlert incidentAlert = data.second;

                // If we have alerted before for this specific Incident & Alert Level - skip
                if (mNotifiedIncidents.contains(incident.getId()) && mNotifiedIncidentAlerts.contains(new Pair<>(incident.getId(), incidentAlert))) {
                    continue;
                }

                // Roadworks Alert Cool Down - skips Roadworks alerts (any level) until the
                // configured time or distance has passed
                if (!checkRoadworkAlertStatus(incident, incidentAlert)) {
                    continue;
                }

                // Set that we've sent a notification for this Incident and Alert Level
                setNotifiedIncident(incident, incidentAlert);

                // We've Alerted on a Roadworks Incident - Set the variables
                if (incidentAlert.isRoadworkAlert()) {
                    setNotifiedRoadworkIncident(incident);
                }

                VoiceMessage.setVoiceMessage(context, mode.voiceNotifications(), userLocation, incident, incidentAlert);

                // Log the alerted incident in debug builds
                if (Config.isDebug()) {
                    CitsDebugLogger.logAlertedIncident(incident, incidentAlert);
                }

                return new Pair<>(incident, incidentAlert);
            }
        } else {
            // We did alert previously but now going back to Inactive
            if (mNotifiedIncidents.contains(lastAlertedCitsIncidentId)) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.setAction("au.gov.priravex.tmr.traffic.dcits");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                fragment.startActivity(intent);

                lastAlertedCitsIncidentId = NO_ID;
            }
        }

        return null;
    }
}
