/*
 * Input row for a route location. Its field has no text input type, and its onClick pushes a
 * LocationDialogFragment built from this item's id and prompt text. Rows marked as way point
 * locations also show a delete button, which is hidden on other rows. The RouteLocation and the
 * way point flag are parcelled after the InputMenuItem fields, in the order the Parcel constructor
 * reads them back.
 */
package au.gov.priravex.tmr.traffic.menu.items;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;

import au.com.bravarel.cellar.util.ContentDescriber;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.fragments.LocationDialogFragment;
import au.gov.priravex.tmr.traffic.fragments.MenuFragment;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;
import au.gov.priravex.tmr.traffic.model.RouteLocation;
import au.gov.priravex.tmr.traffic.util.ButtonTinter;

public class LocationMenuItem extends InputMenuItem {

    public static final Parcelable.Creator<LocationMenuItem> CREATOR = new SimpleCreator<>(LocationMenuItem.class);

    /**
     * Ids reported through getClickable: the input field, the select location button and the way
     * point delete button.
     */
    private static final int[] clickable = new int[] {
            android.R.id.input, R.id.menu_select_location, R.id.way_point_delete
    };

    private boolean wayPointLocation;

    private RouteLocation routeLocation;

    /**
     * Shared by all instances and never reset, so ids keep rising for the life of the process.
     */
    private static int wayPointId; // Incrementing value to generate unique ids for way points

    public static int generateWayPointId() {
        // Pre-increment, so the first call returns 1 and the second returns 2.
        return ++wayPointId;
    }

    /**
     * Reads the location after the InputMenuItem fields, matching writeToParcel. The way point
     * flag is read after the location.
     */
    public LocationMenuItem(Parcel in) {
        super(in);

        // The class's own loader is passed so the RouteLocation can be rebuilt.
        routeLocation = in.readParcelable(LocationMenuItem.class.getClassLoader());
        wayPointLocation = in.readInt() != 0;
    }

    public LocationMenuItem(int id, int labelTextRes, int promptTextRes, boolean isWayPointLocation) {
        super(id, labelTextRes, promptTextRes);
        // TYPE_NULL gives the field no text input type, unlike the TYPE_CLASS_TEXT default of
        // InputMenuItem.
        setInputType(InputType.TYPE_NULL);
        this.wayPointLocation = isWayPointLocation;
    }

    @Override
    protected int getViewResource() {
        return R.layout.menu_location_item;
    }

    @Override
    public View createView(View contentView, ViewGroup viewGroup) {
        View view = super.createView(contentView, viewGroup);

        View reverse = view.findViewById(R.id.menu_select_location);

        if (reverse != null) {
            // The select location button is set up again on every bind, including recycled rows.
            ButtonTinter.use(reverse);
            ContentDescriber.use(reverse);
        }

        // The way point delete button is hidden explicitly for other items, so a recycled row doesn't
        // keep it visible.
        View deleteWayPoint = view.findViewById(R.id.way_point_delete);
        if (deleteWayPoint != null) {
            if (!wayPointLocation) {
                deleteWayPoint.setVisibility(View.GONE);
            } else {
                deleteWayPoint.setVisibility(View.VISIBLE);
                ButtonTinter.use(deleteWayPoint);
                ContentDescriber.use(deleteWayPoint);
            }
        }
        return view;
    }

    @Override
    public int[] getClickable() {
        return clickable;
    }

    public RouteLocation getLocation() {
        return routeLocation;
    }

    public boolean isWayPointLocation() {
        return wayPointLocation;
    }

    @Override
    public boolean onClick(Context context, MenuFragment menuFragment, Menu menu, View view) {
        // The dialog is pushed through the fragment's callbacks and tagged with the dialog class's
        // simple name; returning true marks the click as handled.
        menuFragment.getCallbacks().pushFragment(menuFragment, LocationDialogFragment.createInstance(getId(), promptTextRes),
                LocationDialogFragment.class.getSimpleName());

        return true;
    }

    public void setLocation(RouteLocation location) {
        this.routeLocation = location;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the InputMenuItem fields and before the flag, which matches the read order
        // in the Parcel constructor.
        dest.writeParcelable(routeLocation, flags);
        dest.writeInt(wayPointLocation ? 1 : 0);
    }

}
