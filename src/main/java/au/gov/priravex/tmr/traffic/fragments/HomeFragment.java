/*
 * Builds the root home menu: fixed incident and information rows, optional calendar and
 * cassowary-report rows, and a favourites section of saved places and routes, with live counts on
 * most rows. createMenu lays out the rows and starts Rx loads that run on IO threads and apply
 * their results on the main thread. Every subscription goes into one list, and onPause cancels
 * them all. Incident refresh callbacks (registered in registerReceivers) and location updates keep
 * the counts and the cassowary row current. Row positions are shared state: optional rows shift
 * later indices, so the position helpers and favourite ids depend on which optional rows exist
 * when they run.
 */
package au.gov.priravex.tmr.traffic.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import au.com.bravarel.cellar.data.CachingDataSource;
import au.com.bravarel.cellar.data.net.NetworkHelper;
import au.com.bravarel.cellar.util.CL;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.QldTrafficContentHandler;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.PlacesManager;
import au.gov.priravex.tmr.traffic.data.RPCClient;
import au.gov.priravex.tmr.traffic.fragments.cameras.CamerasFragment;
import au.gov.priravex.tmr.traffic.fragments.incidents.AllIncidentsFragment;
import au.gov.priravex.tmr.traffic.fragments.incidents.BridgesFragment;
import au.gov.priravex.tmr.traffic.fragments.incidents.CalendarFragment;
import au.gov.priravex.tmr.traffic.fragments.incidents.GlobalEventsFragment;
import au.gov.priravex.tmr.traffic.fragments.incidents.LoadingZonesFragment;
import au.gov.priravex.tmr.traffic.fragments.incidents.NearbyIncidentsFragment;
import au.gov.priravex.tmr.traffic.fragments.incidents.ProjectsFragment;
import au.gov.priravex.tmr.traffic.fragments.incidents.RestrictionEntryPointsFragment;
import au.gov.priravex.tmr.traffic.fragments.places.ViewPlaceFragment;
import au.gov.priravex.tmr.traffic.fragments.report.ReportBasicIncidentFragment;
import au.gov.priravex.tmr.traffic.fragments.routes.ViewRouteFragment;
import au.gov.priravex.tmr.traffic.interfaces.LocationUpdateListener;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.menu.items.SimpleMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.TitleMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.ViewMenuItem;
import au.gov.priravex.tmr.traffic.menu.menus.ListMenu;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;
import au.gov.priravex.tmr.traffic.model.TransportMode;
import au.gov.priravex.tmr.traffic.model.cellar.DisplayRoute;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.model.cellar.Place;
import au.gov.priravex.tmr.traffic.model.cellar.Route;
import au.gov.priravex.tmr.traffic.model.map.IncidentCollection;

import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscription;

import rx.android.schedulers.AndroidSchedulers;

import rx.schedulers.Schedulers;

public class HomeFragment extends MenuFragment implements QldTrafficContentHandler.IncidentRefreshListener, LocationUpdateListener
{
	private final static String REPORT_DONT_SHOW_AGAIN = "ReportDontShowAgain";

	private final static String TAG = "HomeFragment";

	/**
	 * One ordered list of rows whose indices matter: the nearby row is read at index 1, the
	 * cassowary row at 3, and the calendar at getCalendarPosition().
	 */
	private ListMenu mMenu;

	/**
	 * Kept as fields so refresh callbacks can set counts without a lookup; they stay null until
	 * createMenu runs, which onRefreshStarted and onRefreshComplete test through
	 * mAllIncidentsMenuItem.
	 */
	private CountMenuItem mAllIncidentsMenuItem;
	private CountMenuItem mBridgesMenuItem;
	private CountMenuItem mRestrictionEntryPointsMenuItem;
	private CountMenuItem mLoadingZonesMenuItem;
	/**
	 * Placeholder in the favourites section until saved places and routes load;
	 * updateMenuFavourites removes it by position.
	 */
	private ViewMenuItem mLoadingMenuItem;

	/**
	 * Keys are favourite row ids, which equal each row's menu index when inserted; null until
	 * favourites have loaded.
	 */
	private Map<Integer, Place> mSavedPlacesMap;
	/**
	 * The pair's second value stays null until that route's incidents load and a DisplayRoute is
	 * built for it.
	 */
	private Map<Integer, Pair<Route, DisplayRoute>> mSavedRoutesMap;
	/**
	 * Every subscription started here is collected so onPause can cancel them together.
	 */
	private List<Subscription> mSubscriptionsOnfragment = new ArrayList<>();
	/**
	 * True while the cassowary row sits at index 3, which pushes the calendar and favourites one
	 * place down.
	 */
	private boolean showingCassowaryReporting;
	/**
	 * Last position given to updateCassowaryOption, so a repeated identical fix skips the region
	 * test.
	 */
	private LatLng lastLocation;
	/**
	 * Set once the nearby count has been redone at the first fix the cellar holds, so that happens
	 * a single time.
	 */
	private boolean nearbyCountedAtFix;

	/**
	 * The calendar follows the all-incidents row at index 3 unless the cassowary row already takes
	 * 3, in which case it goes at 4.
	 */
	private int getCalendarPosition()
	{
		if (showingCassowaryReporting)
			return 4;
		else
			return 3;
	}

	/**
	 * Linear scan by item id; returns the first match cast to CountMenuItem, or null when no row
	 * has that id.
	 */
	private CountMenuItem findFavouriteItem(int pId)
	{
		for (MenuItem item : mMenu)
		{
			if (item.getId() == pId)
				return (CountMenuItem) item;
		}
		return null;
	}

	/**
	 * Wraps the blocking RPC call so it runs on whatever scheduler the caller picks; a remote
	 * failure is logged and becomes an empty list, so the stream completes and the row shows no
	 * count instead of erroring.
	 */
	private Observable<List<Incident>> getIncidentsForSavedRoute(final RPCClient pRPCClient, final Route pRoute)
	{
		return Observable.create(subscriber -> {
			List<Incident> incidents;
			try
			{
				incidents = pRPCClient.getRouteIncidents(pRoute);
			}
			catch (NetworkHelper.RemoteCellarException e)
			{
				CL.e("Error fetching incidents on route", e);
				incidents = Collections.emptyList();
			}

			subscriber.onNext(incidents);
			subscriber.onCompleted();
		});
	}

	/**
	 * The count is worked out when this method is called, on the caller's thread, because
	 * Observable.just takes an already computed value; it filters the content handler's cached
	 * incidents, with no fresh fetch. A null location or a detached fragment gives 0.
	 */
	private Observable<Integer> getNumberOfIncidentsNearLocation(LatLng pLatLng)
	{
		if (pLatLng != null && getActivity() != null)
		{
			return Observable.just(((MainActivity) getActivity()).getContentHandler().getFilteredCachedIncidents(incident -> isNearLocation(pLatLng, incident)).size());
		}

		return Observable.just(0);
	}

	/**
	 * Reads happen at subscription time, so they run on the subscribing scheduler rather than when
	 * the Observable is built.
	 */
	private Observable<List<Place>> getSavedPlaces()
	{
		return Observable.create(emitter -> {
			PlacesManager placesManager = MoveCellar.getInstance(getActivity()).getInstance(PlacesManager.class);
			List<Place> savedPlaces = placesManager.getSavedPlaces();
			emitter.onNext(savedPlaces);
			emitter.onCompleted();
		});
	}

	private Observable<List<Route>> getSavedRoutes()
	{
		return Observable.create(emitter -> {
			// LocalOnly reads routes stored on the device, with no network request.
			List<Route> savedRoutes = MoveCellar.getInstance(getActivity()).findAll(Route.class, CachingDataSource.SearchMode.LocalOnly);
			emitter.onNext(savedRoutes);
			emitter.onCompleted();
		});
	}

	private void goToCassowaryReporting()
	{
		getCallbacks().pushFragment(this, ReportBasicIncidentFragment.newInstance(), "report_incident");
	}

	/**
	 * Loading zones, bridges and restriction entry points are left out because each has its own
	 * row; only current incidents within 1500 of the point, in the units isWithinDistanceTo uses,
	 * are counted.
	 */
	private static boolean isNearLocation(LatLng pLatLng, Incident incident)
	{
		return incident.isCurrent() && !incident.isLoadingZone() && !incident.isBridge() && !incident.isRestrictionEntryPoint() && incident.isWithinDistanceTo(pLatLng, 1500);
	}

	/**
	 * Needs mSavedRoutesMap filled with keys matching favourite rows, which updateMenuFavourites
	 * does first; each route gets its own fetch and its own subscription.
	 */
	private void mapRoutesToDisplayRoutes(final Context pContext)
	{
		if (mSavedRoutesMap != null && !mSavedRoutesMap.isEmpty())
		{
			RPCClient RPCClient = MoveCellar.getInstance(getActivity()).getInstance(RPCClient.class);
			for (Map.Entry<Integer, Pair<Route, DisplayRoute>> entry : mSavedRoutesMap.entrySet())
			{
				Route route = entry.getValue().first;
				Subscription subscription = getIncidentsForSavedRoute(RPCClient, route)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(incidents ->
						{
							// Transit routes are drawn in the transit colour, every other mode in
							// light blue.
							int color;
							if (route.getMode() == TransportMode.Transit)
								color = pContext.getResources().getColor(R.color.transit_color);
							else
								color = pContext.getResources().getColor(R.color.primary_light_blue);

							DisplayRoute displayRoute = new DisplayRoute(route, color, incidents);
							// Replacing the entry's value in place means later taps on this row
							// open the DisplayRoute rather than the bare Route.
							entry.setValue(Pair.create(route, displayRoute));
							// now that we have the incidents for saved routes too, update our favorites list
							CountMenuItem item = findFavouriteItem(entry.getKey());
							item.setCount(incidents.size());
						}, e -> Log.e(TAG, "error getting display routes for routes: " + e.getMessage()));
				mSubscriptionsOnfragment.add(subscription);
			}
		}
	}

	/**
	 * Builds the dialog body from a format string filled with the address string, and uses a
	 * centred custom title in place of the standard one.
	 */
	private void showCassowaryAlert()
	{
		Context popupContext = getContext();

		TextView textView = new TextView(popupContext);
		String errorMessage = String.format(popupContext.getString(R.string.report_cassowary_message), popupContext.getString(R.string.tmr_address));
		SpannableString discordAddress = new SpannableString(errorMessage);
		// Linkify only marks phone numbers as link spans; the LinkMovementMethod set below is what
		// makes them respond to taps.
		Linkify.addLinks(discordAddress, Linkify.PHONE_NUMBERS);
		textView.setText(discordAddress);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setPadding(10, 15, 15, 10);
		textView.setGravity(Gravity.CENTER);

		TextView title = new TextView(popupContext);
		title.setText(popupContext.getText(R.string.report_cassowary_title));
		title.setPadding(10, 15, 15, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.BLACK);
		title.setTextSize(20);

		FragmentActivity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCustomTitle(title);
		builder.setView(textView);
		builder.setCancelable(true);

		builder.setPositiveButton(R.string.check_details, (dialog, which) -> goToCassowaryReporting());

		// A null listener makes this button just close the dialog.
		builder.setNegativeButton(R.string.dismiss, null);

		builder.show();
	}

	/**
	 * Changes the menu only when the region result differs from showingCassowaryReporting, so
	 * repeated calls with the same outcome neither insert a duplicate row nor remove some other
	 * row at index 3.
	 */
	private void updateCassowaryOption(LatLng latLng)
	{
		MainActivity activity = (MainActivity) getActivity();
		boolean passesFilter = activity.getRegionManager().isLatLngInRegions(latLng);
		if (passesFilter && !showingCassowaryReporting)
		{
			mMenu.add(3, new SimpleMenuItem(R.id.report_cassowary, R.drawable.report_icon, R.string.report_cassowary));
			showingCassowaryReporting = true;
		}
		else if (!passesFilter && showingCassowaryReporting)
		{
			mMenu.remove(3);
			showingCassowaryReporting = false;
		}

	}

	/**
	 * The count callback finds each row by its map key, so places must already be in both the menu
	 * and the map before this runs.
	 */
	private void updateIncidentsAtLocationsCount()
	{
		if (mSavedPlacesMap != null && !mSavedPlacesMap.isEmpty())
		{
			// get counts for saved places
			for (Map.Entry<Integer, Place> entry : mSavedPlacesMap.entrySet())
			{
				Subscription s = getNumberOfIncidentsNearLocation(entry.getValue().location())
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(aInteger -> findFavouriteItem(entry.getKey()).setCount(aInteger),
							e -> Log.e(TAG, "error getting incidents near location: " + e.getMessage()));
				mSubscriptionsOnfragment.add(s);
			}
		}
	}

	/**
	 * The rebuild is posted to the UI thread and mMenu is returned straight away, so the returned
	 * menu may not yet hold the favourites.
	 */
	private Menu updateMenuFavourites(Context pContext, List<Place> pSavedPlaces, List<Route> pSavedRoutes)
	{
		getActivity().runOnUiThread(() ->
		{
			// id starts as the loading row's index. Example: calendar shown (5) plus cassowary row
			// (+1) gives 6, with rows 0 title, 1 nearby, 2 all, 3 cassowary, 4 calendar, 5
			// favourites title, 6 loading.
			int id;
			if (((MainActivity) pContext).showCalendarEvents())
				id = 5;
			else
				id = 4;

			if (showingCassowaryReporting)
				id++;
			// New maps on each rebuild, so ids from an earlier build don't linger.
			mSavedPlacesMap = new HashMap<>();
			mSavedRoutesMap = new HashMap<>();
			if (pSavedPlaces.isEmpty() && pSavedRoutes.isEmpty())
			{
				//no favourites: remove the loading item and the favourites title
				mMenu.remove(id);
				// Once the loading row at id is gone, the favourites title is the row just before
				// it.
				mMenu.remove(id - 1);
			}
			else
			{
				//remove the loading item
				mMenu.remove(id);
			}
			// Each favourite's id is its item id and starts as its index in mMenu. Rows are
			// looked up by that id, so places come first, then routes, in one run with no gaps.
			for (Place place : pSavedPlaces)
			{
				// Example: starting at 6, two places become rows 6 and 7 and one route becomes row
				// 8, each row's id equal to its index.
				CountMenuItem item = new CountMenuItem(id, R.drawable.marker_others, place.name());
				mMenu.add(id, item);
				mSavedPlacesMap.put(id, place);
				id++;
			}

			updateIncidentsAtLocationsCount();

			for (Route route : pSavedRoutes)
			{
				CountMenuItem item = new CountMenuItem(id, R.drawable.route_icon, route.getDisplayName(pContext));
				mMenu.add(id, item);
				// The DisplayRoute slot starts empty; mapRoutesToDisplayRoutes fills it when that
				// route's incidents arrive.
				mSavedRoutesMap.put(id, Pair.create(route, null));
				id++;
			}

			mapRoutesToDisplayRoutes(pContext);

		});

		return mMenu;
	}

	/**
	 * On the main thread it first syncs the calendar row with the current setting, so
	 * getCalendarPosition points at a calendar row before that row's count is set to the size of
	 * the whole collection.
	 */
	private void updateNumberOfCalendarIncidents()
	{
		MainActivity activity = (MainActivity) getActivity();

		final Subscription calendarCountSubscribe = activity.getContentHandler().getAllCalendarIncidents()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(allIncidentsCollection ->
				{
					updateCalendarMenuItem(activity.showCalendarEvents());
					((HomeFragment.CountMenuItem) mMenu.get(getCalendarPosition())).setCount(allIncidentsCollection.size());
				}, error -> Log.e(TAG, "Exception on calender incident count nearby: " + error.getMessage(), error));
		mSubscriptionsOnfragment.add(calendarCountSubscribe);
	}

	/**
	 * The nearby row stays at index 1 because every optional row is inserted after it; a null
	 * collection is shown as 0.
	 */
	private void updateNumberOfIncidentsNearby()
	{
		MainActivity activity = (MainActivity) getActivity();

		final Subscription incidentCountSubscribe = activity.getContentHandler().getIncidentsNearby(false)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(incidentsNearByCollection -> ((CountMenuItem) mMenu.get(1)).setCount(incidentsNearByCollection != null ? incidentsNearByCollection.size() : 0),
						error -> Log.e(TAG, "Exception on incident count nearby: " + error.getMessage(), error));
		mSubscriptionsOnfragment.add(incidentCountSubscribe);
	}

	/**
	 * Creates the fixed rows, inserts the calendar row when enabled, then starts loads for
	 * favourites, nearby and calendar counts, and checks the cassowary row if a location is
	 * already known. Counts begin as LOADING, so each row shows a spinner until its load finishes.
	 */
	@Override
	protected Menu createMenu(Context pContext)
	{
		mLoadingMenuItem = new ViewMenuItem(R.id.loading, R.layout.loading);

		mAllIncidentsMenuItem = new CountMenuItem(R.id.all_incidents, R.drawable.traffic_events, R.string.all_incidents);
		mBridgesMenuItem = new CountMenuItem(R.id.bridges, R.drawable.bridge, "Bridges");
		mRestrictionEntryPointsMenuItem = new CountMenuItem(R.id.restriction_entry_points, R.drawable.site_entry, "Restriction Entry Points");
		mLoadingZonesMenuItem = new CountMenuItem(R.id.loading_zones, R.drawable.loading_zone, "Loading Zones");

		MenuItem[] menuItems = new MenuItem[]{
				new TitleMenuItem(R.id.incidents_title, R.string.incidents),
				new CountMenuItem(R.id.incidents_nearby, R.drawable.current_area, R.string.incidents_nearby),
				mAllIncidentsMenuItem,
				new TitleMenuItem(R.id.favourites_title, R.string.your_favourites),
				mLoadingMenuItem,
				new TitleMenuItem(R.id.information_title, R.string.information),
				new SimpleMenuItem(R.id.cameras, R.drawable.cctv, R.string.cameras),
				mBridgesMenuItem,
				mRestrictionEntryPointsMenuItem,
				mLoadingZonesMenuItem,
				new SimpleMenuItem(R.id.global_events, R.drawable.event, "Global Events"),
				new SimpleMenuItem(R.id.projects, R.drawable.roadworks, "Major Projects"),
		};

		mMenu = new ListMenu(menuItems);
		// Reset before the calendar insert so getCalendarPosition gives 3 for a menu that has no
		// cassowary row yet.
		showingCassowaryReporting = false;

		if (((MainActivity) getActivity()).showCalendarEvents())
			mMenu.add(getCalendarPosition(), new CountMenuItem(R.id.calendar, R.drawable.event, R.string.calendar));

		// The loading row's view can be created later, so its text is set from this listener;
		// onPause clears the listener.
		mLoadingMenuItem.setViewCreatedListener(view ->
		{
			TextView text = (TextView) view.findViewById(R.id.text);
			if (text != null)
			{
				text.setText(R.string.getting_favs);
			}
		});

		final Subscription savedPlacesSubscribe = MoveCellar.getInstance(getActivity()).getInstance(PlacesManager.class).updateCachedPlaces(CachingDataSource.SearchMode.LocalOnly)
				.subscribeOn(Schedulers.io())
				.flatMap(list -> Observable.zip(getSavedPlaces(), getSavedRoutes(), (savedPlaces, savedRoutes) -> updateMenuFavourites(getActivity(), savedPlaces, savedRoutes)))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(menu ->
				{

				}, e -> Log.e(TAG, "error setting up favourites: " + e.getMessage()));
		mSubscriptionsOnfragment.add(savedPlacesSubscribe);

		updateNumberOfIncidentsNearby();

		updateNumberOfCalendarIncidents();

		// Reset so updateCassowaryOption's state test matches a menu that has no cassowary row.
		showingCassowaryReporting = false;
		// Without a location yet, the cassowary row waits for updateLocation.
		LatLng currentLocation = ((MainActivity) getActivity()).getCurrentLocation();
		if (currentLocation != null)
			updateCassowaryOption(currentLocation);
		return mMenu;
	}

	@Override
	public boolean isRootMenu()
	{
		return true;
	}

	/**
	 * Favourite ids are small menu indices, so the place and route maps are searched first and
	 * each match returns after opening its screen; only other rows reach the switch on resource
	 * ids.
	 */
	@Override
	public void onMenuItemSelected(Context pContext, View pView, Menu pMenu, MenuItem pMenuItem)
	{
		if (mSavedPlacesMap != null)
		{
			for (Map.Entry<Integer, Place> entry : mSavedPlacesMap.entrySet())
			{
				if (pMenuItem.getId() == entry.getKey())
				{
					Place place = entry.getValue();
					// A null place shows a toast instead of opening an empty screen.
					if (place != null)
						getCallbacks().pushFragment(this, ViewPlaceFragment.createInstance(place), place.toString());
					else
						Toast.makeText(getContext(), "Something went wrong. Please try again later.", Toast.LENGTH_LONG).show();
					return;
				}
			}
		}

		if (mSavedRoutesMap != null)
		{
			for (Map.Entry<Integer, Pair<Route, DisplayRoute>> entry : mSavedRoutesMap.entrySet())
			{
				if (pMenuItem.getId() == entry.getKey())
				{
					// the display route is only set once the route's incidents have loaded,
					// until then open the route itself
					if (entry.getValue().second != null)
					{ // this should be a displayroute
						DisplayRoute route = entry.getValue().second;
						getCallbacks().pushFragment(this, ViewRouteFragment.createInstance(route), route.getName());
					}
					else
					{ // this should be a route object
						Route route = entry.getValue().first;
						getCallbacks().pushFragment(this, ViewRouteFragment.createInstance(route), route.getName());
					}

					return;
				}
			}
		}

		// Fixed rows are matched by resource id; anything unmatched goes to the base class.
		switch (pMenuItem.getId())
		{
			case R.id.all_incidents:
				getCallbacks().pushFragment(this, AllIncidentsFragment.class);
				break;
			case R.id.incidents_nearby:
				getCallbacks().pushFragment(this, NearbyIncidentsFragment.class);
				break;
			case R.id.global_events:
				getCallbacks().pushFragment(this, GlobalEventsFragment.class);
				break;
			case R.id.projects:
				getCallbacks().pushFragment(this, ProjectsFragment.class);
				break;
			case R.id.cameras:
				getCallbacks().pushFragment(this, CamerasFragment.newInstance(), "cameras");
				break;
			case R.id.calendar:
				getCallbacks().pushFragment(this, CalendarFragment.class);
				break;
			case R.id.restriction_entry_points:
				getCallbacks().pushFragment(this, RestrictionEntryPointsFragment.class);
				break;
			case R.id.loading_zones:
				getCallbacks().pushFragment(this, LoadingZonesFragment.class);
				break;
			case R.id.bridges:
				getCallbacks().pushFragment(this, BridgesFragment.class);
				break;
			case R.id.report_cassowary:
				showCassowaryAlert();
				break;
			default:
				super.onMenuItemSelected(pContext, pView, pMenu, pMenuItem);
				break;
		}
	}

	/**
	 * Cancelling every load stops callbacks from touching rows after the pause, and clearing the
	 * list lets later calls add fresh subscriptions.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		if (mSubscriptionsOnfragment != null)
		{
			for (Subscription sub : mSubscriptionsOnfragment)
				sub.unsubscribe();

			mSubscriptionsOnfragment.clear();
		}

		// Assumes createMenu has already run, since mLoadingMenuItem is only set there.
		mLoadingMenuItem.setViewCreatedListener(null);

		// Undoes the addRefreshListener call made in registerReceivers.
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null)
			activity.getContentHandler().removeRefreshListener(this);
	}

	/**
	 * Does nothing until createMenu has made the count rows, or once the activity is detached.
	 */
	@Override
	public void onRefreshComplete(final IncidentCollection pIncidents)
	{
		if (mAllIncidentsMenuItem != null)
		{
			MainActivity activity = (MainActivity) getActivity();
			if (activity != null)
			{
				activity.showDefaultMapContent();

				mAllIncidentsMenuItem.setCount(pIncidents.getAllPossiblyVisibleIncidents().size());
				mBridgesMenuItem.setCount(pIncidents.getAllBridges().size());
				mRestrictionEntryPointsMenuItem.setCount(pIncidents.getAllRestrictionEntryPoints().size());
				mLoadingZonesMenuItem.setCount(pIncidents.getAllLoadingZones().size());
			}
		}
	}

	/**
	 * LOADING (-1) makes the all-incidents row show its spinner until onRefreshComplete sets a
	 * real count.
	 */
	@Override
	public void onRefreshStarted()
	{
		if (mAllIncidentsMenuItem != null)
			mAllIncidentsMenuItem.setCount(CountMenuItem.LOADING);
	}

	@Override
	protected void registerReceivers()
	{
		super.registerReceivers();

		MainActivity activity = (MainActivity) getActivity();
		if (activity != null)
			activity.getContentHandler().addRefreshListener(this);
	}

	/**
	 * add is true when a calendar row already exists; inserting only when absent and removing only
	 * when present keeps at most one, and removal uses getCalendarPosition, so
	 * showingCassowaryReporting must match the menu.
	 */
	public void updateCalendarMenuItem(boolean aShowItem)
	{
		boolean add = false;
		for (MenuItem item : mMenu)
		{
			if (item.getId() == R.id.calendar)
			{
				add = true;
				break;
			}
		}

		if (aShowItem && !add)
		{
			mMenu.add(getCalendarPosition(), new CountMenuItem(R.id.calendar, R.drawable.event, R.string.calendar));
		}
		else if (!aShowItem && add)
			mMenu.remove(getCalendarPosition());
	}

	@Override
	public void updateLocation(Location location)
	{
		// A null location is ignored completely.
		if (location != null)
		{
			// The first fix that the cellar holds gives the nearby count that createMenu could not work
			// out without one. The fused client's fix may come before the map's, which the cellar stores.
			if (!nearbyCountedAtFix && ((MainActivity) getActivity()).getCellar().getUserLocation() != null)
			{
				nearbyCountedAtFix = true;
				updateNumberOfIncidentsNearby();
			}
			LatLng newLatLng = new LatLng(location.getLatitude(), location.getLongitude());
			// LatLng equality compares exact coordinates, so any movement at all triggers a fresh
			// region test.
			if (lastLocation == null || !lastLocation.equals(newLatLng))
			{
				lastLocation = newLatLng;
				updateCassowaryOption(newLatLng);
			}
		}

	}

	/**
	 * If a refresh is running, its counts arrive through onRefreshComplete; otherwise the current
	 * incident collection is fetched once to fill the four count rows.
	 */
	@Override
	public void wasLaidOut()
	{
		super.wasLaidOut();
		View filter_button = getCallbacks().getFilterMenu();
		if (filter_button != null)
			filter_button.setVisibility(View.VISIBLE);

		MainActivity activity = (MainActivity) getActivity();
		if (activity != null && !activity.getContentHandler().isRefreshing())
		{
			activity.showDefaultMapContent();

			final Subscription allIncidentsSubscribe = activity.getContentHandler().getAllIncidents()
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(collection ->
					{
						mAllIncidentsMenuItem.setCount(collection.getAllPossiblyVisibleIncidents().size());
						mBridgesMenuItem.setCount(collection.getAllBridges().size());
						mRestrictionEntryPointsMenuItem.setCount(collection.getAllRestrictionEntryPoints().size());
						mLoadingZonesMenuItem.setCount(collection.getAllLoadingZones().size());
					}, (e) -> Log.e(TAG, "Error getting All Incidents count", e));
			mSubscriptionsOnfragment.add(allIncidentsSubscribe);
		}
	}

	/**
	 * A row with a number badge: count -1 shows a spinner, 0 hides both the spinner and the
	 * number, and a positive value shows the number. Weak references to the last views it built
	 * let those views be freed while the item lives on.
	 */
	public static final class CountMenuItem extends SimpleMenuItem
	{
		public final static Parcelable.Creator<CountMenuItem> CREATOR = new SimpleCreator<>(CountMenuItem.class);

		private WeakReference<TextView> textView;
		private WeakReference<ProgressBar> progressBar;

		private static final int LOADING = -1;
		private int count = LOADING;

		public CountMenuItem(int pId, int pIcon, int pDisplayNameRes)
		{
			super(pId, pIcon, pDisplayNameRes);
		}

		public CountMenuItem(int pId, int pIcon, String aString)
		{
			super(pId, pIcon, aString);
		}

		/**
		 * Reads count after the superclass fields, the same order writeToParcel writes them.
		 */
		public CountMenuItem(Parcel pParcel)
		{
			super(pParcel);

			count = pParcel.readInt();
		}

		/**
		 * Synchronized like the count write in setCount, so the value read here is the latest one
		 * stored.
		 */
		private synchronized void setText(TextView pTextView, ProgressBar aProgressBar)
		{
			if (count > 0)
			{
				pTextView.setText(Integer.toString(count));
				pTextView.setVisibility(View.VISIBLE);
				if (aProgressBar != null)
					aProgressBar.setVisibility(View.GONE);
			}
			else
			{
				pTextView.setVisibility(View.GONE);
				// the progress bar only shows while the count is still loading
				if (aProgressBar != null)
					aProgressBar.setVisibility(count >= 0 ? View.GONE : View.VISIBLE);
			}
		}

		@Override
		public View createView(View pConvertView, ViewGroup pParent)
		{
			View v = super.createView(pConvertView, pParent);

			// Layouts without a TextView at R.id.count keep no view references, and setCount then
			// only stores the value.
			View countView = v.findViewById(R.id.count);
			if (countView instanceof TextView)
			{
				TextView textView = (TextView) countView;
				this.textView = new WeakReference<>(textView);
				ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progress);
				this.progressBar = new WeakReference<>(progressBar);
				// tag the view with its item so a recycled view isn't updated by a previous item
				countView.setTag(R.id.menu_item_tag, new WeakReference<>(this));
				setText(textView, progressBar);
			}

			return v;
		}

		@Override
		protected int getViewResource()
		{
			return R.layout.count_card;
		}

		/**
		 * The new count is stored under the lock and drawn at once only if the held TextView still
		 * exists and is still tagged with this item; otherwise it is drawn the next time
		 * createView binds a view.
		 */
		public void setCount(int count)
		{
			synchronized (this)
			{
				this.count = count;
			}
			if (HomeFragment.CountMenuItem.this.textView != null)
			{
				TextView text = HomeFragment.CountMenuItem.this.textView.get();
				if (text != null)
				{
					Object tag = text.getTag(R.id.menu_item_tag);
					if (tag instanceof WeakReference)
						tag = ((WeakReference) tag).get();
					if (tag == HomeFragment.CountMenuItem.this)
						setText(text, HomeFragment.CountMenuItem.this.progressBar.get());
				}
			}
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);

			dest.writeInt(count);
		}
	}
}
