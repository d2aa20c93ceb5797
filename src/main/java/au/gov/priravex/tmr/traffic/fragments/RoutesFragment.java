/*
 * Root menu for routes, saved places and favourite car parks, with add and list entries for each
 * and an entry that opens driving directions. The group entries are CountingMenuItems, which fill
 * in their count on a background thread and show a loading text until it arrives. On selection, a
 * group whose cached count is exactly zero shows a warning toast instead of opening its list. The
 * fragment also listens for incident refreshes from the activity's content handler and shows the
 * default map content once a refresh completes, or at layout if no refresh is running.
 */
package au.gov.priravex.tmr.traffic.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.QldTrafficContentHandler;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.Analytics;
import au.gov.priravex.tmr.traffic.data.PlacesManager;
import au.gov.priravex.tmr.traffic.fragments.carparks.ListCarParksFragment;
import au.gov.priravex.tmr.traffic.fragments.places.AddPlaceFragment;
import au.gov.priravex.tmr.traffic.fragments.places.PlaceListFragment;
import au.gov.priravex.tmr.traffic.fragments.routes.AddRouteFragment;
import au.gov.priravex.tmr.traffic.fragments.routes.RouteListFragment;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.menu.items.SimpleMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.TitleMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.TwoLineMenuItem;
import au.gov.priravex.tmr.traffic.menu.menus.ListMenu;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;
import au.gov.priravex.tmr.traffic.model.Favourites;
import au.gov.priravex.tmr.traffic.model.cellar.Route;
import au.gov.priravex.tmr.traffic.model.map.IncidentCollection;

import java.util.Locale;

public class RoutesFragment extends MenuFragment implements QldTrafficContentHandler.IncidentRefreshListener
{

	/**
	 * A two-line menu item whose second line shows a count loaded off the UI thread; the cached
	 * count is parcelled after the base item's fields.
	 */
	public static final class CountingMenuItem extends TwoLineMenuItem
	{

		public static final Parcelable.Creator<CountingMenuItem> CREATOR = new SimpleCreator<>(CountingMenuItem.class);


		/**
		 * Marks a count that has not been loaded yet; cachedCount starts at this value, so the
		 * subtitle shows the loading text.
		 */
		private final int COUNT_LOADING = -2;
		private int cachedCount = -2;


		public CountingMenuItem(Parcel in)
		{
			super(in);
			// The read order must match writeToParcel: base fields first, then the count.
			cachedCount = in.readInt();
		}

		public CountingMenuItem(int id, int icon, String title, String subTitle)
		{
			super(id, icon, title, subTitle);
		}

		public CountingMenuItem(int id, int icon, int title, int subTitle)
		{
			super(id, icon, title, subTitle);
		}


		@Override
		public View createView(View view, ViewGroup parent)
		{
			View root = super.createView(view, parent);
			View text = root.findViewById(android.R.id.text2);
			if (text instanceof TextView)
			{
				final TextView textView = (TextView) text;
				final Context context = textView.getContext();
				// Tags the view with this item; if the view is recycled for another item, the tag
				// changes and the checks below drop the stale result.
				textView.setTag(R.id.tag_menuitem_processor, this);
				Thread thread = new Thread(new Runnable()
				{

					@Override
					public void run()
					{
						getCount(context);
						// The tag is checked on the worker thread and checked again on the UI
						// thread, because the view can be rebound between posting and running.
						if (textView.getTag(R.id.tag_menuitem_processor) == CountingMenuItem.this)
						{
							textView.post(new Runnable()
							{

								@Override
								public void run()
								{
									if (textView.getTag(R.id.tag_menuitem_processor) == CountingMenuItem.this)
									{
										textView.setText(getSubTitle(context));
									}
								}

							});
						}
					}

				});
				thread.setPriority(Thread.MAX_PRIORITY);
				thread.start();
			}
			return root;
		}

		public int getCachedCount()
		{
			return cachedCount;
		}

		/**
		 * Counts the entries for this item's id from local storage and favourites and stores the
		 * result in cachedCount; any other id gives 0. It is called from the worker thread in
		 * createView.
		 */
		public int getCount(Context context)
		{
			int count = 0;
			switch (getId())
			{
				case R.id.menu_places_group:
					count = MoveCellar.getInstance(context, PlacesManager.class).getRouteLocations().size();
					break;
				case R.id.menu_routes_group:
					count = MoveCellar.getInstance(context).getCount(Route.class.getSimpleName(), true);
					break;
				case R.id.menu_car_parks_group:
					count = Favourites.getInstance().getCarParks().size();
					break;
			}
			cachedCount = count;
			return count;
		}

		@Override
		protected String getSubTitle(Context context)
		{
			// Reads only the cached value, so it never blocks; before getCount has finished it
			// returns the loading text.
			int count = cachedCount;
			if (count == COUNT_LOADING)
			{
				return context.getString(R.string.menu_item_routes_loading);
			}
			// A title string, when present, is used as a format pattern with the count;
			// Locale.ENGLISH keeps the number formatting the same on every device locale.
			if (title != null)
			{
				return String.format(Locale.ENGLISH, title, count);
			}
			if (subTitleResource != 0)
			{
				// The plural resource picks its form from the count, so a count of 1 gets the
				// singular wording and 3 the plural, with the number also passed as the format
				// argument.
				return context.getResources().getQuantityString(subTitleResource, count, count);
			}
			return Integer.toString(count);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeInt(cachedCount);
		}

	}


	@Override
	protected Menu createMenu(Context context)
	{
		// Items are added in display order; the title items split the menu into a routes section
		// and a favourites section.
		ListMenu routes = new ListMenu();
		routes.add(new TitleMenuItem(R.id.menu_routes_toolbar_title, R.string.title_routes));
		routes.add(new TwoLineMenuItem(R.id.menu_routes_add,
				R.drawable.ic_menu_add, R.string.menu_item_routes_add, R.string.menu_item_routes_add_remind));
		routes.add(new TwoLineMenuItem(R.id.menu_routes_drive,
				R.drawable.ic_menu_navigation, R.string.menu_item_routes_directions, R.string.menu_item_routes_drive_remind));
		routes.add(new CountingMenuItem(R.id.menu_routes_group,
				R.drawable.ic_menu_list, R.string.menu_item_routes_group, R.plurals.menu_item_routes_group_say));
		routes.add(new TitleMenuItem(R.id.menu_routes_toolbar_favourites_title, R.string.title_favourites));
		routes.add(new SimpleMenuItem(R.id.menu_places_add,
				R.drawable.ic_menu_add, R.string.menu_item_place_add));
		routes.add(new CountingMenuItem(R.id.menu_places_group,
				R.drawable.ic_menu_list, R.string.menu_item_place_group, R.plurals.menu_item_places_group_say));
		routes.add(new SimpleMenuItem(R.id.menu_car_parks_add,
				R.drawable.ic_menu_add, R.string.carparks_add_favourite));
		routes.add(new CountingMenuItem(R.id.menu_car_parks_group,
				R.drawable.ic_menu_list, R.string.carparks_favourites_title, R.plurals.menu_item_car_parks_group_say));

		return routes;
	}

	@Override
	public boolean isRootMenu()
	{
		return true;
	}

	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
	{
		// The casts in this class assume the host is MainActivity.
		MainActivity activity = (MainActivity) getActivity();
		activity.setMapMiddlePinVisibility(false);
		return super.onCreateView(inflater, container, savedState);
	}

	@Override
	public void onMenuItemSelected(Context context, View view, Menu menu, MenuItem item)
	{
		// Non-counting items keep -1; only an exact 0 shows the warning, so a count still loading
		// (-2) opens the list anyway.
		int count = -1;
		if (item instanceof CountingMenuItem)
		{
			count = ((CountingMenuItem) item).getCachedCount();
		}
		switch (item.getId())
		{
			case R.id.menu_routes_add:
				getCallbacks().pushFragment(this, AddRouteFragment.class);
				break;
			case R.id.menu_routes_drive:
				MoveCellar.getInstance(context, Analytics.class).recordScreen("SelectRoutesRecord");
				getCallbacks().showItem(R.id.navigation_drive, true);
				break;
			case R.id.menu_routes_group:
				if (count == 0)
				{
					Toast.makeText(context, R.string.menu_item_routes_group_warning, Toast.LENGTH_SHORT).show();
				}
				else
				{
					getCallbacks().pushFragment(this, RouteListFragment.class);
				}
				break;
			case R.id.menu_places_add:
				getCallbacks().pushFragment(this, AddPlaceFragment.class);
				break;
			case R.id.menu_places_group:
				if (count == 0)
				{
					Toast.makeText(context, R.string.menu_item_places_group_warning, Toast.LENGTH_SHORT).show();
				}
				else
				{
					getCallbacks().pushFragment(this, PlaceListFragment.class);
				}
				break;
			case R.id.menu_car_parks_add:
				// Adding and managing car parks use the same list fragment; the flag passed to
				// createInstance and the tag tell the two apart.
				getCallbacks().pushFragment(this, ListCarParksFragment.createInstance(false), "addCarPark");
				break;
			case R.id.menu_car_parks_group:
				getCallbacks().pushFragment(this, ListCarParksFragment.createInstance(true), "manageCarParks");
				break;
			default:
				super.onMenuItemSelected(context, view, menu, item);
				break;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Removes the refresh listener added in registerReceivers.
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null)
		{
			activity.getContentHandler().removeRefreshListener(this);
		}
	}

	@Override
	public void onRefreshComplete(IncidentCollection results)
	{
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null)
		{
			activity.showDefaultMapContent();
		}
	}

	@Override
	public void onRefreshStarted()
	{
	}

	@Override
	protected void registerReceivers()
	{
		super.registerReceivers();
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null)
		{
			activity.getContentHandler().addRefreshListener(this);
		}
	}

	@Override
	public void wasLaidOut()
	{
		super.wasLaidOut();
		MainActivity activity = (MainActivity) getActivity();
		// Skipped while a refresh is running, because onRefreshComplete shows the default content
		// when that refresh ends.
		if (activity != null && !activity.getContentHandler().isRefreshing())
		{
			activity.showDefaultMapContent();
		}
	}

}
