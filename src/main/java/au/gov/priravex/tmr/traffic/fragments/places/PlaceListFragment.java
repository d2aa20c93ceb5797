/*
 * Lists the user's saved places as menu rows and as a pin collection on the map. onViewCreated
 * subscribes to locally stored places, loading them on an io scheduler and delivering them on the
 * main thread to setUpPlaces. setUpPlaces replaces the list content and zooms the map to the pins.
 * Tapping a row pushes a ViewPlaceFragment for that place, and onDestroy cancels the subscription
 * and removes the pins.
 */
package au.gov.priravex.tmr.traffic.fragments.places;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import au.com.bravarel.cellar.data.CachingDataSource;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.PlacesManager;
import au.gov.priravex.tmr.traffic.fragments.MenuFragment;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.menu.items.TitleMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.TwoLineMenuItem;
import au.gov.priravex.tmr.traffic.menu.menus.CompoundMenu;
import au.gov.priravex.tmr.traffic.menu.menus.ListMenu;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;
import au.gov.priravex.tmr.traffic.model.cellar.Place;
import au.gov.priravex.tmr.traffic.model.map.DisplayableCollection;
import au.gov.priravex.tmr.traffic.util.MapCameraUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public final class PlaceListFragment extends MenuFragment {

    public static final String TAG = "PlaceList";

    /**
     * Pins currently on the map. They are replaced on each load and removed before a reload and on
     * destroy.
     */
    private DisplayableCollection mDisplayedLocations;

    private Subscription mPlacesSubscription;

    @Override
    protected Menu createMenu(Context context) {
        return new CompoundMenu(new TitleMenuItem(R.id.places_list_title, R.string.menu_location));
    }

    /**
     * A null place shows a toast instead of opening the detail screen.
     */
    public void manageLocation(Place place) {
        if (place != null) {
            getCallbacks().pushFragment(this, ViewPlaceFragment.createInstance(place), place.name());
        } else {
            Toast.makeText(getContext(), "Something went wrong. Please try again later.", Toast.LENGTH_LONG).show();
        }
    }

    private void removePinsFromMap() {
        if (mDisplayedLocations != null) {
            mDisplayedLocations.removeFromMap();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPlacesSubscription != null) {
            mPlacesSubscription.unsubscribe();
        }
        // Remove the place pins from the map if there are any
        removePinsFromMap();
    }

    private void setUpPlaces(List<Place> places) {
        Menu menu = getMenu();
        if (places != null) {
            // Rows go into the compound menu's content list below the title from createMenu. If
            // the menu has another shape the rows are skipped, but pins are still drawn.
            if (menu instanceof CompoundMenu) {
                menu = ((CompoundMenu) menu).getContent();
                if (menu instanceof ListMenu) {
                    final ListMenu listMenu = (ListMenu) menu;
                    final List<MenuItem> items = new ArrayList<>(places.size());
                    for (Place place : places) {
                        items.add(new PlaceMenuItem(place));
                    }
                    // The swap runs while holding the list menu's monitor, so it is serialised
                    // with any other code synchronising on that menu.
                    synchronized (listMenu) {
                        listMenu.replace(items);
                    }
                }
            }

            // The previous collection is not removed here; onViewCreated clears old pins before
            // starting the load that leads here.
            mDisplayedLocations = new DisplayableCollection<>(places);
            MapCameraUtil.zoomToDisplayable(mDisplayedLocations, (MainActivity)getActivity(), true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A recreated view removes old pins and cancels the earlier load before subscribing again,
        // so only one subscription updates the list.
        removePinsFromMap();
        if (mPlacesSubscription != null) {
            mPlacesSubscription.unsubscribe();
        }
        mPlacesSubscription = PlacesManager.getSavedUserPlaces(getActivity(), CachingDataSource.SearchMode.LocalOnly)
            .subscribeOn(rx.schedulers.Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(places -> setUpPlaces(places), e -> Log.e(TAG, "Error occurred when loading places", e));
    }

    public static class PlaceMenuItem extends TwoLineMenuItem {
        /**
         * The place behind the row, passed to manageLocation on click and written into the parcel.
         */
        Place mPlace;

        public PlaceMenuItem(Place place) {
            // Every row uses id 0, with the place name as the first line and its address as the
            // second.
            super(0, R.drawable.icon_location_small, place.name(), place.address());
            this.mPlace = place;
        }

        public PlaceMenuItem(Parcel in) {
            super(in);
            mPlace = (Place) in.readParcelable(Place.class.getClassLoader());
        }

        @Override
        public boolean onClick(Context context, MenuFragment fragment, Menu menu, View sender) {
            // Clicks are handled here only inside a PlaceListFragment; in any other fragment the
            // base row behaviour applies.
            if (fragment instanceof PlaceListFragment) {
                ((PlaceListFragment) fragment).manageLocation(mPlace);
                return true;
            }
            return super.onClick(context, fragment, menu, sender);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // The place is written after the base fields, matching the read order in the Parcel
            // constructor.
            dest.writeParcelable(mPlace, flags);
        }

        public static final Parcelable.Creator<PlaceMenuItem> CREATOR = new SimpleCreator<PlaceMenuItem>(PlaceMenuItem.class);
    }
}
