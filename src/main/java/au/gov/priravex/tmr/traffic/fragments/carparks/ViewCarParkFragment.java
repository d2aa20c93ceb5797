package au.gov.priravex.tmr.traffic.fragments.carparks;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import au.gov.priravex.tmr.traffic.R;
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
            menuItemAvailBays = new InformationMenuItem(0, String.format("Available Bays: %d", availSpaces), R.string.carpark_availability_out_of_date);
        } else {
            menuItemAvailBays = new InformationMenuItem(0, String.format("Available Bays: %d", availSpaces));
        }

        // Create the menu items.
        final List<MenuItem> menuItems =
                Arrays.asList(new TitleMenuItem(R.id.car_park_title, R.string.carpark_title),
                new InformationMenuItem(R.id.car_park_info_item, name, info),
                menuItemAvailBays,
                new InformationMenuItem(0, String.format("Total Bays: %d", totalSpaces)),
                new TitleMenuItem(R.id.car_park_actions_title, R.string.carpark_actions_title));

        // Clone the fixed menu items.
        final List<MenuItem> menuArray = new ArrayList<>(menuItems);

        // Check if it is a favourite.
        if (!Favourites.getInstance().contains(mCarPark)) {
            // Arrays.asList gives a fixed-size list, so adding to menuItems would throw
            // UnsupportedOperationException. That is why menuArray is a copy. The ids here match
            // the switch cases in onMenuItemSelected: R.id.car_park_add_favourite adds, R.id.car_park_remove_favourite removes.
            menuArray.add(new SimpleMenuItem(R.id.car_park_add_favourite, R.drawable.ic_menu_add_favourite, R.string.carpark_add_favourite));
        } else {
            menuArray.add(new DeleteMenuItem(R.id.car_park_remove_favourite, R.string.carpark_remove_favourite));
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
            case R.id.car_park_remove_favourite:
                // Remove this car park.
                favourites.remove(mCarPark);

                // Close this fragment.
                getCallbacks().popFragment(this);
                break;
            case R.id.car_park_add_favourite:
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
