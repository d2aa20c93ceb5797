/*
 * Dialog for picking a Routable, either by typing into an autocomplete input backed by the
 * activity's PlacesClient or by tapping a row in a list of the user's current location and saved
 * places. createInstance stores an id, a hint resource and a flag in the arguments; when the flag
 * is false the list is removed and the input takes focus on resume. A click on any Routable stores
 * it in location and dismisses shortly after, and onDismiss passes that selection to
 * DialogHelper's callbacks. The list adapter registers a MoveCellar location listener when it is
 * built, and close unregisters it and can save its state into a bundle.
 */
package au.gov.priravex.tmr.traffic.fragments;

import com.google.android.gms.maps.LocationSource;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.PlacesManager;
import au.gov.priravex.tmr.traffic.model.Routable;
import au.gov.priravex.tmr.traffic.model.RouteLocation;
import au.gov.priravex.tmr.traffic.model.cellar.Place;
import au.gov.priravex.tmr.traffic.util.CompletionAdapter;
import au.gov.priravex.tmr.traffic.util.DialogHelper;

import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A dialog for picking a location, either by place autocompletion or from the
 * user's location and saved places.
 */
public final class LocationDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener
{
	/**
	 * Keys for the arguments bundle, except STRING_TEXT, which keys the typed input text in the
	 * saved-state bundle.
	 */
	private static final String BOOL_EXISTING = "allow_existing";
	private static final String INT_HINT_RES = "hint";
	private static final String INT_ID = "id";
	private static final String STRING_TEXT = "entry";



	/**
	 * Adapter for the optional list; stays null when the list was removed, and is reset to null
	 * once the view is destroyed.
	 */
	private LocationAdapter adp;
	/**
	 * Selection handed to the callbacks on dismiss; it stays null if the dialog closes without a
	 * pick.
	 */
	private Routable location;

	public static LocationDialogFragment createInstance(int id, int hintRes)
	{ return createInstance(id, hintRes, true); }
	/**
	 * Passing false for allowExistingLocations hides the list of current location and saved
	 * places, leaving only the input.
	 */
	public static LocationDialogFragment createInstance(int id, int hintRes, boolean allowExistingLocations)
	{
		LocationDialogFragment ldf = new LocationDialogFragment();
		Bundle args = new Bundle();
		args.putInt(INT_ID, id);
		args.putInt(INT_HINT_RES, hintRes);
		args.putBoolean(BOOL_EXISTING, allowExistingLocations);
		ldf.setArguments(args);
		return ldf;
	}
	private void cancel()
	{
		Dialog dlg = getDialog();
		if (dlg != null) dlg.cancel();
	}
	public int getSrcId() { return getArguments().getInt(INT_ID); }

	@Override public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		// Android also calls onDismiss after a cancel, so the callbacks receive a cancel followed
		// by a dismiss with a null location unless one was picked.
		DialogHelper.callbacks(this).onCancel(this);
	}
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Dialog dialog = getDialog();
		// The no-title feature has to be requested before the dialog's content is set, which is
		// why it is done here; getDialog is null when the fragment is not shown as a dialog.
		if (dialog != null) dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		View v = inflater.inflate(R.layout.location_dialog, container, false);
		// Removing the list here means onViewCreated finds no list and never creates an adapter.
		if (!getArguments().getBoolean(BOOL_EXISTING, true) && v instanceof ViewGroup)
		{
			View views = v.findViewById(android.R.id.list);
			((ViewGroup)v).removeView(views);
		}
		// The shared layout holds recapture and on-map controls that this dialog does not offer,
		// so they are hidden.
		View recapture = v.findViewById(R.id.tour_location_recapture);
		if (recapture != null) recapture.setVisibility(View.GONE);
		
		View onMap = v.findViewById(R.id.tour_location_onMap);
		if (onMap != null) onMap.setVisibility(View.GONE);
		
		return v;
	}
	@Override public void onDestroyView()
	{
		FragmentActivity act = getActivity();
		// A null bundle makes close only unregister the location listener without writing state.
		if (adp != null && act != null) adp.close(act, null);
		adp = null;
		super.onDestroyView();
	}
	@Override public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		DialogHelper.callbacks(this).onDismiss(this, location);
	}
	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Object item = parent.getItemAtPosition(position);
		// Title rows return null from getItem, and autocomplete items that are not Routable fail
		// this check, so both are ignored.
		if (item instanceof Routable)
		{
			location = (Routable)item;
			// new Handler() binds to the calling thread's looper, so the dismiss runs on the UI
			// thread after 100 ms.
			new Handler().postDelayed(this::dismiss, 100); // dismiss shortly after the selection
		}
	}
	@Override public void onResume()
	{
		super.onResume();
		// Without the list, the input is the only control, so it gets focus straight away.
		if (!getArguments().getBoolean(BOOL_EXISTING, true))
		{
			View v = getView().findViewById(android.R.id.input);
			if (v != null) v.requestFocus();
		}
	}
	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		FragmentActivity act = getActivity();
		// Passing outState makes the adapter write its location and places into the same bundle
		// that onViewCreated later hands back to the adapter constructor.
		if (adp != null && act != null) adp.close(act, outState);
		TextView input = getView().findViewById(android.R.id.input);
		if (input != null) outState.putCharSequence(STRING_TEXT, input.getText());
	}
	@Override public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		Context c = view.getContext();
		
		// set hint and handle autocompletion
		View input = view.findViewById(android.R.id.input);
		if (input instanceof TextView)
		{
			// Restores text typed before a configuration change.
			if (savedInstanceState != null) ((TextView)input).setText(savedInstanceState.getCharSequence(STRING_TEXT));
			((TextView)input).setHint(getArguments().getInt(INT_HINT_RES));
			if (input instanceof AutoCompleteTextView)
			{
				AutoCompleteTextView actv = (AutoCompleteTextView)input;
				// The host must be a MainActivity; with no PlacesClient the input is disabled and
				// offers no suggestions.
				PlacesClient place = ((MainActivity)getActivity()).getPlacesClient();
				if (place == null)
					actv.setEnabled(false);
				else
				{
					actv.setEnabled(true);
					actv.setAdapter(new CompletionAdapter(c, place));
					actv.setOnItemClickListener(this); // similar to ListView but calls setText for us
				}
			}
		}
		
		// set adapter for the optional list
		ListView lv = view.findViewById(android.R.id.list);
		if (lv != null)
		{
			// savedInstanceState carries what close wrote in onSaveInstanceState, so the restored
			// list keeps its places and location.
			lv.setAdapter(adp = new LocationAdapter(c, savedInstanceState));
			lv.setOnItemClickListener(this);
		}
	}

	/**
	 * Rows are: 0 the user's location, 1 a title, then one row per saved place; it updates the
	 * location row from location callbacks.
	 */
	private static class LocationAdapter extends BaseAdapter implements LocationSource.OnLocationChangedListener
	{
		private static final String PARCEL_LOCATION = "location";
		private static final String PARCEL_PLACES = "my_places";

		/**
		 * Also used as the lock in getItem and internalItemViewType.
		 */
		private final List<Place> myPlaces;
		/**
		 * Handle returned by addLocationListener, needed by close to remove the same listener.
		 */
		private final int locationListenerId;
		/**
		 * May not hold coordinates yet; isEnabled and onLocationChanged check hasLocation.
		 */
		private RouteLocation myLocation;
	
		private LocationAdapter(Context c, Bundle savedInstanceState)
		{
			MoveCellar m = MoveCellar.getInstance(c);
			if (savedInstanceState == null)
			{
				myPlaces = m.getInstance(PlacesManager.class).getSavedPlaces();
				myLocation = new RouteLocation(m.getUserLocation(), true);
			}
			else
			{
				// The bundle needs this class loader to unmarshal the app's Parcelable classes.
				savedInstanceState.setClassLoader(getClass().getClassLoader());
				myPlaces = Collections.unmodifiableList(savedInstanceState.getParcelableArrayList(PARCEL_PLACES));
				myLocation = savedInstanceState.getParcelable(PARCEL_LOCATION);
			}
			// The listener is registered on both paths, so every adapter must later be closed.
			locationListenerId = m.addLocationListener(this);
		}
		@Override public boolean areAllItemsEnabled() { return false; } // don't want Title to be selectable
		/**
		 * The ArrayList copy is needed because putParcelableArrayList takes an ArrayList.
		 */
		public void close(Context c, Bundle savedInstanceState)
		{
			if (c != null) MoveCellar.getInstance(c).removeLocationListener(locationListenerId);
			if (savedInstanceState != null)
			{
				savedInstanceState.putParcelable(PARCEL_LOCATION, myLocation);
				savedInstanceState.putParcelableArrayList(PARCEL_PLACES, new ArrayList<>(myPlaces));
			}
		}
		@Override public int getCount()
		{
			// my location, a title, then the saved places
			return myPlaces.size() + 2;
		}
		/**
		 * With three places, position 4 maps to index 4 - 2 = 2, the last place; title rows give
		 * null.
		 */
		@Override public Routable getItem(int position)
		{
			switch (internalItemViewType(position))
			{
			case MyLocation: return myLocation;
			case Location:
				position -= 2;
				synchronized (myPlaces) { return position < myPlaces.size() ? myPlaces.get(position) : null; }
			default: return null;
			}
		}
		@Override public long getItemId(int position) { return position; }
		@Override public int getItemViewType(int position) { return internalItemViewType(position).ordinal(); }
		@Override public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewType type = internalItemViewType(position);
			// getItemViewType keeps recycled views to rows of the same type, so inflating by type
			// only for new views is enough.
			if (convertView == null)
			{
				int resource;
				switch (type)
				{
				case MyLocation:
				case Location: resource = R.layout.link; break;
				case Title: resource = R.layout.link_hint; break;
				default: resource = android.R.layout.simple_list_item_1; break;
				}
				convertView = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
			}
			View v = convertView.findViewById(android.R.id.text1);
			if (v instanceof TextView)
			{
				TextView tv = (TextView)v;
				switch (type)
				{
				// MyLocation uses the same layout as Location, plus the linked image, then falls
				// through to set the name.
				case MyLocation: convertView.findViewById(R.id.location_linkedImage).setVisibility(View.VISIBLE); // then fall through to show the name
				case Location: tv.setText(getItem(position).getDisplayName(convertView.getContext())); break;
				case Title:
					// Position 1 is the recent-places heading; a title at any other position shows
					// the geolocation heading, with a medium left padding and the row's other
					// paddings kept.
					if (position == 1) tv.setText(R.string.recentPlaces);
					else tv.setText(R.string.geolocation);
					tv.setPadding((int)convertView.getContext().getResources().getDimension(R.dimen.spacing_medium), convertView.getPaddingTop(), convertView.getPaddingRight(), convertView.getPaddingBottom());
					break;
				default: tv.setText(null); break;
				}
			}
			return convertView;
		}
		@Override public int getViewTypeCount() { return ViewType.Count; }
		@Override public boolean hasStableIds() { return false; }
		/**
		 * With three places: 0 MyLocation, 1 Title, 2 to 4 Location, 5 Title, 6 and beyond
		 * Location.
		 */
		private ViewType internalItemViewType(int position)
		{
			synchronized (myPlaces)
			{
				if (position == 0) return ViewType.MyLocation;
				if (position == 1) return ViewType.Title;
				position -= 2;
				if (position < myPlaces.size()) return ViewType.Location;
				position -= myPlaces.size();
				if (position == 0) return ViewType.Title;
				else return ViewType.Location;
			}
		}
		@Override public boolean isEnabled(int position)
		{
			switch (internalItemViewType(position))
			{
			case Location: return true;
			// The location row can be tapped only once a fix exists.
			case MyLocation: return myLocation.hasLocation();
			default: return false;
			}
		}
		@Override public void onLocationChanged(Location location)
		{
			// Only the first fix changes whether the row is enabled, so only then is the list
			// refreshed; later fixes just update the existing object.
			if (myLocation.hasLocation())
			{
				myLocation.setLocation(location);
			}
			else
			{
				myLocation.setLocation(location);
				notifyDataSetChanged();
			}
		}

		/**
		 * The ordinal is the adapter's view type, so Count (three) is the value returned by
		 * getViewTypeCount.
		 */
		private enum ViewType { Title, MyLocation, Location;
			public static final int Count = ViewType.values().length;
		}
	}

}
