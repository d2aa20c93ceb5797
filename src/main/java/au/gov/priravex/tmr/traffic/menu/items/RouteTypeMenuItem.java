/*
 * Row with two toggles, for driving and public transport, plus a reverse button. createView shows
 * the two flags as checked states, onClick updates them from the buttons' checked state, and
 * getModes turns them into a collection of TransportMode values. Reverse clicks go straight to the
 * ButtonListener. That listener is not parcelled, so an item rebuilt from a Parcel has none and
 * reverse then does nothing. The add way point button is hidden on every bind.
 */
package au.gov.priravex.tmr.traffic.menu.items;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import au.com.bravarel.cellar.util.ContentDescriber;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.fragments.MenuFragment;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;
import au.gov.priravex.tmr.traffic.model.TransportMode;
import au.gov.priravex.tmr.traffic.util.ButtonTinter;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class RouteTypeMenuItem extends AbstractMenuItem {

    public static final Parcelable.Creator<RouteTypeMenuItem> CREATOR = new SimpleCreator<>(RouteTypeMenuItem.class);

    /**
     * The two toggle ids reported through getClickable; onClick switches on the same ids.
     */
    private static final int[] clickable = new int[] {
            R.id.driving, R.id.publicTransport
    };

    /**
     * Both modes default to on, which is also what a Parcel array missing either entry leaves in
     * place.
     */
    private boolean driving = true;
    private boolean publicTransport = true;
    private ButtonListener mButtonListener;

    public RouteTypeMenuItem(Parcel in) {
        super(in);

        boolean[] b = in.createBooleanArray();

        // The array length decides what was stored: two entries set both flags, one sets only
        // driving, and an empty array keeps both defaults.
        if (b.length >= 2) {
            driving = b[0];
            publicTransport = b[1];
        } else if (b.length >= 1) {
            driving = b[0];
            // publicTransport defaulted to true
        }
    }

    public RouteTypeMenuItem(int id, boolean driving, boolean publicTransport, ButtonListener buttonListeners) {
        // Always built as selectable.
        super(id, true);
        this.driving = driving;
        this.publicTransport = publicTransport;
        this.mButtonListener = buttonListeners;
    }

    private void onAddWayPointClicked(View view) {
        if (mButtonListener != null) {
            mButtonListener.onAddWayPoint();
        }
    }

    /**
     * A CompoundButton gets its checked state set and is shown; any other non-null view is hidden,
     * and a missing view is skipped.
     */
    private static void setupButton(View button, boolean on) {
        if (button instanceof CompoundButton) {
            ContentDescriber.use(button);
            ButtonTinter.use(button);

            ((CompoundButton)button).setChecked(on);
            button.setVisibility(View.VISIBLE);
        } else if (button != null) {
            button.setVisibility(View.GONE);
        }
    }

    @Override
    public View createView(View contentView, ViewGroup viewGroup) {
        View view = super.createView(contentView, viewGroup);

        setupButton(view.findViewById(R.id.driving), driving);
        setupButton(view.findViewById(R.id.publicTransport), publicTransport);

        View reverse = view.findViewById(R.id.route_type_reverse);

        // A new listener is set on every bind, which replaces one left behind on a recycled row.
        reverse.setOnClickListener((v) -> {
            if (mButtonListener != null) {
                mButtonListener.onReverse();
            }
        });

        View addWayPoint = view.findViewById(R.id.route_type_add_way_point);
        // Hidden on every bind, recycled rows included.
        addWayPoint.setVisibility(View.GONE);

        return view;
    }

    @Override
    public int[] getClickable() {
        return clickable;
    }

    /**
     * With driving true and publicTransport false it returns a singleton of Driving; with both
     * true it returns a list of Driving then Transit, and with both false an empty set.
     */
    public Collection<TransportMode> getModes() {
        if (driving) {
            if (publicTransport) {
                return Arrays.asList(TransportMode.Driving, TransportMode.Transit);
            } else {
                return Collections.singleton(TransportMode.Driving);
            }
        } else {
            if (publicTransport) {
                return Collections.singleton(TransportMode.Transit);
            } else {
                return Collections.emptySet();
            }
        }
    }

    @Override
    protected int getViewResource() {
        return R.layout.menu_route_type_item;
    }

    @Override
    public boolean onClick(Context context, MenuFragment menuFragment, Menu menu, View view) {
        // Reads isChecked from the clicked toggle, so the flag follows the state the button has
        // already switched to; other ids fall through to the base method, which returns false.
        switch (view.getId()) {
            case R.id.driving:
                if (view instanceof CompoundButton) {
                    driving = ((CompoundButton) view).isChecked();
                }

                return true;
            case R.id.publicTransport:
                if (view instanceof CompoundButton) {
                    publicTransport = ((CompoundButton) view).isChecked();
                }

                return true;
            default:
                return super.onClick(context, menuFragment, menu, view);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Both flags go into one boolean array of length two, which the Parcel constructor reads
        // back by index.
        dest.writeBooleanArray(new boolean[] { driving, publicTransport });
    }

    public interface ButtonListener {
        void onAddWayPoint();
        void onReverse();
    }
}
