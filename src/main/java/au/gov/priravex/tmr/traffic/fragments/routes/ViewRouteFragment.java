/*
 * Shows one route on the map, with a list menu of its details, incidents, directions and save or
 * delete actions. A route arrives in one of three ways: a parcelled DisplayRoute, a
 * DisplayGoogleRoute set straight on the instance, or a base Route whose incidents are fetched on
 * an io thread before a DisplayRoute is built from it. setUpRouteOnMap runs from onCreateView, and
 * again from wasLaidOut after onPause clears the drawn flag. It is the only place that sets
 * isNewRoute, which the menu code reads to choose its actions. Saving goes through a name dialog
 * that writes the route to the data sink, syncs in the background, patches menu rows in place and
 * records the Google route's hash in the static SAVED list that all instances share.
 */
package au.gov.priravex.tmr.traffic.fragments.routes;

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

import androidx.appcompat.app.AlertDialog;

import au.com.bravarel.cellar.data.net.NetworkHelper;
import au.com.bravarel.cellar.types.MutableBottle;
import au.com.bravarel.cellar.util.CL;
import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.RPCClient;
import au.gov.priravex.tmr.traffic.fragments.MenuFragment;
import au.gov.priravex.tmr.traffic.menu.items.DeleteMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.DisabledMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.IncidentMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.InformationMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.menu.items.SimpleMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.TitleMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.TranslinkDisclaimerHelper;
import au.gov.priravex.tmr.traffic.menu.menus.ListMenu;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;
import au.gov.priravex.tmr.traffic.model.TransportMode;
import au.gov.priravex.tmr.traffic.model.cellar.DisplayRoute;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.model.cellar.MutableRoute;
import au.gov.priravex.tmr.traffic.model.cellar.Route;
import au.gov.priravex.tmr.traffic.model.google.DisplayGoogleRoute;
import au.gov.priravex.tmr.traffic.model.google.GoogleRoute;
import au.gov.priravex.tmr.traffic.model.map.IncidentCollection;
import au.gov.priravex.tmr.traffic.util.MapCameraUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;

import rx.android.schedulers.AndroidSchedulers;

/**
 * Fragment that renders a route and any incidents along it.
 */
public class ViewRouteFragment extends MenuFragment implements MainActivity.ListsIncidents {

    //region Static constants.
    public static final String                                    TAG                   = "ViewRouteFrag";
    /**
     * Key for the DisplayRoute in both the fragment arguments and the saved instance state.
     */
    private static final String                                   PARCEL_DISPLAY_ROUTE  = "display_route";
    private static final String                                   PARCEL_GOOGLE_ROUTE  = "google_route";
    /**
     * Key for the base Route in the arguments. A DisplayRoute is built from it only after its
     * incidents arrive.
     */
    private static final String                                   PARCEL_ROUTE          = "base_route";
    /**
     * Position of the Go save action, which setUpMenuForDisplayRoute inserts at the head of the
     * menu for new driving routes. The dialog replaces the row at this index with a disabled item.
     */
    private static final int                                      kSaveRouteMenuIndex   = 0;
    private static final int                                      kRouteNameMenuIndex   = 1;
    /**
     * Static, so it is shared by every instance for the life of the process. It holds hashCodes of
     * DisplayGoogleRoute objects saved through the dialog. Every access synchronizes on the list
     * itself, and clearSaved empties it.
     */
    private static final List<Integer>                            SAVED                 = new ArrayList<>(1);
    //endregion


    //region Members.
    private DisplayRoute                                          mDisplayRoute;
    /**
     * Read only when neither a display route nor a Google route is available.
     */
    private Route                                                 mBaseRoute;
    /**
     * Held only in this field, never in the arguments or the saved state. It is set by the Google
     * factory method, or derived from mDisplayRoute in setUpRouteOnMap.
     */
    private DisplayGoogleRoute                                    googleRoute;
    private ListMenu                                              mMenu;
    /**
     * Set at the start of setUpRouteOnMap and cleared in onPause, so wasLaidOut redraws the route
     * after a pause.
     */
    private boolean                                               mRouteDrawnOnMap      = false;
    /**
     * True while the incident fetch is in flight. It shows the progress views and makes createMenu
     * leave the menu empty until the fetch callback fills it.
     */
    private boolean                                               mCreatingDisplayRoute = false;
    /**
     * Latched true once a Google route is shown as unsaved. It makes the menu offer the Go save
     * action instead of rename and delete, and isSaved returns false while it is unset.
     */
    private boolean                                               isNewRoute;
    /**
     * Non-null only while a fetch is pending, which also stops setUpRouteOnMap from starting a
     * second one. The callback nulls it, and onDestroy unsubscribes it.
     */
    private rx.Subscription                                     mRouteIncidentsSubscription;
    //endregion


    //region Public methods.
    public static ViewRouteFragment createInstance(DisplayRoute displayRoute) {
        // The display route travels as a Parcelable argument, so the framework restores it with
        // the fragment.
        Bundle args = new Bundle();
        args.putParcelable(PARCEL_DISPLAY_ROUTE, displayRoute);
        ViewRouteFragment fragment = new ViewRouteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The Google route is assigned to the field directly, so the arguments bundle stays empty and
     * onCreate finds no parcelled route for this case.
     */
    public static ViewRouteFragment createInstance(DisplayGoogleRoute displayRoute) {
        Bundle args = new Bundle();
        ViewRouteFragment fragment = new ViewRouteFragment();
        fragment.googleRoute = displayRoute;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the base route is parcelled. setUpRouteOnMap later fetches its incidents and builds the
     * display route.
     */
    public static ViewRouteFragment createInstance(Route baseRoute) {
        Bundle args = new Bundle();
        args.putParcelable(PARCEL_ROUTE, baseRoute);
        ViewRouteFragment fragment = new ViewRouteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empties the shared hash list, so every Google route is reported unsaved again and its save
     * action is enabled.
     */
    public static void clearSaved(){
        synchronized (SAVED) {
            SAVED.clear();
        }
    }

    //region MainActivity.ListsIncidents interface methods.
    public List<Incident> getIncidents() {
        // Prefers the display route's incidents, then the Google route's, and otherwise returns an
        // immutable empty list, so callers never get null.
        return (mDisplayRoute != null && mDisplayRoute.incidents != null) ? mDisplayRoute.incidents :
                googleRoute != null && googleRoute.incidents != null ? googleRoute.incidents :
                Collections.<Incident>emptyList();
    }
    

    @Override
    public Incident lookupIncident(String id) {
        // A null id matches nothing.
        if (id == null) return null;
        // Linear scan over the same list the menu shows. The first incident with an equal id wins,
        // and no match gives null.
        List<Incident> all = getIncidents();
        for (Incident inc : all) {
            if (id.equals(inc.getId())) return inc;
        }
        return null;
    }
    //endregion


    //region Fragment lifecycle methods.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Lets the bundle unmarshal the app's own Parcelable route classes.
        args.setClassLoader(getClass().getClassLoader());

        // Both lookups yield null for a route built from a Google route, since that factory
        // parcels nothing.
        mDisplayRoute = args.getParcelable(PARCEL_DISPLAY_ROUTE);
        mBaseRoute = args.getParcelable(PARCEL_ROUTE);

        // Recreates display route parcel from the saved state.
        if (savedInstanceState != null && mDisplayRoute == null) {
            // onSaveInstanceState writes this key only when isSaved is true, so other routes are
            // recovered from the arguments alone.
            mDisplayRoute = savedInstanceState.getParcelable(PARCEL_DISPLAY_ROUTE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class may return no view, which is why the progress views are only touched
        // inside the null check.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Runs before the progress views are set, so mCreatingDisplayRoute already shows whether a
        // background fetch has just started.
        setUpRouteOnMap();

        if (view != null) {
            View progress = view.findViewById(R.id.progress_spinner_container);
            progress.setVisibility(mCreatingDisplayRoute ? View.VISIBLE : View.GONE);
            TextView message = (TextView) view.findViewById(R.id.fragment_progress_text);
            message.setVisibility(mCreatingDisplayRoute ? View.VISIBLE : View.GONE);
            message.setText(getResources().getString(R.string.routes_view_calculating));
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending fetch so its callback does not build menus or touch views of a destroyed
        // fragment.
        if (mRouteIncidentsSubscription != null) {
            mRouteIncidentsSubscription.unsubscribe();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Example: a Google route saved through the dialog has isNewRoute true and mDisplayRoute
        // set, so the new DisplayRoute is stored. A route opened from storage has isNewRoute false
        // and relies on its arguments.
        super.onSaveInstanceState(outState);

        // Persist display route if route is saved.
        if (isSaved())
            outState.putParcelable(PARCEL_DISPLAY_ROUTE, mDisplayRoute);
    }


    @Override
    protected boolean forceMapTrafficOff() {
        return true;
    }

    @Override
    protected Menu createMenu(Context context) {
        mMenu = new ListMenu(6);
        // While the incident fetch is running the menu starts empty, and the subscription callback
        // adds its items later.
        if (!mCreatingDisplayRoute) {
            setUpMenuForDisplayRoute(context);
        }
        return mMenu;
    }

    @Override
    public void wasLaidOut() {
        super.wasLaidOut();
        // Redraws only if onPause has removed the route since the last draw.
        if (!mRouteDrawnOnMap) setUpRouteOnMap();
    }



    @Override
    public void onMenuItemSelected(Context context, View view, Menu menu, MenuItem item) {
        // Dispatches on the ids given to the action items built in setUpMenuForDisplayRoute. Other
        // ids go to the base class.
        switch (item.getId()) {
            case R.id.delete_menu_item:
                // Deletion is written as a change, not a removal: a mutable copy is marked deleted
                // and put into the data sink, then this fragment is popped.
                MutableBottle mutableRoute = mDisplayRoute.mutableCopy();
                mutableRoute.delete();
                MoveCellar.getInstance(context).getDataSink().put(mutableRoute);
                getCallbacks().popFragment(ViewRouteFragment.this);
                break;
            case R.id.save_menu_item:
                // Renames a stored route. The dialog works on a mutable copy and writes that copy
                // back.
                MutableRoute routeCopy = mDisplayRoute.mutableCopy();
                showSaveRouteWithNewNameDialog(false, routeCopy);
                break;
            case R.id.save_google_menu_item:
                // Ignored once the route is saved. toCellar can give null, which shows an error
                // toast instead of the dialog.
                if (!isSaved()) {
                    MutableRoute mr = googleRoute.toCellar();
                    if (mr != null) {
                        showSaveRouteWithNewNameDialog(true, mr);
                    } else {
                        Toast.makeText(context, R.string.routes_view_toast_err_saving, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                super.onMenuItemSelected(context, view, menu, item);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes whichever overlays exist. Clearing the flag lets wasLaidOut draw them again on
        // return.
        if (mDisplayRoute != null)  mDisplayRoute.removeFromMap();
        if (googleRoute!= null) googleRoute.removeFromMap();
        mRouteDrawnOnMap = false;

    }
    //endregion


    //region Private methods.

    private Observable<java.util.List<Incident>> getIncidentsForSavedRoute(final Route savedRoute) {
        // Deferred: the body runs only when subscribed, on whatever scheduler the caller picks,
        // which is io in setUpRouteOnMap. A remote error is logged and turned into an empty list,
        // so the subscriber still receives exactly one list and completion.
        Observable<List<Incident>> routeIncidents = Observable.create(emitter -> {
            List<Incident> incidents = null;
            try {
                RPCClient rpcClient = MoveCellar.getInstance(getActivity()).getInstance(RPCClient.class);
                incidents = rpcClient.getRouteIncidents(savedRoute);
            } catch (NetworkHelper.RemoteCellarException e) {
                CL.e("Error fetching incidents on route", e);
                incidents = Collections.emptyList();
            }

            emitter.onNext(incidents);
            emitter.onCompleted();
        });

        return routeIncidents;
    }

    /**
     * Example: a fresh Google route has isNewRoute true, mDisplayRoute null and no recorded hash,
     * so this returns false. After the dialog saves it, mDisplayRoute is set and this returns
     * true. Stored routes always get false.
     */
    private boolean isSaved() {
        synchronized (SAVED){
            if (!isNewRoute) return false;
            return (mDisplayRoute != null || (googleRoute != null && SAVED.contains(googleRoute.hashCode())));
        }
    }

    /**
     * Rows are appended in order: title, then name, origin and destination, then incidents, then
     * directions. At most one item is then inserted at index 0: the disclaimer for non-driving
     * routes, or the Go save item for new driving routes. The dialog's index arithmetic depends on
     * this layout.
     */
    private void setUpMenuForDisplayRoute(final Context context) {
        // route details
        mMenu.add(new TitleMenuItem(R.id.route_details_title, R.string.routes_view_header_details));
        if (mDisplayRoute != null) {
            mMenu.add(new InformationMenuItem(R.id.route_name_item, mDisplayRoute.getDisplayName(getActivity()), getResources().getString(R.string.routes_view_route_name)));
            mMenu.add(new InformationMenuItem(R.id.route_origin_item, mDisplayRoute.getOrigin(context), R.string.routes_view_route_from));
            mMenu.add(new InformationMenuItem(R.id.route_destination_item, mDisplayRoute.getDestination(context), R.string.routes_view_route_to));
        } else if (googleRoute != null) {
            // A Google route carries no name of its own, so a generic string fills the name row.
            mMenu.add(new InformationMenuItem(R.id.route_name_item, getResources().getString(R.string.home_pager_routes), getResources().getString(R.string.routes_view_route_name)));
            mMenu.add(new InformationMenuItem(R.id.route_origin_item, googleRoute.getOrigin(context), R.string.routes_view_route_from));
            mMenu.add(new InformationMenuItem(R.id.route_destination_item, googleRoute.getDestination(context), R.string.routes_view_route_to));
        }

        // incidents
        List<Incident> incidents = getIncidents();
        if (incidents.size() > 0) {
            mMenu.add(new TitleMenuItem(R.id.route_incidents_title, R.string.routes_view_header_incidents));
            for (Incident incident : incidents) {
                mMenu.add(new IncidentMenuItem(incident));
            }
        }

        // directions
        if (googleRoute != null) {
            List<GoogleRoute.Instruction> instructions = googleRoute.getInstructions();
            if (instructions != null && instructions.size() > 0) {
                mMenu.add(new TitleMenuItem(R.id.route_instructions_title, R.string.routes_view_header_instructions));
                for (GoogleRoute.Instruction instruction : instructions) {
                    // Direction rows all share id 0.
                    mMenu.add(new InformationMenuItem(0, instruction.info, instruction.data));
                }
            }
        }
        // disclaimer
        boolean drivingRoute = false;
        // The display route's mode takes precedence over the Google route's when both exist.
        if (mDisplayRoute != null && mDisplayRoute.getMode().equals(TransportMode.Driving)) {
            drivingRoute = true;
        } else if (googleRoute != null && googleRoute.getMode().equals(TransportMode.Driving)) {
            drivingRoute = true;
        }
        if (!drivingRoute) mMenu.add(0,TranslinkDisclaimerHelper.getPublicTransportDisclaimerItem(context));

        // actions
        if (isNewRoute) {
            if (drivingRoute) {
                if (isSaved()) {
                    mMenu.add(0, new DisabledMenuItem(R.id.save_google_menu_item, R.drawable.genv2016_route_transit, R.string.routes_view_route_save_disabled_for_go));
                }
                else {
                    mMenu.add(0, new SimpleMenuItem(R.id.save_google_menu_item, R.drawable.genv2016_route_transit, R.string.routes_view_route_save_enabled_for_go));
                }
            }
        } else {
            mMenu.add(new TitleMenuItem(R.id.route_remove_title, R.string.routes_view_header_remove));
            MenuItem saveItem = new SimpleMenuItem(R.id.save_menu_item, R.drawable.genv2016_favourites, R.string.routes_view_route_save_name);
            mMenu.add(saveItem);
            mMenu.add(new DeleteMenuItem());
        }
    }

    private void setUpRouteOnMap() {
        // Set first, so a wasLaidOut call during an asynchronous fetch does not redraw.
        mRouteDrawnOnMap = true;
        final MainActivity activity = (MainActivity) getActivity();

        // isNewRoute stays latched, so after a save sets mDisplayRoute this branch still wins and
        // the route keeps its unsaved-route menu and overlays.
        if (googleRoute != null && (isNewRoute || mDisplayRoute == null)) {
            isNewRoute = true;
            MapCameraUtil.zoomToDisplayable(googleRoute, activity, true);
            // Sized from the incident count, or 0 when the Google route has no incident list.
            IncidentCollection routeIncidents = new IncidentCollection(googleRoute.incidents == null ? 0 : googleRoute.incidents.size(), activity);
            routeIncidents.addAll(googleRoute.incidents);
            activity.displayRouteIncidentsCollection(routeIncidents);

        } else if (mDisplayRoute != null) {
            // Wrapping the stored route's source gives googleRoute a value, so onPause and the
            // menu code that read it also work for stored routes. isNewRoute stays false.
            googleRoute = DisplayGoogleRoute.wrap(mDisplayRoute.getSrcRoute());
            MapCameraUtil.zoomToDisplayable(mDisplayRoute, activity, true);

        } else if (mBaseRoute != null && mRouteIncidentsSubscription == null) {
            mCreatingDisplayRoute = true;

            // On a background thread, calculate the incidents on the route.
            mRouteIncidentsSubscription = getIncidentsForSavedRoute(mBaseRoute)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(incidents -> {
                        // Transit routes get the transit colour. Every other mode is drawn in the
                        // driving colour.
                        int colour = mBaseRoute.getMode() == TransportMode.Transit ?
                                getResources().getColor(R.color.map_route_transit) :
                                getResources().getColor(R.color.map_route_driving);
                        mDisplayRoute = new DisplayRoute(mBaseRoute, colour, incidents);
                        MapCameraUtil.zoomToDisplayable(mDisplayRoute, activity, true);

                        // Then signal fragment has finished calculating display route on UI thread.
                        mCreatingDisplayRoute = false;
                        View v = getView();
                        if (v != null) {
                            v.findViewById(R.id.progress_spinner_container).setVisibility(View.GONE);
                            ((TextView) v.findViewById(R.id.fragment_progress_text)).setVisibility(View.GONE);
                        }
                        // Fills the menu that createMenu left empty while mCreatingDisplayRoute
                        // was true.
                        setUpMenuForDisplayRoute(getActivity());

                        // Clearing this marks the fetch as finished. onDestroy then has nothing to
                        // unsubscribe.
                        mRouteIncidentsSubscription = null;
                    });
        }
    }


    /*
        Dialog that shows if the route has not been saved OR when used to provide a default route name when saving the route.
     */
    private void showSaveRouteWithNewNameDialog(final boolean isGoRoute, final MutableRoute route) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.saved_routes_dialog, null, false);
        TextView title = (TextView) view.findViewById(R.id.dialog_title);
        // The Go save title differs from the rename title. The hint is always the default route
        // name.
        title.setText(isGoRoute ? getString(R.string.routes_view_save_route_default) : getString(R.string.routes_view_route_save_name));
        final EditText textField = (EditText) view.findViewById(R.id.dialog_new_route_name);
        textField.setHint(R.string.routes_view_save_route_default);

        // Pre-fills the field with the existing name when renaming, so an untouched field keeps
        // it.
        if (route.getRouteName() != null && !route.getRouteName().isEmpty()){
            textField.setText(route.getRouteName());
        }

        View cancel = view.findViewById(R.id.dialog_cancel_route_name);
        final TextView add = (TextView) view.findViewById(R.id.dialog_save_new_route_name);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String name = textField.getText().toString();
                // An empty name is ignored and the dialog stays open.
                if (name.isEmpty()) return;

                route.setName(name);
                // Persists and syncs before any menu change, so the new name is stored even if the
                // menu patch below fails.
                syncRouteOnBackground(route);

                // Item indexes here follow the order of setUpMenuForDisplayRoute. The title is at
                // 0 and the name at 1 until the Go save item or the disclaimer is inserted at 0,
                // which moves the name to 2. That gives kRouteNameMenuIndex + 1 for those routes.
                int menuIndex  = isGoRoute || !mDisplayRoute.getMode().equals(TransportMode.Driving) ? kRouteNameMenuIndex + 1 : kRouteNameMenuIndex;
                // Replaces the name row in place by removing and re-adding at the same index. For
                // Go routes the condition short-circuits, so mDisplayRoute is not read while still
                // null.
                mMenu.remove(menuIndex);
                mMenu.add(menuIndex, new InformationMenuItem(R.id.route_name_item, name, getResources().getString(R.string.routes_view_route_name)));
                dialog.dismiss();

                if (isGoRoute) {
                    getLoaderManager().destroyLoader(R.id.save_route_loader);

                    // With mDisplayRoute set, isSaved now returns true, and onSaveInstanceState
                    // persists this route.
                    mDisplayRoute = new DisplayRoute(route);
                    List<MenuItem> items = ListMenu.getListMenu(getMenu());
                    if (items != null) {
                        // Index 0 holds the enabled Go save item here, since only new driving
                        // routes offer it. Swapping in the disabled item blocks a second save.
                        items.set(kSaveRouteMenuIndex, new DisabledMenuItem(R.id.save_google_menu_item, R.drawable.genv2016_route_transit, R.string.routes_view_route_save_disabled_for_go));
                    }
                    synchronized (SAVED){
                        // Recording the hash lets isSaved report this route as saved from the
                        // shared list as well as from mDisplayRoute.
                        SAVED.add(googleRoute.hashCode());
                    }
                }
            }
        });
        // The save button starts in the hint colour because the field may be empty. The watcher
        // below recolours it.
        add.setTextColor(getResources().getColor(R.color.fragment_login_text_hint));

        textField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the colour changes. Empty names are still rejected by the click handler.
                add.setTextColor(s.length() == 0 ? getResources().getColor(R.color.fragment_login_text_hint) : getResources().getColor(R.color.map_route_driving));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * The route is put into the data sink on the calling thread, then the user_content channel is
     * synced on an io thread. The outcome is only logged and never reported back to the fragment.
     */
    private void syncRouteOnBackground(MutableRoute route){
        MoveCellar cellar = MoveCellar.getInstance(getActivity());
        cellar.getDataSink().put(route);
        Observable<Boolean> routeSyncEmitter = Observable.create(booleanEmittable -> {
            try {
                cellar.syncOnChannel(null, "user_content");
                booleanEmittable.onNext(Boolean.TRUE);
                booleanEmittable.onCompleted();
            } catch (Exception e) {
                booleanEmittable.onError(e);
            }
        });
        routeSyncEmitter.subscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(result -> Log.d(TAG, "Route synced to server threw no exception"),
                        throwable -> Log.e(TAG, "Error on syncing route: " + throwable.getMessage(), throwable));
    }
    //endregion

}
