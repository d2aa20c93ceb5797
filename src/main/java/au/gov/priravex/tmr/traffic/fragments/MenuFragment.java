/*
 * Base list fragment for the app's menus: a subclass builds a Menu in createMenu, onViewCreated
 * wraps it in a BackMenu unless it is the root, and a MenuAdapter shows it. Clicks from the list
 * and from views tagged with a MenuItem go to onMenuItemSelected, which lets a ClickableMenuItem
 * handle them or pops the fragment for the back item. The host activity is reached through
 * Callbacks, with a no-op implementation when the activity does not implement it. Map content is
 * passed to the activity, and the shared PLACEHOLDER content marks the fragment as loading. A
 * static animate flag, switched off by clearBackStack, gives transitions zero duration while the
 * stack is popped.
 */
package au.gov.priravex.tmr.traffic.fragments;

import com.google.android.gms.maps.GoogleMap;

import com.google.maps.android.data.geojson.GeoJsonLayer;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;

import au.com.bravarel.PathosMenu;
import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.TripService;
import au.gov.priravex.tmr.traffic.menu.MenuAdapter;
import au.gov.priravex.tmr.traffic.menu.items.ClickableMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.menu.menus.BackMenu;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;
import au.gov.priravex.tmr.traffic.model.TransportMode;
import au.gov.priravex.tmr.traffic.model.map.Displayable;
import au.gov.priravex.tmr.traffic.util.MenuGestureListener;
import au.gov.priravex.tmr.traffic.util.Observable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A list fragment that shows a {@link Menu} of {@link MenuItem}s.
 */
public abstract class MenuFragment extends ListFragment implements AdapterView.OnItemClickListener, Observable.ModifiedListener, MenuAdapter.Callbacks
{
	private static final String W_PARCEL_MAP_CONTENT = "map_content";
	private static final String W_PARCEL_MENU = "menu_state";



	/**
	 * Operations the host activity provides; getCallbacks returns dummyCallbacks when the activity
	 * does not implement them.
	 */
	public interface Callbacks
	{
		void clearSelectLocation();
		boolean[] getCurrentFilters();
		PathosMenu getFilterMenu();
		MenuGestureListener getGestureListener();
		GoogleMap getMap();
		TripService getTripService();
		void goToUserLocation();
		boolean isLaidOut();
		boolean popFragment(Fragment fragment);
		boolean pushFragment(Fragment current, Fragment next, String transitionName);
		boolean pushFragment(Fragment current, Class<? extends Fragment> next);
		void setDriveMode(boolean isDriving, TransportMode driveMode);
		void setLoading(boolean isLoading);
		void setMapContent(Displayable displayable, boolean alreadyInit);
		boolean showItem(int id, boolean openMenu);
		LatLng toggleSelectLocation(boolean force);
	}

	/**
	 * Map content that draws nothing and has no bounds; its CREATOR returns the shared
	 * PLACEHOLDER, so a restored instance still makes isLoading true.
	 */
	public static final class NeedsLoad implements Displayable
	{
		@Override public void addToMap(Context c, GoogleMap map, GeoJsonLayer cache) { }
		@Override public void clearCachedMarkers() { }
		@Override public int describeContents() { return 0; }
		@Override public LatLngBounds getBounds() { return null; }
		@Override public void removeFromMap() { }
		@Override public void setVisible(boolean visible, GoogleMap map) { }
		@Override public void writeToParcel(Parcel dest, int flags) { }
		public static final Parcelable.Creator<NeedsLoad> CREATOR = new Parcelable.Creator<NeedsLoad>()
		{
			@Override public NeedsLoad createFromParcel(Parcel source) { return (NeedsLoad)MenuFragment.PLACEHOLDER; }
			@Override public NeedsLoad[] newArray(int size) { return new NeedsLoad[size]; }
		};
	}
	/**
	 * Shared by all menu fragments; clearBackStack changes it and onCreateAnimation reads it, both
	 * under the MenuFragment.class lock.
	 */
	private static boolean animate = true;

	/**
	 * Returns null or false everywhere, so callers of getCallbacks must cope with those results,
	 * such as a null gesture listener or a null map.
	 */
	private static Callbacks dummyCallbacks = new Callbacks()
	{
		@Override public void clearSelectLocation() { }
		@Override public boolean[] getCurrentFilters() { return null; }
		@Override public PathosMenu getFilterMenu() { return null; }
		@Override public MenuGestureListener getGestureListener() { return null; }
		@Override public GoogleMap getMap() { return null; }
		@Override public TripService getTripService() { return null; }
		@Override public void goToUserLocation() { }
		@Override public boolean isLaidOut() { return false; }
		@Override public boolean popFragment(Fragment fragment) { return false; }
		@Override public boolean pushFragment(Fragment current, Fragment next, String transitionName) { return false; }
		@Override public boolean pushFragment(Fragment current, Class<? extends Fragment> next) { return false; }
		@Override public void setDriveMode(boolean isDriving, TransportMode driveMode) { }
		@Override public void setLoading(boolean isLoading) { }
		@Override public void setMapContent(Displayable displayable, boolean alreadyInit) { }
		@Override public boolean showItem(int id, boolean openMenu) { return false; }
		@Override public LatLng toggleSelectLocation(boolean force) { return null; }
	};
	/** Map content that marks the fragment as still loading. */
	@SuppressWarnings("WeakerAccess") protected static final Displayable PLACEHOLDER = new NeedsLoad();

	private final boolean showDividers;
	/**
	 * Null until setMapContent is first called.
	 */
	private Displayable mapContent;

	/**
	 * The menu actually shown, which may be the BackMenu wrapper; getMenu unwraps it instead.
	 */
	private Menu menu;

	public MenuFragment() { this(true); }
	protected MenuFragment(boolean showDividers)
	{
		this.showDividers = showDividers;
	}

	/**
	 * Returns null before an adapter is set or if it is not a MenuAdapter; getMenu and onModified
	 * dereference this result.
	 */
	@Override public MenuAdapter getListAdapter()
	{
		ListAdapter adapter = super.getListAdapter();
		return adapter instanceof MenuAdapter ? (MenuAdapter)adapter : null;
	}

	public void setMapContent(Displayable displayable) { setMapContent(displayable, false); }
	public void setMapContent(Displayable displayable, boolean alreadyInUse)
	{
		this.mapContent = displayable;
		// Content is always stored, but the activity hears about it only while animate is true, so
		// changes during clearBackStack stay local.
		if (animate)
		{
			getCallbacks().setMapContent(mapContent, alreadyInUse);
			getCallbacks().setLoading(isLoading());
		}
	}
	/**
	 * Dismisses any open dialogs and pops the whole back stack.
	 * @param setTrue setting true will show animations, setting false will cause them to be cancelled
	 */
	public static void clearBackStack(FragmentManager fm, boolean setTrue)
	{
		// setTrue false makes every transition in the pop below zero length.
		synchronized (MenuFragment.class) { animate = setTrue; }
		// close any open dialog fragments
		for (Fragment f : new ArrayList<>(fm.getFragments()))
			if (f instanceof DialogFragment) ((DialogFragment)f).dismiss();

		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// Runs the pop now rather than later, so the animations are created while animate still
		// holds the value set above.
		fm.executePendingTransactions();

		synchronized (MenuFragment.class) { animate = true; }
	}
	private void showLoadingSpinner(String text)
	{
		// Does nothing without a view; otherwise it swaps the list for the spinner and the given
		// text.
		if (getView() == null) return;
		getView().findViewById(R.id.loadingSpinner).setVisibility(View.VISIBLE);
		getView().findViewById(android.R.id.list).setVisibility(View.GONE);
		TextView tV = getView().findViewById(R.id.loadingText);
		tV.setVisibility(View.VISIBLE);
		tV.setText(text);
	}
	/** Whether touch gestures on the list may hide the menu. */
	public boolean canHide() { return true; }

	/**
	 * Called on every onViewCreated, so each new view gets a freshly built menu.
	 */
	protected abstract Menu createMenu(Context c);

	public void dismissLoadingSpinner()
	{
		if (getView() == null) return;
		getView().findViewById(R.id.loadingSpinner).setVisibility(View.GONE);
		getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
		((TextView)getView().findViewById(R.id.loadingText)).setVisibility(View.GONE);
	}
	protected boolean forceMapTrafficOff() { return false; }
	public final Callbacks getCallbacks()
	{
		FragmentActivity activity = super.getActivity();
		return activity instanceof Callbacks ? (Callbacks)activity : dummyCallbacks;
	}
	@Override public LoaderManager getLoaderManager()
	{
		FragmentActivity activity = getActivity();
		// Uses the activity's loader manager, so loaders are shared across fragments; null when
		// detached.
		return activity != null ? activity.getSupportLoaderManager() : null;
	}
	/** Generally shouldn't be null but no guarantees. */
	public Displayable getMapContent() { return mapContent; }
	public Menu getMenu()
	{
		// Unwraps the BackMenu so subclasses see the menu they built; fails before the adapter is
		// set.
		Menu menu = getListAdapter().getMenu();
		return menu instanceof BackMenu ? ((BackMenu)menu).wrapped : menu;
	}
	/**
	 * Only NeedsLoad content counts as loading; null content does not.
	 */
	public boolean isLoading() { return mapContent instanceof NeedsLoad; }

	/** Menus that are not the root get a back item and a visible back button */
	public boolean isRootMenu() { return false; }

	public void onBackPressed()
	{
	}

	/**
	 * Utility function for making things clickable with a {@link MenuItem} as a tag
	 */
	@Override public void onClick(View v)
	{
		// The tag may hold a WeakReference to the item, so it is unwrapped first; unlike
		// onItemClick, this passes the unwrapped menu.
		Object o = v.getTag(R.id.menu_item_click_tag);
		if (o instanceof WeakReference) o = ((WeakReference)o).get();
		if (o instanceof MenuItem) onMenuItemSelected(v.getContext(), v, getMenu(), (MenuItem)o);
	}

	@Override public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
	{
		synchronized (MenuFragment.class)
		{
			if (!animate)
			{
				// A zero-length animation skips the transition while the back stack is being
				// cleared.
				Animation a = new Animation() { };
				a.setDuration(0);
				return a;
			}
			else return super.onCreateAnimation(transit, enter, nextAnim);
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.menu_fragment, container, false);
	}
	@Override public void onDestroyView()
	{
		// Unregisters the listener added in onViewCreated so changes stop reaching a destroyed
		// view.
		if (menu instanceof Observable) ((Observable)menu).removeModifiedListener(this);
		super.onDestroyView();
	}
	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Object mi = parent.getItemAtPosition(position);
		// Passes the field menu, which may be the BackMenu wrapper.
		if (mi instanceof MenuItem) onMenuItemSelected(parent.getContext(), view, menu, (MenuItem)mi);
	}
	/** Called when the view of a menu item has been created */
	@Override public void onItemViewCreated(MenuItem item, View view) { }

	public void onMapLocationSelected(LatLng latLng) { }
	/**
	 * Handles a click on a menu item. The back item pops this fragment unless the item
	 * handled the click itself.
	 */
	public void onMenuItemSelected(Context c, View v, Menu adp, MenuItem item)
	{
		boolean poppedFragment = false;
		// onClick returning true means the item handled the click, which stops the back handling
		// below; for example, a back item whose onClick returns false pops this fragment.
		if (item instanceof ClickableMenuItem) poppedFragment = !poppedFragment && ((ClickableMenuItem)item).onClick(c, this, adp, v);
		// R.id.menu_back_check is the id of the back item
		if (!poppedFragment && item.getId() == R.id.menu_back_check) getCallbacks().popFragment(this);
	}
	@Override public boolean onModified(final Observable modified)
	{
		// The adapter decides whether the change matters; fast scroll is then re-checked because
		// the item count may have crossed 25.
		if (getListAdapter().onModified(modified) && getView() != null)
		{
			getListView().setFastScrollEnabled(shouldFastScroll()); // ensures that fast scroll on and off work
			return true;
		}
		return false;
	}
	/**
	 * Final so the resume order stays fixed: the layout check first, then the registerReceivers
	 * hook that subclasses override.
	 */
	@Override public final void onResume()
	{
		super.onResume();
		if (getCallbacks().isLaidOut()) wasLaidOut();
		registerReceivers();
	}
	@Override public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		Context c = view.getContext();
		synchronized (this)
		{
			// Wrapping here gives every non-root menu a back item; setBackBtnVisibility needs a
			// MainActivity host.
			menu = createMenu(c);
			if (!isRootMenu() && !(menu instanceof BackMenu)) menu = new BackMenu(menu);
			((MainActivity)getActivity()).setBackBtnVisibility(!isRootMenu());
		}
		setListAdapter(new MenuAdapter(this, menu, showDividers));

		ListView lv = getListView();
		lv.setOnItemClickListener(this);
		lv.setFastScrollEnabled(shouldFastScroll());
		// Observable menus report changes through onModified until onDestroyView removes this
		// listener.
		if (menu instanceof Observable) ((Observable)menu).addModifiedListener(this);
		if (canHide())
		{
			// Both the list and the root view get the listener; a null listener from
			// dummyCallbacks leaves touches unhandled.
			lv.setOnTouchListener(getCallbacks().getGestureListener());
			view.setOnTouchListener(getCallbacks().getGestureListener());
		}
	}
	/** Hook for registering receivers, called on every resume */
	protected void registerReceivers() { }
	public void setLoadingOverlay(boolean isLoading, String loadingText)
	{
		try
		{
			// Any exception while swapping views is logged and swallowed so the caller continues.
			if (getView() == null) return;
			if (isLoading) showLoadingSpinner(loadingText);
			else dismissLoadingSpinner();
		}
		catch (Exception e)
		{
			Log.e("MenuFragment", "Exception occurred when trying to set loading view", e);
		}
	}
	/**
	 * The threshold uses the unwrapped menu: 26 items enable fast scroll, 25 do not.
	 */
	protected boolean shouldFastScroll() { return getMenu().size() > 25; }

	public void wasLaidOut()
	{
		((MainActivity)getActivity()).setForceDisableTraffic(forceMapTrafficOff());
	}
}
