/*
 * Shows a saved place that arrives as a Parcelable argument. onCreate unparcels it, centres the
 * map on it at zoom 15 and adds its marker. createMenu builds a fixed list of rows: title, name,
 * address, nearby incidents, actions, edit and delete. Current incidents within 1500 m replace a
 * loading row in that list. Edit renames the place in memory and in the menu and syncs it through
 * PlacesManager in the background. Delete asks for confirmation, then deletes behind a loading
 * overlay and pops the fragment on success. Subscriptions are kept in mSubscriptions and
 * unsubscribed in onDestroy, which also removes the marker.
 */
package au.gov.priravex.tmr.traffic.fragments.places;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.PlacesManager;
import au.gov.priravex.tmr.traffic.fragments.MenuFragment;
import au.gov.priravex.tmr.traffic.menu.items.DeleteMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.IncidentMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.InformationMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.menu.items.SimpleMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.TitleMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.ViewMenuItem;
import au.gov.priravex.tmr.traffic.menu.menus.ListMenu;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.model.cellar.Place;
import au.gov.priravex.tmr.traffic.util.Confirmation;
import au.gov.priravex.tmr.traffic.util.MapCameraUtil;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

public final class ViewPlaceFragment extends MenuFragment {

    public static final String TAG = "ViewPlaceFragment";
    /**
     * Position of the name row, which comes right after the "my locations" title at index 0;
     * rename swaps the row at this index.
     */
    private static final int kPlaceNameMenuIndex = 1;


    /**
     * Argument key for the parcelled Place written by createInstance.
     */
    public static final String PARCEL_LOCATION = "location";

    /**
     * Read from arguments in onCreate and then used without null checks by createMenu and
     * onDestroy.
     */
    private Place mPlace;
    /**
     * Initialised at declaration because createMenu and the menu actions add to it.
     */
    private List<Subscription> mSubscriptions = new ArrayList<>();
    private DeleteMenuItem mDeleteMenuItem;
    /**
     * Kept so a rename can replace the name row in the menu that is already shown.
     */
    private ListMenu mMenu;
    private ViewMenuItem mLoadingMenuItem;

    public static ViewPlaceFragment createInstance(Place place) {
        Bundle args = new Bundle();
        args.putParcelable(PARCEL_LOCATION, place);

        ViewPlaceFragment fragment = new ViewPlaceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same shape as the search screen's lookup, but keeps only incidents for which isCurrent is
     * true. A null location gives an empty list, which removes the nearby-incidents title.
     */
    private Observable<List<Incident>> getIncidentsAtLocation(LatLng location) {
        if (location == null) {
            List<Incident> noIncidents = new ArrayList<>();
            return Observable.just(noIncidents);
        }

        // Current incidents within 1.5 km of the location
        return Observable.just(((MainActivity) getActivity()).getContentHandler().getFilteredCachedIncidents(
                incident -> incident.isCurrent() && incident.isWithinDistanceTo(location, 1500.0)));
    }

    @Override
    protected Menu createMenu(Context context) {
        // Rows start as: 0 title, 1 name, 2 address, 3 nearby title, 4 loading, 5 actions title, 6
        // edit and 7 delete. The incident callback relies on these positions.
        mLoadingMenuItem = new ViewMenuItem(R.id.menu_loading, R.layout.menu_item_loading_small);
        mDeleteMenuItem = new DeleteMenuItem(R.id.menu_delete, R.string.location_delete);
        ListMenu menu = new ListMenu(6,
                new TitleMenuItem(R.id.menu_my_locations_list, R.string.pick_location_my_locations),
                new InformationMenuItem(R.id.menu_list_title, mPlace.name(), R.string.menu_list_title),
                new InformationMenuItem(R.id.menu_list_sub_title, mPlace.address(), R.string.menu_list_sub_title),
                new TitleMenuItem(R.id.menu_nearby_incidents, R.string.pick_location_nearby_incidents),
                mLoadingMenuItem,
                new TitleMenuItem(R.id.menu_actions, R.string.pick_location_actions),
                new SimpleMenuItem(R.id.menu_edit_location, R.drawable.ic_menu_edit, R.string.pick_location_edit),
                mDeleteMenuItem);

        mLoadingMenuItem.setViewCreatedListener(view -> {
            TextView progressText = view.findViewById(R.id.menu_loading_text);
            if (progressText != null) {
                progressText.setText(R.string.loading_nearby_incidents);
            }
        });

        LatLng location = mPlace.location();
        Subscription subscription = getIncidentsAtLocation(location)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(incidents -> {
                    // Replace the loading item with the incidents; drop the title when nothing is nearby
                    int currentIndex = 4;
                    // Removes the loading row at 4 and inserts the incidents from 4 onward, so
                    // they sit above the actions title. With two incidents they occupy 4 and 5 and
                    // the actions title moves to 6. The name row at index 1 is not affected.
                    menu.remove(currentIndex);
                    if (incidents != null && !incidents.isEmpty()) {
                        for (Incident incident : incidents) {
                            MenuItem incidentItem = new IncidentMenuItem(incident);
                            menu.add(currentIndex, incidentItem);
                            currentIndex += 1;
                        }
                        // The camera zooms only when there are incidents; onCreate has already
                        // centred it on the place.
                        MapCameraUtil.zoomToLocationAndSurroundingIncidents(location, incidents, (MainActivity) getActivity());
                    } else {
                        // With no incidents, the nearby-incidents title at index 3 is removed too,
                        // so the actions title follows the address directly.
                        menu.remove(3);
                    }

                }, error -> Log.e(TAG, "Error occurred when trying to get incidents at location: " + error.getMessage()));
        mSubscriptions.add(subscription);

        mMenu = menu;
        return mMenu;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(PARCEL_LOCATION)) {
            // The bundle needs this class loader to rebuild the app's own Place type from its
            // parcel.
            arguments.setClassLoader(ViewPlaceFragment.class.getClassLoader());
            mPlace = arguments.getParcelable(PARCEL_LOCATION);
        }

        LatLng location = mPlace.location();
        // The map is centred and the marker added only for a place that has a location.
        if (location != null) {
            MapCameraUtil.centerLocationOnMap(location, (MainActivity) getActivity(), 15f);
            mPlace.addToMap(getActivity(), ((MainActivity) getActivity()).getMap(), ((MainActivity) getActivity()).getMapGeoJsonLayer());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSubscriptions != null) {
            for (Subscription subscription : mSubscriptions) {
                subscription.unsubscribe();
            }
        }
        mLoadingMenuItem.setViewCreatedListener(null);
        mPlace.removeFromMap();
    }

    @Override
    public void onMenuItemSelected(Context context, View topView, Menu menu, MenuItem selected) {
        int id = selected.getId();
        if (id == R.id.menu_delete) {
            Confirmation.confirm(context, R.string.location_delete_message, R.string.location_delete_confirmation, new Confirmation.OnConfirmedListener() {
                @Override
                public void onConfirmed() {
                    // The overlay covers the screen during the delete and is cleared in the
                    // success, failure and error paths.
                    setLoadingOverlay(true, getString(R.string.location_delete_loading));

                    Subscription subscription = MoveCellar.getInstance(context, PlacesManager.class)
                            .deletePlace(mPlace)
                            .subscribeOn(rx.schedulers.Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(result -> {
                                // A true result means the place was deleted, so the screen is
                                // popped; false keeps the screen and shows a failure toast.
                                if (result){
                                    getCallbacks().popFragment(ViewPlaceFragment.this);
                                } else {
                                    Toast toast = Toast.makeText(context,R.string.location_delete_failure,Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                                setLoadingOverlay(false, null);

                            }, error -> {
                                Log.e(TAG, "error occurred when trying to delete place: " + error.getMessage(), error);
                                setLoadingOverlay(false, null);
                            });
                    mSubscriptions.add(subscription);

                }
            });
        } else if (id == R.id.menu_edit_location) {
            // The dialog is pre-filled with the current name and reuses the naming layout from the
            // save-location flow.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            final LayoutInflater inflater = getActivity().getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.dialog_name_object, null, false);

            EditText nameEditText = dialogView.findViewById(R.id.dialog_name_object_edit_text);
            TextView header = dialogView.findViewById(R.id.dialog_name_object_header);
            nameEditText.setHint(R.string.hint_location);
            nameEditText.setText(mPlace.name());
            header.setText(getString(R.string.pick_location_edit));
            final View cancelButton = dialogView.findViewById(R.id.dialog_name_object_cancel_button);
            View saveButton = dialogView.findViewById(R.id.dialog_name_object_save_button);


            dialogBuilder.setView(dialogView);
            final AlertDialog dialog = dialogBuilder.create();

            dialog.show();
            cancelButton.setOnClickListener(view -> dialog.dismiss());
            saveButton.setOnClickListener(view -> {
                String text = nameEditText.getText().toString().trim();
                // The name is trimmed, so a blank entry only shows a toast and keeps the dialog
                // open.
                if (text.length() == 0) {
                    Toast toast = Toast.makeText(getContext(), "Please enter a location name", Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    // The name changes in memory first. The sync then runs on IO, its result is
                    // ignored and errors are only logged, so the menu updates whether or not the
                    // sync succeeds.
                    mPlace.setName(text);
                    mSubscriptions.add(MoveCellar.getInstance(context, PlacesManager.class)
                            .syncPlace(mPlace)
                            .subscribeOn(rx.schedulers.Schedulers.io())
                            .subscribe(result -> {
                            }, error -> Log.e(TAG, "error occurred when trying to sync place: " + error.getMessage(), error)));

                    // Replaces the name row in place with the new text, leaving the address and
                    // incident rows where they are.
                    mMenu.remove(kPlaceNameMenuIndex);
                    mMenu.add(kPlaceNameMenuIndex, new InformationMenuItem(R.id.menu_list_title, text, R.string.menu_list_title));
                    dialog.dismiss();
                }
            });
        } else {
            // Ids other than delete and edit are passed to the base menu handling.
            super.onMenuItemSelected(context, topView, menu, selected);
        }
    }
}
