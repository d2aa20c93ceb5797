/*
 * Common contract for menu rows: each one is Parcelable, builds or refills its row view, and
 * exposes an id and whether it can be selected. When the interface is initialised, it builds
 * ITEM_CLASSES once from MenuItem.class and a fixed array of item classes. That array includes
 * nested item classes of several fragments and of BackMenu.
 */
package au.gov.priravex.tmr.traffic.menu.items;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import au.gov.priravex.tmr.traffic.fragments.DriveFragment;
import au.gov.priravex.tmr.traffic.fragments.HomeFragment;
import au.gov.priravex.tmr.traffic.fragments.RoutesFragment;
import au.gov.priravex.tmr.traffic.fragments.carparks.ListCarParksFragment;
import au.gov.priravex.tmr.traffic.fragments.incidents.CalendarFragment;
import au.gov.priravex.tmr.traffic.fragments.incidents.ProjectsFragment;
import au.gov.priravex.tmr.traffic.fragments.places.AddPlaceFragment;
import au.gov.priravex.tmr.traffic.fragments.places.PlaceListFragment;
import au.gov.priravex.tmr.traffic.fragments.routes.DirectionsListFragment;
import au.gov.priravex.tmr.traffic.fragments.routes.RouteListFragment;
import au.gov.priravex.tmr.traffic.menu.menus.BackMenu;
import au.gov.priravex.tmr.traffic.util.ClassLoaderHack;

public interface MenuItem extends Parcelable {

    ClassLoaderHack<MenuItem> ITEM_CLASSES = createItemClasses();

    /**
     * A static interface method, called once to initialise the constant field; the array is passed
     * to ClassLoaderHack in the order listed.
     */
    static ClassLoaderHack<MenuItem> createItemClasses() {
        Class[] classes = new Class[]{
                AbstractMenuItem.class,
                ClickableMenuItem.class,
                InformationMenuItem.class,
                InputMenuItem.class,
                LocationMenuItem.class,
                RouteTypeMenuItem.class,
                SimpleMenuItem.class,
                TitleMenuItem.class,
                TwoLineMenuItem.class,
                ViewMenuItem.class,
                DeleteMenuItem.class,
                DisabledMenuItem.class,
                BackMenu.BackMenuItem.class,
                IncidentMenuItem.class,
                CalendarFragment.CalendarInstanceMenuItem.class,
                ProjectsFragment.ProjectMenuItem.class,
                AddPlaceFragment.AddPlaceLocationMenuItem.class,
                PlaceListFragment.PlaceMenuItem.class,
                DirectionsListFragment.DirectionsMenuItem.class,
                RouteListFragment.SavedRouteItem.class,
                DriveFragment.SummaryInfoMenuItem.class,
                RoutesFragment.CountingMenuItem.class,
                HomeFragment.CountMenuItem.class,
                ListCarParksFragment.CarParkItem.class
        };

        return new ClassLoaderHack<>(MenuItem.class, classes);
    }

    /**
     * contentView is a recycled row or null, and the returned view is the one to show, as
     * AbstractMenuItem implements it.
     */
    View createView(View contentView, ViewGroup viewGroup);

    /**
     * The items shown here write this id to the Parcel first, and LocationMenuItem passes it to
     * its dialog.
     */
    int getId();

    /**
     * AbstractMenuItem returns its stored flag, while DisabledMenuItem and InformationMenuItem
     * return false.
     */
    boolean isSelectable();

}
