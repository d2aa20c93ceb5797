package au.gov.priravex.tmr.traffic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import au.gov.priravex.tmr.traffic.fragments.MenuFragment;
import au.gov.priravex.tmr.traffic.menu.items.MenuItem;

import com.google.android.gms.maps.model.Marker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import host.HostCalendar;
import host.PlayServicesHost;
import host.RecordingMap;
import host.ReplacementServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of a start, for tests that extend it: the replacement server with the data
 * folder src/test/resources/start-data (copied to a fresh folder), FirebaseApp, the Play services
 * host shadows, a device location, and a user who grants the permissions asked for and goes
 * through onboarding. {@link #startAtHome()} launches MainActivity from its launcher Intent and
 * returns it resumed on the Home tab with onMapReady run. A job test extends this class (which
 * carries the runner and the shadows), calls startAtHome(), then clickRow / clickView, and reads
 * rows(), top(), map() and server(); settle() and idleUntil() wait for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesHost.Availability.class, PlayServicesHost.MapFragment.class, PlayServicesHost.ApiClientBuilder.class,
        PlayServicesHost.FusedLocation.class, PlayServicesHost.Messaging.class})
public abstract class AppHost {
    /** Where the device is: Brisbane City. */
    public static final double LATITUDE = -27.4698, LONGITUDE = 153.0251;
    private static final String[] DATA = {"channels/incidents.json", "cameras.json"};
    private static final long TIMEOUT_MS = 20000;

    private static ReplacementServer server;
    private static MainActivity main;

    /** Starts the app as a first-time user does and stops on the Home tab with the map ready. */
    public static MainActivity startAtHome() throws Exception {
        return startAtHome(true);
    }

    /** As startAtHome(), where the device has a location fix or, with GPS on, none yet. */
    public static MainActivity startAtHome(boolean located) throws Exception {
        server = startServer();
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app);
        FirebaseAuth.getInstance().signOut(); // a fresh install has no signed-in user
        HostCalendar.install();
        if (located) {
            setLocation(LATITUDE, LONGITUDE);
        } else {
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = launch(launch);
        while (!(activity instanceof MainActivity) || activity.isFinishing()) {
            if (activity instanceof OnboardActivity) {
                onboard((OnboardActivity) activity);
            } else if (activity instanceof RequestLocationPermissionActivity) {
                grant(activity, (AlertDialog) ShadowDialog.getLatestDialog());
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                throw new AssertionError("The start stopped at " + activity);
            }
            activity = launch(next);
        }
        main = (MainActivity) activity;
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        if (asked != null) {
            answer(main, asked);
        }
        idleUntil(() -> main.getMap() != null && main.getMenuFragment() != null, "onMapReady and the Home tab");
        if (located) {
            // the device goes on reporting where it is, now to the map's my-location layer too
            setLocation(LATITUDE, LONGITUDE);
            idleUntil(() -> main.getCellar().getUserLocation() != null, "the map's first location fix");
        }
        settle();
        return main;
    }

    /** The record of what the app drew on the map. */
    public static RecordingMap map() {
        return RecordingMap.of(main.getMap());
    }

    /** The marker whose title or snippet is this text, or null. */
    public static Marker marker(String text) {
        for (Marker m : map().markers()) {
            if (text.equals(m.getTitle()) || text.equals(m.getSnippet())) {
                return m;
            }
        }
        return null;
    }

    /** A document's fields from name, value pairs. */
    public static Map<String, Object> fields(Object... fields) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            map.put((String) fields[i], fields[i + 1]);
        }
        return map;
    }

    public static ReplacementServer server() {
        return server;
    }

    /** Sets where the device is, as its location provider reports it. */
    public static void setLocation(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
        idle();
    }

    /** Delivers an intent to the running MainActivity, marshalled as the system does. */
    public static void newIntent(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        main.onNewIntent(Intent.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        settle();
    }

    /** The fragment on top of the bottom panel. */
    public static Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.overlay_container);
    }

    /** The menu fragment on top of the bottom panel, or null when the top one is no menu. */
    public static MenuFragment menu() {
        return main.getMenuFragment();
    }

    /** Clicks a view of the main screen (a tab, a map button, a view of the top fragment), then lets the app settle. */
    public static void clickView(int id) {
        click(main, id);
        settle();
    }

    /** The texts of each row of the top menu, one string a row. */
    public static List<String> rows() {
        ListView list = menu().getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder text = new StringBuilder();
            texts(list.getAdapter().getView(i, null, list), text);
            rows.add(text.toString().trim());
        }
        return rows;
    }

    /** Clicks the row of the top menu whose menu item has this id, then lets the app settle. */
    public static void clickRow(int id) {
        ListView list = menu().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MenuItem && ((MenuItem) item).getId() == id) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("No row " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id) + " in " + rows());
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run, its clock keeping pace with real time, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            step();
        }
    }

    /** Lets background (Schedulers.io) work and the main looper run until the main looper stays idle for a while. */
    public static void settle() {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        int quiet = 0;
        while (quiet < 15 && System.currentTimeMillis() < end) {
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            step();
        }
    }

    private static void step() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static ReplacementServer startServer() throws Exception {
        File dir = Files.createTempDirectory("start-data").toFile();
        for (String name : DATA) {
            File file = new File(dir, name);
            file.getParentFile().mkdirs();
            try (InputStream in = AppHost.class.getClassLoader().getResourceAsStream("start-data/" + name)) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return ReplacementServer.start(dir);
    }

    /** Creates the activity as the system does: one that finishes in onCreate is destroyed without being shown. */
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        if (controller.get().isFinishing()) {
            controller.destroy();
        } else {
            controller.start().postCreate(null).resume().visible();
        }
        idle();
        return controller.get();
    }

    /** Terms, the anonymous-data choice, each walkthrough page, then close, by clicking the app's views. */
    private static void onboard(OnboardActivity activity) {
        click(activity, R.id.terms);
        Dialog terms = ShadowDialog.getLatestDialog();
        ((AlertDialog) terms).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        CharSequence label = ((CheckBox) activity.findViewById(R.id.checkbox_swiss)).getText();
        if (!activity.getString(R.string.label_share_anonymous_data).equals(label.toString())) {
            throw new AssertionError("The data-sharing check box says: " + label);
        }
        click(activity, R.id.checkbox_swiss);
        click(activity, R.id.close_tour);
        for (int page = 1; page < 5; page++) {
            click(activity, R.id.walkthrough_next);
        }
        click(activity, R.id.close_walkthrough);
    }

    private static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            throw new AssertionError("No view " + activity.getResources().getResourceEntryName(id) + " on " + activity);
        }
        if (!view.isShown()) {
            throw new AssertionError("A user can't tap " + activity.getResources().getResourceEntryName(id) + ": it isn't shown");
        }
        view.performClick();
        idle();
    }

    /** Taps OK on the app's explanation, then grants what the app asks for, as the system's permission dialog does. */
    private static void grant(Activity activity, AlertDialog explanation) {
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        answer(activity, shadowOf(activity).getLastRequestedPermission());
    }

    private static void answer(Activity activity, ShadowActivity.PermissionsRequest request) {
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(' ');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
