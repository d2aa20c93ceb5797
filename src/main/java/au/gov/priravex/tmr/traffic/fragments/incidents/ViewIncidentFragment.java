/*
 * Shows one incident's details as a title row plus information rows, and positions the map on the
 * incident. The incident comes from saved state, from the "incident" argument, or, when only an id
 * is given, from SingleIncidentLoader started in wasLaidOut. onLoadFinished then stores it and
 * either displays it or shows an inactive-incident dialog. createMenu, wasLaidOut and
 * onLoadFinished all synchronize on the fragment, so the incident field and the menu built from it
 * change under one lock. The zoom level in use before centering is saved and restored on back. The
 * static factories choose the detail fragment type by incident kind.
 */
package au.gov.priravex.tmr.traffic.fragments.incidents;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import au.com.bravarel.cellar.util.BasicLoader;
import au.com.bravarel.cellar.util.CL;
import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.ReadDocumentManager;
import au.gov.priravex.tmr.traffic.fragments.MenuFragment;
import au.gov.priravex.tmr.traffic.fragments.carparks.ViewCarParkFragment;
import au.gov.priravex.tmr.traffic.loaders.SingleIncidentLoader;
import au.gov.priravex.tmr.traffic.menu.items.InformationMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.menu.items.TitleMenuItem;
import au.gov.priravex.tmr.traffic.menu.menus.ListMenu;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;
import au.gov.priravex.tmr.traffic.model.cellar.CarPark;
import au.gov.priravex.tmr.traffic.model.cellar.DisplayRoute;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.model.cellar.Project;
import au.gov.priravex.tmr.traffic.model.map.Displayable;
import au.gov.priravex.tmr.traffic.util.DateTimeFormat;
import au.gov.priravex.tmr.traffic.util.MapCameraUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ViewIncidentFragment extends MenuFragment implements LoaderManager.LoaderCallbacks<Incident> {

    private static final String PARCEL_INCIDENT = "incident";
    private static final String PARCEL_ROUTE = "route";

    /**
     * Built once and reused, so repeated inactive results never stack dialogs.
     */
    private AlertDialog alertDialog;
    private Incident incident;
    /**
     * Used by zoomToPrevious. It stays at 15 if no map was available when saving, or if saving
     * never ran, as on the route path in onCreate.
     */
    private float mPreviousZoom = 15f;

    public static ViewIncidentFragment createInstance(String incidentId) {
        ViewIncidentFragment fragment = new ViewIncidentFragment();
        // Only loader arguments are set and no incident parcel, so onCreate finds no incident and
        // wasLaidOut starts the loader.
        fragment.setArguments(SingleIncidentLoader.getArgs(incidentId));
        return fragment;
    }

    @Override
    public synchronized void onLoadFinished(Loader<Incident> loader, Incident incident) {
        // A null result leaves any earlier incident in the field. It only clears the spinner and
        // shows the inactive dialog.
        if (incident != null) {
            this.incident = incident;
            try {
                setLoadingOverlay(false, null);

                if (!incident.isActive()) {
                    handleInactiveIncident();
                } else {
                    displayIncident((ListMenu) getMenu(), incident);

                    // The current zoom is saved before centering at 15, so back returns to the
                    // zoom the user had before.
                    saveInitialZoom();
                    MapCameraUtil.centerIncidentOnMap(incident, (MainActivity) getActivity(), 15.0f);
                }
            } catch (ClassCastException e) {
                // Catches a failed ListMenu or MainActivity cast and logs it; the incident stays
                // stored.
                CL.e("Incorrect configuration of menu", e);
            }
        } else {
            dismissLoadingSpinner();
            handleInactiveIncident();
        }
    }

    @Override
    public void onLoaderReset(Loader<Incident> loader) {

    }

    public static MenuFragment createInstance(Incident incident) {
        // The checks run in order, so an incident matching several kinds goes to the first match:
        // car park, bridge, restriction entry point, then loading zone.
        if (incident instanceof CarPark) {
            return ViewCarParkFragment.createInstance((CarPark) incident);
        } else if (incident.isBridge()) {
            return ViewBridgeFragment.createInstance(incident);
        } else if (incident.isRestrictionEntryPoint()) {
            return ViewRestrictionEntryPointFragment.createInstance(incident);
        } else if (incident.isLoadingZone()) {
            return ViewLoadingZoneFragment.createInstance(incident);
        } else {
            Bundle args = new Bundle();
            args.putParcelable(PARCEL_INCIDENT, incident);
            ViewIncidentFragment fragment = new ViewIncidentFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    public static ViewIncidentFragment createInstance(DisplayRoute route, Incident incident) {
        Bundle args = new Bundle();
        args.putParcelable(PARCEL_INCIDENT, incident);
        // The route is rebuilt with this incident attached. onCreate then zooms to fit that route
        // instead of centering on the incident.
        args.putParcelable(PARCEL_ROUTE, new DisplayRoute(route.route, route.colour, incident));
        ViewIncidentFragment fragment = new ViewIncidentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void handleInactiveIncident() {
        Context context = getContext();
        // Without a context no dialog can be built, so the call does nothing.
        if (context == null) {
            return;
        }
        if (alertDialog == null) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
            alertBuilder.setTitle(R.string.error_incident_is_not_active_title);
            alertBuilder.setPositiveButton(R.string.ok, (DialogInterface dialog, int which) -> {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    ((MainActivity) activity).showItem(R.id.map_menu_item, true);
                }
            });
            alertDialog = alertBuilder.show();
        }
        // A dialog dismissed earlier is shown again on the next inactive result.
        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }
    }

    private void saveInitialZoom() {
        if (getActivity() == null) {
            return;
        }
        com.google.android.gms.maps.GoogleMap map = ((MainActivity) getActivity()).getMap();
        if (map != null) {
            // Reads the camera's zoom only; the position is not kept.
            mPreviousZoom = map.getCameraPosition().zoom;
        }
    }

    private void setUpDescriptionItem(Incident incident, List<MenuItem> items) {
        // Reopened incidents skip the description, duration, what-to-expect and extra-info rows;
        // their title already reads as reopened.
        if (incident.hasBeenReopened()) {
            return;
        }
        String descriptionText = null;
        // The alert message takes priority; the title is the fallback.
        if (incident.getAlertMessage() != null) {
            descriptionText = incident.getAlertMessage();
        } else {
            descriptionText = incident.getTitle();
        }
        if (descriptionText != null) {
            items.add(new InformationMenuItem(0, getString(R.string.detail_description), descriptionText));
        }
    }

    private void setUpDurationItem(Incident incident, List<MenuItem> items) {
        if (incident.hasBeenReopened()) {
            return;
        }
        Date startDate = incident.getStartTime();
        Date endDate = incident.getEndTime();
        // Both ends are needed. An incident with only a start time gets no duration row.
        if (startDate != null && endDate != null) {
            String duration = DateTimeFormat.printDateRangeDaysOnly(startDate.getTime(), endDate.getTime());
            items.add(new InformationMenuItem(0, getString(R.string.detail_duration), duration));
        }
    }

    private void setUpExtraInfoItem(Incident incident, List<MenuItem> items) {
        if (incident.hasBeenReopened()) {
            return;
        }
        String extraInfo = incident.getIncidentExtraInfo();
        final String webLink = incident.getWebLink();
        // Without a link, the extra info is plain text. Without either, no row is added.
        if (webLink == null) {
            // If there is no web link, just display the text, if any
            if (extraInfo != null) {
                items.add(new InformationMenuItem(0, getString(R.string.detail_extra_info), extraInfo));
            }
        } else {
            // If there is a web link, use the text if available, and add the additional info if it exists
            SpannableStringBuilder contentStringRemoveLinkFromBitmapRect = new SpannableStringBuilder();
            if (extraInfo != null) {
                // For example, extra info "Detour" and a 10-character link prompt give "Detour\n"
                // plus the prompt, 17 characters. The span below then covers 7 to 17, so only the
                // prompt is clickable.
                contentStringRemoveLinkFromBitmapRect.append(extraInfo)
                        .append("\n");
            }
            String clickToSee = getString(R.string.single_incident_extra_info_click_to_see);
            contentStringRemoveLinkFromBitmapRect.append(clickToSee);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webLink));
                    // Checking for a handling activity first avoids an exception when no installed
                    // app can open the link.
                    if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                        getContext().startActivity(intent);
                    }
                }
            };
            contentStringRemoveLinkFromBitmapRect.setSpan(clickableSpan,
                    contentStringRemoveLinkFromBitmapRect.length() - clickToSee.length(),
                    contentStringRemoveLinkFromBitmapRect.length(),
                    0);
            items.add(new InformationMenuItem(0, getString(R.string.detail_extra_info), contentStringRemoveLinkFromBitmapRect));
        }
    }

    private void setUpInfoProvidedByItem(Incident incident, List<MenuItem> items) {
        String providedBy = incident.getProvidedBy();
        if (providedBy != null) {
            String providedByUrl = incident.getProvidedByUrl();
            if (providedByUrl == null) {
                // If there is no link, just display the text
                items.add(new InformationMenuItem(0, getString(R.string.detail_info_provided_by), providedBy));
            } else {
                // If there is a link, make the whole text clickable
                SpannableStringBuilder textWithoutLink = new SpannableStringBuilder();
                textWithoutLink.append(providedBy);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(providedByUrl));
                        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                            getContext().startActivity(intent);
                        }
                    }
                };
                // The span covers the whole provider name, 0 to its length.
                textWithoutLink.setSpan(clickableSpan, 0, textWithoutLink.length(), 0);
                items.add(new InformationMenuItem(0, getString(R.string.detail_info_provided_by), textWithoutLink));
            }
        }
    }

    private void setUpLastUpdatedItem(Incident incident, List<MenuItem> items) {
        // Unlike most rows, this one also shows for reopened incidents.
        String lastUpdatedTime = incident.getUpdatedString(getActivity());
        if (lastUpdatedTime != null) {
            items.add(new InformationMenuItem(0, getString(R.string.detail_last_updated), lastUpdatedTime));
        }
    }

    private void setUpLocationItem(Incident incident, List<MenuItem> items) {
        String location = incident.getLocation();
        if (location != null) {
            items.add(new InformationMenuItem(0, getString(R.string.detail_location), location));
        }
    }

    private void setUpWhatToExpectItem(Incident incident, List<MenuItem> items) {
        if (incident.hasBeenReopened()) {
            return;
        }
        // The result is used as a non-null string. Each later part is joined with a newline only
        // when text already exists.
        String impactDetails = incident.getImpactDetails(getContext(), "\n");
        String impactDescription = incident.getImpactDelay();
        if (impactDescription != null) {
            if (!impactDetails.isEmpty()) {
                impactDetails += "\n";
            }
            // For example, empty details, delay "10 min" and advice "Slow down" give "10 min\nSlow
            // down"; all three empty give no row.
            impactDetails += impactDescription;
        }
        String incidentAdvice = incident.getIncidentAdvice();
        if (incidentAdvice != null) {
            if (!impactDetails.isEmpty()) {
                impactDetails += "\n";
            }
            impactDetails += incidentAdvice;
        }
        if (!impactDetails.isEmpty()) {
            items.add(new InformationMenuItem(0, getString(R.string.detail_whats_happening), impactDetails));
        }
    }

    private void zoomToPrevious() {
        if (getActivity() == null) {
            return;
        }
        com.google.android.gms.maps.GoogleMap map = ((MainActivity) getActivity()).getMap();
        if (map != null) {
            // zoomTo changes only the zoom level; the camera stays centred where it is.
            map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(mPreviousZoom));
        }
    }

    @Override
    public boolean canHide() {
        FragmentActivity activity = getActivity();
        // In drive mode the detail view cannot be hidden.
        if (activity instanceof MainActivity && ((MainActivity) activity).isDriveMode()) {
            return false;
        }
        return super.canHide();
    }

    @Override
    protected Menu createMenu(Context context) {
        // Starts empty. Rows come from displayIncident now, if the incident is already known, or
        // later from onLoadFinished.
        ListMenu menu = new ListMenu(2, new MenuItem[0]);
        synchronized (this) {
            if (incident != null) {
                displayIncident(menu, incident);
            } else {
                // The overlay stays until onLoadFinished turns it off.
                setLoadingOverlay(true, getString(R.string.single_incident_loading));
            }
        }
        return menu;
    }

    protected void displayIncident(ListMenu menu, Incident incident) {
        FragmentActivity activity = getActivity();
        if (activity == null || incident == null) {
            return;
        }
        List<MenuItem> items = new ArrayList<>();
        // Rows appear in this order: title, location, description, duration, what to expect, extra
        // info, last updated, provided by.
        items.add(getTitleMenuItem(incident));
        setUpLocationItem(incident, items);
        setUpDescriptionItem(incident, items);
        setUpDurationItem(incident, items);
        setUpWhatToExpectItem(incident, items);
        setUpExtraInfoItem(incident, items);
        setUpLastUpdatedItem(incident, items);
        setUpInfoProvidedByItem(incident, items);
        // Showing an incident marks it as read before the rows replace the menu contents.
        MoveCellar.getInstance(activity, ReadDocumentManager.class).markRead(activity, incident);
        menu.replace(items);
        Log.d("TTS", incident.getTTSMessage(getContext(), 2324));
    }

    public Incident getIncident() {
        return incident;
    }

    protected TitleMenuItem getTitleMenuItem(Incident incident) {
        // title item
        String typeLabel = incident.getTypeLabel();
        String subTypeLabel = incident.getSubType();
        // A reopened incident always gets the reopened title, whatever its type labels.
        if (incident.hasBeenReopened()) {
            String reopened = getString(R.string.reopened);
            return new TitleMenuItem(R.id.incident_title_item, reopened.toUpperCase());
        } else if (typeLabel == null && subTypeLabel == null) {
            return new TitleMenuItem(R.id.incident_title_item, R.string.incident);
        } else {
            // For example, type "Roadworks" and sub-type "Lane closure" give "ROADWORKS: LANE
            // CLOSURE"; with only a sub-type, that sub-type alone is used.
            if (typeLabel == null) {
                typeLabel = subTypeLabel;
            } else if (subTypeLabel != null) {
                typeLabel = typeLabel + ": " + subTypeLabel;
            }
            return new TitleMenuItem(R.id.incident_title_item, typeLabel.toUpperCase());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the parent's back handling, restoring the zoom saved before the incident was
        // centred.
        zoomToPrevious();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Setting the app's class loader lets the incident parcelable unmarshal from the
            // bundle.
            savedInstanceState.setClassLoader(getClass().getClassLoader());
            incident = savedInstanceState.getParcelable(PARCEL_INCIDENT);
        }
        Bundle args = getArguments();
        // Arguments are expected to be present. An incident from saved state takes priority over
        // the one in the arguments.
        args.setClassLoader(getClass().getClassLoader());
        if (incident == null) {
            incident = args.getParcelable(PARCEL_INCIDENT);
        }
        if (incident != null) {
            if (args.containsKey(PARCEL_ROUTE)) {
                // When a route was given, the map fits the whole route and no zoom is saved, so
                // back uses the stored value.
                MapCameraUtil.zoomToDisplayable((Displayable) args.getParcelable(PARCEL_ROUTE),
                        (MainActivity) getActivity(), false);
            } else {
                saveInitialZoom();
                MapCameraUtil.centerIncidentOnMap(incident, (MainActivity) getActivity(), 15.0f);
            }
        }
    }

    @Override
    public Loader<Incident> onCreateLoader(int id, Bundle args) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            switch (id) {
                case R.id.loader_incident:
                    // The loader receives the fragment's arguments, passed from wasLaidOut.
                    return new SingleIncidentLoader(activity, args);
            }
        }
        return null;
    }

    @Override
    public void onMenuItemSelected(Context context, View view, Menu menu, MenuItem item) {
        // Only a Project incident opens its address URI; other incidents pass the item to the
        // parent.
        if (item.getId() == R.id.action_address_maps && incident instanceof Project) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, ((Project) incident).getUri()));
        } else {
            super.onMenuItemSelected(context, view, menu, item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (incident != null) {
            // Hidden here and shown again in wasLaidOut, so the info window tracks whether this
            // view is on screen.
            incident.hideInfoWindow();
        }
    }

    @Override
    public void wasLaidOut() {
        super.wasLaidOut();
        synchronized (this) {
            // With no incident yet, only the id-based factory path needs the loader. An incident
            // already known just shows its info window.
            if (incident == null) {
                BasicLoader.startLoader(getLoaderManager(), R.id.loader_incident, getArguments(), this, false);
            } else {
                incident.showInfoWindow();
            }
        }
    }

}
