package au.gov.priravex.tmr.traffic.fragments.carparks;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import au.gov.priravex.tmr.traffic.fragments.MenuFragment;
import au.gov.priravex.tmr.traffic.menu.items.DeleteMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.InformationMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.menu.items.SimpleMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.TitleMenuItem;
import au.gov.priravex.tmr.traffic.menu.menus.ListMenu;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;
import au.gov.priravex.tmr.traffic.model.Favourites;
import au.gov.priravex.tmr.traffic.model.cellar.CarPark;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A {@link Fragment} that implements a carpark menu.
 */
public final class ViewCarParkFragment extends MenuFragment {

    // Constants.
    public static final String PARCEL_CARPARK = "carpark";

    // Private variables.
    private CarPark mCarPark;

    /**
     * The car park is stored as a Parcelable argument so it survives fragment recreation. onCreate
     * requires it.
     */
    public static ViewCarParkFragment createInstance(final CarPark carPark) {
        // Create the arguments.
        final Bundle arguments = new Bundle();
        arguments.putParcelable(PARCEL_CARPARK, carPark);

        // Create the fragment.
        final ViewCarParkFragment fragment = new ViewCarParkFragment();
        fragment.setArguments(arguments);

        // Return the fragment.
        return fragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Menu createMenu(final Context context) {
        // Get the carpark information.
        final String name = mCarPark.getName();
        final String info = mCarPark.getLocation();
        final int availSpaces = mCarPark.getCurrentFreeSpaces();
        final int totalSpaces = mCarPark.getTotalSpaces();

        // Check if availability out of date.
        MenuItem menuItemAvailBays = null;
        // An out-of-date count gets an extra third value on its item. The free-space number is
        // shown either way.
        if (mCarPark.availabilityOutOfDate()) {
            // String.format uses the default locale to render the number.
            menuItemAvailBays = new InformationMenuItem(0, String.format("Available Bays: %d", availSpaces), 2131820591);
        } else {
            menuItemAvailBays = new InformationMenuItem(0, String.format("Available Bays: %d", availSpaces));
        }

        // Create the menu items.
        final List<MenuItem> menuItems =
                Arrays.asList(new TitleMenuItem(2131231206, 2131820976),
                new InformationMenuItem(2131231174, name, info),
                menuItemAvailBays,
                new InformationMenuItem(0, String.format("Total Bays: %d", totalSpaces)),
                new TitleMenuItem(2131231200, 2131820970));

        // Clone the fixed menu items.
        final List<MenuItem> menuArray = new ArrayList<>(menuItems);

        // Check if it is a favourite.
        if (!Favourites.getInstance().contains(mCarPark)) {
            // Arrays.asList gives a fixed-size list, so adding to menuItems would throw
            // UnsupportedOperationException. That is why menuArray is a copy. The ids here match
            // the switch cases in onMenuItemSelected: 2131231190 adds, 2131231179 removes.
            menuArray.add(new SimpleMenuItem(2131231190, 2131165564, 2131820959));
        } else {
            menuArray.add(new DeleteMenuItem(2131231179, 2131820941));
        }

        // Update the menu.
        return new ListMenu(-1, menuArray);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the arguments.
        final Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(PARCEL_CARPARK)) {
            // Set the loader to include this class loader.
            arguments.setClassLoader(ViewCarParkFragment.class.getClassLoader());
            // The class loader set just above is needed for CarPark to be unparcelled from the
            // Bundle.
            mCarPark = arguments.getParcelable(PARCEL_CARPARK);
        }

        // Validate the car park is found.
        if (mCarPark == null) {
            // Fail at creation, since createMenu and the map both dereference mCarPark.
            throw new RuntimeException("Fragment requires a car park to display");
        }

        // Display this car park on the map.
        setMapContent(mCarPark);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMenuItemSelected(final Context context, final View view, final Menu menu, final MenuItem item) {
        // Get the favourites reference.
        final Favourites favourites = Favourites.getInstance();

        // Handle the menuitem.
        switch (item.getId()) {
            // Both the remove and add cases pop this fragment afterwards, returning to the
            // previous screen.
            case 2131231179:
                // Remove this car park.
                favourites.remove(mCarPark);

                // Close this fragment.
                getCallbacks().popFragment(this);
                break;
            case 2131231190:
                // Add this car park.
                favourites.add(mCarPark);

                // Close this fragment.
                getCallbacks().popFragment(this);
                break;
            default:
                // Delegate the base implementation.
                super.onMenuItemSelected(context, view, menu, item);
        }
    }

} // ViewCarParkFragment
