/*
 * Background loader that looks up one incident in the app's Cellar store; getArgs puts the id in a
 * Bundle under STRING_ID and the constructor reads it back from there, so callers should build
 * their arguments with getArgs.
 */
package au.gov.priravex.tmr.traffic.loaders;

import android.content.Context;
import android.os.Bundle;

import au.com.bravarel.cellar.Cellar;
import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.util.BasicLoader;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.model.cellar.Notification;

/**
 * Loads one incident by id. The id may name a Notification, resolved through its incident id, or
 * an Incident directly; anything else gives null.
 */
public class SingleIncidentLoader extends BasicLoader<Incident> {
    private static final String STRING_ID = "incident_id";

    private final String id;

    public SingleIncidentLoader(Context context, Bundle args) {
        super(context, 60);

        id = args.getString(STRING_ID);
    }

    @Override
    protected Incident safeLoadInBackground() {
        Cellar cellar = MoveCellar.getInstance(getContext());
        Bottle bottle = cellar.get(id);
        // A Notification costs a second lookup, typed to Incident, using the incident id it holds.
        if (bottle instanceof Notification) {
            return cellar.get(Incident.class, ((Notification) bottle).getIncidentId());
        } else if (bottle instanceof Incident) {
            return (Incident) bottle;
        }
        // Reached for an unknown id or for a Bottle of any other type.
        return null;
    }

    public static Bundle getArgs(String id) {
        Bundle args = new Bundle();
        args.putString(STRING_ID, id);
        return args;
    }
}
