/*
 * Shows a bridge incident as a short detail list: a "BRIDGE" title, then location and description
 * when they are present. Loading, map positioning and the lifecycle come from
 * ViewIncidentFragment. createInstance stores the incident under the same "incident" key that the
 * parent's onCreate reads.
 */
package au.gov.priravex.tmr.traffic.fragments.incidents;

import android.os.Bundle;

import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.menu.items.InformationMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.menu.items.TitleMenuItem;
import au.gov.priravex.tmr.traffic.menu.menus.ListMenu;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;

import java.util.ArrayList;
import java.util.List;

public class ViewBridgeFragment extends ViewIncidentFragment {

    /**
     * Must match the parent's argument key, or the parent's onCreate would find no incident and
     * fall back to loading by id.
     */
    private static final String PARCEL_INCIDENT = "incident";

    public static ViewBridgeFragment createInstance(Incident incident) {
        Bundle args = new Bundle();
        args.putParcelable(PARCEL_INCIDENT, incident);
        ViewBridgeFragment fragment = new ViewBridgeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setupDescriptionItem(List<MenuItem> items) {
        String description = getIncident().getDescription();
        if (description != null) {
            // A null description adds no row, so the list can hold just the title.
            items.add(new InformationMenuItem(0, "Description", description));
        }
    }

    private void setupLocationItem(List<MenuItem> items) {
        String location = getIncident().getLocation();
        if (location != null) {
            items.add(new InformationMenuItem(0, "Location", location));
        }
    }

    @Override
    protected void displayIncident(ListMenu menu, Incident incident) {
        // The helpers read the stored incident through getIncident(); the parameter is checked
        // here only for null.
        if (getActivity() == null || incident == null) {
            return;
        }
        List<MenuItem> items = new ArrayList<>();
        // Rows appear in this order: title, location, description.
        items.add(getTitleMenuItem());
        setupLocationItem(items);
        setupDescriptionItem(items);
        menu.replace(items);
    }

    protected TitleMenuItem getTitleMenuItem() {
        return new TitleMenuItem(R.id.incident_title_item, "BRIDGE");
    }

}
