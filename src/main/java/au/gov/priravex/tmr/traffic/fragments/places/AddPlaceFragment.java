/*
 * Lets the user save a place made of an address, a name and a coordinate. The address comes from
 * typing and picking an autocomplete prediction, whose place id the geocode loader resolves to a
 * LatLng. It can also come from tapping the map, which sets the coordinate and reverse-geocodes it
 * into address text. onModified and both loader callbacks update these fields, and refreshButton
 * enables saving only when all three are set. Saving runs on an io scheduler and pops the fragment
 * on success; the fields survive recreation through the saved-instance bundle.
 */
package au.gov.priravex.tmr.traffic.fragments.places;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import au.com.bravarel.cellar.util.BasicLoader;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.PlacesManager;
import au.gov.priravex.tmr.traffic.fragments.MenuFragment;
import au.gov.priravex.tmr.traffic.loaders.GeocodeLoader;
import au.gov.priravex.tmr.traffic.loaders.ReverseGeocodeLoader;
import au.gov.priravex.tmr.traffic.menu.items.InputMenuItem;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;
import au.gov.priravex.tmr.traffic.menu.items.ViewMenuItem;
import au.gov.priravex.tmr.traffic.menu.menus.ListMenu;
import au.gov.priravex.tmr.traffic.menu.menus.Menu;
import au.gov.priravex.tmr.traffic.model.cellar.Place;
import au.gov.priravex.tmr.traffic.model.google.LocationPrediction;
import au.gov.priravex.tmr.traffic.model.map.Displayable;
import au.gov.priravex.tmr.traffic.model.map.SimpleLatLng;
import au.gov.priravex.tmr.traffic.util.ButtonTinter;
import au.gov.priravex.tmr.traffic.util.CompletionAdapter;
import au.gov.priravex.tmr.traffic.util.MapCameraUtil;
import au.gov.priravex.tmr.traffic.util.Observable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.lang.ref.WeakReference;

/**
 * Screen for adding places.
 */
public final class AddPlaceFragment extends MenuFragment implements LoaderCallbacks<LatLng>, View.OnClickListener {
  private static final boolean HACK_MENU = false;

  public static final String TAG = "AddPlace";

  private static final String STRING_NAME = "name";
  private static final String STRING_ADDRESS = "address";
  private static final String PARCEL_REFERENCE = "reference";
  private static final String PARCEL_LATLNG = "location";

  /**
   * Marker for the geocoded place, set in onLoadFinished and removed from the map in onDestroy.
   */
  private Displayable mPlaceDisplayable;

  /**
   * Pending save, unsubscribed in onPause so a result arriving after pause is not handled.
   */
  private rx.Subscription mSaveSub;
  /**
   * name and address hold trimmed input, with empty text turned into null. reference is the chosen
   * prediction's place id, and location is the coordinate a save requires.
   */
  private String name = null;
  private String address = null;
  private String reference;
  private LatLng location;

  public AddPlaceFragment() {
    super(false);
  }

  private void refreshButton(View view) {
    if (view != null) {
      View button = view.findViewById(R.id.button);
      if (button != null) {
        // Enabled only when all three required values are non-null, the same rule
        // onMenuItemSelected checks; the faded colour marks the disabled state.
        boolean isEnabled = (address != null && name != null && location != null);
        button.setEnabled(isEnabled);
        button.setBackgroundColor(getResources().getColor(isEnabled ? R.color.primaryColor : R.color.primaryColorFaded));
      }
    }
  }

  private void setPredictionReference(String reference) {
    this.reference = reference;
    // Clearing location keeps the button disabled until the new reference geocodes. The loader
    // under this id is destroyed before restarting, so the previous prediction's result is not
    // delivered.
    this.location = null;
    LoaderManager manager = getLoaderManager();
    if (manager != null) {
      manager.destroyLoader(R.id.add_place_geocode_loader);
      // A null reference, as when the text no longer matches a prediction, leaves location null
      // and starts no lookup.
      if (reference != null) {
        BasicLoader.startLoader(manager, R.id.add_place_geocode_loader, GeocodeLoader.getArgs(reference, true), this, true);
      }
    }
  }

  @Override
  protected Menu createMenu(Context context) {
    // The button item's id R.id.add_place_button_item must match the checks in onItemViewCreated and
    // onMenuItemSelected.
    return new ListMenu(
            new AddPlaceLocationMenuItem(R.id.location, R.string.hint_location, R.string.hint_location_add).setInputType(0x2071),
            new InputMenuItem(R.id.name, R.string.hint_name, R.string.hint_name_add).setInputType(0x2001),
            new ViewMenuItem(R.id.add_place_button_item, R.layout.item_button, R.id.button)
    );
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (savedInstanceState != null) {
      savedInstanceState.setClassLoader(AddPlaceFragment.class.getClassLoader());
      this.name = savedInstanceState.getString(STRING_NAME);
      this.address = savedInstanceState.getString(STRING_ADDRESS);
      this.reference = savedInstanceState.getString(PARCEL_REFERENCE);
      this.location = savedInstanceState.getParcelable(PARCEL_LATLNG);
      // A restored reference without a coordinate means the geocode had not finished before
      // recreation, so it is started again.
      if (this.reference != null && this.location == null) {
        BasicLoader.startLoader(getLoaderManager(), R.id.add_place_geocode_loader, GeocodeLoader.getArgs(this.reference, true), this, false);
      }
    }
  }

  @Override
  public Loader<LatLng> onCreateLoader(int id, Bundle args) {
    FragmentActivity activity = getActivity();
    // Only the geocode loader id is created here; the reverse geocode for map taps uses
    // geocodeCallacks instead.
    if (activity != null && id == R.id.add_place_geocode_loader) {
      return new GeocodeLoader(activity, args);
    }
    return null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Remove place displayable from the map if there is one
    if (mPlaceDisplayable != null) {
      mPlaceDisplayable.removeFromMap();
    }

    ((MainActivity)getActivity()).clearManualLocationSelectionPins();
  }

  @Override
  public void onItemViewCreated(MenuItem item, View view) {
    switch (item.getId()) {
      case R.id.add_place_button_item:
        refreshButton(view);
        break;
      default:
        super.onItemViewCreated(item, view);
    }
  }

  @Override
  public void onLoaderReset(Loader<LatLng> loader) {
  }

  @Override
  public void onLoadFinished(Loader<LatLng> loader, LatLng latLng) {
    // A null result still overwrites location, so a failed geocode leaves the button disabled.
    this.location = latLng;

    if (latLng != null) {
      // add marker and zoom map
      mPlaceDisplayable = new SimpleLatLng(latLng)
              .setCustomImage(R.drawable.icon_map_place_review);
      MapCameraUtil.zoomToDisplayable(mPlaceDisplayable, (MainActivity)getActivity(), true);
    }

    refreshButton(getView());
  }

  @Override
  public void onMapLocationSelected(LatLng latLng) {
    // A map tap sets location at once. The reverse geocode under R.id.location_map_click then
    // fills in the address text through geocodeCallacks.
    this.location = latLng;

    BasicLoader.startLoader(getLoaderManager(), R.id.location_map_click, ReverseGeocodeLoader.getArgs(latLng), geocodeCallacks, false);

    super.onMapLocationSelected(latLng);
  }

  @Override
  public void onMenuItemSelected(Context context, View view, Menu menu, MenuItem item) {
    if (item.getId() == R.id.add_place_button_item) {
      // The item can be selected even while the button is disabled, so the same three-field rule
      // is repeated; missing fields give a toast instead of a save.
      if (address != null && name != null && location != null) {
        setLoadingOverlay(true, getString(R.string.add_place_saving));
        Place place = new Place(address, name, location);
        PlacesManager cellar = MoveCellar.getInstance(context, PlacesManager.class);
        final AddPlaceFragment fragment = this;
        mSaveSub = cellar.savePlace(place)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(saved -> {
                  // true pops this fragment and false shows an error toast. The loading overlay is
                  // cleared in both branches and in the error handler.
                  if (saved) {
                    getCallbacks().popFragment(fragment);
                  } else {
                    Toast.makeText(context, R.string.error_save, Toast.LENGTH_SHORT).show();
                  }
                  setLoadingOverlay(false, null);
                }, e -> {
                  Log.e(TAG, "Error occurred when trying to save place: " + e.getMessage(), e);
                  setLoadingOverlay(false, null);
                });
      } else {
        Toast.makeText(context, R.string.add_place_missing_fields, Toast.LENGTH_SHORT).show();
      }
    } else if (view.getId() == R.id.item_from_map_location) {
      // The from-map button inside the location row switches the callbacks into location-selection
      // mode.
      getCallbacks().toggleSelectLocation(true);
    } else {
      super.onMenuItemSelected(context, view, menu, item);
    }
  }

  @Override
  public boolean onModified(Observable observer) {
    if (observer instanceof InputMenuItem) {
      InputMenuItem item = (InputMenuItem) observer;

      // Whitespace-only input such as "  " trims to empty and becomes null, so it counts as
      // missing.
      String text = item.getText().trim();
      if (text.length() == 0) {
        text = null; // sanitize empty string to null
      }
      switch (item.getId()) {
        case R.id.location:
          address = text;
          if (item instanceof AddPlaceLocationMenuItem) {
            // Each edit of the location row re-reads the prediction id, which is null once the
            // text differs from the picked prediction, so the geocode is restarted or cancelled.
            setPredictionReference(((AddPlaceLocationMenuItem) item).getPlaceId());
          }
          break;
        case R.id.name:
          name = text;
          break;
      }
    }

    // Set the state of the button accordingly
    refreshButton(getView());

    super.onModified(observer);
    return true;
  }

  @Override
  public void onPause() {
    super.onPause();

    if (mSaveSub != null) {
      mSaveSub.unsubscribe();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(STRING_NAME, name);
    outState.putString(STRING_ADDRESS, address);
    outState.putString(PARCEL_REFERENCE, reference);
    outState.putParcelable(PARCEL_LATLNG, location);
  }

  @Override
  public void wasLaidOut() {
    super.wasLaidOut();
  }

  /**
   * Receives reverse-geocode results for map taps. Null or empty text leaves address and the field
   * unchanged, but the button is refreshed either way.
   */
  private LoaderCallbacks<String> geocodeCallacks = new LoaderCallbacks<String>() {
    @Override
    public void onLoadFinished(Loader<String> loader, String locationOrAddress) {
      AddPlaceLocationMenuItem item = Menu.Util.find(getMenu(), R.id.location, AddPlaceLocationMenuItem.class);
      if (locationOrAddress != null && locationOrAddress.length() > 0 && item != null) {
        address = locationOrAddress;
        item.setText(locationOrAddress);

        if (loader instanceof ReverseGeocodeLoader) {
          // Takes the coordinate from the loader itself, replacing the value set in
          // onMapLocationSelected.
          location = ((ReverseGeocodeLoader) loader).location;
        }
      }
      refreshButton(getView());
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
      return new ReverseGeocodeLoader(getActivity(), args);
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
    }
  };

  /**
   * Location input row backed by an autocomplete field. It remembers the prediction the user
   * picked so the fragment can geocode its place id, and it parcels that prediction with the row.
   */
  public static final class AddPlaceLocationMenuItem extends InputMenuItem implements AdapterView.OnItemClickListener, View.OnFocusChangeListener {

    /**
     * Held weakly so the item does not keep a strong hold on the text field.
     */
    private WeakReference<AutoCompleteTextView> textView;
    private final int[] clickable = {R.id.item_from_map_location};
    private LocationPrediction prediction;

    public AddPlaceLocationMenuItem(int id, int hintResId, int classId) {
      super(id, hintResId, classId);
    }

    public AddPlaceLocationMenuItem(Parcel in) {
      super(in);
      prediction = in.readParcelable(AddPlaceLocationMenuItem.class.getClassLoader());
    }

    @Override
    public void afterTextChanged(Editable s) {
      // Once the text differs from the picked prediction's string, the prediction is dropped and
      // getPlaceId returns null, before the base text handling runs.
      if (prediction != null && !prediction.toString().equals(s.toString())) {
        prediction = null;
      }
      super.afterTextChanged(s);
    }

    @Override
    public View createView(View view, ViewGroup container) {
      view = super.createView(view, container);
      View input = view.findViewById(android.R.id.input);

      if (input instanceof AutoCompleteTextView) {
        AutoCompleteTextView autoComplete = (AutoCompleteTextView) input;

        PlacesClient placesClient = ((MainActivity) view.getContext()).getPlacesClient();

        // Without a places client the field is disabled, leaving the map button as the way to
        // supply a location.
        if (placesClient == null) {
          autoComplete.setEnabled(false);
        } else {
          autoComplete.setEnabled(true);
          autoComplete.setAdapter(new CompletionAdapter(view.getContext(), placesClient));
        }
        autoComplete.setOnItemClickListener(this);
        autoComplete.setOnFocusChangeListener(this);
        // The tag links the field back to this item; onItemClick checks it so focus is moved only
        // while the field is still bound to this item.
        autoComplete.setTag(R.id.weakReference, new WeakReference<MenuItem>(this));
        textView = new WeakReference<>(autoComplete);
      }

      ButtonTinter.use(view, R.id.item_from_map_location);
      return view;
    }

    @Override
    public int[] getClickable() {
      return clickable;
    }

    public String getPlaceId() {
      return prediction == null ? null : prediction.getId();
    }

    @Override
    protected int getViewResource() {
      return R.layout.item_autocomplete;
    }

    @Override
    public void onFocusChange(final View view, boolean hasFocus) {
      if (view instanceof EditText) {
        final String text = getText();
        final int length = text == null ? 0 : text.length();
        // Text without a selected prediction is not a valid location
        if (!hasFocus && prediction == null && length > 0) {
          view.postDelayed(new Runnable() {
            @Override
            public void run() {
              Context context = view.getContext();
              if (context instanceof Activity) {
                View focus = ((Activity) context).getCurrentFocus();
                // Acts only when focus moved to another input field, not when it went to a
                // non-input view or nowhere.
                if (focus != null && focus != view && focus.getId() == android.R.id.input) {
                  // Text shorter than the autocomplete threshold is cleared; with a threshold of
                  // 2, "a" is wiped. Longer text pulls focus back, shows a toast and selects
                  // everything so it can be retyped.
                  if (view instanceof AutoCompleteTextView && length < ((AutoCompleteTextView) view).getThreshold()) {
                    setText("");
                  } else {
                    if (view.requestFocus()) {
                      Toast.makeText(view.getContext(), R.string.add_place_invalid_location, Toast.LENGTH_SHORT).show();
                      setText(getText()); // refresh value shown
                      ((EditText) view).selectAll();
                    }
                  }
                }
              }
            }
          }, 100);
        }
      }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Location prediction was selected - use that
      final Object item = parent.getAdapter().getItem(position);
      if (item instanceof LocationPrediction) {
        // An adapter item that is not a prediction leaves any earlier prediction in place.
        prediction = (LocationPrediction) item;
      }

      if (textView != null) {
        AutoCompleteTextView textField = textView.get();
        if (textField != null) {
          Object tag = textField.getTag(R.id.weakReference);
          if (tag == this || (tag instanceof WeakReference && ((WeakReference<?>) tag).get() == this)) {
            // After a pick, the selection is cleared and focus moves to the next field below.
            // signalModified then lets the fragment read the new place id.
            textField.setSelection(0, 0); // deselect
            View next = textField.focusSearch(View.FOCUS_DOWN);
            if (next != null) {
              next.requestFocus(View.FOCUS_DOWN);
            }
          }
        }
      }
      signalModified();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);
      // The prediction is written after the base fields, matching the read order in the Parcel
      // constructor.
      out.writeParcelable(prediction, flags);
    }

    public static final Parcelable.Creator<AddPlaceLocationMenuItem> CREATOR = new SimpleCreator<AddPlaceLocationMenuItem>(AddPlaceLocationMenuItem.class);
  }
}
