/*
 * Builds the detail screen for a loading-zone incident. createInstance packs the incident into the
 * fragment arguments, and displayIncident assembles a title row followed by description, location
 * and bay-space rows. It hands all rows to the menu in one replace call. Each row helper reads
 * from getIncident() and skips its field when it is null.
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

public class ViewLoadingZoneFragment extends ViewIncidentFragment {

  private static final String PARCEL_INCIDENT = "incident";

  /**
   * Stores the incident under the "incident" key in the arguments bundle, which Android keeps with
   * the fragment when it is recreated.
   */
  public static ViewLoadingZoneFragment createInstance(Incident incident) {
    Bundle args = new Bundle();
    args.putParcelable(PARCEL_INCIDENT, incident);
    ViewLoadingZoneFragment fragment = new ViewLoadingZoneFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Add the number of bay spaces to the list of menu items
   *
   * @param items the list of menu items
   */
  private void setupBaySpacesItem(List<MenuItem> items) {
    // Bay spaces arrive as a string, and the row is shown only when it parses to a positive int.
    // For example "3" adds a row, while "0", "-1", "abc" or null add none; the catch swallows the
    // parse failure.
    final String baySpaces = getIncident().getLoadingZoneBaySpaces();
    if (baySpaces != null) {
      try {
        int baySpacesInt = Integer.parseInt(baySpaces);
        if (baySpacesInt > 0) {
          items.add(new InformationMenuItem(2, "Number of Loading Bay Spaces", baySpaces));
        }
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Add the description to the menu
   *
   * @param items the list of menu items
   */
  private void setupDescriptionItem(List<MenuItem> items) {
    final String description = getIncident().getDescription();
    if (description != null) {
      items.add(new InformationMenuItem(1, "Description", description));
    }
  }

  /**
   * Add the location to menu
   *
   * @param items the list of menu items
   */
  private void setupLocationItem(List<MenuItem> items) {
    final String location = getIncident().getLocation();
    if (location != null) {
      items.add(new InformationMenuItem(1, "Location", location));
    }
  }

  @Override
  protected void displayIncident(ListMenu menu, Incident incident) {
    FragmentActivity activity = getActivity();
    // Returning early leaves the menu's previous contents in place when the fragment is detached
    // or there is no incident.
    if (activity == null || incident == null) {
      return;
    }

    final List<MenuItem> items = new ArrayList<>();
    items.add(getTitleMenuItem());
    setupDescriptionItem(items);
    setupLocationItem(items);
    setupBaySpacesItem(items);
    // Because the helpers run in this order, rows appear as title, description, location, bay
    // spaces, with any skipped field simply absent.
    menu.replace(items);
  }

  protected TitleMenuItem getTitleMenuItem() {
    return new TitleMenuItem(R.id.incident_title_item, "LOADING ZONE");
  }
}
