/*
 * Loads global events with a loader whose callbacks are the fragment itself. It keeps only the
 * Incident results and lists them through the parent's sectioned display. After listing, it sets
 * the map content to an empty collection.
 */
package au.gov.priravex.tmr.traffic.fragments.incidents;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.util.BasicLoader;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.loaders.IncidentLoader;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.model.map.DisplayableCollection;

import java.util.ArrayList;
import java.util.List;

public class GlobalEventsFragment extends IncidentListFragment implements LoaderManager.LoaderCallbacks<List<Bottle>> {

    @Override
    public void onLoadFinished(Loader<List<Bottle>> loader, List<Bottle> data) {
        // Results from any other loader id are ignored.
        if (loader.getId() == R.id.loader_incident_global_events) {
            if (data != null) {
                List<Incident> incidents = new ArrayList<>(data.size());
                for (Bottle bottle : data) {
                    // Bottles that are not Incidents are dropped.
                    if (bottle instanceof Incident) {
                        incidents.add((Incident) bottle);
                    }
                }
                displayIncidents(getMenu(), incidents, true);
            } else {
                // Passing null makes the parent clear the list.
                displayIncidents(getMenu(), null, true);
            }
        }
    }

    @Override
    protected void displayIncidents(Menu menu, List<Incident> incidents, boolean zoom) {
        super.displayIncidents(menu, incidents, zoom);
        // Runs after the parent has listed the incidents and possibly moved the camera. Because
        // the new map content is not an IncidentCollection, the inherited lookupIncident returns
        // null.
        setMapContent(new DisplayableCollection(0));
    }

    @Override
    public Loader<List<Bottle>> onCreateLoader(int id, Bundle args) {
        FragmentActivity a = getActivity();
        // Returns null when detached or for any other id.
        if (a != null && id == R.id.loader_incident_global_events) {
            return IncidentLoader.globalEvents(a);
        }
        return null;
    }

    @Override
    public void onLoaderReset(Loader<List<Bottle>> loader) {

    }

    @Override
    public void wasLaidOut() {
        super.wasLaidOut();
        BasicLoader.startLoader(getLoaderManager(), R.id.loader_incident_global_events, null, this, false);
    }
}
