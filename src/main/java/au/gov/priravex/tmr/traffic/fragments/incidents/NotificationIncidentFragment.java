/*
 * Shows incidents loaded by their IDs. createInstance turns the IDs into the fragment arguments
 * through makeArgs. wasLaidOut passes those arguments to a NotificationIncidentLoader, whose
 * result goes to displayIncidents with zoom true. Because shouldFilterTimes returns false, the
 * parent lists every incident in one unsectioned list.
 */
package au.gov.priravex.tmr.traffic.fragments.incidents;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import au.com.bravarel.cellar.util.BasicLoader;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.loaders.NotificationIncidentLoader;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;

import java.util.List;

public class NotificationIncidentFragment extends IncidentListFragment implements LoaderManager.LoaderCallbacks<List<Incident>> {

    @Override
    public void onLoadFinished(Loader<List<Incident>> loader, List<Incident> incidents) {
        // A result that arrives after detaching, or from another loader id, is ignored.
        if (getActivity() != null && loader.getId() == R.id.loader_incident_loaded_by_id) {
            displayIncidents(getMenu(), incidents, true);
        }
    }

    public static NotificationIncidentFragment createInstance(String[] ids) {
        NotificationIncidentFragment fragment = new NotificationIncidentFragment();
        fragment.setArguments(NotificationIncidentLoader.makeArgs(ids));
        return fragment;
    }

    @Override
    public Loader<List<Incident>> onCreateLoader(int id, Bundle args) {
        FragmentActivity a = getActivity();
        if (a != null && id == R.id.loader_incident_loaded_by_id) {
            return new NotificationIncidentLoader(a, args);
        }
        return null;
    }

    @Override
    public void onLoaderReset(Loader<List<Incident>> loader) {

    }

    @Override
    protected boolean shouldFilterTimes() {
        // The parent then skips the canAppearOnMap filter and the real-time, current and future
        // sections.
        return false;
    }

    @Override
    public void wasLaidOut() {
        super.wasLaidOut();
        // Loads only while the loading state holds or nothing is on the map, so a later layout
        // with content already shown does not reload.
        if (isLoading() || getMapContent() == null) {
            BasicLoader.startLoader(getLoaderManager(), R.id.loader_incident_loaded_by_id, getArguments(), this, false);
        }
    }
}
