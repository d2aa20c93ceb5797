package au.gov.priravex.tmr.traffic.fragments.carparks;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import au.com.bravarel.cellar.util.BasicLoader;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.fragments.MenuFragment;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.menu.items.SimpleMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.TitleMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.TwoLineMenuItem;
import au.gov.priravex.tmr.traffic.menu.menus.CompoundMenu;
import au.gov.priravex.tmr.traffic.menu.menus.ListMenu;
import au.gov.priravex.tmr.traffic.menu.menus.LoadingMenu;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;
import au.gov.priravex.tmr.traffic.menu.menus.SingletonMenu;
import au.gov.priravex.tmr.traffic.model.Favourites;
import au.gov.priravex.tmr.traffic.model.cellar.CarPark;
import au.gov.priravex.tmr.traffic.model.map.DisplayableCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link Fragment} that implements a carpark menu.
 */
public final class ListCarParksFragment extends MenuFragment implements LoaderManager.LoaderCallbacks<List<CarPark>> {

    /**
     * Bundle key for the favourites-only flag. createInstance writes it and onCreate reads it
     * back.
     */
    public static final String SHOW_FAVOURITES = "favourites";

    // Private variables.
    boolean mShowFavouritesOnly;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadFinished(final Loader<List<CarPark>> loader, final List<CarPark> data) {
        // Get the menu content;
        final Menu content = getMenu();

        // Handle carparks.
        if (data != null) {
            // Filter the favourites.
            final List<CarPark> carparks = new ArrayList<>(data);
            // Filtering works on the copy rather than data, which the loader delivered. The list
            // and the map both get the filtered set.
            if (mShowFavouritesOnly) {
                Favourites.getInstance().filter(carparks);
            }

            // Update the contents.
            if (content instanceof CompoundMenu) {
                // Rows are only filled when the menu is a CompoundMenu holding a ListMenu. With
                // any other shape the list is skipped, but the map below is still updated.
                final Menu listMenu = ((CompoundMenu) content).getContent();
                if (listMenu instanceof ListMenu) {
                    final ListMenu items = (ListMenu) listMenu;

                    // Populate the list.
                    final List<MenuItem> list = new ArrayList<>();
                    for (final CarPark carPark : carparks) {
                        list.add(new CarParkItem(carPark));
                    }

                    // Replace the car park list.
                    synchronized (items) {
                        // Locks on the ListMenu instance itself, so any other writer must hold the
                        // same lock for the replace to be exclusive.
                        items.replace(list);
                    }
                }
            }

            // Display them on the map.
            setMapContent(new DisplayableCollection<>(carparks));
        }
    }

    /**
     * The flag travels in the arguments Bundle, which Android keeps when the fragment is
     * recreated. Build instances here so onCreate finds it.
     */
    public static ListCarParksFragment createInstance(final boolean showFavourites) {
        // Create the arguments.
        final Bundle arguments = new Bundle();
        arguments.putBoolean(SHOW_FAVOURITES, showFavourites);

        // Create the fragment.
        final ListCarParksFragment fragment = new ListCarParksFragment();
        fragment.setArguments(arguments);

        // Return the fragment.
        return fragment;
    }

    /**
     * Reads mShowFavouritesOnly, which onCreate sets, so this only gives the right menu once
     * onCreate has run.
     */
    @Override
    protected Menu createMenu(final Context context) {
        // Create the menu.
        if (mShowFavouritesOnly) {
            // The fallback item is built with R.id.car_parks_add_item, the value onMenuItemSelected checks to
            // push the full car park list.
            return new CompoundMenu(new SingletonMenu(new TitleMenuItem(R.id.car_parks_favourites_title, R.string.carparks_favourites_title)),
                    new LoadingMenu().setFallback(new SimpleMenuItem(R.id.car_parks_add_item, R.drawable.ic_menu_add_favourite, R.string.carparks_add_favourite)));
        } else {
            return new CompoundMenu(new TitleMenuItem(R.id.car_parks_all_title, R.string.carparks_all_title));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The fragment must come from createInstance. Without arguments getArguments() returns
        // null and the next read throws.
        super.onCreate(savedInstanceState);

        // Get any favourites setting.
        mShowFavouritesOnly = getArguments().getBoolean(SHOW_FAVOURITES);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Loader<List<CarPark>> onCreateLoader(final int i, final Bundle bundle) {
        // The id and bundle are ignored. Every call builds a fresh CarParkLoader.
        return new CarParkLoader(getActivity());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoaderReset(final Loader<List<CarPark>> listLoader) {
        // Does nothing.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMenuItemSelected(final Context context, final View view, final Menu menu, final MenuItem item) {
        // Handle the menuitem.
        if (item.getId() == R.id.car_parks_add_item) {
            // Show all car parks so one can be added as a favourite.
            getCallbacks().pushFragment(this, createInstance(false), "addCarPark");
        } else {
            // Delegate the base implementation.
            super.onMenuItemSelected(context, view, menu, item);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Loading starts once the view exists, because the results replace the menu rows and the
        // map content.
        super.onViewCreated(view, savedInstanceState);

        // Start loading.
        BasicLoader.startLoader(getLoaderManager(), CarParkLoader.ID, this);
    }

    /**
     * A null car park is ignored rather than pushing an empty detail view.
     */
    public void viewCarPark(final CarPark carPark) {
        // Ignore a missing car park.
        if (carPark != null) {
            // Create the fragment that views the carpark record.
            getCallbacks().pushFragment(this, ViewCarParkFragment.createInstance(carPark), "viewCarPark");
        }
    }

    /**
     * Implements a {@link Parcelable} item which when clicked displays the car park.
     */
    public static class CarParkItem extends TwoLineMenuItem {

        /**
         * Parcelable requires a public static field named CREATOR to rebuild items from a Parcel.
         */
        public static final Parcelable.Creator<CarParkItem> CREATOR = new SimpleCreator<>(CarParkItem.class);

        public final CarPark mCarPark;

        /**
         * Creates a new car park item.
         *
         * @param carPark The car park to display.
         */
        public CarParkItem(final CarPark carPark) {
            // carPark and its name must be non-null, or this throws. toUpperCase() uses the
            // default locale.
            super(0, R.drawable.ic_menu_car_park, carPark.getName().toUpperCase(), carPark.getLocation());

            // Set the values.
            mCarPark = carPark;
        }

        /**
         * Reads must mirror writeToParcel: the superclass state first, then the car park.
         */
        public CarParkItem(final Parcel parcel) {
            super(parcel);

            // Get the values.
            mCarPark = parcel.readParcelable(CarParkItem.class.getClassLoader());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onClick(final Context context, final MenuFragment fragment, final Menu menu, final View view) {
            // Delegate to the parent fragment if necessary.
            if (fragment instanceof ListCarParksFragment) {
                ((ListCarParksFragment) fragment).viewCarPark(mCarPark);
                // Returning true marks the click as handled, so the base handling is skipped.
                return true;
            } else {
                // The fragment didn't handle the menu item.
                return super.onClick(context, fragment, menu, view);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void writeToParcel(final Parcel parcel, final int flags) {
            // Superclass state is written first, then the car park, matching the Parcel
            // constructor's read order.
            super.writeToParcel(parcel, flags);

            // Write the parcelables.
            parcel.writeParcelable(mCarPark, flags);
        }
    }

    /*
     * CarParkLoader class
     */

    private static class CarParkLoader extends BasicLoader<List<CarPark>> {

        // Constants.
        public static final int ID = R.id.carpark_loader;

        /**
         * Create a new instance.
         *
         * @param context A {@link Context}.
         */
        public CarParkLoader(final Context context) {
            super(context, 0);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public List<CarPark> loadInBackground() {
            // Returns every stored CarPark. Favourites filtering happens in onLoadFinished, not
            // here.
            return MoveCellar.getInstance(getContext()).findAll(CarPark.class);
        }
    } // CarParkLoader
    
} // ListCarParksFragment
