/*
 * Runs the app's main map screen: a Google map with an overlay menu of fragments, a layer filter
 * menu, a drive mode backed by TripService, and incident data synced from Firebase. onCreate
 * checks the prerequisites and schedules the map; onMapReady then works out the menu heights, the
 * filters and the camera, and wasLaidOut (after the menu container's first layout) sets hasLayout,
 * redraws content and handles the launch intent. Fragment pushes made after onSaveInstanceState
 * wait in mQueuedFragments until onResumeFragments. Firebase snapshots and child events become
 * Bottles on mRefreshContent. These are batched into the local store and then handed to the
 * content handler on the main thread.
 */
package au.gov.priravex.tmr.traffic;

import rx.subjects.PublishSubject;

import com.google.android.gms.location.LocationCallback;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import au.com.bravarel.PathosMenu;
import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.types.MutableBottle;
import au.com.bravarel.cellar.util.ContentDescriber;
import au.gov.priravex.tmr.traffic.data.Analytics;
import au.gov.priravex.tmr.traffic.data.PlacesConstants;
import au.gov.priravex.tmr.traffic.data.PushReceiver;
import au.gov.priravex.tmr.traffic.data.RemoteConfig;
import au.gov.priravex.tmr.traffic.data.TTSHelper;
import au.gov.priravex.tmr.traffic.data.TripService;
import au.gov.priravex.tmr.traffic.data.incidents.CitsAlert;
import au.gov.priravex.tmr.traffic.data.incidents.IncidentConstants;
import au.gov.priravex.tmr.traffic.fragments.DriveFragment;
import au.gov.priravex.tmr.traffic.fragments.GPSPromptFragment;
import au.gov.priravex.tmr.traffic.fragments.HomeFragment;
import au.gov.priravex.tmr.traffic.fragments.MenuFragment;
import au.gov.priravex.tmr.traffic.fragments.MoveIdleFragment;
import au.gov.priravex.tmr.traffic.fragments.RoutesFragment;
import au.gov.priravex.tmr.traffic.fragments.TripsFragment;
import au.gov.priravex.tmr.traffic.fragments.cameras.CameraImageFragment;
import au.gov.priravex.tmr.traffic.fragments.carparks.ListCarParksFragment;
import au.gov.priravex.tmr.traffic.fragments.drivemodesettings.DriveModeSettingsFragment;
import au.gov.priravex.tmr.traffic.fragments.incidents.NotificationIncidentFragment;
import au.gov.priravex.tmr.traffic.fragments.incidents.ViewIncidentFragment;
import au.gov.priravex.tmr.traffic.fragments.places.PlaceListFragment;
import au.gov.priravex.tmr.traffic.fragments.places.PlaceSearchResultFragment;
import au.gov.priravex.tmr.traffic.fragments.settings.SettingsFragment;
import au.gov.priravex.tmr.traffic.interfaces.LocationUpdateListener;
import au.gov.priravex.tmr.traffic.model.Camera;
import au.gov.priravex.tmr.traffic.model.Favourites;
import au.gov.priravex.tmr.traffic.model.TransportMode;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.model.map.Displayable;
import au.gov.priravex.tmr.traffic.model.map.DisplayableCollection;
import au.gov.priravex.tmr.traffic.model.map.GroupingCollectionManager;
import au.gov.priravex.tmr.traffic.model.map.GroupingCollectionPredicateFactory;
import au.gov.priravex.tmr.traffic.model.map.IncidentCollection;
import au.gov.priravex.tmr.traffic.util.ButtonTinter;
import au.gov.priravex.tmr.traffic.util.Config;
import au.gov.priravex.tmr.traffic.util.DialogHelper;
import au.gov.priravex.tmr.traffic.util.MapMiddlePinUtil;
import au.gov.priravex.tmr.traffic.util.MenuGestureListener;
import au.gov.priravex.tmr.traffic.util.NetworkUtil;
import au.gov.priravex.tmr.traffic.util.OneShotLayoutListener;
import au.gov.priravex.tmr.traffic.util.RegionManager;
import au.gov.priravex.tmr.traffic.util.SpeedUtils;
import au.gov.priravex.tmr.traffic.util.VoiceMessage;
import au.gov.priravex.tmr.traffic.view.InfoWindow;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.surveymonkey.surveymonkeyandroidsdk.SurveyMonkey;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class MainActivity extends FragmentActivity
        implements
        com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener,
        MenuFragment.Callbacks,
        DialogHelper.DialogFragmentCallbacks,
        View.OnClickListener,
        ServiceConnection,
        FragmentManager.OnBackStackChangedListener,
        MoveIdleFragment.Callbacks,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        SettingsFragment.TogglePinsListener,
        com.google.android.gms.maps.OnMapReadyCallback {

    /**
     * Intent extra read by handleLaunch for LAUNCH_ACTION_NOTIFICATIONS. One id opens that
     * incident directly; two or more open a notification list fragment.
     */
    public static final String EXTRA_STRINGS_NOTIFICATIONS = "notifications";
    /**
     * When true, onCreate finishes without starting FallbackActivity if Play services are
     * unavailable, so the fallback is not opened twice.
     */
    public static final String EXTRA_BOOL_SKIP_FALLBACK = "skip_fallback";

    private static final String TAG = "RightMove";
    /**
     * Request codes matched in onActivityResult and onRequestPermissionsResult; each must stay
     * distinct from the others and from the literal 5729 used there.
     */
    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;
    private static final int PROVIDE_FEEDBACK_REQUEST_CODE = 2;
    private static final int REQUEST_PERMISSIONS = 3;

    /**
     * Preference keys in the default SharedPreferences. Every read passes true as the default, so
     * a layer with no stored value counts as visible.
     */
    public static final String EVENTS_LAYER_TOGGLE = "events_layer_toggle";
    public static final String HAZARD_LAYER_TOGGLE = "hazard_layer_toggle";
    public static final String FLOODING_LAYER_TOGGLE = "flooding_layer_toggle";
    public static final String FREIGHT_LAYER_TOGGLE = "freight_layer_toggle";
    public static final String CONGESTION_LAYER_TOGGLE = "congestion_layer_toggle";
    public static final String CAMERAS_LAYER_TOGGLE = "cameras_layer_toggle";

    /**
     * Intent actions dispatched by handleLaunch, which runs from onNewIntent and once from
     * wasLaidOut for the starting intent.
     */
    public static final String LAUNCH_ACTION_END = "au.gov.priravex.tmr.traffic.endtrip";
    public static final String LAUNCH_ACTION_DISCARD = "au.gov.priravex.tmr.traffic.discard";
    public static final String LAUNCH_ACTION_WARN_IDLE = "au.gov.priravex.tmr.traffic.idle";
    public static final String LAUNCH_ACTION_NOTIFICATIONS = "au.gov.priravex.tmr.traffic.notifications";
    public static final String LAUNCH_ACTION_CITS = "au.gov.priravex.tmr.traffic.cits";
    public static final String LAUNCH_ACTION_DISMISS_CITS = "au.gov.priravex.tmr.traffic.dcits";

    /**
     * The intent's data URI names the tab class in its scheme-specific part; handleLaunch accepts
     * only keys of TAB_LOOKUP.
     */
    public static final String LAUNCH_ACTION_TAB = "au.gov.priravex.tmr.traffic.tab";

    /**
     * Menu fragments that implement this keep their back stack when a marker is tapped, so going
     * back from the incident returns to the list.
     */
    public interface ListsIncidents {
        Incident lookupIncident(String id);
    }

    /**
     * Holds the arguments of a pushFragment call made after state was saved. onResumeFragments
     * replays them in arrival order, and pushFragment again checks the source fragment on replay.
     */
    public static class QueuedFragmentPush {
        public Fragment sourceFragment;
        public Fragment fragmentToPush;
        public String transactionTag;

        public QueuedFragmentPush(Fragment sourceFragment, Fragment fragmentToPush,
                                  String transactionTag){
            this.sourceFragment = sourceFragment;
            this.fragmentToPush = fragmentToPush;
            this.transactionTag = transactionTag;
        }
    }

    /**
     * Image view with a boolean state. When true it shows drawOn at full alpha; when false it
     * shows drawOff at opacityOff alpha. Nothing is drawn until setImages is called.
     */
    static class ImageViewToggle extends AppCompatImageView {
        public ImageViewToggle(Context context) {
            super(context);
        }

        /**
         * Starts true, matching the default visible state of every layer preference.
         */
        boolean value = true;

        public boolean getValue() {
            return value;
        }

        public void setValue(boolean value) {
            this.value = value;
            updateImage();
        }

        public void toggle() {
            value = !value;
            updateImage();
        }

        int drawOn;
        int drawOff;
        int opacityOff;

        /**
         * The off alpha defaults to 0xFF, so only the drawable changes between states unless a
         * lower opacity is given.
         */
        public void setImages(int drawOn, int drawOff) {
            setImages(drawOn, drawOff, 0xFF);
        }

        public void setImages(int drawOn, int drawOff, int opacityOff) {
            this.drawOn = drawOn;
            this.drawOff = drawOff;
            this.opacityOff = opacityOff;
            updateImage();
        }

        /**
         * Runs after every change of value or images, so the drawable and alpha always follow the
         * current state.
         */
        protected void updateImage() {
            setImageResource(value ? drawOn : drawOff);
            setImageAlpha(value ? 0xff : opacityOff);
        }
    }

    /**
     * Saved-state flag read in wasLaidOut; when true the middle selection pin is shown again after
     * restore.
     */
    private static final String BOOL_SELECTING_ITEM = "selecting_item";

    /**
     * Keys for the menu state, written in onSaveInstanceState and read back in onMapReady.
     */
    private static final String BOOL_MENU_OPEN = "show_menu";
    private static final String CLASS_LAST_FRAGMENT = "last_fragment";

    /**
     * Camera keys stored with a synchronous commit in onPause. onMapReady restores the camera only
     * when all three are present.
     */
    private static final String FLOAT_LAT = "latitude";
    private static final String FLOAT_LONG = "longitude";
    private static final String FLOAT_ZOOM = "zoom";

    /**
     * Stored as lastAdvertisedNewFeaturesVersion when onCreate hands over to onboarding.
     */
    private static final float NEW_FEATURES_APP_VERSION = 1.1f;

    /**
     * Zoom used whenever no saved camera applies or the restored camera sits near (0, 0).
     */
    private static final float DEFAULT_ZOOM = 10f;
    private static final LatLng DEFAULT_LOCATION = PlacesConstants.DefaultLocation;
    private static final LatLng DEFAULT_LOCATION_FIRST_LAUNCH = DEFAULT_LOCATION;
    /**
     * Maps the three tab fragment class names to their tab view ids. Only fragments listed here
     * get their state saved in states, get a tab checked by selectTab, or can be opened through
     * LAUNCH_ACTION_TAB.
     */
    private static final Map<String, Integer> TAB_LOOKUP = new androidx.collection.ArrayMap<>(3);
    /**
     * Pixel heights indexed by MenuState ordinal. onMapReady fills this from the screen size;
     * MenuState.getMenuHeight reads it.
     */
    private static int[] mMenuHeights;
    private final SurveyMonkey mSurveyMonkey = new SurveyMonkey();

    /**
     * Set by showMenu, switchMenuFragment and snapMenuToNearestValidHeight, cleared by hideMenu.
     * isMenuShown also needs a menu fragment in the overlay.
     */
    private boolean menuShown;
    private int tabHeight;
    private com.google.android.gms.maps.GoogleMap map;
    private com.google.maps.android.data.geojson.GeoJsonLayer geoJsonLayer;
    private TripService tripService;
    private QldTrafficContentHandler mContentHandler;
    private GroupingCollectionManager mGroupingCollectionManager;
    private RegionManager regionManager;
    /**
     * True from onSaveInstanceState until onResume or onNewIntent. While it is set, fragment
     * transactions are skipped or queued, because committing them then would lose state.
     */
    private boolean afterSaveInstanceState;
    /**
     * Saved instance states of tab fragments keyed by class name. newFragment applies them, so a
     * tab returns in the state it was left in.
     */
    private Map<String, Fragment.SavedState> states = new HashMap<>(TAB_LOOKUP.size());
    /**
     * Class name of the tab fragment last switched to. It is saved with the instance state and
     * used when the menu reopens.
     */
    private String lastFragment = HomeFragment.class.getName();
    private ProgressDialog mProgressDialog = null;
    private View mBackButton;

    // Bitmap image selected for a report
    private Bitmap mImageSelectedForReport;
    private ReportImageChangedListener mReportImageChangedListener;

    private PlacesClient mPlacesClient;
    /**
     * Content currently drawn on the map. setMapContent compares against it to skip redraws, and
     * applyMapContentFilter filters its incident collections.
     */
    private Displayable displayedContent;

    /**
     * Set once in wasLaidOut. setDriveModeGUI, setMapContent and onResume's content refresh do
     * nothing until the menu container has been laid out.
     */
    boolean hasLayout = false;

    /**
     * Latest known position, from the fused location callback or the last-known fix. It falls back
     * to DEFAULT_LOCATION when the client fails or no fix exists.
     */
    private LatLng mCurrentLocation;
    private MenuGestureListener gestureListener;
    private GoogleApiClient mGoogleApiClient;
    private com.google.android.gms.location.FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Each update stores the location, copies it into the PushReceiver preferences, and forwards
     * it to the menu fragment on top.
     */
    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult)
        {
            // The result can hold several fixes; getLastLocation gives the newest, which is the
            // only one used.
            Location location = locationResult.getLastLocation();

            Log.d(TAG, String.format("Location changed to: (%s, %s) (user: %s)",
                                     location.getLatitude(),
                                     location.getLongitude(),
                                     MoveCellar.getInstance(getApplicationContext()).getCellarUsername()
            ));
            // Kept for getCurrentLocation callers; the same value also goes into the push
            // receiver's preferences below.
            mCurrentLocation = new LatLng(location.getLatitude(), location.getLongitude());

            PushReceiver pushReceiver = MoveCellar.getInstance(getApplicationContext(), PushReceiver.class);
            // The current location is written into the push receiver's stored preferences, so push
            // handling sees the latest position.
            pushReceiver.setPreferences(getApplicationContext(), pushReceiver.getPreferences()
                    .setCurrentLocation(mCurrentLocation));

            // Only a menu fragment that implements LocationUpdateListener receives the fix; other
            // overlay fragments are skipped.
            updateTopFragmentUserLocation(location);
        }
    };

    /**
     * One-shot action run on the next TripService binding and then cleared. setDriveMode sets it
     * to start a trip; LAUNCH_ACTION_END sets it to leave drive mode once bound.
     */
    private OnTripConnectionListener onConnection;

    /**
     * One toggle per layer icon, added by setupIncidentFilterMenu in visibleLayerProperties order.
     */
    List<ImageViewToggle> layerMenuItems;
    PathosMenu layerMenu;
    /**
     * Index order matters. It is the order of FILTER_TYPES; layerIcons in setupIncidentFilterMenu
     * and the hard-coded index 3 in flipLayerVisibility and showMapTraffic follow it. The freight
     * layer, last, has no layer icon.
     */
    private String[] visibleLayerProperties =
    {
            HAZARD_LAYER_TOGGLE,
            FLOODING_LAYER_TOGGLE,
            EVENTS_LAYER_TOGGLE,
            CONGESTION_LAYER_TOGGLE,
            CAMERAS_LAYER_TOGGLE,
            FREIGHT_LAYER_TOGGLE
    };

    /**
     * Applied as the default line string colour each time a GeoJSON layer is created, in
     * onMapReady and clearMapContent.
     */
    private static final int ROADWORKS_LINE_COLOUR = 0xFF023E6A;

    static {
        // Registers the three tabs; fragments not listed here are treated as pushed screens, not
        // tabs.
        TAB_LOOKUP.put(HomeFragment.class.getName(), R.id.ft_home);
        TAB_LOOKUP.put(RoutesFragment.class.getName(), R.id.ft_plan);
        TAB_LOOKUP.put(TripsFragment.class.getName(), R.id.ft_drive);
    }

    /**
     * Shorthand with no transport mode, so no start or cancel voice message is chosen from the
     * passed mode.
     */
    private void setDriveMode(boolean enabled) {
        setDriveMode(enabled, null);
    }

    private void setDriveModeGUI(boolean enabled) {
        setDriveModeGUI(enabled, null);
    }

    /**
     * Shows destination only when source is null or is the fragment now in the overlay, so a
     * fragment that is no longer on top cannot push over another. Dialog fragments are shown as
     * dialogs. The drive results screen replaces everything with no back entry; any other fragment
     * is added to the back stack under its tag. It returns false when queued or refused.
     */
    @Override
    public boolean pushFragment(Fragment source, Fragment destination, String tag) {

        // After onSaveInstanceState a commit would throw or lose state, so the push is queued for
        // onResumeFragments and false is returned.
        if (afterSaveInstanceState) {

            mQueuedFragments.add(new QueuedFragmentPush(source, destination, tag));
            return false;
        }

        getCellar().getInstance(Analytics.class).recordScreen(destination);

        FragmentManager fm = getSupportFragmentManager();
        // Runs pending transactions first, so findFragmentById reflects every earlier commit when
        // the source is compared.
        fm.executePendingTransactions();
        if (source == null || fm.findFragmentById(R.id.overlay_container) == source) {
            if (destination instanceof DialogFragment) {
                DialogFragment dialogFragment = (DialogFragment) destination;
                dialogFragment.show(fm, tag);
            } else {
                // The results screen clears the back stack and is not added to it, so back does
                // not return to the finished trip.
                if (DriveFragment.RESULTS_TAG.equals(tag)) {
                    MenuFragment.clearBackStack(fm, false);
                    fm.beginTransaction()
                            .setCustomAnimations(R.anim.up_from_bottom, R.anim.down_from_top, R.anim.up_from_bottom, R.anim.down_from_top)
                            .replace(R.id.overlay_container, destination, tag)
                            .commit();
                } else {
                    fm.beginTransaction()
                            .setCustomAnimations(
                                    R.anim.slide_in_left,
                                    R.anim.slide_out_right,
                                    android.R.anim.slide_in_left,
                                    android.R.anim.slide_out_right
                            )
                            .replace(R.id.overlay_container, destination, tag)
                            .addToBackStack(tag)
                            .commit();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Switches the map controls between drive and browse layouts. It returns before layout,
     * because the views and map may not exist yet. Enabling shows DriveFragment with the given
     * mode and hides the menu container; gestures stay on only if the mode allows interaction.
     * Disabling shows the menu, turns off compass follow and its stored flag, and resets the
     * bearing.
     */
    private void setDriveModeGUI(boolean enabled, TransportMode mode) {
        boolean allowMapGestures;
        if (!hasLayout) {
            return;
        }

        if (enabled) {
            switchMenuFragment(DriveFragment.class.getName(), true, false);

            FragmentManager fm = getSupportFragmentManager();

            // Pending transactions are run only while state is not saved, so getMenuFragment can
            // return the DriveFragment just committed.
            if (!fm.isStateSaved()) {
                fm.executePendingTransactions();
            }

            MenuFragment menuFragment = getMenuFragment();

            if (menuFragment instanceof DriveFragment) {
                ((DriveFragment) menuFragment).setTransportMode(mode);
            }

            selectTab(TripsFragment.class.getName());

            // A null mode counts as not allowing interaction, so drive mode without a known mode
            // locks the map.
            allowMapGestures = mode != null && mode.allowInteraction();

            mMenuContainer.setVisibility(View.GONE);
        } else {
            mMenuContainer.setVisibility(View.VISIBLE);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            compassBearingFollow = false;
            prefs.edit().putBoolean("drive_mode_compass", false).apply();
            setMapBearing();
            allowMapGestures = true;
        }

        // Config.configureGestures applies the normal browse gestures; otherwise all gestures,
        // scrolling and the compass are turned off.
        if (allowMapGestures) {
            Config.configureGestures(map);
        } else {
            map.getUiSettings().setAllGesturesEnabled(allowMapGestures);
            map.getUiSettings().setScrollGesturesEnabled(allowMapGestures);
            map.getUiSettings().setCompassEnabled(allowMapGestures);
        }

        // Dims the my-location and settings buttons to quarter opacity when map interaction is
        // locked.
        float alpha = allowMapGestures ? 1 : 0.25f;


        // My-location is enabled only when gestures are allowed and a user location is already
        // known.
        findViewById(R.id.map_my_location).setEnabled(allowMapGestures && getCellar().getUserLocation() != null);

        findViewById(R.id.ft_settings).setEnabled(allowMapGestures);
        ImageButton muteButton = (ImageButton) findViewById(R.id.map_mute);
        muteButton.setImageResource(isDriveModeMute() ? R.drawable.ic_muted : R.drawable.ic_unmuted);


        // Collapse the mute button to zero height in transit mode.
        {
            ViewGroup.LayoutParams params = muteButton.getLayoutParams();
            // Converts 44 dp to pixels; at a density of 2.0 that is 88 px, used whenever the mode
            // is not Transit.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics());
            params.height = mode == TransportMode.Transit ? 0 : size;
            muteButton.setLayoutParams(params);
        }

        findViewById(R.id.apply_selection).setVisibility(View.INVISIBLE);
        findViewById(R.id.cancel_selection).setVisibility(View.INVISIBLE);
        ImageButton compassButton = (ImageButton) findViewById(R.id.map_compass);
        // The compass icon is at 0 degrees while following the bearing and 315 otherwise, the same
        // values onClick uses.
        float rotateAngle = compassBearingFollow ? 0 : 315;
        compassButton.animate().rotation(rotateAngle).setInterpolator(new AccelerateDecelerateInterpolator());
        // The browse pin shows only outside drive mode; the drive settings and mute buttons show
        // only when driving in Driving mode.
        findViewById(R.id.map_pin_wrapper).setVisibility(!enabled ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.map_buttons_wrapper_left).setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.ft_drive_settings).setVisibility((mode == TransportMode.Driving && enabled) ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.map_mute).setVisibility((mode == TransportMode.Driving && enabled) ? View.VISIBLE : View.INVISIBLE);
        // One bottom bar is visible at a time: the driving bar in drive mode, the browsing tabs
        // otherwise.
        View newFlipView = enabled ? findViewById(R.id.flip_view_driving) : findViewById(R.id.flip_view_browsing);

        View oldFlipView = !enabled ? findViewById(R.id.flip_view_driving) : findViewById(R.id.flip_view_browsing);

        layerMenu.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
        newFlipView.setVisibility(View.VISIBLE);
        oldFlipView.setVisibility(View.INVISIBLE);
        findViewById(R.id.map_my_location).setAlpha(alpha);
        findViewById(R.id.ft_settings).setAlpha(alpha);
    }

    /**
     * No-op when the running state of TripService already matches. Enabling needs GPS and sets the
     * GUI before the service starts, so the screen changes at once. The trip itself starts from
     * onConnection when the binding arrives. Disabling takes the mode from the bound service when
     * there is one, stops recording and the service, and queues a cancel message.
     */
    @Override
    public synchronized void setDriveMode(boolean enabled, TransportMode transportMode) {

        if (isDriveMode() == enabled)
            return;

        Intent tripServiceIntent = new Intent(this, TripService.class);
        if (transportMode != null) {
            // The mode goes to the service as its enum ordinal under "transport_mode", so the enum
            // order is part of the contract with TripService.
            tripServiceIntent.putExtra("transport_mode", transportMode.ordinal());
        }

        if (enabled) {
            // checkGPS pushes the GPS prompt itself when GPS is off, so this only has to return.
            if (!checkGPS()) {
                return;
            }

            setDriveModeGUI(true, transportMode);
            // Set before binding, so onServiceConnected finds it and starts the trip exactly once,
            // then clears it.
            onConnection = new OnTripConnectionListener() {
                @Override
                public void onTripConnection(TripService tripService) {
                    tripService.startTrip();
                }
            };

            startForegroundService(tripServiceIntent);
            // Flags 0 means the binding does not create the service; it relies on the foreground
            // start just above.
            bindService(tripServiceIntent, this, 0);

            if (transportMode != null) {
                VoiceMessage.setVoiceMessage(this, transportMode.voiceNotifications(), R.string.drive_tts_start_trip, false);
            }

        } else {
            // Without a bound service the passed mode is used, which can be null; then no cancel
            // message is queued.
            TransportMode lastTransportMode = transportMode;
            if (tripService != null) {
                lastTransportMode = tripService.getMode();
                tripService.stopRecording();
            }

            setDriveModeGUI(false, lastTransportMode);
            stopService(tripServiceIntent);

            // The queue is cleared first, so pending trip announcements do not play before the
            // cancel message; queueClose follows it.
            TTSHelper tts = getCellar().getInstance(TTSHelper.class);
            tts.clearQueue();

            if (lastTransportMode != null) {
                VoiceMessage.setVoiceMessage(this, lastTransportMode.voiceNotifications(), R.string.drive_tts_cancel_trip, true);
            }

            tts.queueClose();
        }
    }

    /**
     * Rebuilds the GeoJSON layer empty instead of removing its features one by one, keeping the
     * roadworks line colour. map.clear then drops every marker. Cached markers of the displayed
     * content are cleared first, so they are recreated on the next add. Does nothing before the
     * map exists.
     */
    private void clearMapContent() {
        if (map != null) {
            if (displayedContent != null) {
                displayedContent.clearCachedMarkers();
            }
            geoJsonLayer.removeLayerFromMap();
            geoJsonLayer = new com.google.maps.android.data.geojson.GeoJsonLayer(map, new JSONObject());
            geoJsonLayer.getDefaultLineStringStyle().setColor(ROADWORKS_LINE_COLOUR);

            geoJsonLayer.addLayerToMap();
            map.clear();
        }
    }

    @Override
    public boolean showItem(int id, boolean withAnimation) {
        return showItem(id, withAnimation, false);
    }

    /**
     * Maps tab and menu ids to the three tab fragments. Home and plan show the layer menu; drive
     * hides it. Returns false after state is saved or for any id it does not know.
     */
    public boolean showItem(int id, boolean animate, boolean isBottomMenu) {
        if (afterSaveInstanceState)
            return false;

        switch (id) {
            case (R.id.ft_home):
            case (R.id.home):
            case (R.id.miMapHome):
            case (R.id.map_menu_item):
                layerMenu.setVisibility(View.VISIBLE);
                switchMenuFragment(HomeFragment.class.getName(), animate, isBottomMenu);
                return true;
            case (R.id.ft_plan):
                layerMenu.setVisibility(View.VISIBLE);
                switchMenuFragment(RoutesFragment.class.getName(), animate, isBottomMenu);
                return true;
            case (R.id.ft_drive):
            case (R.id.navigation_drive):
                layerMenu.setVisibility(View.INVISIBLE);
                switchMenuFragment(TripsFragment.class.getName(), animate, isBottomMenu);
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean pushFragment(Fragment src, Class<? extends Fragment> destCls) {
        hideKeyboard();
        String tag = destCls.getSimpleName();
        Fragment dest = Fragment.instantiate(this, destCls.getName());
        return pushFragment(src, dest, tag);
    }

    @Override
    public boolean popFragment(Fragment src) {
        hideKeyboard();
        FragmentManager fm = getSupportFragmentManager();
        fm.executePendingTransactions();
        if (fm.getBackStackEntryCount() != 0 && (src == null || fm.findFragmentById(R.id.overlay_container) == src)) {
            fm.popBackStack();
            return true;
        }
        return false;
    }

    /**
     * Makes a mutable copy and calls delete on it. Remote removals and stale local entries go
     * through mRefreshContent in this form.
     */
    private static Bottle createDeletedCopy(Bottle b) {
        MutableBottle m = b.mutableCopy();
        m.delete();
        return m;
    }

    /**
     * Replaces each nested map value with its JSON text in place, then builds the Incident from
     * the flat map; for example a nested geometry object becomes one JSON string under the same
     * key. Only existing keys are overwritten, so the map's structure does not change during
     * iteration.
     */
    private static Incident createIncident(Map<Object, Object> source) {
        Iterator<Map.Entry<Object, Object>> it = source.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Object, Object> pair = it.next();
            if (pair.getValue() instanceof Map) {
                source.put(pair.getKey(), org.json.simple.JSONValue.toJSONString(pair.getValue()));
            }
        }
        return new Incident(source);
    }

    private synchronized void startFirebaseListeners() {
        // Started once per activity, and not after it is destroyed, so onDestroy removes it.
        if (firebaseChildListener != null || isDestroyed()) {
            return;
        }
        // Added and changed children both become incidents on mRefreshContent, and a removed child
        // becomes a deleted copy. Moves and cancellations are ignored.
        firebaseChildListener = firebaseDatabaseReference.addChildEventListener(new com.google.firebase.database.ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                mRefreshContent.onNext(createIncident((Map) dataSnapshot.getValue()));
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                mRefreshContent.onNext(createIncident((Map) dataSnapshot.getValue()));
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                mRefreshContent.onNext(createDeletedCopy(
                        createIncident((Map) dataSnapshot.getValue())));
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
            }
        });
    }

    /**
     * Each Bottle on mRefreshContent first triggers startIncidentRefresh on the main thread. Items
     * are then buffered until the stream is quiet for 2 seconds. For example, five updates 0.5 s
     * apart become one batch 2 s after the last. Each batch is resolved into the "incidents" store
     * on a computation thread. All incidents are reloaded and passed to finishIncidentRefresh on
     * the main thread.
     */
    public void initFirebase() {
        mRefreshContent.onBackpressureBuffer()
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(content -> mContentHandler.startIncidentRefresh())
                .observeOn(rx.schedulers.Schedulers.computation())
                .buffer(mRefreshContent.debounce(2, TimeUnit.SECONDS))
                .doOnNext(content ->
                        getCellar().getSqlSource().resolveSynchronized(content, "incidents")
                )
                .flatMap(cached -> mContentHandler.getAllIncidents(true))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(updated -> mContentHandler.finishIncidentRefresh(updated),
                        error -> Log.e(TAG, "Error finishing incident refresh.", error)
                );

        // Do a one-time synchronization, then start the listeners.
        // If sync fails for some reason, log it and start the listeners anyway.
        firebaseDatabaseReference.addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            // The comparison reads the local store and builds copies, so it runs on a new thread
            // rather than the Firebase callback thread.
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                (new Thread() {
                    // Thread asks this method for its handler when run throws, so a failed sync is
                    // logged and the child listeners still start.
                    @Override
                    public Thread.UncaughtExceptionHandler getUncaughtExceptionHandler() {
                        return (thread, ex) -> {
                            Log.e(TAG, "Exception during initial Firebase sync.", ex);
                            startFirebaseListeners();
                        };
                    }

                    @Override
                    public void run() {
                        // The value is null when the node has no children; the sync then ends
                        // here.
                        Map incidentMap = (Map) dataSnapshot.getValue();

                        if (incidentMap == null)
                            return;

                        Set<String> remoteIds = incidentMap.keySet();

                        Set<String> localIds = new HashSet<>();

                        Collection<Bottle> localIncidents = getCellar().getSqlSource().findAll("Incident");
                        Collection<Bottle> updatedIncidents = new ArrayList<>();
                        int deleted = 0;

                        // Check to make sure local copies match remote ones
                        for (Bottle b : localIncidents) {
                            // Local incidents are keyed "source:source_id", the same form as the
                            // remote keys; for example source "a" with source_id "7" gives "a:7".
                            String id = String.format("%s:%s", b.get("source"), b.get("source_id"));
                            localIds.add(id);

                            if (!remoteIds.contains(id)) {
                                // This incident has been deleted remotely
                                // Record it for processing later
                                updatedIncidents.add(createDeletedCopy(b));
                                ++deleted;
                                continue;
                            }

                            // Since we got here, there must be a remote copy
                            // If its docid hasn't changed, we're ok
                            Map remoteIncident = (Map) incidentMap.get(id);
                            // An unchanged docid means the local copy is current, so nothing is
                            // emitted for it.
                            if (b.get("docid").equals(remoteIncident.get("docid")))
                                continue;

                            // Otherwise, mark the old one as deleted
                            updatedIncidents.add(createDeletedCopy(b));
                            // A changed docid marks the old copy deleted; its id is already in
                            // localIds, so the loop below does not add the remote one.
                            ++deleted;
                        }

                        // Now check to see if any incidents exist remotely that we don't have
                        int remoteAdded = 0;
                        // Remote keys with no local entry are built into new incidents.
                        for (String id : remoteIds) {
                            if (!localIds.contains(id)) {
                                updatedIncidents.add(createIncident((Map) incidentMap.get(id)));
                                ++remoteAdded;
                            }
                        }

                        Log.i(TAG,
                                String.format("Updating %d documents: %d added, %d deleted",
                                        updatedIncidents.size(),
                                        remoteAdded,
                                        deleted));

                        // Emitted only after the whole diff, so the 2-second buffer in the
                        // pipeline usually takes them as one batch.
                        for (Bottle bottle : updatedIncidents)
                            mRefreshContent.onNext(bottle);

                        // Child listeners start only after the sync has emitted, and
                        // startFirebaseListeners ignores repeat calls.
                        startFirebaseListeners();
                    }
                }).start();
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
                // A cancelled sync still starts the listeners, so live updates continue without
                // the initial diff.
                Log.e(TAG, "Initial Firebase sync cancelled.", databaseError.toException());
                startFirebaseListeners();
            }
        });
    }

    /**
     * A null token does nothing. On success the pipeline and initial sync start and remote config
     * is fetched; on failure a toast is shown and the error logged.
     */
    public void authFirebase(String token) {
        if (token != null) {

            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            mAuth.signInWithCustomToken(token)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            // Success
                            initFirebase();
                            RemoteConfig.fetchRemoteConfigValues(MainActivity.this);
                            Log.i(TAG, "Authenticated with Firebase");
                        } else {
                            // Fail
                            Toast.makeText(MainActivity.this, R.string.traffic_connection_firebase_not_available, Toast.LENGTH_LONG).show();
                            Log.e(TAG, "Error authenticating with Firebase: ", task.getException());
                        }
                    });
        }
    }

    /**
     * Returns the shared instance for this context on each call; nothing is cached on the
     * activity.
     */
    public MoveCellar getCellar() {
        return MoveCellar.getInstance(this);
    }

    public QldTrafficContentHandler getContentHandler() {
        return mContentHandler;
    }

    @Override
    public boolean[] getCurrentFilters() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean[] filters = new boolean[visibleLayerProperties.length];

        for (int idx = 0; idx < visibleLayerProperties.length; ++idx) {
            filters[idx] = prefs.getBoolean(visibleLayerProperties[idx], true);
        }
        return filters;
    }

    public LatLng getCurrentLocation() {
        return mCurrentLocation;
    }

    @Override
    public PathosMenu getFilterMenu() {
        return layerMenu;
    }

    public DatabaseReference getFirebaseReference() {
        // Every Firebase path used here lives under the "production" node.
        return FirebaseDatabase.getInstance().getReference("production");
    }

    @Override
    public MenuGestureListener getGestureListener() {
        return gestureListener;
    }

    public GroupingCollectionManager getGroupingCollectionManager() {
        return mGroupingCollectionManager;
    }

    public Bitmap getImageSelectedForReport() {
        return mImageSelectedForReport;
    }

    @Override
    public com.google.android.gms.maps.GoogleMap getMap() {
        return map;
    }

    public com.google.maps.android.data.geojson.GeoJsonLayer getMapGeoJsonLayer() {
        return geoJsonLayer;
    }

    /**
     * Returns null when the overlay is empty or holds a non-menu fragment such as a camera image,
     * so callers must check.
     */
    public MenuFragment getMenuFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.overlay_container);
        if (fragment instanceof MenuFragment) {
            return (MenuFragment) fragment;
        }
        return null;
    }

    public PlacesClient getPlacesClient() {
        return mPlacesClient;
    }

    public RegionManager getRegionManager() {
        return regionManager;
    }

    /**
     * The last non-null fragment in the manager's list wins; with onlyIfVisible, the last visible
     * one. Returns null when none match.
     */
    public Fragment getTopFragment(boolean onlyIfVisible) {
        Fragment candidate = null;
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f != null) {
                if (!onlyIfVisible || f.isVisible()) {
                    candidate = f;
                }
            }
        }
        return candidate;
    }

    @Override
    public TripService getTripService() {
        return isDriveMode() ? tripService : null;
    }

    /**
     * Divides the unusable top height by the map height above the menu. For example, 200 px over a
     * 1790 px display with a 40 px closed handle gives 200 / 1750 ≈ 0.114.
     */
    public float getUnusableFractionAtTopOfMap() {
        return ((float) getResources().getDimensionPixelSize(R.dimen.map_unusable_height))
                / (mDisplayHeight - (isMenuShown() ? MenuState.OPEN_HALF : MenuState.CLOSED).getMenuHeight());
    }

    public ViewGroup getView() {
        return (ViewGroup) findViewById(android.R.id.content);
    }

    @Override
    public void goToUserLocation() {
        Location location = getCellar().getUserLocation();

        if (location != null) {

            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

            float currentZoom = map.getCameraPosition().zoom;
            float newZoom = Math.min(18.0f, Math.max(14.0f, currentZoom));

            map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, newZoom));
        }
    }

    public void hideKeyboard() {

        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Skipped after state is saved. A tab fragment's state is stored before collapsing so the tab
     * reopens as it was. The menu shrinks to the handle height, or to tab plus handle height when
     * the dynamic menu is off.
     */
    public void hideMenu() {
        if (afterSaveInstanceState)
            return;

        hideKeyboard();

        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.overlay_container);
        String className = f == null ? null : f.getClass().getName();

        if (f != null && TAB_LOOKUP.containsKey(className)) {
            states.put(className, fm.saveFragmentInstanceState(f));
        }

        menuShown = false;
        if (Config.DYNAMIC_MENU) {
            setTargetMenuHeight(mMenuContainer, MenuState.CLOSED.getMenuHeight(), null);
        } else {
            setMenuHeight(tabHeight + getMenuHandleHeight());
        }
    }

    @Override
    public boolean isDestroyed() {
        return super.isDestroyed();
    }

    /**
     * Also binds to the service when it is running but unbound, so onResume and launch handling
     * reconnect after onPause dropped the binding.
     */
    public boolean isDriveMode() {
        if (TripService.isRunning(this)) {
            if (tripService == null) {
                Intent tripServiceIntent = new Intent(this, TripService.class);
                bindService(tripServiceIntent, this, 0);
            }
            return true;
        }
        return false;
    }

    public boolean isMenuShown() {
        // Requires both the flag and a menu fragment in the overlay; a camera image over the menu
        // therefore counts as not shown.
        return getMenuFragment() != null && menuShown;
    }

    /**
     * Checks only the GPS provider; network location alone does not count. When GPS is off the
     * prompt is pushed as a side effect.
     */
    public boolean checkGPS() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!enabled) {
            pushFragment(null, GPSPromptFragment.class);
        }
        return enabled;
    }

    private boolean isLayerVisible(int layerIndex) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean(visibleLayerProperties[layerIndex], true);
    }

    /**
     * Writes the flipped value and returns it, so the caller can show the stored result.
     */
    private boolean flipLayerVisibility(int layerIndex) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean oldVal = prefs.getBoolean(visibleLayerProperties[layerIndex], true);
        boolean newVal =!oldVal;
        prefs.edit().putBoolean(visibleLayerProperties[layerIndex], newVal).apply();
        if (layerIndex == 3) // Traffic
        {
            showMapTraffic();
        }
        return newVal;
    }

    private void setupIncidentFilterMenu() {
        layerMenuItems = new ArrayList<>();
        // On and off icons, in the same order as visibleLayerProperties
        int[][] layerIcons = {
                {R.drawable.ic_layer_hazard_on, R.drawable.ic_layer_hazard_off},
                {R.drawable.ic_layer_flooding_on, R.drawable.ic_layer_flooding_off},
                {R.drawable.ic_layer_events_on, R.drawable.ic_layer_events_off},
                {R.drawable.ic_layer_congestion_on, R.drawable.ic_layer_congestion_off},
                {R.drawable.ic_layer_cameras_on, R.drawable.ic_layer_cameras_off}
        };
        // The bound of 5 must equal the length of layerIcons; the freight layer has no icon. Each
        // toggle starts from the stored preference. A tap flips the preference first, then shows
        // the stored result.
        for (int idx = 0; idx < 5; ++idx) {
            ImageViewToggle toggle = new ImageViewToggle(this);
            int[] icons = layerIcons[idx];
            toggle.setImages(icons[0], icons[1]);
            layerMenuItems.add(toggle);
            final int layerIndex = idx;
            // Each tap re-filters the markers already on the map after the preference flips.
            layerMenu.addView(toggle, view -> {
                toggle.setValue(flipLayerVisibility(layerIndex));
                applyMapContentFilter();
            });
            // The initial state comes from the stored preference, not from the toggle's default of
            // true.
            toggle.setValue(isLayerVisible(idx));
        }
    }

    @Override
    public boolean isLaidOut() {
        return hasLayout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);

                // A place without an address is logged and ignored, since the result fragment is
                // built from the address alone.
                if (TextUtils.isEmpty(place.getAddress())) {
                    Log.e(TAG, "Place : " + place + " does not have an address");
                } else {
                    hideKeyboard();
                    Fragment fragment = PlaceSearchResultFragment.createInstance(place.getAddress());
                    pushFragment(null, fragment, PlaceSearchResultFragment.class.getSimpleName());
                    showMenu(false);
                }

            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Log.e(TAG, "Error on place selection: " + Autocomplete.getStatusFromIntent(data).getStatusMessage());
            }
            return;
        } else if (requestCode == PROVIDE_FEEDBACK_REQUEST_CODE) {
            // The progress dialog from provideFeedback is dismissed before any result is shown.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            switch (resultCode) {
                case RESULT_OK:
                    Toast.makeText(this, R.string.about_provide_feedback_success, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    if (data == null) {
                        Log.d(TAG, "Unknown Survey Monkey error");
                        Toast.makeText(getApplicationContext(), "Unknown Survey Monkey error", Toast.LENGTH_LONG).show();
                    } else {
                        SMError smError = (SMError) data.getSerializableExtra("smError");
                        // Error code 1 ends handling with no toast; other codes show the formatted
                        // code and description.
                        if (smError.getErrorCode() == 1) {
                            break;
                        }
                        String errorMessage = String.format(
                                getString(R.string.about_provide_feedback_error),
                                smError.getErrorCode(),
                                smError.getDescription()
                                                           );
                        Log.d(TAG, errorMessage);
                        Toast.makeText(getApplicationContext(), errorMessage,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        } else if (requestCode == 5729) {
            TTSHelper tts = getCellar().getInstance(TTSHelper.class);
            tts.onActivityResult(this, resultCode, data);
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        MenuFragment fragment = getMenuFragment();
        if (fragment != null) {
            fragment.onBackPressed();
        } else {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.overlay_container);
            if (f != null && f instanceof CameraImageFragment) {
                ((CameraImageFragment) f).onBackPressed();
            }
        }
        if (fragment != null && menuShown && fragment.isRootMenu() && fragment.canHide()) {
            toggleMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onBackStackChanged() {
        clearSelectLocation();
        MenuFragment mf = getMenuFragment();
        setLoading(isMenuShown() && mf != null && mf.isLoading());
    }

    @Override
    public void onCancel(DialogFragment dialogFragment) {
        hideKeyboard();
        DialogHelper.callbacks(getMenuFragment()).onCancel(dialogFragment);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.map_compass:
                ImageButton compass = (ImageButton) findViewById(R.id.map_compass);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                compassBearingFollow = !compassBearingFollow;
                float targetRotation = compassBearingFollow ? 0 : 315;
                compass.animate().rotation(targetRotation).setInterpolator(new AccelerateDecelerateInterpolator());
                prefs.edit().putBoolean("drive_mode_compass", compassBearingFollow).apply();
                setMapBearing();
                break;
            case R.id.map_mute:
                ImageButton mute = (ImageButton) findViewById(R.id.map_mute);
                prefs = PreferenceManager.getDefaultSharedPreferences(this);
                boolean isMuted = prefs.getBoolean("drive_mode_mute", false);
                // The icon shows the new state: if it was muted, the unmuted icon appears and
                // false is stored.
                mute.setImageResource(isMuted ? R.drawable.ic_unmuted : R.drawable.ic_muted);
                prefs.edit().putBoolean("drive_mode_mute", !isMuted).apply();
                break;
            case R.id.flip_view_driving:
                setDriveMode(false);
                break;
            case R.id.ft_settings:
                pushWholeScreenFragment(SettingsFragment.newInstance(), SettingsFragment.TAG);
                break;
            case R.id.ft_drive_settings:
                pushWholeScreenFragment(
                        DriveModeSettingsFragment.newInstance(),
                        DriveModeSettingsFragment.class.getSimpleName());
                break;
            case R.id.map_my_location:
                goToUserLocation();
                break;
            case R.id.ft_tutorial:
                if (isDriveMode()) {
                    Toast.makeText(this, R.string.drive_mode_tutorial_unavailable, Toast.LENGTH_SHORT).show();
                    break;
                }
                MenuFragment.clearBackStack(getSupportFragmentManager(), false);
                startActivity(new Intent(this, OnboardActivity.class));
                finish();
                break;
            case R.id.test:
                getCellar().getInstance(TTSHelper.class).queueSay(this, "Testing Text To Speech");
                break;
            default:
                if (Config.DYNAMIC_MENU) return;

                showItem(view.getId(), true);
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        startLocationRequests();
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult errorCode) {
        setLocationWhenDisconnected();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // no action
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Keeps the incidents node cached locally while the listeners run.
            firebaseDatabaseReference.keepSynced(true);
            startFirebaseListeners();
            // The CITS listener is passed the stored "cits_config_toggle" value, defaulting to
            // true.
            IncidentConstants.startFirebaseListener(PreferenceManager
                                                            .getDefaultSharedPreferences(this)
                                                            .getBoolean("cits_config_toggle", true));
            RemoteConfig.fetchRemoteConfigValues(this);
        }

        Favourites.init(this);

        View root = getLayoutInflater().inflate(R.layout.activity_main, null);
        View activityView = root.findViewById(R.id.activity_loading);

        fusedLocationProviderClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this);

        setContentView(root);
        layerMenu = (PathosMenu) findViewById(R.id.map_menu_layer);

        // Set up the traffic notification channel
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id "traffic" is created with high importance; creating a channel whose id
        // already exists does not make a second one.
        if (notificationManager != null) {
            NotificationChannel trafficChannel =
                    new NotificationChannel("traffic", "Traffic information",
                                            NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(trafficChannel);
        }

        PushReceiver pushReceiver = getCellar().getInstance(PushReceiver.class);
        pushReceiver.loadPreferences(this, false);

        // Built with the location API; connect and disconnect follow onStart and onStop.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(com.google.android.gms.location.LocationServices.API)
                    .build();
        }

        // A non-zero result means Play services are not usable. The activity finishes either way;
        // the fallback screen opens unless the intent says to skip it.
        if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) != 0) {
            if (!getIntent().getBooleanExtra(EXTRA_BOOL_SKIP_FALLBACK, false)) {
                // Go straight to Fallback activity
                Intent intent = new Intent(this, FallbackActivity.class);
                startActivity(intent);
            }
            finish();
            return;
        }

        // When onboarding takes over, the new-features version is recorded so it is not advertised
        // again, and this activity ends.
        if (OnboardActivity.startIfNeeded(this)) {
            getCellar().getPreferences().edit().putFloat("lastAdvertisedNewFeaturesVersion", NEW_FEATURES_APP_VERSION).apply();
            // Go straight to Onboard activity
            finish();
            return;
        }

        if (RequestLocationPermissionActivity.startIfNeeded(this)) {
            finish();
            return;
        }

        // The request block runs when calendar access is missing or shouldNotificationPermissions
        // is true. Notification permission is added only on Android 13 and later.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
                this.shouldNotificationPermissions()) {
            List<String> requestedPermissions = new ArrayList<>();
            requestedPermissions.add(Manifest.permission.READ_CALENDAR);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestedPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
            }

            // The array is sized to the list, so toArray fills it rather than allocating a new
            // one.
            String[] requestedPermissionsArr = new String[requestedPermissions.size()];

            rx.functions.Action0 doIt = () -> {
                ActivityCompat.requestPermissions(
                        this, requestedPermissions.toArray(requestedPermissionsArr), REQUEST_PERMISSIONS);
            };
            // When either permission needs a rationale, the explanation dialog comes first and its
            // OK button makes the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CALENDAR)
                || this.shouldShowNotificationsPermissionRationale()) {
                new AlertDialog.Builder(this).setTitle("Permissions")
                        .setMessage(getString(R.string.reason_permission, getString(R.string.app_name)))
                        .setPositiveButton("OK", (dialog, which) -> doIt.call())
                        .show();
            } else {
                doIt.call();
            }
        }

        getSupportFragmentManager().executePendingTransactions();

        // Kept for onMapReady and wasLaidOut, which run later and restore from it.
        mSavedInstanceState = savedInstanceState;
        mMenuContainer = root.findViewById(R.id.overlay_container_wrapper);

        // After the first layout pass, a 100 ms timer inflates the map stub on the main thread and
        // requests the map asynchronously, which leads to onMapReady. The listener removes itself,
        // so this runs once.
        activityView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rx.Observable.timer(100, TimeUnit.MILLISECONDS).subscribeOn(
                        rx.schedulers.Schedulers.io()).
                        observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).
                        subscribe(unused -> {
                            ViewStub mapStub = (ViewStub) findViewById(R.id.map_stub);
                            mapStub.inflate();

                            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(MainActivity.this);
                        });

                activityView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        mContentHandler = new QldTrafficContentHandler(this);
        mGroupingCollectionManager = new GroupingCollectionManager(this);
        regionManager = new RegionManager(this);

        // Announces the new activity to subscribers of RightMove's creation subject.
        RightMove.kOnMainActivityCreated.onNext(this);
        // Registers the feedback survey under PROVIDE_FEEDBACK_REQUEST_CODE, so its result reaches
        // onActivityResult.
        mSurveyMonkey.onStart(this, getString(R.string.app_name), PROVIDE_FEEDBACK_REQUEST_CODE, "SURVEY_HASH_PLACEHOLDER");
    }

    @Override
    protected void onDestroy() {
        if (firebaseChildListener != null) {
            firebaseDatabaseReference.removeEventListener(firebaseChildListener);
            firebaseChildListener = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogFragment dialogFragment, Object result) {
        hideKeyboard();
        DialogHelper.callbacks(getMenuFragment()).onDismiss(dialogFragment, result);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            MenuFragment menu = getMenuFragment();
            if (!isMenuShown() || menu.canHide()) {
                toggleMenu();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onMapReady(final com.google.android.gms.maps.GoogleMap map) {
        this.map = map;

        SharedPreferences prefs = getCellar().getPreferences();

        // The layer starts empty and is replaced by clearMapContent whenever map content changes.
        geoJsonLayer = new com.google.maps.android.data.geojson.GeoJsonLayer(this.map, new JSONObject());
        geoJsonLayer.addLayerToMap();
        compassBearingFollow = prefs.getBoolean("drive_mode_compass", false);
        geoJsonLayer.getDefaultLineStringStyle().setColor(ROADWORKS_LINE_COLOUR);
        this.map.setInfoWindowAdapter(new InfoWindow(this));

        Resources res = getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        // Usable height excludes the tab bar and, when the resource exists, the status bar. For
        // example, 2000 − 150 − 60 = 1790 px.
        mDisplayHeight = metrics.heightPixels - getResources().getDimensionPixelSize(R.dimen.tab_height);

        int statusBarHeightId = res.getIdentifier("status_bar_height", "dimen", "android");

        if (statusBarHeightId > 0) {
            mDisplayHeight -= getResources().getDimensionPixelSize(statusBarHeightId);
        }

        // With 1790 px and 50 percent, OPEN_HALF is 895 px. With a 200 px unusable top, OPEN_FULL
        // is 1590 px. CLOSED is the handle height.
        mMenuHeights = new int[MenuState.values().length];
        mMenuHeights[MenuState.CLOSED.ordinal()] = getMenuHandleHeight();
        mMenuHeights[MenuState.OPEN_HALF.ordinal()] = mDisplayHeight *
                getResources().getInteger(R.integer.drawer_percent_of_screen_height) / 100;
        mMenuHeights[MenuState.OPEN_FULL.ordinal()] = mDisplayHeight - getResources().getDimensionPixelSize(R.dimen.map_unusable_height);

        // Runs after mMenuHeights is filled, so OPEN_HALF resolves to the computed pixel height.
        setMenuHeight(MenuState.OPEN_HALF.getMenuHeight());

        if (mSavedInstanceState == null) {
            setupIncidentFilterMenu();
            showItem(R.id.ft_home, false);
            // All three camera keys must exist; a partial set falls back to the default position.
            if (prefs.contains(FLOAT_LAT) && prefs.contains(FLOAT_LONG) && prefs.contains(FLOAT_ZOOM)) {
                LatLng latLng = new LatLng(
                        prefs.getFloat(FLOAT_LAT, (float) DEFAULT_LOCATION.latitude),
                        prefs.getFloat(FLOAT_LONG, (float) DEFAULT_LOCATION.longitude)
                );
                float zoom = prefs.getFloat(FLOAT_ZOOM, DEFAULT_ZOOM);
                this.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, zoom));
            } else {
                // Both branches use the same position, since DEFAULT_LOCATION_FIRST_LAUNCH equals
                // DEFAULT_LOCATION.
                if (Config.DYNAMIC_MENU &&
                        LAUNCH_ACTION_TAB.equals(getIntent().getAction())) {
                    this.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(DEFAULT_LOCATION_FIRST_LAUNCH, DEFAULT_ZOOM));
                } else {
                    this.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(DEFAULT_LOCATION, DEFAULT_ZOOM));
                }
            }
        } else {
            // On restore the filter menu is rebuilt and the last tab reopened only if the menu was
            // open when state was saved.
            setupIncidentFilterMenu();
            mSavedInstanceState.setClassLoader(getClassLoader());
            lastFragment = mSavedInstanceState.getString(CLASS_LAST_FRAGMENT);
            if (mSavedInstanceState.getBoolean(BOOL_MENU_OPEN, false)) {
                switchMenuFragment(lastFragment, true, false);
            }
            CameraPosition position = this.map.getCameraPosition();
            // A target within 0.1 degrees of (0, 0) means the camera was never positioned, so it
            // is moved to the default.
            if (Math.abs(position.target.latitude) < 0.1 && Math.abs(position.target.longitude) < 0.1) {
                this.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(DEFAULT_LOCATION, DEFAULT_ZOOM));
            }
        }

        // Applies the stored layer filters to whatever content is already displayed.
        applyMapContentFilter();
        Config.configure(this.map);
        this.map.setOnMyLocationChangeListener(this);

        findViewById(R.id.map_my_location).setEnabled(getCellar().getUserLocation() != null);
        ContentDescriber.use(getView(), R.id.map_my_location, R.id.ft_settings);
        ButtonTinter.use(getView(), R.id.map_my_location, R.id.ft_settings);

        ViewGroup layerFlipView = (ViewGroup) findViewById(R.id.flip_view_browsing);

        gestureListener = new MenuGestureListener(this);
        tabHeight = (int) res.getDimension(R.dimen.tab_height);

        // With the dynamic menu, tab touches go to the gesture listener, which drags the menu;
        // otherwise tabs are plain clicks routed through onClick.
        if (Config.DYNAMIC_MENU) {
            int count = layerFlipView.getChildCount();
            for (int idx = 0; idx < count; ++idx) {
                layerFlipView.getChildAt(idx).setOnTouchListener(gestureListener);
            }
            ViewTreeObserver vto = mMenuContainer.getViewTreeObserver();
            if (vto != null) {
                // The one-shot listener calls wasLaidOut after the menu container's first layout,
                // which sets hasLayout.
                vto.addOnGlobalLayoutListener(new OneShotLayoutListener(mMenuContainer) {
                    @Override
                    public void wasLaidOut() {
                        MainActivity.this.wasLaidOut(mSavedInstanceState);
                    }
                });
            }
        } else {
            // Without the dynamic menu the height is set directly: half-open when shown, otherwise
            // tab plus handle.
            if (isMenuShown()) {
                setMenuHeight(mMenuHeights[MenuState.OPEN_HALF.ordinal()]);
            } else {
                setMenuHeight(tabHeight + getMenuHandleHeight());
            }
            int count = layerFlipView.getChildCount();
            for (int idx = 0; idx < count; ++idx) {
                layerFlipView.getChildAt(idx).setOnClickListener(this);
            }
            ViewTreeObserver vto = mMenuContainer.getViewTreeObserver();
            if (vto != null) {
                vto.addOnGlobalLayoutListener(new OneShotLayoutListener(mMenuContainer) {
                    @Override
                    public void wasLaidOut() {
                        MainActivity.this.wasLaidOut(mSavedInstanceState);
                    }
                });
            }
        }

        // Keeps the browsing tabs drawn above the map and menu container.
        layerFlipView.bringToFront();

        FragmentManager fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(this);

        getWindow().setBackgroundDrawableResource(R.color.background_main);

        setUpSearchBar();

        // The pin used for manual location selection; toggleSelectLocation shows and reads it.
        mSelectLocationPin = (ImageView) findViewById(R.id.default_op_pin);

        // Traffic display follows the stored preferences and the congestion toggle from the start.
        showMapTraffic();

        // The loading view matches the restored menu fragment's state; isMenuShown guarantees that
        // fragment is non-null.
        setLoading(isMenuShown() && getMenuFragment().isLoading());
    }

    public boolean onMarkerClick(Incident incident) {

        if ((tripService != null && !tripService.getMode().allowInteraction()) || incident == null)
            return true;

        populateSelectedMarkerMenu(incident);
        showMenu(false);
        return true;
    }

    /**
     * An incident screen already on top is popped first, so the new one replaces it. List
     * fragments keep their stack, so back returns to the list; anything else resets to home.
     * Cameras open an image screen; other incidents open the detail screen, tagged with the
     * incident id.
     */
    private void populateSelectedMarkerMenu(Incident incident) {
        if (tripService != null && !tripService.getMode().allowInteraction())
            return;

        MenuFragment menuFragment = getMenuFragment();
        if (menuFragment instanceof ViewIncidentFragment) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            }
        } else if (!(menuFragment instanceof ListsIncidents) && !(menuFragment instanceof ListCarParksFragment)
                && !(menuFragment instanceof PlaceListFragment)) {
            MenuFragment.clearBackStack(getSupportFragmentManager(), false);
            showItem(R.id.ft_home, true);
        }

        if (incident instanceof Camera) {
            Camera camera = (Camera) incident;
            pushFragment(null, CameraImageFragment.newInstance(camera.name, camera.imageUrl, camera.coordinates),
                    CameraImageFragment.class.getName() + incident.getId());
        } else {
            pushFragment(null, ViewIncidentFragment.createInstance(incident),
                    ViewIncidentFragment.class.getName() + incident.getId());
        }
    }

    @Override
    public void onMyLocationChange(Location location) {

        if (tripService == null || tripService.getMode().allowInteraction())
            findViewById(R.id.map_my_location).setEnabled(true);

        getCellar().setUserLocation(location);

        updateTopFragmentUserLocation(location);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        afterSaveInstanceState = false;

        handleLaunch(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (map != null) {
            CameraPosition position = map.getCameraPosition();
            LatLng target = position.target;

            getCellar().getPreferences()
                    .edit()
                    .putFloat(FLOAT_LAT, (float) target.latitude)
                    .putFloat(FLOAT_LONG, (float) target.longitude)
                    .putFloat(FLOAT_ZOOM, position.zoom)
                    .commit();
        }

        if (mContentHandler != null) {
            mContentHandler.onPause();
        }
        // Locked on the activity, the same lock onServiceConnected holds, so the field and the
        // binding change together.
        synchronized (this) {
            if (tripService != null) {
                tripService = null;
                unbindService(this);
            }
        }

        if (mGoogleApiClient.isConnected()) {
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            boolean allowCalendar = false;
            boolean allowNotifications = false;
            for (int idx = 0; idx < permissions.length; ++idx) {
                if (permissions[idx].equals(Manifest.permission.READ_CALENDAR) &&
                        grantResults[idx] == PackageManager.PERMISSION_GRANTED) {
                    allowCalendar = true;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        permissions[idx].equals(Manifest.permission.POST_NOTIFICATIONS) &&
                        grantResults[idx] == PackageManager.PERMISSION_GRANTED) {
                    allowNotifications = true;
                }
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putBoolean(SHOW_CALENDAR_EVENTS, allowCalendar).apply();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PushReceiver pushReceiver = MoveCellar.getInstance(this, PushReceiver.class);
                pushReceiver.setPreferences(this, pushReceiver.getPreferences().setNotifications(allowNotifications));
            }
            if (allowCalendar) {
                showItem(R.id.ft_home, true,true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        isDriveMode();
        afterSaveInstanceState = false;

        if (mGoogleApiClient.isConnected()) {
            // Setup location callback
            startLocationRequests();
        }

        if (hasLayout) {
            mContentHandler.onResume();
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        while (!mQueuedFragments.isEmpty()) {
            QueuedFragmentPush push = mQueuedFragments.poll();

            if (push != null) {
                pushFragment(push.sourceFragment, push.fragmentToPush, push.transactionTag);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putString(CLASS_LAST_FRAGMENT, lastFragment);
            outState.putBoolean(BOOL_MENU_OPEN, isMenuShown());
        }
        afterSaveInstanceState = true;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (TripService.class.getName().equals(name.getClassName())) {

            if (service instanceof TripService.TripServiceBinder) {

                synchronized (this) {
                    tripService = ((TripService.TripServiceBinder) service).getService();

                    if (onConnection != null) {
                        onConnection.onTripConnection(tripService);
                        onConnection = null;
                    }

                    TTSHelper tts = getCellar().getInstance(TTSHelper.class);
                    tts.checkAvailability(this);

                    if (tripService != null) {
                        setDriveModeGUI(true, tripService.getMode());
                    }

                    MenuFragment menuFragment = getMenuFragment();

                    if ((menuFragment instanceof DriveFragment) && !((DriveFragment) menuFragment).isResults()) {
                        ((DriveFragment) menuFragment).onSummaryUpdated(this, tripService.getSummary());
                    }
                }
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (TripService.class.getName().equals(name.getClassName())) {
            synchronized (this) {
                if (tripService != null) {
                    if (hasLayout) {
                        setDriveModeGUI(false, null);
                    }
                    tripService = null;
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        mGoogleApiClient.connect();

        FirebaseDatabase.getInstance().goOnline();
    }

    @Override
    protected void onStop() {
        FirebaseDatabase.getInstance().goOffline();
        mGoogleApiClient.disconnect();

        super.onStop();
    }

    public void provideFeedback() {
        // The progress dialog is dismissed here on failure, or in onActivityResult once the survey
        // returns.
        mProgressDialog = ProgressDialog.show(this, "", getString(R.string.about_preparing_to_give_feedback), true);
        if (NetworkUtil.isNetworkConnected(this)) {
            try {
                // Starts the survey screen under PROVIDE_FEEDBACK_REQUEST_CODE; any exception is
                // logged and shown as a toast.
                mSurveyMonkey.startSMFeedbackActivityForResult(this, PROVIDE_FEEDBACK_REQUEST_CODE, "SURVEY_HASH_PLACEHOLDER");
            } catch (Exception e) {
                Log.e(TAG, "Exception trying to start SurveyMonkey FeedbackActivity" + e.getMessage(), e);
                mProgressDialog.dismiss();
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            mProgressDialog.dismiss();
            Toast.makeText(getApplicationContext(), getString(R.string.about_device_not_online), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Hides the menu and brings the whole-screen container to the front before replacing its
     * content. The entry is added to the back stack with no name, so back closes it.
     */
    public void pushWholeScreenFragment(Fragment fragment, String tag) {
        hideMenu();
        findViewById(R.id.overlay_container_whole).bringToFront();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(
                R.anim.slide_in_left,
                R.anim.down_from_top,
                R.anim.up_from_bottom,
                R.anim.slide_out_right
        )
                .replace(R.id.overlay_container_whole, fragment, tag)
                .addToBackStack(null)
                .commit();
    }

    public void setBackBtnVisibility(boolean visible) {
        if (mBackButton != null) {
            mBackButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * When set, showMapTraffic turns traffic off regardless of the preferences.
     */
    private boolean mForceDisableTraffic = false;

    /**
     * Takes effect at once when the map exists; clearing the flag re-applies the preference-based
     * traffic state.
     */
    public void setForceDisableTraffic(boolean forceDisable) {
        mForceDisableTraffic = forceDisable;
        if (map != null) {
            if (forceDisable) {
                map.setTrafficEnabled(false);
            } else {
                showMapTraffic();
            }
        }
    }

    /**
     * Notifies the registered listener, if any, with the new image, which may be null.
     */
    public void setImageSelectedForReport(Bitmap mImageSelectedForReport) {
        this.mImageSelectedForReport = mImageSelectedForReport;

        if (mReportImageChangedListener != null) {
            mReportImageChangedListener.onReportImageChanged(mImageSelectedForReport);
        }
    }

    public void setReportImageChangedListener(ReportImageChangedListener listener) {
        mReportImageChangedListener = listener;
    }

    @Override
    public void setLoading(boolean isLoading) {
        View loader = findViewById(R.id.loading_wrapper);
        if (loader != null) {
            loader.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setMapContent(Displayable content, boolean forceUpdate) {
        if (hasLayout) {
            if (content != null) {
                if (forceUpdate || !content.equals(displayedContent)) {
                    displayedContent = content;
                    if (map != null) {
                        clearMapContent();
                        float userBearingWhenDisplayed =
                                (compassBearingFollow && isDriveMode() && getCellar().getUserLocation() != null) ?
                                        getCellar().getUserLocation().getBearing() : 0;

                        content.addToMapWithBearing(this, map, geoJsonLayer, userBearingWhenDisplayed);
                        // Filters are applied after drawing, so markers of hidden layers are
                        // hidden at once.
                        applyMapContentFilter();
                    }
                }
            } else {
                clearMapContent();
                displayedContent = null;
            }
        }
    }

    public void setMapMiddlePinVisibility(boolean isVisible) {
        // Does nothing before onMapReady has found the pin view.
        if (mSelectLocationPin != null) {
            mSelectLocationPin.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    public void setMapOnCameraIdleListener(com.google.android.gms.maps.GoogleMap.OnCameraIdleListener listener) {
        // Ignored before the map exists, so callers must set it again after onMapReady.
        if (null != map) {
            map.setOnCameraIdleListener(listener);
        }
    }

    @Override
    public void applyMapContentFilter() {
        if (displayedContent instanceof IncidentCollection) {
            displayIncidentCollection((IncidentCollection) displayedContent);
        } else if (displayedContent instanceof DisplayableCollection<?>) {
            DisplayableCollection<Displayable> collections = (DisplayableCollection<Displayable>) displayedContent;
            for (Displayable displayable : collections) {
                if (displayable instanceof IncidentCollection) {
                    displayIncidentCollection((IncidentCollection) displayable);
                }
            }
        }
    }

    private void displayIncidentCollection(IncidentCollection collection) {
        // Markers are refreshed before the filter runs, so newly added incidents are filtered too.
        collection.updateIncidentsOnMap(this, map);
        collection.applyFilter(getCurrentFilters(), map);

        // If the displayed fragment is for an incident, and that incident is now filtered, go back
        MenuFragment view = getMenuFragment();
        if (view instanceof ViewIncidentFragment) {
            Incident incident = ((ViewIncidentFragment) view).getIncident();
            if (incident != null && !incident.isVisible()) {
                onBackPressed();
            }
        }
    }

    /**
     * Layout is requested only when the height really changes, which keeps animation frames from
     * re-laying out needlessly.
     */
    public void setMenuHeight(int height) {
        ViewGroup.LayoutParams params = mMenuContainer.getLayoutParams();
        if (params.height != height) {
            params.height = height;
            mMenuContainer.setLayoutParams(params);
            mMenuContainer.requestLayout();
        }
    }

    /**
     * Needs both the build-time switch and the stored flag, which defaults to false until
     * onRequestPermissionsResult grants calendar access.
     */
    public boolean showCalendarEvents() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return Config.ALLOW_CALENDAR && prefs.getBoolean(SHOW_CALENDAR_EVENTS, false);
    }

    public void showDefaultMapContent() {
        // The content handler decides whether the displayed content needs refreshing.
        if (mContentHandler != null) {
            mContentHandler.refreshMapContentIfNecessary(displayedContent);
        }
    }

    @Override
    public void showMapTraffic() {
        if (mForceDisableTraffic) {
            map.setTrafficEnabled(false);
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean configEnabled = prefs.getBoolean("show_google_traffic", true);
        boolean userEnabled = isLayerVisible(3);
        map.setTrafficEnabled(configEnabled && userEnabled);
    }

    public void showMenu(boolean resetBackStack) {
        // Optionally resets the back stack, checks the last tab, and creates the last tab fragment
        // only if the overlay is empty. It then opens the menu to half height.
        hideKeyboard();
        FragmentManager fm = getSupportFragmentManager();
        if (resetBackStack) {
            MenuFragment.clearBackStack(fm, false);
        }
        Fragment f = fm.findFragmentById(R.id.overlay_container);

        selectTab(lastFragment);

        if (f == null) {
            fm.beginTransaction().replace(R.id.overlay_container, newFragment(lastFragment)).commit();
        }

        if (Config.DYNAMIC_MENU) {
            setTargetMenuHeight(mMenuContainer, MenuState.OPEN_HALF.getMenuHeight(), null);
        } else {
            setMenuHeight(mMenuHeights[MenuState.OPEN_HALF.ordinal()]);
        }
        menuShown = true;
    }

    /**
     * Picks the state whose height is closest to the current height. For example, at 1000 px with
     * heights 40, 895 and 1590 the differences are 960, 105 and 590, so OPEN_HALF wins. Ties keep
     * the earlier state, since the comparison is strict.
     */
    public void snapMenuToNearestValidHeight() {
        float menuHeight = mMenuContainer.getHeight();
        MenuState closestMatch = null;
        float closestDifference = Float.MAX_VALUE;

        for (int idx = 0; idx < MenuState.values().length; ++idx) {
            MenuState testHeight = MenuState.values()[idx];
            float difference = Math.abs(menuHeight - testHeight.getMenuHeight());
            if (closestMatch == null || difference < closestDifference) {
                closestMatch = testHeight;
                closestDifference = difference;
            }
        }

        // Snapping to CLOSED marks the menu hidden; either open state marks it shown.
        menuShown = !closestMatch.equals(MenuState.CLOSED);

        setTargetMenuHeight(mMenuContainer, closestMatch.getMenuHeight(), null);
    }

    @Override
    public synchronized LatLng toggleSelectLocation(boolean origin) {

        LatLng target;

        if (mSelectLocationPin.getVisibility() != View.VISIBLE) {
            setMapMiddlePinVisibility(true);
            MapMiddlePinUtil.positionMiddlePin(this, mSelectLocationPin);
            return null;
        } else {
            target = MapMiddlePinUtil.getSelectedLatLng(this);
        }

        // If no point can be read, the pin stays visible and nothing is selected.
        if (target == null)
            return null;

        setMapMiddlePinVisibility(false);
        MenuFragment menuFragment = getMenuFragment();

        if (menuFragment != null)
            menuFragment.onMapLocationSelected(target);


        MarkerOptions markerWaypoint = new MarkerOptions()
                .position(target)
                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.ic_location_pin_mid))
                .anchor(0.5f, 1.f);
        Marker mCurrentSelectedWaypoint = map.addMarker(markerWaypoint);
        if (origin) {
            if (mSelectedOriginPosition != null)
                mSelectedOriginPosition.remove();
            mSelectedOriginPosition = mCurrentSelectedWaypoint;
        } else {
            if (mSelectedDestinationPosition != null)
                mSelectedDestinationPosition.remove();
            mSelectedDestinationPosition = mCurrentSelectedWaypoint;
        }
        return target;
    }

    private Marker mSelectedOriginPosition;
    private Marker mSelectedDestinationPosition;

    /**
     * Removes both manual selection markers from the map if they exist.
     */
    public void clearManualLocationSelectionPins() {
        if (mSelectedOriginPosition != null) {
            mSelectedOriginPosition.remove();
        }
        if (mSelectedDestinationPosition != null) {
            mSelectedDestinationPosition.remove();
        }
    }

    @Override
    public synchronized void clearSelectLocation() {
    }

    public void displayRouteIncidentsCollection(IncidentCollection routeIncidents) {
        // Route incidents are merged with the displayed incidents of every enabled type. They are
        // then shown with every filter on, so the layer toggles never hide them.
        Collection<Incident> routeIncidentsToDisplay = new ArrayList<Incident>(0);
        // Only types whose layer is enabled are merged in.
        List<String> filterTypes = getCurrentFilterTypes();

        for (String type : filterTypes) {
            IncidentCollection existingIncidents = (IncidentCollection) displayedContent;
            if (displayedContent != null) {
                routeIncidentsToDisplay.addAll(existingIncidents.getIncidentsForMap(type));
            }
        }

        routeIncidents.addAll(routeIncidentsToDisplay);
        routeIncidents.updateIncidentsOnMap(this, map);
        // One true per entry of visibleLayerProperties, so the route view shows every merged
        // incident.
        routeIncidents.applyFilter(new boolean[]{true, true, true, true, true, true}, map);
    }

    /**
     * Returns the FILTER_TYPES names of enabled layers. For example, with only cameras off, the
     * other five type names are returned.
     */
    private ArrayList<String> getCurrentFilterTypes() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ArrayList<String> currentFilters = new ArrayList<>();

        for (int idx = 0; idx < visibleLayerProperties.length; ++idx) {
            if (prefs.getBoolean(visibleLayerProperties[idx], true)) {
                // FILTER_TYPES lists its types in the same order as visibleLayerProperties.
                currentFilters.add(GroupingCollectionPredicateFactory.FILTER_TYPES[idx].toString());
            }
        }
        return currentFilters;
    }

    private int getMenuHandleHeight() {
        return (int) getResources().getDimension(R.dimen.dynamic_menu_handle_height);
    }

    /**
     * Screen height less tab and status bars, computed in onMapReady.
     */
    private int mDisplayHeight;
    private Bundle mSavedInstanceState;

    private final Runnable testCode = null;
    private ImageView mSelectLocationPin;
    private AlertDialog citsAlertDialog = null;
    private boolean compassBearingFollow;
    private View mMenuContainer;

    /**
     * Fed by the Firebase child listener and the initial sync thread; initFirebase subscribes the
     * batching pipeline to it.
     */
    private PublishSubject<Bottle> mRefreshContent = PublishSubject.create();
    /**
     * Written from the sync thread and read on other threads, hence volatile; it is null until
     * listeners start and after onDestroy.
     */
    private volatile com.google.firebase.database.ChildEventListener firebaseChildListener;
    /**
     * Points at "production/channels/incidents"; built when the activity object is constructed,
     * before onCreate.
     */
    private final DatabaseReference firebaseDatabaseReference = getFirebaseReference().child("channels/incidents");
    private static final String SHOW_CALENDAR_EVENTS = "show_calendar_events";

    /**
     * Pushes waiting for the activity to resume, drained in onResumeFragments.
     */
    private final Queue<QueuedFragmentPush> mQueuedFragments = new LinkedList<>();

    /**
     * Applies any saved state for that class; for non-tab classes none is stored, so the fragment
     * starts fresh.
     */
    private Fragment newFragment(String className) {
        Fragment fragment = Fragment.instantiate(this, className);
        fragment.setInitialSavedState(states.get(className));
        return fragment;
    }

    /**
     * Checks only the tab whose id matches and unchecks the rest. Names not in TAB_LOOKUP leave
     * the tabs unchanged.
     */
    private void selectTab(String className) {
        Integer tabId = TAB_LOOKUP.get(className);
        ViewGroup tabs = (ViewGroup) findViewById(R.id.flip_view_browsing);
        if (tabs != null && tabId != null) {
            int count = tabs.getChildCount();
            for (int idx = 0; idx < count; ++idx) {
                View child = tabs.getChildAt(idx);
                if (child instanceof Checkable) {
                    ((Checkable) child).setChecked(child.getId() == tabId);
                }
            }
        }
    }

    /**
     * Keeps a real fix if one exists; only an unknown location becomes the default.
     */
    private void setLocationWhenDisconnected() {
        if (mCurrentLocation == null) {
            mCurrentLocation = DEFAULT_LOCATION;
        }
    }

    /**
     * Opening through the toggle always resets the back stack, so the menu opens at its root.
     */
    private void toggleMenu() {
        if (isMenuShown()) {
            hideMenu();
        } else {
            showMenu(true);
        }
    }

    /**
     * Passes the fix only to a menu fragment that implements LocationUpdateListener.
     */
    private void updateTopFragmentUserLocation(Location location) {
        Fragment frag = getMenuFragment();
        if (frag instanceof LocationUpdateListener) {
            LocationUpdateListener updater = (LocationUpdateListener) frag;
            updater.updateLocation(location);
        }
    }

    private void updateCurrentLocation() {
        // Make no location request if the right permissions aren't granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A null last location means no fix is cached, so the default location is used instead.
        fusedLocationProviderClient.getLastLocation().addOnCompleteListener(task -> {
            Location location = task.getResult();
            if (location == null) {
                setLocationWhenDisconnected();
            } else {
                mCurrentLocation = new LatLng(location.getLatitude(), location.getLongitude());
            }
        });
    }

    /**
     * Asks for a last-known fix first, so mCurrentLocation has a value before updates arrive.
     * PRIORITY_NO_POWER only delivers fixes that other requests produce, so this adds no battery
     * cost of its own. Callbacks run on the calling thread's looper.
     */
    private void startLocationRequests() {
        updateCurrentLocation();

        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                                                  Manifest.permission.ACCESS_COARSE_LOCATION
                                                 ) != PackageManager.PERMISSION_GRANTED
        ) {
            return;
        }

        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }

    /**
     * Switches the overlay to the tab fragment named by tag, defaulting to lastFragment. The back
     * stack is cleared first unless drive settings are on it. The current tab's state is saved,
     * and a new fragment is committed only when needed. Skipped after state is saved.
     */
    private void switchMenuFragment(String tag, boolean animate, boolean pushBack) {

        if (afterSaveInstanceState)
            return;

        menuShown = true;
        if (tag == null) {
            tag = lastFragment;
        }

        FragmentManager fm = getSupportFragmentManager();
        fm.executePendingTransactions();
        Fragment currentFragment = fm.findFragmentById(R.id.overlay_container);

        int animId;

        hideKeyboard();
        // With a back stack, screens are cleared with no exit animation; otherwise the old tab
        // slides out downward.
        if (fm.getBackStackEntryCount() > 0) {

            if (fm.findFragmentByTag("DriveModeSettingsFragment") == null)
                MenuFragment.clearBackStack(fm, true);

            currentFragment = fm.findFragmentById(R.id.overlay_container);
            animId = 0;
        } else {
            animId = R.anim.down_from_top;
        }

        // Saves the outgoing tab's state so switching back restores it.
        if (currentFragment != null && currentFragment.getClass().getName().equals(lastFragment)) {
            String className = currentFragment.getClass().getName();
            if (TAB_LOOKUP.containsKey(className) && className.equals(lastFragment))
                states.put(className, fm.saveFragmentInstanceState(currentFragment));
        }

        // Replaces only when forced, when the overlay is empty, or when the tab changes. For
        // example, tapping home while home shows only resizes the menu.
        if (pushBack || (currentFragment == null || !tag.equals(lastFragment))) {
            Fragment destination = newFragment(tag);
            getCellar().getInstance(Analytics.class).recordScreen(destination);

            fm.beginTransaction()
                    .setCustomAnimations(R.anim.up_from_bottom, animId, R.anim.up_from_bottom, animId)
                    .replace(R.id.overlay_container, destination)
                    .commit();

            lastFragment = tag;

            selectTab(tag);
        }

        // Opens the menu to half height only when animation is requested and the container exists.
        if (animate && mMenuContainer != null) {
            if (Config.DYNAMIC_MENU) {
                setTargetMenuHeight(mMenuContainer, MenuState.OPEN_HALF.getMenuHeight(), null);
            } else {
                setMenuHeight(MenuState.OPEN_HALF.getMenuHeight());
            }
        }

        // The loading view follows the new menu fragment; isMenuShown guarantees it exists here.
        setLoading(isMenuShown() && getMenuFragment().isLoading());
    }

    /**
     * Moves the camera to the user at zoom 16 and tilt 10, with the user's bearing while following
     * or north otherwise. Without a location it does nothing, and a failure before the map exists
     * is logged.
     */
    private void setMapBearing() {
        Location usrLocation = getCellar().getUserLocation();
        if (usrLocation == null) {
            return;
        }
        float bearingAngle = compassBearingFollow ? usrLocation.getBearing() : 0;
        LatLng newCenter = new LatLng(usrLocation.getLatitude(), usrLocation.getLongitude());
        try {
            CameraPosition cameraPosition = new CameraPosition(
                    newCenter,
                    16,
                    10,
                    bearingAngle
            );
            map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
        } catch (NullPointerException e) {
            Log.e(TAG, "Could not animate camera to bearing: " + e.getMessage(), e);
        }
    }

    /**
     * Animates the menu height from its current height to the target, setting the exact target on
     * end or cancel, and returns true when an animation starts.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private boolean setTargetMenuHeight(View menuBar, float targetHeight,
                                        Animator.AnimatorListener listener) {
        if (Math.abs(menuBar.getTranslationY() - targetHeight) > 0.1) {
            ValueAnimator anim = ValueAnimator.ofFloat(menuBar.getHeight(), targetHeight);
            // Each frame truncates the animated float to whole pixels before applying it.
            anim.addUpdateListener(animation -> setMenuHeight(((Float) animation.getAnimatedValue()).intValue()));
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    setMenuHeight((int) targetHeight);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    setMenuHeight((int) targetHeight);
                }

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            anim.start();
            return true;
        } else {
            menuBar.setTranslationY(targetHeight);
        }
        return false;
    }

    /**
     * Wires the back button and the place search. Autocomplete is fullscreen, biased to the state
     * bounds and limited to Australia, and returns id, name and address. If setup throws, the
     * search box gets no click handler. The loading overlay is hidden either way.
     */
    private void setUpSearchBar() {
        mBackButton = findViewById(R.id.back_btn);
        mBackButton.setVisibility(View.GONE);
        mBackButton.setOnClickListener(view -> onBackPressed());

        View searchLayout = findViewById(R.id.search_layout);
        searchLayout.bringToFront();
        searchLayout.invalidate();

        try {
            Places.initialize(getApplicationContext(), getString(R.string.google_maps_key));

            List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS);
            mPlacesClient = Places.createClient(this);

            Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                    .setLocationBias(PlacesConstants.QLDBounds)
                    .setCountry("au")
                    .build(this);
            findViewById(R.id.search_layout_text_view).setOnClickListener(view -> startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE));
        } catch (Exception e) {
            Log.e(TAG, "Exception in setting up places intent: " + e.getMessage(), e);
        }

        findViewById(R.id.activity_loading).setVisibility(View.GONE);
    }

    /**
     * Returns true when the action was handled, so wasLaidOut can replace the intent and not
     * handle it again. Unknown actions, a missing action, and tab URIs naming non-tab classes
     * return false.
     */
    private boolean handleLaunch(Intent intent) {
        String action = intent.getAction();
        if (action == null)
            return false;
        switch (action) {
            case LAUNCH_ACTION_DISCARD:
                showItem(R.id.ft_drive, false);
                setDriveMode(false);
                return true;
            case LAUNCH_ACTION_CITS:
                synchronized (this) {
                    Bundle extras = intent.getExtras();
                    HashMap value = (HashMap) extras.get(Incident.class.getName());
                    CitsAlert citsAlert = (CitsAlert) intent.getSerializableExtra("alertLevel");
                    float distanceToIncident = intent.getFloatExtra("distanceToIncident", 0);
                    // The dialog is updated only when the level is not None and incident data came
                    // with the intent. The else branch, reached for level None or for missing data
                    // while a dialog is showing, dismisses any dialog.
                    if (((value != null) || (citsAlertDialog == null) || (!citsAlertDialog.isShowing())) && (citsAlert != CitsAlert.None)) {
                        if (value != null) {
                            boolean rightTurn = false;
                            // The dialog is created once and reused for later alerts, anchored to
                            // the bottom of the screen.
                            if (null == citsAlertDialog) {
                                View alertView = getLayoutInflater().inflate(R.layout.incident_cits_alert, null);
                                citsAlertDialog = (new com.google.android.material.dialog.MaterialAlertDialogBuilder(this, R.style.CitsAlertDialogTheme)).setView(alertView).create();
                                citsAlertDialog.getWindow().setGravity(Gravity.BOTTOM);
                            }
                            // Shown before the lookups, because the dialog's content views are
                            // installed when it is first shown.
                            citsAlertDialog.show();
                            ImageView icon = (ImageView) citsAlertDialog.findViewById(R.id.alert_icon);
                            TextView title = (TextView) citsAlertDialog.findViewById(R.id.alert_title);
                            // A direction change containing "Right" picks the right-turn icon and
                            // title; otherwise the left form is used.
                            if (value.get("initial_dirn_change") != null) {
                                String dirn = (String) value.get("initial_dirn_change");
                                rightTurn = dirn.contains("Right");
                            }
                            Pair<Integer, Integer> iconAndTitle = citsAlert.iconAndTitle(rightTurn);
                            icon.setImageResource(iconAndTitle.first);
                            title.setText(iconAndTitle.second);
                            setupAlertView(citsAlertDialog, citsAlert, distanceToIncident);
                        }
                    } else {
                        Log.e(TAG, "Received a CITS alert launch action with no incident information");
                        if (citsAlertDialog != null) {
                            citsAlertDialog.dismiss();
                        }
                    }
                }
                return true;
            case LAUNCH_ACTION_WARN_IDLE:
                pushFragment(null, MoveIdleFragment.class);
                return true;
            case LAUNCH_ACTION_DISMISS_CITS:
                synchronized (this) {
                    if (citsAlertDialog != null && citsAlertDialog.isShowing()) {
                        citsAlertDialog.dismiss();
                    }
                }
                return true;
            case LAUNCH_ACTION_NOTIFICATIONS:
                // Notifications are ignored while in drive mode
                if (!isDriveMode()) {
                    String[] pushIds = intent.getStringArrayExtra(EXTRA_STRINGS_NOTIFICATIONS);
                    if (pushIds != null && pushIds.length > 0) {
                        showItem(R.id.ft_home, true);
                        if (pushIds.length == 1) {
                            pushFragment(null, ViewIncidentFragment.createInstance(pushIds[0]), ViewIncidentFragment.class.getName() + pushIds[0]);
                        } else {
                            pushFragment(null, NotificationIncidentFragment.createInstance(pushIds), NotificationIncidentFragment.class.getSimpleName());
                        }
                    }
                }
                return true;
            case LAUNCH_ACTION_END:
                // With no bound service, leaving drive mode waits until the service connects, for
                // example through the rebinding done by isDriveMode in onResume.
                if (tripService != null) {
                    setDriveMode(false);
                } else {
                    onConnection = new OnTripConnectionListener() {
                        @Override
                        public void onTripConnection(TripService tripService) {
                            setDriveMode(false);
                        }
                    };
                }
                return true;
            case LAUNCH_ACTION_TAB:
                Uri data = intent.getData();
                // The scheme-specific part of the data URI must be a tab's class name. For
                // example, "tab:au.gov.priravex.tmr.traffic.fragments.HomeFragment" yields the
                // HomeFragment class name. Other values fall through and return false.
                String className = data.getSchemeSpecificPart();
                // The tab opens and drive mode ends, so a tab launch always lands in browse mode.
                if (TAB_LOOKUP.containsKey(className)) {
                    switchMenuFragment(className, true, false);
                    setDriveMode(false);
                    return true;
                }
                break;
        }
        return false;
    }

    private boolean isDriveModeMute() {
        // Defaults to unmuted when the preference has never been set.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("drive_mode_mute", false);
    }

    /**
     * Sets the text and its colour, and draws the background border 4 px wide in the stroke
     * colour.
     */
    private static void setupAlertViewDetails(TextView view, GradientDrawable gradient, String alertTitle,
                                              int textColour, int strokeColour) {
        view.setText(alertTitle);
        view.setTextColor(textColour);
        gradient.setStroke(4, strokeColour);
    }

    /**
     * Chooses the subtitle text and colours from the alert level. The grouped level-one alerts
     * include the formatted distance; the other levels use fixed text or their own strings. Levels
     * not listed, and a missing subtitle view, leave the dialog as it is.
     */
    private void setupAlertView(AlertDialog dialog, CitsAlert citsAlert, float distanceTo) {
        TextView title = (TextView) dialog.findViewById(R.id.alert_sub_title);

        RelativeLayout relativeLayout = (RelativeLayout) dialog.findViewById(R.id.alert_relative_layout);
        GradientDrawable drawable = (GradientDrawable)relativeLayout.getBackground();

        String stringDistance = SpeedUtils.formattedDistance(distanceTo);

        if (title != null) {
            switch (citsAlert) {
                case CurveWarning1:
                case OvertakingLane1:
                case SchoolZone1:
                case Roadworks1:
                case IntersectionApproach1:
                case Congestion1:
                case Hazard:
                case FloodedRoad:
                case Crash:
                case SpecialEvent:
                case RestArea1:
                    setupAlertViewDetails(title, drawable, getString(R.string.incident_cits_alert_text_level_1, stringDistance),
                            getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.cits_level_1_color));
                    break;
                case Roadworks2:
                    setupAlertViewDetails(title, drawable, getString(R.string.incident_cits_alert_text_roadworks_level_2),
                            getResources().getColor(R.color.cits_level_2_color), getResources().getColor(R.color.cits_level_3_color));
                    break;
                case CurveWarning2:
                case SchoolZone2:
                case Roadworks3:
                case IntersectionApproach2:
                    setupAlertViewDetails(title, drawable, getString(R.string.incident_cits_alert_text_level_2),
                            getResources().getColor(R.color.cits_level_2_color), getResources().getColor(R.color.cits_level_3_color));
                    break;
                case OvertakingLane2:
                    setupAlertViewDetails(title, drawable, getString(R.string.incident_cits_alert_text_level_1, stringDistance),
                            getResources().getColor(R.color.cits_level_2_color), getResources().getColor(R.color.cits_level_3_color));
                    break;
                case Congestion2:
                    setupAlertViewDetails(title, drawable, getString(R.string.incident_cits_alert_text_congestion_level_2),
                            getResources().getColor(R.color.cits_level_2_color), getResources().getColor(R.color.cits_level_2_color));
                    break;
                case RestArea2:
                    setupAlertViewDetails(title, drawable, getString(R.string.incident_cits_alert_text_rest_area_level_2),
                            getResources().getColor(R.color.cits_level_2_color), getResources().getColor(R.color.cits_level_3_color));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs once after the menu container's first layout. It sets hasLayout, then either restores
     * the drive GUI with the trips tab or resumes content loading. It redraws any content set
     * before layout and restores a pending location selection. It consumes the launch intent and
     * centres on the user.
     */
    void wasLaidOut(Bundle savedInstanceState) {
        if (afterSaveInstanceState)
            return;

        hasLayout = true;

        if (isDriveMode()) {
            lastFragment = TripsFragment.class.getName();
            setDriveModeGUI(true, tripService == null ? null : tripService.getMode());
        } else {
            mContentHandler.onResume();
        }

        MenuFragment menuFragment = getMenuFragment();
        if (isMenuShown()) {
            menuFragment.wasLaidOut();
            setLoading(menuFragment.isLoading());
            selectTab(lastFragment);
        }

        if (displayedContent != null) {
            clearMapContent();
            displayedContent.addToMap(this, map, geoJsonLayer);
            applyMapContentFilter();
        }

        if (savedInstanceState != null && savedInstanceState.getBoolean(BOOL_SELECTING_ITEM)) {
            toggleSelectLocation(true);
        }

        // Consume the launch intent so it isn't handled again
        if (handleLaunch(getIntent())) {
            // The handled intent is swapped for a plain one, so a later wasLaidOut, such as after
            // recreation, does not repeat the action.
            setIntent(new Intent(this, MainActivity.class));
        }

        goToUserLocation();
    }

    /**
     * Menu heights by state; the pixel values come from mMenuHeights, filled in onMapReady.
     */
    public enum MenuState {

        CLOSED,
        OPEN_HALF,
        OPEN_FULL;

        public int getMenuHeight() {
            return mMenuHeights == null ? OPEN_HALF.ordinal() : mMenuHeights[ordinal()];
        }
    }

    /**
     * Receives the report image each time setImageSelectedForReport changes it.
     */
    public interface ReportImageChangedListener {
        void onReportImageChanged(Bitmap imageReport);
    }

    /**
     * Callback run once with the bound service, then cleared in onServiceConnected.
     */
    private interface OnTripConnectionListener {
        void onTripConnection(TripService tripService);
    }

    /**
     * Always false below Android 13, where notification permission is not requested at runtime.
     */
    private boolean shouldShowNotificationsPermissionRationale() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return false;
        }
        return ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * True below Android 13, and on later versions while notification permission is not granted.
     */
    private boolean shouldNotificationPermissions() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
    }
}
