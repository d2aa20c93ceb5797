/*
 * Loads stored Incident records from MoveCellar through BottleLoader, filtered by a predicate. Two
 * factories supply common filters: incidents that have a centre, and incidents typed as global
 * events or weather forecasts. While the "incidents" data counts as recently synced, the load
 * stays in local storage.
 */
package au.gov.priravex.tmr.traffic.loaders;

import android.content.Context;

import au.com.bravarel.cellar.data.BottleLoader;
import au.com.bravarel.cellar.query.IPredicate;
import au.com.bravarel.cellar.query.Or;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;

import java.util.Collections;

public class IncidentLoader extends BottleLoader {
    public IncidentLoader(Context context, IPredicate predicate) {
        super(context, MoveCellar.getInstance(context), Collections.singleton(Incident.class.getSimpleName()), predicate);
    }

    public static IncidentLoader allIncidents(final Context context) {
        return new IncidentLoader(context, Incident.Predicates.hasCentre());
    }

    public static IncidentLoader globalEvents(final Context context) {
        // Or matches an incident of either type.
        return new IncidentLoader(context, new Or(Incident.Predicates.hasIncidentType(Incident.Type.GlobalEvent), Incident.Predicates.hasIncidentType(Incident.Type.WeatherForecast)));
    }

    @Override
    protected boolean checkLocalOnly() {
        return MoveCellar.getInstance(getContext()).isRecentlySynced("incidents");
    }

    public static final int ID = R.id.incidents_loader_id;
}
