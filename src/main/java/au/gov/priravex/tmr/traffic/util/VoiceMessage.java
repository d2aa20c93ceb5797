package au.gov.priravex.tmr.traffic.util;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;

import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.data.TTSHelper;
import au.gov.priravex.tmr.traffic.data.incidents.CitsAlert;
import au.gov.priravex.tmr.traffic.data.incidents.IncidentConstants;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

/**
 * Speaks trip messages through TTSHelper, only for transport modes with voice notifications and
 * while drive mode is not muted.
 */
public final class VoiceMessage {

    private VoiceMessage() {
    }

    /**
     * The last flag is passed by the trip start (false) and cancel (true) messages; it changes
     * nothing here.
     */
    public static void setVoiceMessage(Context context, boolean voiceNotifications, int stringRes, boolean tripEnded) {
        setVoiceMessage(context, voiceNotifications, context.getString(stringRes));
    }

    public static void setVoiceMessage(Context context, boolean voiceNotifications, String message) {
        if (!voiceNotifications || message == null || message.isEmpty()) {
            return;
        }
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IncidentConstants.DRIVE_MODE_SETTINGS_MUTE, false)) {
            return;
        }
        MoveCellar.getInstance(context, TTSHelper.class).queueSay(context, message);
    }

    /**
     * The alert's title, then its detail with the distance from the user to the incident.
     */
    public static void setVoiceMessage(Context context, boolean voiceNotifications, Location user, Incident incident, CitsAlert alert) {
        String distance = "";
        LatLng centre = incident.getCentre();
        if (user != null && centre != null) {
            distance = SpeedUtils.formattedDistance((float) SphericalUtil.computeDistanceBetween(
                    new LatLng(user.getLatitude(), user.getLongitude()), centre));
        }
        // Alerts without a title (id 0) are spoken as their detail alone.
        int title = alert.iconAndTitle(false).second;
        String detail = alert.detail(context, distance);
        setVoiceMessage(context, voiceNotifications, title == 0 ? detail : String.format("%s. %s", context.getString(title), detail));
    }
}
