/*
 * Builds the detail screen for a restriction entry point incident. createInstance stores the
 * incident in the fragment arguments, and displayIncident assembles a title row plus restriction
 * type, restriction description and route-name rows. It passes them to the menu in a single
 * replace. Each helper reads the incident through getIncident() and appends at most one row,
 * adding nothing when its value is null or empty.
 */
package au.gov.priravex.tmr.traffic.fragments.incidents;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.menu.items.InformationMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.menu.items.TitleMenuItem;
import au.gov.priravex.tmr.traffic.menu.menus.ListMenu;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;

import java.util.ArrayList;
import java.util.List;

public class ViewRestrictionEntryPointFragment extends ViewIncidentFragment {

  private static final String PARCEL_INCIDENT = "incident";

  /**
   * The incident is kept under the "incident" key in the arguments bundle, which Android restores
   * with the fragment.
   */
  public static ViewRestrictionEntryPointFragment createInstance(Incident incident) {
    Bundle args = new Bundle();
    args.putParcelable(PARCEL_INCIDENT, incident);
    ViewRestrictionEntryPointFragment fragment = new ViewRestrictionEntryPointFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Add information to the menu for the restriction description
   *
   * @param items the menu items
   */
  private void setupRestrictionDescriptionItem(List<MenuItem> items) {
    final String restrictionDescription = getIncident().getRestrictionDescription();
    if (restrictionDescription != null) {
      items.add(new InformationMenuItem(0, "Restriction Description", restrictionDescription));
    }
  }

  /**
   * Add information to the menu for the restriction type
   *
   * @param items the menu items
   */
  private void setupRestrictionTypeItem(List<MenuItem> items) {
    final String restrictionType = getIncident().getRestrictionType();
    if (restrictionType != null) {
      items.add(new InformationMenuItem(0, "Restriction Type", restrictionType));
    }
  }

  /**
   * Add information to the menu for the route names, one per line
   *
   * @param items the menu items
   */
  private void setupRouteNameItem(List<MenuItem> items) {
    final List<String> routeNames = getIncident().getRouteNames();
    if (routeNames != null && !routeNames.isEmpty()) {
      // Route names are joined with newlines so every route shares one row. For ["A","B","C"] the
      // row text is "A\nB\nC", and a single name gets no separator. A null or empty list adds no
      // row at all.
      StringBuilder routeNameBuilder = new StringBuilder(routeNames.get(0));
      if (routeNames.size() > 1) {
        for (int i = 1; i < routeNames.size(); ++i) {
          routeNameBuilder.append("\n");
          routeNameBuilder.append(routeNames.get(i));
        }
      }
      items.add(new InformationMenuItem(0, "Route Name", routeNameBuilder.toString()));
    }
  }

  @Override
  protected void displayIncident(ListMenu menu, Incident incident) {
    FragmentActivity activity = getActivity();
    // Returning early keeps whatever the menu showed before when the fragment is detached or the
    // incident is null.
    if (activity == null || incident == null) {
      return;
    }

    final List<MenuItem> items = new ArrayList<>();
    items.add(getTitleMenuItem());
    setupRestrictionTypeItem(items);
    setupRestrictionDescriptionItem(items);
    setupRouteNameItem(items);
    // Row order follows the calls above: title, type, description, route names, with missing
    // fields left out.
    menu.replace(items);
  }

  protected TitleMenuItem getTitleMenuItem() {
    return new TitleMenuItem(R.id.incident_title_item, "RESTRICTION ENTRY POINT");
  }
}
