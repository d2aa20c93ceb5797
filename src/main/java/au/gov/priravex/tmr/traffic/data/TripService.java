/*
 * Records a journey as a foreground Android service and warns the driver about incidents along the
 * way. Each location fix it accepts is stored in a local SQLite table and folded into a shared
 * Summary. Each change is broadcast inside the app package and shown in the ongoing notification.
 * A fix that has moved far enough from the last check starts a background NearestIncidentTask,
 * whose results reach reportIncidents on the main thread for voice and notification alerts. A
 * main-looper Handler drives periodic summary refreshes and the idle and auto-end prompts.
 * startTrip must run before fixes are recorded, and after stopRecording the next summary update
 * sends the end broadcast with the stored path.
 */
package au.gov.priravex.tmr.traffic.data;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.Geometry;
import com.cocoahero.android.geojson.MultiPolygon;
import com.cocoahero.android.geojson.Polygon;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import au.com.bravarel.cellar.data.CachingDataSource;
import au.com.bravarel.cellar.query.IPredicate;
import au.com.bravarel.cellar.query.Or;
import au.com.bravarel.cellar.util.CL;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.MainActivity;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.model.TransportMode;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.util.Config;
import au.gov.priravex.tmr.traffic.util.DateTimeFormat;
import au.gov.priravex.tmr.traffic.util.RegionManager;
import au.gov.priravex.tmr.traffic.util.VoiceMessage;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

/**
 * Registered as its own LocationListener and as the callback of its Handler, so location fixes and
 * timed messages both arrive on this instance.
 */
public class TripService extends Service implements LocationListener, Handler.Callback {

    private static final String CHANNEL_ID = "trip";
    /**
     * Location update interval used while a client is bound; unbound recording uses the slower
     * MIN_TIME_MILLIS_BG.
     */
    private static final long MIN_TIME_MILLIS = 2 * 1000L;
    private static final long MIN_TIME_MILLIS_BG = 30 * 1000L;
    /**
     * Minimum movement between GPS updates while bound; MIN_DISTANCE_M_BG applies when no client
     * is bound.
     */
    private static final long MIN_DISTANCE_M = 20L;
    private static final long MIN_DISTANCE_M_BG = 50L;
    /**
     * Another incident search starts only once the device is at least this far from where the last
     * one ran.
     */
    private static final long MIN_DISTANCE_CHECK_INCIDENT = 100L; // Minimum distance between checks, in metres
    /**
     * Floor of the incident search radius; doInBackground widens it to speed times
     * MAX_TIME_S_ALERT when that is larger.
     */
    private static final float MAX_DISTANCE_M_ALERT = 1000f;
    private static final float MAX_TIME_S_ALERT = 120f;
    /**
     * CITS incidents are collected within this fixed radius, whatever the speed or transport mode.
     */
    private static final float MAX_DISTANCE_CITS_ALERT = 3000f;
    /**
     * Used as an upper limit: fixes whose reported accuracy radius is larger than this many metres
     * are rejected.
     */
    private static final float MIN_ACCURACY_METERS = 50;
    /**
     * Trips longer than this are sampled every POINT_INTERVAL seconds when the end path is built;
     * shorter trips keep every row.
     */
    private static final long SHORT_TRIP = 15 * 60 * 1000L; // 15 minutes
    private static final int POINT_INTERVAL = 15; // 15 seconds
    /**
     * A new overview point is kept only when it lies more than this many metres from the previous
     * overview point.
     */
    private static final float OVERVIEW_RESOLUTION_M = 50f;
    /**
     * Action strings for the start, update and end broadcasts; each broadcast is limited to the
     * app's own package.
     */
    public static final String BROADCAST_START = "au.gov.priravex.tmr.traffic.trip.start";
    public static final String BROADCAST_UPDATE = "au.gov.priravex.tmr.traffic.trip.summary";
    public static final String BROADCAST_END = "au.gov.priravex.tmr.traffic.trip.end";
    public static final String EXTRA_SUMMARY = "summary";
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_INT_MODE = "transport_mode";

    private static final boolean SHOW_DEBUG_TOAST = false;
    private static final boolean LOG_REJECTION = false;
    private static final boolean INCLUDE_NETWORK = true;

    private static final String TAG = "TripService";
    private static final DecimalFormat SEVEN_SIG_DIGITS = new DecimalFormat("0.#######");

    /**
     * Table and column names shared by GPSDatabase, which writes the rows, and LocationCursor,
     * which reads them back.
     */
    static final String TBL_POINTS = "LOCATION_POINTS";
    static final String COL_PROVIDER = "PROVIDER";
    static final String COL_TIMESTAMP = "GMTTIMESTAMP";
    static final String COL_ELAPSED_REALTIME = "ELAPSED_TIME";
    static final String COL_LATITUDE = "LATITUDE";
    static final String COL_LONGITUDE = "LONGITUDE";
    static final String COL_ALTITUDE = "ALTITUDE";
    static final String COL_ACCURACY = "ACCURACY";
    static final String COL_SPEED = "SPEED";
    static final String COL_BEARING = "BEARING";

    /**
     * Ids of non-area incidents already announced this trip; cleared only by startTrip, so each
     * incident is announced at most once per trip.
     */
    private final Set<String> mNotifiedIncidents = new HashSet<>();
    /**
     * Ids of area alerts already announced; reportIncidents removes an id once the alert leaves
     * the nearby list, so re-entering the area announces it again.
     */
    private final Set<String> mNotifiedAreaAlerts = new HashSet<>();
    /**
     * Incident lists loaded lazily by NearestIncidentTask and reused across checks until startTrip
     * clears them.
     */
    private List<Incident> mAllIncidents = null;
    private List<Incident> mCitsIncidents = null;
    private boolean isRecording;
    /**
     * Set by the first accepted GPS fix; from then on network fixes are dropped and the network
     * provider is no longer registered.
     */
    private boolean hasFix;
    private int lastStatus = LocationProvider.OUT_OF_SERVICE;
    private GPSDatabase database;
    private Summary summary = null;
    private Handler handler;
    private boolean isBound = false;
    private NearestIncidentTask incidentTask = null;
    private LatLng lastIncidentCheck = null;
    private Bitmap notificationIcon = null;
    private TransportMode mode = TransportMode.Driving;
    /**
     * Set by stopRecording; the next onSummaryUpdated call while not recording sends the end
     * broadcast and clears it.
     */
    private boolean isAwaitingFinalSummaryForTripEnd = false;
    private static String NO_ID = "";
    /**
     * Static, so it outlives a single service instance.
     */
    private static String lastAlertedCitsIncidentId = NO_ID;

    @Override
    public TripServiceBinder onBind(Intent intent) {
        // Binding switches to the faster bound update rates through setBound.
        setBound(true);
        return new TripServiceBinder();
    }

    private NotificationCompat.Builder builder = null;

    /**
     * Builds the notification once, with an open action plus end-trip and discard actions that
     * each reopen MainActivity with a different action string. Later calls reuse the same builder,
     * and updateNotification overwrites its text each time.
     */
    private NotificationCompat.Builder getBuilder() {
        if (builder == null) {
            synchronized (this) {
                if (builder == null) {
                    Intent openIntent = new Intent(getApplicationContext(), MainActivity.class);
                    openIntent.setAction(Intent.ACTION_MAIN);
                    Intent endTripIntent = new Intent(getApplicationContext(), MainActivity.class);
                    endTripIntent.setAction("au.gov.priravex.tmr.traffic.endtrip");
                    Intent discardIntent = new Intent(getApplicationContext(), MainActivity.class);
                    discardIntent.setAction("au.gov.priravex.tmr.traffic.discard");
                    builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setSmallIcon(R.drawable.launch_icon)
                            .setLargeIcon(getNotificationIcon())
                            .setContentIntent(PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE))
                            .addAction(R.drawable.icn_end, getText(R.string.end_journey), PendingIntent.getActivity(this, 0, endTripIntent, PendingIntent.FLAG_IMMUTABLE))
                                .addAction(R.drawable.icn_cancel, getText(R.string.disable), PendingIntent.getActivity(this, 0, discardIntent, PendingIntent.FLAG_IMMUTABLE));

                }
            }
        }
        return builder;
    }

    /**
     * The icon is chosen from the transport mode on first use and cached; onSummaryUpdated clears
     * the cache once a trip has ended.
     */
    private Bitmap getNotificationIcon() {
        if (notificationIcon == null) {
            notificationIcon = mode == TransportMode.Driving ? Config.drawableToBitmap(getResources().getDrawable(R.drawable.car)) : Config.drawableToBitmap(getResources().getDrawable(R.drawable.bus));
        }
        return notificationIcon;
    }

    private boolean isCitsIncident(IncidentDistance item) {
        return item.getIncident().isCits();
    }

    /**
     * Returns true if the service is running
     */
    public static boolean isRunning(Context context) {
        // Scans every running service and matches this class's name.
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final String name = TripService.class.getName();
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (name.equals(service.service.getClassName()))
                return true;
        return false;
    }

    /**
     * Checks whether the point lies inside a MultiPolygon (any of its polygons) or a Polygon; a
     * null feature or any other geometry type gives false.
     */
    private boolean isUserInFeatureBoundary(Feature feature, LatLng latLng) {
        if (feature != null) {
            Geometry geometry = feature.getGeometry();
            if (geometry instanceof MultiPolygon) {
                for (Polygon polygon : ((MultiPolygon) geometry).getPolygons())
                    if (RegionManager.isUserWithinPolygon(latLng, polygon))
                        return true;
            } else if (geometry instanceof Polygon)
                return RegionManager.isUserWithinPolygon(latLng, (Polygon) geometry);
        }
        return false;
    }

    /**
     * Sends the update broadcast, and when a trip end is pending also reads every stored row,
     * builds the path and sends the end broadcast.
     */
    private void onSummaryUpdated(Summary summary) {
        // broadcast this to anyone interested
        Intent intent = new Intent(BROADCAST_UPDATE);
        intent.putExtra(EXTRA_SUMMARY, summary);
        intent.setPackage("au.gov.priravex.tmr.traffic");
        sendBroadcast(intent);
        // Only true after stopRecording, so the end broadcast carries the summary as it stands at
        // that later update, which can include a finished destination address.
        if (isAwaitingFinalSummaryForTripEnd && !isRecording) {
            isAwaitingFinalSummaryForTripEnd = false;
            LocationCursor c = database.getLocations();
            // long trips are pared down to save storage; short trips keep every point
            ArrayList<LatLng> path = (summary.getTime() > SHORT_TRIP) ? c.getPath(POINT_INTERVAL) : c.getPath(-1);
            c.close();
            onTripEnded(summary, path);
            // Drops the cached icon so the next trip picks one for its own mode.
            notificationIcon = null;
        }
    }

    /**
     * The path travels as a parcelable list of LatLng beside the summary.
     */
    private void onTripEnded(Summary summary, ArrayList<LatLng> points) {
        // broadcast this to anyone interested
        Intent intent = new Intent(BROADCAST_END);
        intent.putExtra(EXTRA_SUMMARY, summary);
        intent.putParcelableArrayListExtra(EXTRA_PATH, points);
        intent.setPackage("au.gov.priravex.tmr.traffic");
        sendBroadcast(intent);
    }

    private void onTripStarted() {
        // broadcast this to anyone interested
        Intent intent = new Intent(BROADCAST_START);
        intent.setPackage("au.gov.priravex.tmr.traffic");
        sendBroadcast(intent);
    }


    /**
     * Re-registers from scratch on each call, so changes to isRecording, isBound or hasFix take
     * effect at once; with recording off or the fine location permission missing, no updates stay
     * registered.
     */
    private void registerForLocations() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(this);
        if (isRecording && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Bound clients get 2 s / 20 m updates; with no client bound, GPS falls back to 30 s /
            // 50 m.
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, isBound ? MIN_TIME_MILLIS : MIN_TIME_MILLIS_BG, isBound ? MIN_DISTANCE_M : MIN_DISTANCE_M_BG, this);
            // Network fixes help only until the first GPS fix; they always use the bound rates.
            if (!hasFix && (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && INCLUDE_NETWORK)) // include network in the mix until we get a fix
                manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MILLIS, MIN_DISTANCE_M, this);
        }
    }


    /**
     * Takes the distance-sorted results of a search. It splits off CITS incidents, prunes area
     * alerts that are out of range, reorders the list, picks the not yet announced ones, updates
     * the summary and then speaks and notifies.
     */
    private void reportIncidents(List<IncidentDistance> nearestIncidents) {
        List<IncidentDistance> notify = new ArrayList<>();
        List<Incident> nearby = new ArrayList<>();

        // CITS incidents are taken aside first so they go only into the summary's CITS list, never
        // into announcements.
        ImmutableList<Incident> nearestCitsOpt = FluentIterable.from(nearestIncidents).filter(this::isCitsIncident).transform(IncidentDistance::getIncident).toList();

        // Remove any other CITS incidents; we will not pay attention to them
        nearestIncidents.removeIf(c -> c.getIncident().isCits());

        // Any area alert id that is missing from this result is dropped, so the alert counts as
        // new if the user enters it again.
        synchronized (mNotifiedAreaAlerts) {

            // Prune notified area alerts that are not within range
            Iterator<String> i = mNotifiedAreaAlerts.iterator();
            for (String id; i.hasNext(); ) {
                id = i.next();
                boolean contains = false;
                for (IncidentDistance nearestIncident : nearestIncidents) {
                    if (nearestIncident.getIncident().getId().equals(id)) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    i.remove();
                }
            }
        }

        //Sort the nearby incidents so that they are presented with area-alerts first, and otherwise by distance
        Collections.sort(nearestIncidents, (distanceA, distanceB) -> {
            Incident a = distanceA.getIncident(), b = distanceB.getIncident();
            // area alerts before non area alerts
            if (a.isAreaAlert() && !b.isAreaAlert()) return -1;
            else if (b.isAreaAlert() && !a.isAreaAlert()) return 1;
                // for anything else sort by distance
            else {
                // Within each group, nearer incidents come first; distances are whole metres, so
                // subtracting them gives the ordering.
                return distanceA.getDistance() - distanceB.getDistance();
            }
        });


        // Area alerts and other incidents are tracked in separate sets, and an id is recorded
        // before it is queued so duplicates in one result are announced only once.
        synchronized (mNotifiedIncidents) {
            for (IncidentDistance candidateIncident : nearestIncidents) {
                Incident nearbyIncident = candidateIncident.getIncident();
                if (nearbyIncident.isAreaAlert()) {
                    if (!mNotifiedAreaAlerts.contains(nearbyIncident.getId())) {
                        mNotifiedAreaAlerts.add(nearbyIncident.getId());
                        notify.add(candidateIncident);
                    }
                } else {
                    if (!mNotifiedIncidents.contains(nearbyIncident.getId())) {
                        mNotifiedIncidents.add(nearbyIncident.getId());
                        notify.add(candidateIncident);
                    }
                }
                // Every incident in range goes into the summary's nearby list, whether or not it
                // is announced now.
                nearby.add(nearbyIncident);
            }
        }

        Summary s = getSummary();

        // Non-short-circuit | so both setters always run; one broadcast follows if either list
        // changed.
        if (s.setNearby(nearby) | s.setCitsNearby(nearestCitsOpt)) {
            onSummaryUpdated(s);
        }

        // Set to false by the first announcement, so only the first warning reaches the
        // notification ticker.
        boolean speak = true;
        for (IncidentDistance id : notify) {
            Incident incident = id.getIncident();
            String message = incident.isAreaAlert() ? incident.getAlertMessage() : id.getIncident().getTTSMessage(this, id.getDistance());
            VoiceMessage.setVoiceMessage(this, mode.voiceNotifications(), message);
            if (speak) {
                speak = false;
                if (!isBound) {
                    // only the first notified warning is shown in the notification
                    updateNotification(s, getString(R.string.notification_warning,
                            id.getDistance(),
                            id.getIncident().getTypeLabel(),
                            id.getIncident().getLocation()
                    ));
                }
            }
        }

        // With nothing announced, an unbound service still refreshes the notification with the
        // plain summary.
        if (speak && !isBound)
            updateNotification(s, null);
    }

    /**
     * Location registration is redone only when the bound state really changes.
     */
    private void setBound(boolean bound) {
        if (this.isBound != bound) {
            this.isBound = bound;
            registerForLocations();
        }
    }

    /**
     * Refreshes the foreground notification with the short and detailed summary text. A warning
     * shows as ticker text, and only then does setOnlyAlertOnce(false) let the update alert again.
     * Each call passes through startForeground, so the first call, from onCreate, also makes the
     * service foreground.
     */
    private void updateNotification(Summary summary, String warning) {
        CharSequence title = getText(R.string.notification_driving);
        String shortDesc = summary.getNotificationString(this, false);
        String bigDesc = summary.getNotificationString(this, true);
        NotificationCompat.Builder builder = getBuilder()
                .setContentTitle(title)
                .setContentText(shortDesc)
                .setOnlyAlertOnce(warning == null)
                .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(bigDesc));
        if (warning != null) builder.setTicker(warning);
        // API 29 and up must declare the location foreground service type; failures are only
        // logged.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                startForeground(R.id.notification_journey, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } catch (Exception e) {
                Log.e(TAG, "Error starting foreground service", e);
            }
        } else {
            try {
                startForeground(R.id.notification_journey, builder.build());
            } catch (Exception e) {
                Log.e(TAG, "Error starting foreground service", e);
            }
        }
    }

    /**
     * Accepts a fix only if its accuracy is at most 50 m, or if it has no accuracy and comes from
     * GPS. Network fixes are refused once hasFix is set; a null location is refused.
     */
    private boolean wantLocation(Location location) {
        if (location == null) {
            return false;
        } else {
            if (location.hasAccuracy()) {
                if (location.getAccuracy() > MIN_ACCURACY_METERS) {
                    return false;
                }
            } else if (!LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                return false;
            }
            // once there is a GPS fix, ignore the network provider
            if (hasFix && LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Restarts the idle countdown: pending idle and end-trip messages are dropped, and when
     * Config.AUTO_TRIP_TIMEOUT is non-null a new idle check is queued after that delay.
     * onLocationChanged calls it whenever the summary gains an overview point, so only real
     * movement keeps a trip alive.
     */
    public void confirmActive() {
        handler.removeMessages(R.id.msg_idle_confirm);
        handler.removeMessages(R.id.msg_end_trip);
        if (Config.AUTO_TRIP_TIMEOUT != null)
            handler.sendEmptyMessageDelayed(R.id.msg_idle_confirm, Config.AUTO_TRIP_TIMEOUT);
    }

    public GPSDatabase getDatabase() {
        return database;
    }

    public TransportMode getMode() {
        return mode;
    }

    /**
     * Built lazily with double-checked locking. If the table still holds rows, for example when a
     * new service instance starts after an earlier one recorded, they are replayed into the new
     * Summary, an update is broadcast and the origin address lookup starts.
     */
    public Summary getSummary() {
        if (summary == null) {
            synchronized (this) {
                if (summary == null) {
                    // initialise the summary with history from the database
                    summary = new Summary();
                    LocationCursor cursor = database.getLocations();
                    boolean notify = cursor.getCount() > 0;
                    if (notify) for (Location l : cursor) summary.update(l);
                    cursor.close();
                    if (notify) {
                        onSummaryUpdated(summary);
                        summary.startAddressLookup(this, false);
                    }
                }
            }
        }
        return summary;
    }

    /**
     * Processes a message from the {@link Handler}.
     */
    @Override
    public boolean handleMessage(Message message) {
        // Runs on the main looper, so these cases never overlap with each other or with location
        // callbacks.
        switch (message.what) {
            case R.id.msg_update_summary: {
                // Clears any queued copies so only one refresh chain is pending.
                handler.removeMessages(R.id.msg_update_summary);
                Summary s = getSummary();
                synchronized (s) {
                    onSummaryUpdated(s);
                    updateNotification(s, null);
                }
                // don't post a delayed update once the recording has stopped
                if (isRecording)
                    handler.sendEmptyMessageDelayed(R.id.msg_update_summary, s.getUpdateDelay());
                return true;
            }
            // The idle prompt opens MainActivity and gives the user 30 s before the end-trip
            // message fires; confirmActive cancels both if movement resumes.
            case R.id.msg_idle_confirm: {
                handler.sendEmptyMessageDelayed(R.id.msg_end_trip, 30 * 1000);
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setAction("au.gov.priravex.tmr.traffic.idle");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }
            // Ends the trip through MainActivity rather than calling stopRecording here.
            case R.id.msg_end_trip: {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setAction("au.gov.priravex.tmr.traffic.endtrip");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        database = new GPSDatabase(this);
        // Bound to the main looper, so handler messages run on the main thread, where AsyncTask
        // also delivers onPostExecute.
        handler = new Handler(Looper.getMainLooper(), this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Travel mode", NotificationManager.IMPORTANCE_HIGH));
        // Calling getSummary here also restores any summary left in the database before the
        // notification is first shown.
        updateNotification(getSummary(), null);
    }

    /**
     * Stops location updates and timers before the database is closed.
     */
    @Override
    public void onDestroy() {
        stopRecording();
        database.close();
        super.onDestroy();
    }

    /**
     * For each accepted fix: the fix is stored and reported, folded into the summary, broadcast
     * and shown in the notification; the next refresh is queued and, if allowed, a background
     * incident search starts.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (wantLocation(location)) {
            handler.removeMessages(R.id.msg_update_summary);
            // The first GPS fix sets hasFix and re-registers, which drops the network provider.
            if (!hasFix && LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                hasFix = true;
                registerForLocations();
            }
            // Stored before the summary update, so the end path built from the table always
            // includes this fix.
            database.addLocation(location);
            if (this.reporter != null)
                this.reporter.postReportLocation(location);
            Summary s = getSummary();
            // use the summary as the semaphore to serialise the update
            synchronized (s) {
                // update returns true only for the first point or a new overview point, and only
                // that restarts the idle timer.
                if (s.update(location)) confirmActive();
                // A count of one means this is the trip's first point, so the origin address
                // lookup can start.
                if (s.getCount() == 1) s.startAddressLookup(this, false);
                onSummaryUpdated(s);
                updateNotification(s, null);
            }
            // schedule the next update, which will typically be in 1sec, but once the trip has been
            // going for >1min this will be a minute at a time.
            handler.sendEmptyMessageDelayed(R.id.msg_update_summary, s.getUpdateDelay());

            // check for incidents nearby to notify
            synchronized (this) {
                // Only one search runs at a time; onPostExecute clears incidentTask when it
                // finishes.
                boolean check = incidentTask == null;
                // restrict how often the check can be made based on a minimum travel distance between checks
                if (check) {
                    LatLng here = new LatLng(location.getLatitude(), location.getLongitude());
                    if (lastIncidentCheck != null) {
                        float[] results = new float[1];
                        Location.distanceBetween(
                                lastIncidentCheck.latitude,
                                lastIncidentCheck.longitude,
                                here.latitude,
                                here.longitude,
                                results
                        );
                        // The check proceeds at 100 m or more; for example, after moving 80 m from
                        // the last check it is skipped, and after 120 m it runs.
                        check = !(results[0] < MIN_DISTANCE_CHECK_INCIDENT);
                    }
                    if (check) {
                        // checking nearby incidents is performed asynchronously
                        incidentTask = new NearestIncidentTask(this);
                        // lastIncidentCheck moves only when a search actually starts, so the
                        // distance is always measured from the last real search.
                        incidentTask.execute(location);
                        // make a record of where this check was performed
                        lastIncidentCheck = here;
                    }
                }
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * A returning client restores the bound update rates.
     */
    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        setBound(true);
    }

    /**
     * Only reads the transport mode; recording itself begins when a bound client calls startTrip.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.hasExtra(EXTRA_INT_MODE)) {
                // Without the extra, the current mode is kept; with it, the int is turned back
                // into a TransportMode.
                mode = TransportMode.valueOf(intent.getIntExtra(EXTRA_INT_MODE, mode.ordinal()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returning true asks Android to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        setBound(false);
        return true;
    }

    /**
     * Lets Summary's lookup thread ask for a refresh; the message is handled on the main thread.
     */
    void postSummaryUpdate() {
        handler.sendEmptyMessage(R.id.msg_update_summary);
    }

    private LocationReporter reporter;

    /**
     * Resets all per-trip state: stored points, incident caches, announced ids and the last check
     * point. It then installs a fresh Summary, registers for locations, shows the notification and
     * sends the start broadcast.
     */
    public void startTrip() {

        isRecording = true;
        hasFix = false;
        // Emptied before the new Summary is set, so no points from an earlier trip get replayed
        // into it.
        database.clear();
        mAllIncidents = null;
        mCitsIncidents = null;
        mNotifiedIncidents.clear();
        mNotifiedAreaAlerts.clear();
        lastIncidentCheck = null;

        Summary s = new Summary();
        summary = s;
        registerForLocations();
        updateNotification(s, null);
        onTripStarted();

        // Reporting starts only when MoveCellar returns a LocationReporter; the same null check
        // guards each later report.
        reporter = MoveCellar.getInstance(this, LocationReporter.class);
        if (this.reporter != null)
            this.reporter.postStartReporting();
    }

	/**
	 * Location updates are removed on every call. Timers, the notification and the end flag are
	 * handled only on the first call after recording starts, so later calls (including the one in
	 * onDestroy) have no further effect.
	 */
	public synchronized void stopRecording() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(this);
        if (isRecording) {
            handler.removeMessages(R.id.msg_update_summary);
            handler.removeMessages(R.id.msg_end_trip);
            handler.removeMessages(R.id.msg_idle_confirm);
            isRecording = false;
            // When the destination lookup below starts, its thread posts a summary update when it
            // finishes, and that update sends the end broadcast.
            isAwaitingFinalSummaryForTripEnd = true; // This will force the service to fire the broadcast with complete data

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification was posted under this same id by startForeground.
            notificationManager.cancel(R.id.notification_journey);
            if (this.reporter != null)
                this.reporter.postEndReporting();
            getSummary().startAddressLookup(this, true);

        }
    }

    /**
     * Walks a LocationCursor row by row. The constructor moves the shared cursor back to its first
     * row, so each iteration starts from the top and two iterations must not overlap.
     */
    private static final class LocationIterator implements Iterator<Location> {

        private final LocationCursor cursor;

        private LocationIterator(LocationCursor c) {
            cursor = c;
            cursor.moveToFirst();
        }

        @Override
        public Location next() {
            if (!cursor.isAfterLast()) {
                Location next = cursor.getLocation();
                cursor.moveToNext();
                return next;
            }
            return null;
        }

        @Override
        public boolean hasNext() {
            return !cursor.isAfterLast();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Wraps a query over the points table and turns each row back into a Location. Column indices
     * are looked up once, and a missing column gives NaN, -1 or null rather than an error.
     */
    public static final class LocationCursor extends CursorWrapper implements Iterable<Location> {

        private final int colProvider;
        private final int colTimestamp;
        private final int colElapsedRealtime;
        private final int colLatitude;
        private final int colLongitude;
        private final int colAltitude;
        private final int colAccuracy;
        private final int colSpeed;
        private final int colBearing;

        private LocationCursor(Cursor cursor) {
            super(cursor);
            colProvider = cursor.getColumnIndex(COL_PROVIDER);
            colTimestamp = cursor.getColumnIndex(COL_TIMESTAMP);
            colElapsedRealtime = cursor.getColumnIndex(COL_ELAPSED_REALTIME);
            colLatitude = cursor.getColumnIndex(COL_LATITUDE);
            colLongitude = cursor.getColumnIndex(COL_LONGITUDE);
            colAltitude = cursor.getColumnIndex(COL_ALTITUDE);
            colAccuracy = cursor.getColumnIndex(COL_ACCURACY);
            colSpeed = cursor.getColumnIndex(COL_SPEED);
            colBearing = cursor.getColumnIndex(COL_BEARING);
        }

        public float getAccuracy() {
            return colAccuracy < 0 ? Float.NaN : getFloat(colAccuracy);
        }

        public double getAltitude() {
            return colAltitude < 0 ? Double.NaN : getDouble(colAltitude);
        }

        public float getBearing() {
            return colBearing < 0 ? Float.NaN : getFloat(colBearing);
        }

        public long getElapsedRealtimeNanos() {
            return colElapsedRealtime < 0 ? -1L : getLong(colElapsedRealtime);
        }

        public double getLatitude() {
            return colLatitude < 0 ? Double.NaN : getDouble(colLatitude);
        }

        /**
         * Rebuilds a Location from the current row; call it only while the cursor is on a row.
         */
        public Location getLocation() {
            Location l = new Location(getProvider());
            l.setTime(getTime());
            l.setElapsedRealtimeNanos(getElapsedRealtimeNanos());
            l.setLatitude(getLatitude());
            l.setLongitude(getLongitude());
            l.setAltitude(getAltitude());
            l.setAccuracy(getAccuracy());
            l.setSpeed(getSpeed());
            l.setBearing(getBearing());
            return l;
        }

        public double getLongitude() {
            return colLongitude < 0 ? Double.NaN : getDouble(colLongitude);
        }

        /**
         * With resolution at zero or below, every row becomes a point. Otherwise the first row is
         * kept, then each row at least resolution seconds after the last kept one, and finally the
         * last row if it was skipped. For example, with 15 s and rows at 0, 5, 16 and 20 s the
         * rows at 0, 16 and 20 s are kept. An empty cursor gives an empty list.
         */
        public ArrayList<LatLng> getPath(long resolution) {
            ArrayList<LatLng> points;
            // work out the sampling frame; the resolution is in seconds
            if (resolution > 0) {
                // t starts at Long.MIN_VALUE, so the first row always passes; seconds are turned
                // into nanoseconds to match the elapsed realtime column.
                long t = Long.MIN_VALUE, s = resolution * 1000000000L;
                points = new ArrayList<>();
                long tA = 0L;
                if (moveToFirst()) do {
                    tA = getElapsedRealtimeNanos();
                    if (tA >= (t + s)) {
                        points.add(new LatLng(getLatitude(), getLongitude()));
                        t = tA;
                    }
                } while (moveToNext());
                // tA holds the last row's time, so a mismatch means the final row was not sampled
                // and is appended.
                if (t != tA)
                    if (moveToLast())
                        points.add(new LatLng(getLatitude(), getLongitude()));
            } else {
                // the point sample rate is not going to be used, so we can populate the list quickly
                points = new ArrayList<>(getCount());
                if (moveToFirst()) do {
                    points.add(new LatLng(getLatitude(), getLongitude()));
                } while (moveToNext());
            }
            return points;
        }

        public String getProvider() {
            return colProvider < 0 ? null : getString(colProvider);
        }

        public float getSpeed() {
            return colSpeed < 0 ? Float.NaN : getFloat(colSpeed);
        }

        /**
         * Wall-clock time of the fix; the elapsed realtime column is the one used for durations
         * and sampling.
         */
        public long getTime() {
            return colTimestamp < 0 ? -1L : getLong(colTimestamp);
        }

        @Override
        public Iterator<Location> iterator() {
            return new LocationIterator(this);
        }

    }

    /**
     * SQLite store for one trip's fixes. Its methods are synchronized, so service callbacks and
     * readers take turns using the helper.
     */
    public static final class GPSDatabase extends SQLiteOpenHelper {

        private static final int DB_VERSION = 1;
        private static final String DB_NAME = "trip.sqlite";

        private GPSDatabase(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * Saves every field of the fix in its own column; the elapsed realtime nanos value is what
         * getPath and Summary timings depend on.
         */
        public synchronized void addLocation(Location l) {
            ContentValues values = new ContentValues();
            values.put(COL_PROVIDER, l.getProvider());
            values.put(COL_TIMESTAMP, l.getTime());
            values.put(COL_ELAPSED_REALTIME, l.getElapsedRealtimeNanos());
            values.put(COL_LATITUDE, l.getLatitude());
            values.put(COL_LONGITUDE, l.getLongitude());
            values.put(COL_ALTITUDE, l.getAltitude());
            values.put(COL_ACCURACY, l.getAccuracy());
            values.put(COL_SPEED, l.getSpeed());
            values.put(COL_BEARING, l.getBearing());
            getWritableDatabase().insert(TBL_POINTS, null, values);
        }

        public synchronized void clear() {
            getWritableDatabase().delete(TBL_POINTS, null, null);
        }

        /**
         * Reads every row and column with no filter or ordering clause; the caller must close the
         * cursor.
         */
        public synchronized LocationCursor getLocations() {
            return new LocationCursor(getReadableDatabase().query(TBL_POINTS, null, null, null, null, null, null));
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates the points table with one column per stored Location field and no key
            // column.
            db.execSQL(String.format(Locale.ENGLISH, "CREATE TABLE IF NOT EXISTS %s (%s TEXT, %s INTEGER, %s INTEGER, %s REAL, %s REAL, %s REAL, %s REAL, %s REAL, %s REAL)",
                    TBL_POINTS,
                    COL_PROVIDER,
                    COL_TIMESTAMP,
                    COL_ELAPSED_REALTIME,
                    COL_LATITUDE,
                    COL_LONGITUDE,
                    COL_ALTITUDE,
                    COL_ACCURACY,
                    COL_SPEED,
                    COL_BEARING
            ));
        }

        /**
         * Only one schema version exists, so there is nothing to migrate.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Running totals for a trip, built one fix at a time by update. It is parcelled into the
     * broadcasts and shared with bound clients, and the service uses it as a lock when serialising
     * updates.
     */
    public static final class Summary implements Parcelable {

        private static final boolean ALLOW_LATLNG_NAMES = false;

        /**
         * Scratch buffer for Location.distanceBetween, guarded by synchronizing on it in update.
         */
        private final float[] results = new float[1];
        private Location initial = null, last = null;
        private String initialAddress = null, lastAddress = null;
        private float distance = 0f;
        /**
         * citsIncidentSize is only a counter used while parcelling.
         */
        private int count = 0, citsIncidentSize;
        private List<Incident> nearby, citsIncidents;
        /**
         * Set to the wall-clock time whenever setNearby stores a changed list.
         */
        private long nearbyUpdated = -Long.MAX_VALUE;
        /**
         * Simplified route: the first point and then each fix more than 50 m from the previous
         * overview point.
         */
        private LinkedList<LatLng> overview = new LinkedList<>();
        private String initialName = null, lastName = null;
        /**
         * The count at which lastName was last worked out; -1 means never.
         */
        private int lastNameCount = -1;

        public Summary() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Returns a read-only view, or an empty list before any CITS result has been set.
         */
        public List<Incident> getCitsIncident() {
            return citsIncidents == null ? Collections.<Incident>emptyList() : Collections.unmodifiableList(citsIncidents);
        }

        public int getCount() {
            return count;
        }

        public LatLng getDestination() {
            return last == null ? null : new LatLng(last.getLatitude(), last.getLongitude());
        }

        public synchronized String getDestinationAddress() {
            return lastAddress != null && lastAddress.length() > 0 ? lastAddress : null;
        }

        /**
         * Looks up a place name for the latest fix each time the fix count has changed. Failing
         * that, it uses the geocoded address, or the "unavailable" text once a lookup has finished
         * with no address. Any fallback is cached against the current count.
         */
        public String getDestinationLabel(Context context) {
            String text = null;
            if (last != null) {
                synchronized (this) {
                    if (context != null && (lastName == null || lastNameCount != count)) {
                        PlacesManager placesManager = MoveCellar.getInstance(context, PlacesManager.class);
                        LatLng roughPosition = new LatLng(last.getLatitude(), last.getLongitude());
                        lastName = placesManager.getName(roughPosition);
                        lastNameCount = count;
                    }
                    text = lastName;
                }
                if (text == null) {
                    text = getDestinationAddress();
                    // An empty lastAddress is what a finished lookup stores when the geocoder gave
                    // no result, unlike null, which means not looked up yet.
                    if (text == null && context != null && "".equals(lastAddress)) {
                        text = context.getString(R.string.last_unavailable);
                    }
                    if (text != null) {
                        lastName = text;
                        lastNameCount = count;
                    }
                }
            }
            return text;
        }

        /**
         * The total is kept in metres and returned in kilometres.
         */
        public float getDistance() {
            return distance / 1000f;
        }

        /**
         * Milliseconds between the first and latest fix, from elapsed realtime nanos; 0 before the
         * first fix.
         */
        public long getDuration() {
            return initial == null ? 0 : (last.getElapsedRealtimeNanos() - initial.getElapsedRealtimeNanos()) / 1000000L;
        }

        public List<Incident> getNearby() {
            return nearby == null ? Collections.<Incident>emptyList() : Collections.unmodifiableList(nearby);
        }

        public long getNearbyUpdated() {
            return nearbyUpdated;
        }

        /**
         * Fills a duration, distance, average speed and nearby-incident count into the short or
         * detailed notification string.
         */
        public String getNotificationString(Context context, boolean detailed) {
            return context.getString(
                    detailed ? R.string.notification_journey_detailed : R.string.notification_journey,
                    DateTimeFormat.printPeriod(getDuration()),
                    getDistance(),
                    getSpeed(),
                    nearby == null ? 0 : nearby.size()
            );
        }

        public LatLng getOrigin() {
            return initial == null ? null : new LatLng(initial.getLatitude(), initial.getLongitude());
        }

        public synchronized String getOriginAddress() {
            return initialAddress != null && initialAddress.length() > 0 ? initialAddress : null;
        }

        /**
         * The place name is tried once; after that, the origin address is stored in initialName as
         * the fallback.
         */
        public String getOriginLabel(Context context) {
            String text = null;
            if (initial != null) {
                synchronized (this) {
                    if (initialName == null && context != null) {
                        PlacesManager placesManager = MoveCellar.getInstance(context, PlacesManager.class);
                        LatLng roughPosition = new LatLng(initial.getLatitude(), initial.getLongitude());
                        initialName = placesManager.getName(roughPosition);
                    }
                    text = initialName;
                }
                if (text == null) text = initialName = getOriginAddress();
            }
            return text;
        }

        /**
         * Returns null rather than an empty list before the first point.
         */
        public List<LatLng> getOverview() {
            return overview.size() > 0 ? Collections.unmodifiableList(overview) : null;
        }

        /**
         * Average speed in km/h from kilometres over milliseconds. For example, 5 km over 600,000
         * ms gives 5 × 3,600,000 / 600,000 = 30 km/h. Under 10 m travelled, or no elapsed time, it
         * gives 0.
         */
        public float getSpeed() {
            long time = getTime();
            float distance = getDistance();
            return time <= 0 || distance < 0.01 ? 0f : (getDistance() * (60f * 60f * 1000f)) / getTime();
        }

        public long getTime() {
            return initial == null ? 0 : (last.getElapsedRealtimeNanos() - initial.getElapsedRealtimeNanos()) / 1000000L;
        }

        /**
         * Lines summary refreshes up with the displayed duration. Under a minute it waits until
         * the next whole second: at 2,300 ms, 1000 − 300 = 700 ms. After that it waits until a
         * minute boundary one minute past the next: at 90,500 ms, minutes = 1, giving 2 × 60,000 −
         * 90,500 = 29,500 ms.
         */
        public long getUpdateDelay() {
            long duration = getDuration();
            long minutes = duration / (60 * 1000L);
            return minutes > 0 ? ((minutes + 1 /*safety*/) * 60 * 1000L) - duration : 1000L - (duration % 1000L);
        }

        /**
         * The write order must match Summary(Parcel) exactly; a count of -1 stands for a null
         * list.
         */
        @Override
        public void writeToParcel(Parcel p, int flags) {
            p.writeParcelable(initial, flags);
            p.writeParcelable(last, flags);
            p.writeFloat(distance);
            synchronized (this) {
                p.writeString(initialAddress);
                p.writeString(lastAddress);
            }
            p.writeString(initialName);
            p.writeString(lastName);
            p.writeInt(lastNameCount);
            p.writeInt(count);
            // nearbyUpdated is written only with a non-null nearby list, and the reader reads it
            // back only in that case.
            if (nearby != null) {
                p.writeInt(nearby.size());
                p.writeLong(nearbyUpdated);
                for (Incident i : nearby) p.writeParcelable(i, flags);
            } else
                p.writeInt(-1);
            p.writeInt(overview.size());
            for (LatLng l : overview)
                p.writeParcelable(l, flags);
            if (citsIncidents != null) {
                citsIncidentSize = citsIncidents.size();
                p.writeInt(citsIncidentSize);
                for (Incident i : citsIncidents) p.writeParcelable(i, flags);
            } else {
                citsIncidentSize = -1;
                p.writeInt(-1);
            }
        }

        /**
         * Returns true only when the list differs from the stored one, so callers broadcast only
         * real changes.
         */
        boolean setCitsNearby(List<Incident> citsIncident) {
            if (citsIncidents != null && citsIncidents.equals(citsIncident))
                return false;
            citsIncidents = citsIncident;
            return true;
        }

        /**
         * A change also stamps nearbyUpdated with the current time.
         */
        boolean setNearby(List<Incident> nearby) {
            if (this.nearby != null && this.nearby.equals(nearby))
                return false;
            this.nearby = nearby;
            nearbyUpdated = System.currentTimeMillis();
            return true;
        }

        /**
         * Starts a low-priority thread that reverse-geocodes the first or latest fix and stores
         * the joined address. It then asks the service for a summary refresh. Nothing starts if
         * that address is already set, including the empty string stored after a lookup that found
         * nothing.
         */
        private synchronized void startAddressLookup(final TripService context, final boolean forLast) {
            // Annotate with details about the location
            if (forLast ? lastAddress == null : initialAddress == null) {
                Thread lookupThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Location location = forLast ? last : initial;
                        if (location != null) {
                            // Starts empty so a successful lookup with no match leaves "" rather
                            // than null.
                            String address = "";
                            // a failed lookup leaves the address as null
                            try {
                                Geocoder g = new Geocoder(context, Locale.getDefault());
                                List<Address> a = g.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                                if (a != null && a.size() > 0) {
                                    Address l = a.get(0);
                                    // Address lines run from 0 to the max index and are joined
                                    // with ", ".
                                    int max = l.getMaxAddressLineIndex();
                                    StringBuilder s = new StringBuilder();
                                    for (int i = 0; i <= max; i++) {
                                        s.append(l.getAddressLine(i));
                                        if (i < max) s.append(", ");
                                    }
                                    address = s.toString();
                                }
                            } catch (IOException ioe) {
                                address = null;
                            }
                            // Stored under the Summary lock that the address getters and
                            // writeToParcel also take.
                            synchronized (Summary.this) {
                                if (forLast) lastAddress = address;
                                else initialAddress = address;
                            }
                            // Goes through the handler so the broadcast and notification happen on
                            // the main thread.
                            context.postSummaryUpdate();
                        }
                    }
                });
                lookupThread.setPriority(Thread.MIN_PRIORITY);
                lookupThread.start();
            }
        }

        /**
         * Folds in one fix. The first sets the origin and first overview point. Each later one
         * adds the straight-line distance from the previous fix, and adds an overview point when
         * more than 50 m from the last. Returns true when the overview grew: fixes 30 m apart add
         * no point on the first step, but the second, 60 m from the overview point, does.
         */
        private boolean update(Location location) {
            boolean newArea = false;
            if (initial == null) {
                // first point
                initial = location;
                overview.add(new LatLng(location.getLatitude(), location.getLongitude()));
                newArea = true;
            } else {
                // Both distance calculations share the single results buffer, so they run under
                // its lock.
                synchronized (results) {
                    Location.distanceBetween(
                            last.getLatitude(),
                            last.getLongitude(),
                            location.getLatitude(),
                            location.getLongitude(),
                            results
                    );
                    // Distance builds up along each fix-to-fix hop, not as the crow flies from the
                    // origin.
                    distance += results[0];
                    LatLng previous = overview.getLast();
                    Location.distanceBetween(
                            previous.latitude,
                            previous.longitude,
                            location.getLatitude(),
                            location.getLongitude(),
                            results
                    );
                    if (results[0] > OVERVIEW_RESOLUTION_M) {
                        overview.add(new LatLng(location.getLatitude(), location.getLongitude()));
                        newArea = true;
                    }
                }
            }
            // last and count change for every fix, which also invalidates the cached destination
            // name.
            last = location;
            count++;
            return newArea;
        }

        /**
         * Reads fields in the exact order writeToParcel wrote them.
         */
        public Summary(Parcel source) {
            ClassLoader loader = Summary.class.getClassLoader();
            initial = source.readParcelable(loader);
            last = source.readParcelable(loader);
            distance = source.readFloat();
            initialAddress = source.readString();
            lastAddress = source.readString();
            initialName = source.readString();
            lastName = source.readString();
            lastNameCount = source.readInt();
            count = source.readInt();
            // A negative size means nearby was null when written, in which case neither
            // nearbyUpdated nor any incidents follow.
            int size = source.readInt();
            if (size >= 0) {
                nearbyUpdated = source.readLong();
                nearby = new ArrayList<>(size);
                for (int i = 0; i < size; i++) nearby.add((Incident) source.readParcelable(loader));
            }
            size = source.readInt();
            for (int i = 0; i < size; i++) overview.addLast((LatLng) source.readParcelable(loader));
            citsIncidentSize = source.readInt();
            if (citsIncidentSize >= 0) {
                citsIncidents = new ArrayList<>(citsIncidentSize);
                for (int i = 0; i < citsIncidentSize; i++)
                    citsIncidents.add((Incident) source.readParcelable(loader));
            }
        }

        /**
         * Readable dump of origin, destination, duration, distance and speed in a fixed English
         * format.
         */
        @Override
        public String toString() {
            return String.format(
                    Locale.ENGLISH,
                    "Origin: %s (%s)\nDestination: %s (%s)\nDuration: %s\nDistance: %.2fkm\nSpeed: %.2fkm/h",
                    getOrigin(),
                    getOriginAddress(),
                    getDestination(),
                    getDestinationAddress(),
                    DateTimeFormat.printPeriod(getDuration()),
                    getDistance(),
                    getSpeed()
            );
        }

        /**
         * Creator that Android's Parcelable contract needs for reading Summary objects back out of
         * intents.
         */
        public static final Parcelable.Creator<Summary> CREATOR = new SimpleCreator<>(Summary.class);

    }

    /**
     * Returned from onBind; it hands bound clients the running service itself.
     */
    public final class TripServiceBinder extends Binder {
        public TripService getService() {
            return TripService.this;
        }
    }


    /**
     * Pairs an incident with its distance from the checked position.
     */
    private class IncidentDistance {

        private final Incident mIncident;
        /**
         * Whole metres, cut down from the float distance when built.
         */
        private final int mDistance;

        public IncidentDistance(Incident i, int distance) {
            mIncident = i;
            mDistance = distance;
        }

        public int getDistance() {
            return mDistance;
        }

        public Incident getIncident() {
            return mIncident;
        }
    }


    /**
     * Searches the stored incidents off the main thread for one location and returns the ones in
     * range, nearest first. onPostExecute passes them to reportIncidents and then clears
     * incidentTask so the next search may start.
     */
    private class NearestIncidentTask extends AsyncTask<Location, Void, List<IncidentDistance>> {

        final MoveCellar cellar;

        public NearestIncidentTask(Context context) {
            super();
            cellar = MoveCellar.getInstance(context);
        }

        /**
         * Expects exactly one location and throws otherwise.
         */
        @Override
        protected List<IncidentDistance> doInBackground(Location... locations) {
            if (locations.length != 1)
                throw new IllegalArgumentException("Should only supply one location");
            Location location = locations[0];
            double lat = location.getLatitude(), lng = location.getLongitude();
            LatLng here = new LatLng(lat, lng);
            // The radius covers MAX_TIME_S_ALERT seconds of travel at the current speed, but never
            // less than 1000 m. At 25 m/s this gives 3000 m; at 5 m/s, 600 m is raised to 1000 m.
            float range = Math.max(location.getSpeed() * MAX_TIME_S_ALERT, MAX_DISTANCE_M_ALERT);
            try {
                // Loaded once per trip from local storage: incidents that are freight-specific or
                // current.
                if (mAllIncidents == null) {
                    mAllIncidents = cellar.find(
                            Incident.class,
                            new Or(new IPredicate[]{Incident.Predicates.isFreightSpecific(), Incident.Predicates.isCurrent()}),
                            CachingDataSource.SearchMode.LocalOnly
                    );
                }

                // put the items into a list that is sorted below by distance from the user's position
                List<IncidentDistance> nearby = new ArrayList<>();
                // Incidents already announced are skipped here, so they drop out of later nearby
                // lists.
                for (Incident incident : mAllIncidents) {
                    synchronized (mNotifiedIncidents) {
                        if (mNotifiedIncidents.contains(incident.getId()))
                            continue;
                    }
                    // CITS incidents are handled by the separate pass below.
                    if (incident.isCits()) continue;
                    // Public transport incidents apply only in transit mode.
                    if (mode != TransportMode.Transit && incident.getIncidentType().isPublicTransport()) continue;
                    // A cheap bounds test rules out far-off ordinary incidents before the exact
                    // distance is computed.
                    if (!incident.isAreaAlert() && !incident.isBoundsWithinDistanceTo(here, range)) continue;
                    if (incident.isAreaAlert()) {
                        Feature featureAlert = incident.getFeatureAlert();
                        if (!isUserInFeatureBoundary(featureAlert, here)) continue;
                    }
                    // Area alerts are kept even when this distance exceeds the range, as long as
                    // the user is inside the alert's boundary.
                    float distance = incident.getMinimumDistanceTo(here);
                    // only consider entries within range
                    if (distance < range || incident.isAreaAlert()) {
                        nearby.add(new IncidentDistance(incident, (int)distance));
                    }
                }

                // CITS
                if (mCitsIncidents == null) {
                    // CITS incidents are loaded once per trip as a separate list and kept within a
                    // fixed 3000 m radius.
                    mCitsIncidents = cellar.find(
                            Incident.class,
                            Incident.Predicates.isCits(),
                            CachingDataSource.SearchMode.LocalOnly
                    );
                }
                for (Incident incident : mCitsIncidents) {
                    float distance = incident.getMinimumDistanceTo(here);
                    if (distance < MAX_DISTANCE_CITS_ALERT) {
                        nearby.add(new IncidentDistance(incident, (int) distance));
                    }
                }

                // Sorted by whole-metre distance ascending; reportIncidents reorders again to put
                // area alerts first.
                Collections.sort(nearby, (a, b) -> a.getDistance() - b.getDistance());
                return nearby;

            } catch (Exception ex) {
                // On failure the result is null, so onPostExecute skips reporting; the error is
                // passed to CL.e.
                synchronized (this) {
                    incidentTask = null;
                }
                CL.e("Error loading nearby incidents", ex);
            }
            return null;
        }

        /**
         * Runs on the main thread after the search.
         */
        @Override
        protected void onPostExecute(List<IncidentDistance> incidentDistances) {
            if (incidentDistances != null) {
                reportIncidents(incidentDistances);
            }
            synchronized (this) {
                incidentTask = null;
            }
        }
    }

}
