/*
 * Runs a trip screen in two roles: a live tracking view, and a results view made from a finished
 * trip's summary and path. While live, it listens for trip start, summary and end broadcasts. Each
 * summary refreshes the info rows, rebuilds the nearby-incident list, redraws the map line and
 * incident layer, and in driving mode may open a CITS alert for a filtered incident. On trip end
 * it creates a new instance carrying the summary and path as arguments and pushes it under
 * RESULTS_TAG; that instance's menu offers to save or discard the journey. The receiver is
 * registered in registerReceivers and unregistered in onPause.
 */
package au.gov.priravex.tmr.traffic.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.Analytics;
import au.gov.priravex.tmr.traffic.data.RemoteConfig;
import au.gov.priravex.tmr.traffic.data.TTSHelper;
import au.gov.priravex.tmr.traffic.data.TripService;
import au.gov.priravex.tmr.traffic.data.incidents.CitsAlert;
import au.gov.priravex.tmr.traffic.data.incidents.CitsAlertHelper;
import au.gov.priravex.tmr.traffic.data.incidents.CitsRestArea;
import au.gov.priravex.tmr.traffic.data.incidents.IncidentConstants;
import au.gov.priravex.tmr.traffic.interfaces.LocationUpdateListener;
import au.gov.priravex.tmr.traffic.menu.items.AbstractMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.DeleteMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.DisabledMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.IncidentMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.menu.items.SimpleMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.TitleMenuItem;
import au.gov.priravex.tmr.traffic.menu.menus.BackMenu;
import au.gov.priravex.tmr.traffic.menu.menus.CompoundMenu;
import au.gov.priravex.tmr.traffic.menu.menus.ListMenu;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;
import au.gov.priravex.tmr.traffic.menu.menus.SingletonMenu;
import au.gov.priravex.tmr.traffic.model.TransportMode;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.model.cellar.MutableRoute;
import au.gov.priravex.tmr.traffic.model.map.Displayable;
import au.gov.priravex.tmr.traffic.model.map.DisplayableCollection;
import au.gov.priravex.tmr.traffic.model.map.IncidentCollection;
import au.gov.priravex.tmr.traffic.model.map.SimpleLine;
import au.gov.priravex.tmr.traffic.model.map.UserLocation;
import au.gov.priravex.tmr.traffic.util.DateTimeFormat;

import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.google.common.collect.FluentIterable;

public class DriveFragment extends MenuFragment implements MainActivity.ListsIncidents, LocationUpdateListener
{
	/**
	 * Tag under which onTripEnded pushes the results instance.
	 */
	public static final String RESULTS_TAG = DriveFragment.class.getSimpleName() + ".Results";

	/**
	 * Key for the trip summary in both broadcast extras and fragment arguments; onViewCreated
	 * reads the same key as the literal "summary".
	 */
	private static final String PARCEL_SUMMARY = "summary";
	private static final String LIST_PARCEL_PATH = "path";
	private static final String BOOL_RESULTS = "is_results";
	/**
	 * Key for the transport mode, stored as the enum ordinal in both arguments and saved state.
	 */
	private static final String INT_MODE = "mode";
	/**
	 * When true, saveTrip skips storing and syncing the route but still shows the saved toast and
	 * records the analytics event.
	 */
	private static final boolean PRETEND_SAVE = false;
	private static final String TAG = DriveFragment.class.getSimpleName();

	private boolean isResults = false;
	/**
	 * Timestamp of the nearby list last shown. It starts at Long.MIN_VALUE so the first summary's
	 * timestamp differs and the list gets built.
	 */
	private transient long nearbyUpdated = Long.MIN_VALUE;
	/**
	 * Number of overview points last drawn. The line is redrawn only when the overview grows past
	 * this, and onTripStarted resets it to 0 so a new trip's first points are drawn.
	 */
	private transient int lastOverviewSize = 0;
	/**
	 * Incident layer currently on the map, also searched by lookupIncident; only onSummaryUpdated
	 * replaces it.
	 */
	private IncidentCollection incidents;
	private TransportMode mode;
	private boolean citsEnabled;
	private final CitsAlertHelper citsHelper = new CitsAlertHelper();
	/**
	 * Latest non-null fix from updateLocation; CITS alerts are skipped until one arrives.
	 */
	private Location currentLocation;

	/**
	 * Unpacks the summary and path from the extras, then dispatches on the action; both stay null
	 * when the intent has no extras.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			TripService.Summary summary = null;
			List<LatLng> path = null;
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				// Summary is an app Parcelable, so the bundle needs this class loader to rebuild
				// it.
				extras.setClassLoader(DriveFragment.class.getClassLoader());
				summary = extras.getParcelable(PARCEL_SUMMARY);
				path = extras.getParcelableArrayList(LIST_PARCEL_PATH);
			}
			String action = intent.getAction();

			if (action != null)
			{
				switch (action)
				{
					case "au.gov.priravex.tmr.traffic.trip.end":
						onTripEnded(summary, path);
						break;
					case "au.gov.priravex.tmr.traffic.trip.summary":
						onSummaryUpdated(context, summary);
						break;
					case "au.gov.priravex.tmr.traffic.trip.start":
						onTripStarted();
						break;
				}
			}
		}
	};

	public DriveFragment()
	{

	}

	/**
	 * Stores the mode and relabels the mode title row in place. In the live view the menu is
	 * compound, so the sub-menu holding the row is looked up first; the row is then replaced at
	 * the same index with a title for the new mode.
	 */
	public void setTransportMode(@NonNull TransportMode mode)
	{
		this.mode = mode;
		Menu menu = getMenu();
		if (menu != null)
		{
			MenuItem travelMode = Menu.Util.find(menu, R.id.mode_drive);
			if (travelMode != null)
			{
				Menu menuForItem = !isResults && menu instanceof CompoundMenu ? ((CompoundMenu) menu).getMenuForItem(travelMode) : menu;
				ListMenu listMenu = ListMenu.getListMenu(menuForItem);
				if (listMenu != null)
				{
					listMenu.set(listMenu.indexOf(travelMode), new TitleMenuItem(R.id.mode_drive, isDriveMode() ? R.string.menu_drive_mode : R.string.menu_walk_mode));
				}
			}
		}
	}

	private boolean isDriveMode()
	{
		return mode == TransportMode.Driving;
	}

	public TransportMode getTransportMode()
	{
		return mode;
	}

	public boolean isResults()
	{
		return isResults;
	}

	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		Bundle args = getArguments();
		// Driving is the default; an argument overrides it and saved state overrides both.
		int defaultMode = TransportMode.Driving.ordinal();
		if (args != null)
		{
			isResults = args.getBoolean(BOOL_RESULTS, false);
			defaultMode = args.getInt(INT_MODE, defaultMode);
		}
		setMapContent(PLACEHOLDER);
		// The mode travels as an ordinal, so it is turned back into the enum here.
		mode = TransportMode.valueOf(savedState != null ? savedState.getInt(INT_MODE, defaultMode) : defaultMode);
		// Remote flag that gates the CITS alert step in onSummaryUpdated.
		citsEnabled = RemoteConfig.fetchRemoteBool("cits_enabled");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState)
	{
		View view = super.onCreateView(inflater, parent, savedState);
		// Only the live view keeps the screen on.
		if (!isResults)
		{
			view.setKeepScreenOn(true);
		}
		return view;
	}

	@Override
	protected void registerReceivers()
	{
		super.registerReceivers();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("au.gov.priravex.tmr.traffic.trip.start");
		intentFilter.addAction("au.gov.priravex.tmr.traffic.trip.summary");
		intentFilter.addAction("au.gov.priravex.tmr.traffic.trip.end");
		// Registered as not exported, so only broadcasts from within the app reach the receiver.
		ContextCompat.registerReceiver(getActivity(), receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Context context = getActivity();
		if (context != null)
		{
			// Undoes the registration made in registerReceivers on the same activity.
			context.unregisterReceiver(receiver);
		}
	}

	@Override
	public boolean canHide()
	{
		// Only the results screen may be hidden.
		return isResults;
	}

	@Override
	public boolean isRootMenu()
	{
		return true;
	}

	/**
	 * Results menu: save (driving only), discard, mode title, from, to, ETA, distance and average
	 * rows, returned as a single list. Live menu: the same rows without save, discard and to,
	 * wrapped in a compound menu after a title and the nearby-incident list.
	 */
	@Override
	protected Menu createMenu(Context context)
	{
		Resources resources = context.getResources();
		ListMenu topLevel = new ListMenu(6);
		/* Main menu */
		if (isResults)
		{
			if (mode.equals(TransportMode.Driving))
			{
				topLevel.add(new SimpleMenuItem(R.id.mode_record, R.drawable.ic_menu_save, R.string.menu_save_journey));
			}
			topLevel.add(new DeleteMenuItem(R.id.mode_discard, R.string.menu_discard_journey));

		}
		topLevel.add(new TitleMenuItem(R.id.mode_drive, mode == TransportMode.Driving ? R.string.menu_drive_mode : R.string.menu_walk_mode));

		// In results the origin falls back to "not recorded"; while live it reads "calculating"
		// until a summary arrives.
		topLevel.add(new SummaryInfoMenuItem(R.id.info_from, R.drawable.from, R.string.from, null,
				isResults ? resources.getString(R.string.not_recorded) : resources.getString(R.string.menu_calculating)));

		if (isResults)
		{
			topLevel.add(new SummaryInfoMenuItem(R.id.info_to,
					R.drawable.map_marker, R.string.to, null, resources.getString(R.string.menu_calculating)));
		}
		topLevel.add(new SummaryInfoMenuItem(R.id.info_duration, R.drawable.clock, R.string.eta, null, null));
		// These rows pass a format template and no fallback, so a null value leaves their text
		// null.
		topLevel.add(new SummaryInfoMenuItem(R.id.info_distance, R.drawable.routes, R.string.distance, resources.getString(R.string.dash_placeholder), null));
		topLevel.add(new SummaryInfoMenuItem(R.id.info_average, R.drawable.tacho, R.string.average,
				resources.getString(R.string.menu_speed), null));

		if (isResults)
		{
			return topLevel;
		}

		/* Incidents menu */
		ListMenu incidentsMenu = new ListMenu(2);
		// Row used as the list's fallback, labelled as no incidents.
		incidentsMenu.setFallback(new DisabledMenuItem(R.id.item_none, R.drawable.ic_check_black, R.string.no_incidents));

		// Order matters: onSummaryUpdated takes getMenus().get(1) as the incident list.
		return new CompoundMenu(new SingletonMenu(new TitleMenuItem(R.id.info_incidents, R.string.menu_nearby_incidents)), incidentsMenu, topLevel);
	}

	@Override
	public void onSaveInstanceState(Bundle out)
	{
		super.onSaveInstanceState(out);
		if (out != null && mode != null)
		{
			// Saved as an ordinal and read back in onCreate.
			out.putInt(INT_MODE, mode.ordinal());
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedState)
	{
		super.onViewCreated(view, savedState);
		Bundle args = getArguments();
		// Only results instances carry a summary; it fills the info rows, and the path becomes the
		// drawn line.
		if (args != null && args.containsKey("summary"))
		{
			args.setClassLoader(getClass().getClassLoader());
			if (args.containsKey("summary"))
			{
				TripService.Summary summary = args.getParcelable("summary");
				onSummaryUpdated(view.getContext(), summary);
			}
			if (args.containsKey("path"))
			{
				setMapContent(new SimpleLine(true, args.getParcelableArrayList("path")));
			}
		}
	}

	/**
	 * Builds a route from the summary and path in the arguments, stores it, starts a background
	 * sync, then turns the save row into a disabled "saved" row and the discard row into a back
	 * row. The path needs more than two points: a two-point path only shows the not-saved toast.
	 */
	private void saveTrip(Context context, Menu menu, MenuItem menuItem)
	{
		Bundle args = getArguments();
		if (args != null)
		{
			args.setClassLoader(getClass().getClassLoader());
			TripService.Summary summary = args.getParcelable(PARCEL_SUMMARY);
			List<LatLng> path = args.getParcelableArrayList(LIST_PARCEL_PATH);
			if (summary != null && path != null && path.size() > 2)
			{
				if (path.size() > 2)
				{
					MutableRoute route = new MutableRoute();
					route.setPath(path);
					route.setStartAddress(summary.getOriginAddress());
					route.setEndAddress(summary.getDestinationAddress());
					route.setMode(mode);
					MoveCellar moveCellar = MoveCellar.getInstance(context);
					if (!PRETEND_SAVE)
					{
						moveCellar.getDataSink().put(route);
						moveCellar.startBackgroundSync();
					}
					getLoaderManager().destroyLoader(R.id.loader_from_list);
					Toast.makeText(context, R.string.toast_route_saved, Toast.LENGTH_SHORT).show();
					MoveCellar.getInstance(context, Analytics.class).recordEvent("MoveSaved" + mode.name());
				}

				// The results menu is a plain list, but a compound menu is narrowed to the item's
				// sub-menu first.
				if (menu instanceof CompoundMenu)
				{
					menu = ((CompoundMenu) menu).getMenuForItem(menuItem);
				}
				if (menu instanceof ListMenu)
				{
					ListMenu list = (ListMenu) menu;
					final int index = list.indexOf(menuItem);
					list.set(index, new DisabledMenuItem(R.id.item_saved, R.drawable.ic_menu_save, R.string.route_saved));
					MenuItem back = Menu.Util.find(menu, R.id.mode_discard);
					if (back != null)
					{
						final int backIndex = list.indexOf(back);
						list.set(backIndex, new BackMenu.BackMenuItem());
					}
					else
					{
						// With no discard row, the back row is put at the top.
						list.add(0, new BackMenu.BackMenuItem());
					}
				}
			}
			else
			{
				Toast.makeText(context, R.string.toast_route_not_saved, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onMenuItemSelected(Context context, View view, Menu menu, MenuItem menuItem)
	{
		// Discard records its analytics event, then falls through to the zoom-in branch that shows
		// home. Save runs saveTrip. Incident rows go to the superclass only when the mode allows
		// interaction; any other row is ignored.
		switch (menuItem.getId())
		{
			case R.id.mode_discard:
			{
				MoveCellar.getInstance(context, Analytics.class).recordEvent("MoveDiscarded" + mode.name());
				// falls through to go home
			}
			case R.id.item_zoom_in:
			{
				getCallbacks().showItem(R.id.home, true);
				break;
			}
			case R.id.mode_record:
			{
				saveTrip(context, menu, menuItem);
				break;
			}
			default:
			{
				if (menuItem instanceof IncidentMenuItem && mode.allowInteraction())
				{
					super.onMenuItemSelected(context, view, menu, menuItem);
				}
				break;
			}
		}
	}

	/**
	 * Packs everything the results screen later reads in onCreate, onViewCreated and saveTrip.
	 */
	private static DriveFragment createInstance(boolean isResults, TripService.Summary summary, ArrayList<LatLng> path, TransportMode mode)
	{
		Bundle args = new Bundle();
		args.putBoolean(BOOL_RESULTS, isResults);
		args.putParcelable(PARCEL_SUMMARY, summary);
		args.putParcelableArrayList(LIST_PARCEL_PATH, path);
		args.putInt(INT_MODE, mode.ordinal());
		DriveFragment drive = new DriveFragment();
		drive.setArguments(args);
		return drive;
	}

	@Override
	public Incident lookupIncident(String id)
	{
		// Null until the first nearby list has been shown.
		return incidents != null ? incidents.getIncidentById(id) : null;
	}

	@Override
	public void updateLocation(Location location)
	{
		if (location != null)
		{
			currentLocation = location;
		}
	}

	/**
	 * Parcelable info row with an icon, a caption and a value text. setValue formats the value
	 * with the template, or calls toString when there is no template, or uses the fallback when
	 * the value is null, then pushes the text into the bound TextView.
	 */
	public static final class SummaryInfoMenuItem extends AbstractMenuItem
	{
		public static final Parcelable.Creator<SummaryInfoMenuItem> CREATOR = new SimpleCreator<SummaryInfoMenuItem>(SummaryInfoMenuItem.class);
		private final int icon;
		private final int caption;
		private final String template;
		private final String fallback;
		private String text;

		/**
		 * Weak and transient so the item never keeps a view alive; createView binds it again.
		 */
		private transient WeakReference<TextView> textView = new WeakReference<>(null);

		public SummaryInfoMenuItem(int id, int icon, int caption, String template, String fallback)
		{
			super(id, true);
			this.icon = icon;
			this.caption = caption;
			this.template = template;
			this.fallback = fallback;
			this.text = fallback;
		}

		/**
		 * Read order must match writeToParcel.
		 */
		public SummaryInfoMenuItem(Parcel in)
		{
			super(in);
			this.icon = in.readInt();
			this.caption = in.readInt();
			this.template = in.readString();
			this.fallback = in.readString();
			this.text = in.readString();
		}

		public void setValue(Object value)
		{
			if (value != null)
			{
				// With a template such as "%s km", a value of 5 gives "5 km". Locale.ENGLISH keeps
				// number formatting the same on every device locale.
				this.text = template != null ? String.format(Locale.ENGLISH, template, value) : value.toString();
			}
			else
			{
				this.text = fallback;
			}
			TextView view = textView.get();
			if (view != null)
			{
				// Views can be reused for another row, so the text is written only if the view's
				// tag still points at this item.
				Object tag = view.getTag(R.id.menu);
				if (tag instanceof WeakReference && ((WeakReference) tag).get() == this)
				{
					view.setText(this.text);
				}
			}
		}

		@Override
		protected int getViewResource()
		{
			return R.layout.list_item_drive_summary;
		}

		@Override
		public View createView(View convertView, ViewGroup parent)
		{
			View view = super.createView(convertView, parent);
			View textView = view.findViewById(android.R.id.text1);
			if (textView instanceof TextView)
			{
				((TextView) textView).setText(text);
				textView.setVisibility(View.VISIBLE);
				// The tag marks this view as belonging to this item, for setValue's check.
				textView.setTag(R.id.menu, new WeakReference<>(this));
				this.textView = new WeakReference<>((TextView) textView);
			}
			else if (textView != null)
			{
				textView.setVisibility(View.GONE);
			}
			View text2 = view.findViewById(android.R.id.text2);
			if (text2 instanceof TextView)
			{
				((TextView) text2).setText(caption);
				text2.setVisibility(View.VISIBLE);
			}
			else
			{
				text2.setVisibility(View.GONE);
			}
			View viewById = view.findViewById(android.R.id.icon);
			// An icon of 0 means no icon, so the image view is hidden.
			if (viewById instanceof ImageView && icon != 0)
			{
				((ImageView) viewById).setImageResource(icon);
				viewById.setVisibility(View.VISIBLE);
			}
			else if (viewById != null)
			{
				viewById.setVisibility(View.GONE);
			}
			return view;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			// Write order must match the Parcel constructor.
			super.writeToParcel(dest, flags);
			dest.writeInt(icon);
			dest.writeInt(caption);
			dest.writeString(template);
			dest.writeString(fallback);
			dest.writeString(text);
		}
	}

	@Override
	public void wasLaidOut()
	{
		super.wasLaidOut();
		// Pulls the running trip's current summary so the rows fill without waiting for the next
		// broadcast.
		TripService service = getCallbacks().getTripService();
		if (service != null)
		{
			onSummaryUpdated(getActivity(), service.getSummary());
		}
		if (isLoading())
		{
			getCallbacks().goToUserLocation();
		}
	}

	public void onTripStarted()
	{
		// Records the driving start used by the rest-area check, then clears the rows with an
		// empty summary.
		configRestPeriod();
		onSummaryUpdated(getActivity(), null);
		lastOverviewSize = 0;
	}

	private void configRestPeriod()
	{
		CitsRestArea.setDrivingStartTime(new Date());
	}

	public void onTripEnded(TripService.Summary summary, List<LatLng> path)
	{
		// The results arguments need an ArrayList, so any other list type is copied.
		if (!(path instanceof ArrayList))
		{
			path = new ArrayList<>(path);
		}
		FragmentActivity activity = getActivity();
		if (activity != null)
		{
			MoveCellar.getInstance(activity, Analytics.class).recordEvent("MoveFinish" + mode.name());
		}
		DriveFragment fragment = createInstance(true, summary, (ArrayList<LatLng>) path, mode);
		getCallbacks().pushFragment(this, fragment, RESULTS_TAG);
		// Clears the rest start time when the trip ends.
		CitsRestArea.setRestStartTime(null);
	}

	public void onSummaryUpdated(Context context, TripService.Summary update)
	{
		// A null update becomes an empty summary, so each row shows its fallback.
		if (update == null)
		{
			update = new TripService.Summary();
		}
		Menu menu = getMenu();
		for (MenuItem menuItem : menu)
		{
			if (menuItem instanceof SummaryInfoMenuItem)
			{
				Object value = null;
				switch (menuItem.getId())
				{
					case R.id.info_from:
						value = update.getOriginLabel(getActivity());
						break;
					case R.id.info_distance:
						value = update.getDistance();
						break;
					case R.id.info_average:
						value = update.getSpeed();
						break;
					case R.id.info_to:
						value = update.getDestinationLabel(getActivity());
						break;
					case R.id.info_duration:
						long duration = update.getDuration();
						// Negative durations are clamped to 0 before formatting.
						value = DateTimeFormat.printPeriod(duration >= 0 ? duration : 0);
						break;
				}
				((SummaryInfoMenuItem) menuItem).setValue(value);
			}
		}

		if (!isResults)
		{
			IncidentCollection incidents = this.incidents;
			if (menu instanceof CompoundMenu)
			{
				long updated = update.getNearbyUpdated();
				// The nearby list and incident layer are rebuilt only when the summary's timestamp
				// changes; the same timestamp keeps the current ones.
				if (nearbyUpdated != updated)
				{
					List<Incident> nearby = update.getNearby();
					int size = nearby.size();
					List<MenuItem> items = new ArrayList<>(size);
					for (Incident incident : update.getNearby())
					{
						items.add(new IncidentMenuItem(incident));
					}
					// Index 1 is the incident list placed there by createMenu.
					ListMenu nearbyMenu = ((ListMenu) (((CompoundMenu) menu).getMenus().get(1)));
					nearbyMenu.replace(items);
					nearbyUpdated = updated;
					incidents = new IncidentCollection(nearby, context);
					incidents.setIncludeUser(true);
					if (context != null)
					{
						TTSHelper ttsHelper = MoveCellar.getInstance(context, TTSHelper.class);
						ttsHelper.checkAvailability(context);
					}
				}
			}

			// Ensures the map always gets an incident layer, even before any nearby list exists.
			if (incidents == null)
			{
				incidents = new IncidentCollection(0, context);
			}

			List<LatLng> overview = update.getOverview();
			// A longer overview rebuilds the whole map collection. For example, 10 points then 10
			// again skips the redraw, while 12 redraws and stores 12.
			if (overview != null && overview.size() > lastOverviewSize)
			{
				setMapContent(new DisplayableCollection(new SimpleLine(false, overview), incidents, new UserLocation(getActivity())), true);
				lastOverviewSize = overview.size();
				this.incidents = incidents;
			}
			else if ((this.incidents == null ? incidents.size() > 0 : this.incidents != incidents))
			{
				// When the line has not grown, only the incident layer is swapped: for a new
				// collection, or on the first run if it holds any incidents. Slot 1 of the map
				// collection is the incidents.
				Displayable displayable = getMapContent();
				if (displayable instanceof DisplayableCollection)
				{
					((DisplayableCollection) displayable).set(1, incidents);
				}
				else
				{
					// If the map still shows the placeholder, a collection with an empty line is
					// built instead.
					displayable = new DisplayableCollection(new SimpleLine(false, new LatLng[0]), incidents, new UserLocation(getActivity()));
				}
				setMapContent(displayable, true);
				this.incidents = incidents;
			}
			if (isDriveMode() && citsEnabled)
			{
				// Show a CITS alert for a qualifying incident
				List<Incident> incidentList = FluentIterable.from(update.getCitsIncident()).filter(incident -> checkCitsIncidentType(incident))
						.filter(incident -> checkRestAreaIncident(incident))
						.filter(incident -> incidentTypeSwitchedOn(incident))
						.toList();
				if (incidentList != null && incidentList.size() > 0 && currentLocation != null)
				{
					Pair<Incident, CitsAlert> pair = citsHelper.handleCitsIncident(context, incidentList, currentLocation, DriveFragment.this);
					if (pair != null)
					{
						displayCitsAlertView(context, pair.first, pair.second, currentLocation);
						MoveCellar.getInstance(context, Analytics.class).recordCitsEvent(pair.first.getTitle() + " " + pair.second.name());
					}
				}
			}
		}
	}

	private void displayCitsAlertView(Context context, Incident incident, CitsAlert alertLevel, Location currentLocation)
	{
		// Opens MainActivity with the CITS action, carrying the incident, the alert level and the
		// incident's distance from the current fix.
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction("au.gov.priravex.tmr.traffic.cits");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("au.gov.priravex.tmr.traffic.model.cellar.Incident", incident);
		intent.putExtra("alertLevel", alertLevel);
		//Distance between current position and the incident
		intent.putExtra("distanceToIncident", incident.getMinimumDistanceTo(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude())));
		startActivity(intent);
	}

	private boolean incidentTypeSwitchedOn(Incident incident)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The preference key is the name of the CITS alert for the incident's type and safety
		// usage; a missing key counts as on.
		boolean isOn = preferences.getBoolean(incident.getIncidentType().getCitsAlert(incident.getIncidentSafetyUsageType()).name(), true);
		if (isOn)
		{
			return true;
		}
		return false;
	}

	private boolean checkRestAreaIncident(Incident incident)
	{
		// Other incident types pass; a rest area passes only once the seconds driven since trip
		// start reach the configured threshold. With no recorded start, the driving time counts as
		// 0.
		if (incident.getIncidentType() == Incident.Type.CitsRestArea)
		{
			//Seconds
			long drivingTime = CitsRestArea.getDrivingStartTime() != null ? System.currentTimeMillis() / 1000 - CitsRestArea.getFormattedDrivingStartTime() : 0;
			if (drivingTime >= IncidentConstants.getRestAreaDrivingTime())
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	private boolean checkRestTimePeriod()
	{
		//True once more than 5 min of rest have passed
		return System.currentTimeMillis() / 1000 - CitsRestArea.getFormattedRestStartTimeTime() > (5 * 60);
	}

	private boolean checkCitsIncidentType(Incident incident)
	{
		// Road and variable speed-limit subtypes never raise CITS alerts.
		return incident.getIncidentSubType() != Incident.Type.CitsRoadSpeedLimit && incident.getIncidentSubType() != Incident.Type.CitsVariableSpeedLimit;
	}
}
