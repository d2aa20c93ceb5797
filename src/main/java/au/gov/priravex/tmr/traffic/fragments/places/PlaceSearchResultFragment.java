/*
 * Shows a typed address as a place on the map with nearby incidents and save actions. onCreate
 * geocodes the address on an IO thread. On success, on the main thread, it adds the place's
 * marker, hides the spinner and appends the address, save and nearby-incident rows to the menu
 * built by createMenu. Nearby incidents then replace a loading row and the map camera zooms around
 * them. Every Rx subscription is stored in mSubscriptions and unsubscribed in onDestroy, which
 * also removes the current place's marker from the map.
 */
package au.gov.priravex.tmr.traffic.fragments.places;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.GoogleClient;
import au.gov.priravex.tmr.traffic.data.PlacesManager;
import au.gov.priravex.tmr.traffic.fragments.MenuFragment;
import au.gov.priravex.tmr.traffic.fragments.routes.AddRouteFragment;
import au.gov.priravex.tmr.traffic.menu.items.IncidentMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.InformationMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.menu.items.TitleMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.ViewMenuItem;
import au.gov.priravex.tmr.traffic.menu.menus.ListMenu;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.model.cellar.Place;
import au.gov.priravex.tmr.traffic.model.google.ApiException;
import au.gov.priravex.tmr.traffic.util.MapCameraUtil;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

public class PlaceSearchResultFragment extends MenuFragment {

    public static final String TAG = "PlaceSearchResultFragment";
    /**
     * Argument key for the address; createInstance writes it and onCreate reads it.
     */
    public static final String kKeyAddress = "key_address";

    /**
     * Used both as the address and as the initial name of the geocoded Place.
     */
    private String mAddress;
    /**
     * Null until geocoding succeeds; replaced by a renamed copy when the user saves the location.
     */
    private Place mPlace;
    /**
     * Recreated on each createMenu call; setMenuItemsForDisplay and setUpNearbyIncidents append to
     * it and remove from it by fixed index.
     */
    private ListMenu mMenu;
    /**
     * Kept in a field so onDestroy can clear its view-created listener.
     */
    private ViewMenuItem mLoadingMenuItem;

    /**
     * Stays true until the geocoded place has been added to the menu or geocoding has failed. createMenu and onCreateView
     * read it to decide whether to build items and whether to show the spinner.
     */
    private boolean mLoadingLocationInfo = true;
    /**
     * Created in onCreate and used only to unsubscribe everything in onDestroy.
     */
    private List<Subscription> mSubscriptions;

    public static PlaceSearchResultFragment createInstance(String address) {
        Bundle args = new Bundle();
        args.putString(kKeyAddress, address);

        PlaceSearchResultFragment fragment = new PlaceSearchResultFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * A null location yields an empty list, so the subscriber takes its "nothing nearby" path.
     * Observable.just receives a value that is already computed, so the filtering runs on the
     * calling thread, before subscribeOn has any effect.
     */
    private Observable<List<Incident>> getIncidentsAtLocation(LatLng location) {
        if (location == null) {
            List<Incident> noIncidents = new ArrayList<>();
            return Observable.just(noIncidents);
        }

        // Active or upcoming incidents within 1.5 km of the location
        return Observable.just(((MainActivity) getActivity()).getContentHandler().getFilteredCachedIncidents(
                incident -> (incident.isActive() || incident.isFutureEvent())
                        && incident.isWithinDistanceTo(location, 1500.0)));
    }

    /**
     * The geocoding call runs only when subscribed, on the subscriber's scheduler (IO in
     * onCreate). The resulting Place uses the raw address as both its name and its address, and an
     * ApiException is passed to onError.
     */
    private Observable<Place> getPlaceFromAddress(@NonNull String address) {
        return Observable.create(emitter -> {
            GoogleClient googleClient = MoveCellar.getInstance(getActivity(), GoogleClient.class);
            try {
                LatLng location = googleClient.getLocationFromGeocoding(address);
                Place place = new Place(address, address, location);
                emitter.onNext(place);
                emitter.onCompleted();

            } catch (ApiException e) {
                emitter.onError(e);
            }
        });
    }

    @Override
    protected Menu createMenu(Context context) {
        mMenu = new ListMenu(6);

        // Items are built here only when geocoding has already finished, so a menu rebuilt after
        // loading shows them again. While loading, the success callback adds them to the current
        // mMenu instead.
        if (mPlace != null && !mLoadingLocationInfo) {
            setMenuItemsForDisplay();
        }

        return mMenu;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The empty default lets the check below catch both a missing key and an empty address.
        mAddress = getArguments().getString(kKeyAddress, "");
        if (mAddress.isEmpty()) {
            throw new RuntimeException("Fragment requires a address to display");
        }
        mLoadingLocationInfo = true;
        mSubscriptions = new ArrayList<>();

        // Geocoding runs on IO and both callbacks run on the main thread, so they can touch views
        // and the menu directly.
        Subscription subscription = getPlaceFromAddress(mAddress)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        place -> {
                            mPlace = place;
                            mPlace.addToMap(getActivity(), ((MainActivity) getActivity()).getMap(), ((MainActivity) getActivity()).getMapGeoJsonLayer());
                            // observeOn already delivers on the main thread, so runOnUiThread runs
                            // this block immediately rather than posting it.
                            getActivity().runOnUiThread(() -> {
                                setMenuItemsForDisplay();
                                View view = getView();
                                if (view != null) {
                                    view.findViewById(R.id.fragment_place_search_result_progress_bar).setVisibility(View.GONE);
                                    ((TextView) view.findViewById(R.id.fragment_place_search_result_progress_bar_text)).setVisibility(View.GONE);
                                }
                                // Cleared only after the items are added, so createMenu never adds
                                // them a second time.
                                mLoadingLocationInfo = false;
                            });
                        },
                        error -> {
                            Log.e(TAG, "Error occurred when attempting to get location from address");
                            // mPlace stays null here, so a later createMenu builds an empty menu
                            // rather than place rows.
                            mLoadingLocationInfo = false;
                            View view = getView();
                            if (view != null) {
                                view.findViewById(R.id.fragment_place_search_result_progress_bar).setVisibility(View.GONE);
                                view.findViewById(R.id.fragment_place_search_result_progress_bar_text).setVisibility(View.GONE);
                            }
                            // getContext is null once the fragment is detached, and in that case
                            // the toast is skipped.
                            if (getContext() != null) {
                                Toast.makeText(getContext(), "Unable to find a location for this address", Toast.LENGTH_SHORT).show();
                            }
                        }
                );

        mSubscriptions.add(subscription);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Spinner visibility follows the loading flag, so a view recreated after geocoding does
        // not show the spinner again.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            view.findViewById(R.id.fragment_place_search_result_progress_bar).setVisibility(mLoadingLocationInfo ? View.VISIBLE : View.GONE);
            TextView loadingText = view.findViewById(R.id.fragment_place_search_result_progress_bar_text);
            loadingText.setVisibility(mLoadingLocationInfo ? View.VISIBLE : View.GONE);
            loadingText.setText(getResources().getString(R.string.pick_location_finding));
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops pending geocode or incident callbacks from touching a menu or views
        // that are being torn down.
        if (mSubscriptions != null) {
            for (Subscription subscription : mSubscriptions) {
                subscription.unsubscribe();
            }
        }
        if (mLoadingMenuItem != null) {
            mLoadingMenuItem.setViewCreatedListener(null);
        }

        if (mPlace != null) {
            mPlace.removeFromMap();
        }
    }

    @Override
    public void onMenuItemSelected(Context context, View topView, Menu menu, MenuItem selected) {
        int id = selected.getId();
        super.onMenuItemSelected(context, topView, menu, selected);
    }

    @Override
    public void wasLaidOut() {
        super.wasLaidOut();

        // Puts the marker back after each layout, but only once geocoding has produced a place
        // with a location.
        if (mPlace != null && mPlace.location() != null) {
            mPlace.addToMap(getActivity(), ((MainActivity) getActivity()).getMap(), ((MainActivity) getActivity()).getMapGeoJsonLayer());
        }
    }

    /**
     * Appends four rows in order: address at 0, save row at 1, nearby title at 2 and loading row
     * at 3. setUpNearbyIncidents removes rows by these positions, so it relies on mMenu being
     * empty beforehand. It also reads mPlace, so it may run only after geocoding succeeds.
     */
    private void setMenuItemsForDisplay() {
        mMenu.add(new InformationMenuItem(R.id.menu_list_sub_title, mAddress, R.string.menu_list_sub_title));
        ViewMenuItem saveItem = new ViewMenuItem(R.id.menu_save_place, R.layout.menu_item_save_location);
        // The save buttons live inside the row's inflated layout, so they are wired only when that
        // view is created.
        saveItem.setViewCreatedListener(view -> {
            TextView saveRouteTextView = view.findViewById(R.id.menu_item_result_save_route);
            TextView saveLocationTextView = view.findViewById(R.id.menu_item_result_save_location);
            saveRouteTextView.setText(getString(R.string.saved_route_item_save_route));
            saveLocationTextView.setText(getString(R.string.locations_save_location));
            setUpSaveRouteButton(saveRouteTextView);
            setUpSaveLocationButton(saveLocationTextView);
        });
        mMenu.add(saveItem);

        mMenu.add(new TitleMenuItem(R.id.menu_nearby_incidents, R.string.pick_location_nearby_incidents));
        mLoadingMenuItem = new ViewMenuItem(R.id.menu_loading, R.layout.menu_item_loading_small);
        mMenu.add(mLoadingMenuItem);
        mLoadingMenuItem.setViewCreatedListener(view -> {
            TextView progressText = view.findViewById(R.id.menu_loading_text);
            if (progressText != null) {
                progressText.setText(R.string.loading_nearby_incidents);
            }
        });

        setUpNearbyIncidents();
    }
    private void setUpNearbyIncidents() {
        Subscription subscription = getIncidentsAtLocation(mPlace.location())
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(incidents -> {
                    // Replace the loading item; drop the title as well when nothing is nearby
                    int currentIndex = 3;
                    // Index 3 is the loading row; once it is removed, the title sits at index 2.
                    // With two incidents, the menu ends as address, save row, title, incident,
                    // incident.
                    mMenu.remove(currentIndex);
                    if (incidents == null || incidents.isEmpty()) {
                        mMenu.remove(2);
                    } else {
                        for (Incident incident : incidents) {
                            MenuItem incidentItem = new IncidentMenuItem(incident);
                            mMenu.add(incidentItem);
                        }
                    }

                    // Runs even when the list is empty, so the camera still moves to the place.
                    MapCameraUtil.zoomToLocationAndSurroundingIncidents(mPlace.location(), incidents, (MainActivity) getActivity());
                }, error -> Log.e(TAG, "Error occurred when trying to get incidents at location: " + error.getMessage()));
        mSubscriptions.add(subscription);
    }

    private void setUpSaveLocationButton(View saveLocationButton) {
        // Each click builds a fresh naming dialog whose buttons are wired after it is shown.
        saveLocationButton.setOnClickListener(view -> {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_name_object, null, false);

            TextView header = dialogView.findViewById(R.id.dialog_name_object_header);
            header.setText(getString(R.string.locations_save_location));

            EditText nameEditText = dialogView.findViewById(R.id.dialog_name_object_edit_text);
            nameEditText.setHint(R.string.hint_location);

            View cancelButton = dialogView.findViewById(R.id.dialog_name_object_cancel_button);
            TextView saveButton = dialogView.findViewById(R.id.dialog_name_object_save_button);

            dialogBuilder.setView(dialogView);
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();

            cancelButton.setOnClickListener(v -> dialog.dismiss());

            saveButton.setOnClickListener(v -> {
                String name = nameEditText.getText().toString().trim();
                // Names are trimmed, so a blank or whitespace-only name only shows a toast and
                // leaves the dialog open.
                if (name.length() == 0) {
                    Toast toast = Toast.makeText(getContext(), "Please enter a location name", Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    // The current marker is removed now because mPlace is replaced next, and
                    // onDestroy removes only whatever mPlace holds at that time.
                    mPlace.removeFromMap();
                    // Keeps the geocoded address and location and takes the entered name.
                    Place place = new Place(mPlace.address(), name, mPlace.location());

                    final PlacesManager placesManager = MoveCellar.getInstance(getActivity(), PlacesManager.class);
                    mPlace = place;
                    placesManager.savePlace(place);
                    // Pops this fragment before dismissing the dialog, so saving also leaves the
                    // search result screen.
                    getCallbacks().popFragment(this);
                    dialog.dismiss();
                }
            });

            // Starts grey because the field starts empty. The watcher uses the untrimmed length,
            // so text made only of spaces turns the button white even though saving still rejects
            // it.
            saveButton.setTextColor(getResources().getColor(R.color.cool_grey));

            nameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() == 0) {
                        saveButton.setTextColor(getResources().getColor(R.color.cool_grey));
                    } else {
                        saveButton.setTextColor(getResources().getColor(R.color.white));
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        });
    }

    private void setUpSaveRouteButton(TextView saveRouteButton) {
        // Opens the add-route screen for this place's route location, tagged "AddRoute".
        saveRouteButton.setOnClickListener(view -> getCallbacks().pushFragment(this, AddRouteFragment.newInstance(mPlace.getRouteLocation()), "AddRoute"));
    }
}
