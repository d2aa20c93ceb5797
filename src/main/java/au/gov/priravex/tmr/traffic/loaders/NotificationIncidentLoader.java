/*
 * Turns a list of stored document IDs into the incidents they refer to. makeArgs places the IDs in
 * a Bundle, and the constructor reads them back. The background load then looks up each ID in
 * MoveCellar: a Notification is followed to its Incident by ID, an Incident is taken as is, and
 * any other record, or a missing one, is skipped.
 */
package au.gov.priravex.tmr.traffic.loaders;

import android.content.Context;
import android.os.Bundle;

import au.com.bravarel.cellar.Cellar;
import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.util.BasicLoader;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.model.cellar.Notification;
import au.gov.priravex.tmr.traffic.util.WrappedListSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NotificationIncidentLoader extends BasicLoader<List<Incident>> {
    public NotificationIncidentLoader(Context context, Bundle args) {
        // Cache for a relatively long time...
        super(context, 600);

        final String[] strings = args.getStringArray(STRINGS_NOTIFICATIONS);
        // A Bundle without the key gives an empty list, so the load returns no incidents instead
        // of failing.
        if (strings == null) {
            notifications = Collections.emptyList();
        } else {
            // Arrays.asList gives a fixed-size list backed by the array.
            notifications = Arrays.asList(strings);
        }
    }

    @Override
    protected List<Incident> safeLoadInBackground() {
        // Sized for one incident per ID, and filled in the order of the IDs.
        List<Incident> incidents = new WrappedListSet<>(new ArrayList<>(notifications.size()));
        Cellar cellar = MoveCellar.getInstance(getContext());
        for (String docId: notifications) {
            Bottle bottle = cellar.get(docId);
            if (bottle instanceof Notification) {
                Incident incident = cellar.get(Incident.class, ((Notification) bottle).getIncidentId());
                // A notification whose incident is no longer stored adds nothing.
                if (incident != null) {
                    incidents.add(incident);
                }
            } else if (bottle instanceof Incident) {
                incidents.add((Incident) bottle);
            }
        }

        return incidents;
    }

    public static Bundle makeArgs(String[] notifications) {
        Bundle args = new Bundle();
        args.putStringArray(STRINGS_NOTIFICATIONS, notifications);
        return args;
    }

    private static final String STRINGS_NOTIFICATIONS = "notification_docids";
    private final List<String> notifications;


    public static final int ID = R.id.notification_incident_loader_id;
}
