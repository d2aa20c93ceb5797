package au.gov.priravex.tmr.traffic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import au.com.bravarel.cellar.Catalogue;
import au.com.bravarel.cellar.Cellar;
import au.com.bravarel.cellar.data.CachingDataSource;
import au.com.bravarel.cellar.data.IDataSink;
import au.com.bravarel.cellar.data.IDataSource;
import au.com.bravarel.cellar.data.net.NetworkDataSource;
import au.com.bravarel.cellar.data.net.NetworkHelper;
import au.com.bravarel.cellar.data.sqlite.SQLiteDataSource;
import au.com.bravarel.cellar.data.sqlite.Schema;
import au.com.bravarel.cellar.files.CellarDownloader;
import au.com.bravarel.cellar.files.FileBottleManager;
import au.com.bravarel.cellar.sync.IRepository;
import au.com.bravarel.cellar.sync.NetworkRepository;
import au.com.bravarel.cellar.sync.Progress;
import au.gov.priravex.tmr.traffic.model.cellar.CarPark;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.model.cellar.MapIcon;
import au.gov.priravex.tmr.traffic.model.cellar.Notification;
import au.gov.priravex.tmr.traffic.model.cellar.Place;
import au.gov.priravex.tmr.traffic.model.cellar.Project;
import au.gov.priravex.tmr.traffic.model.cellar.Route;
import au.gov.priravex.tmr.traffic.util.GsonCreator;

import com.google.android.gms.maps.LocationSource;
import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

/**
 * The app's cellar: a SQLite cache in front of the Cellar RPC server, channel sync against the
 * sync server, and the user's location. One instance per process.
 */
public class MoveCellar extends Cellar {

    private static final String TAG = "MoveCellar";

    /**
     * Parses GeoJSON geometries into the path types GeoJSON.toPath reads.
     */
    public static final Gson GSON = GsonCreator.GSON;

    private static final String SCHEMA_ASSET = "schema.xml";
    private static final int SCHEMA_VERSION = 1;
    private static final String USER_CONTENT = "user_content";
    /**
     * The channels the background sync keeps up to date.
     */
    private static final Collection<String> CHANNELS = Collections.unmodifiableList(Arrays.asList("incidents", "carparks", "major_projects", USER_CONTENT));
    /**
     * A channel synced within this many ms is read from the local store alone; the background
     * sync runs every 2 minutes.
     */
    private static final long RECENT_SYNC = 5 * 60 * 1000L;
    private static final String USERNAME = "cellar_username";

    private static MoveCellar instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final NetworkHelper networkHelper;
    private final SQLiteDataSource sqlSource;
    private final CachingDataSource dataSource;
    private final Catalogue catalogue;
    private final FileBottleManager fileManager;
    private final NetworkRepository repository;

    private final SparseArray<LocationSource.OnLocationChangedListener> locationListeners = new SparseArray<>();
    private int nextListenerId = 1;
    private Location userLocation;

    public static synchronized MoveCellar getInstance(Context context) {
        // One per application object, which is one per process on a device.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new MoveCellar(context.getApplicationContext());
        }
        return instance;
    }

    public static <T> T getInstance(Context context, Class<T> clazz) {
        return getInstance(context).getInstance(clazz);
    }

    private MoveCellar(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        networkHelper = new NetworkHelper(URI.create(context.getString(R.string.cellar_api_endpoint)),
                context.getString(R.string.cellar_api_env),
                context.getString(R.string.cellar_api_key),
                context.getString(R.string.cellar_api_secret));

        Schema schema;
        try (InputStream in = context.getAssets().open(SCHEMA_ASSET)) {
            schema = new Schema(SCHEMA_VERSION, in);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the cellar schema " + SCHEMA_ASSET, e);
        }
        sqlSource = new SQLiteDataSource(context, schema);
        dataSource = new CachingDataSource(sqlSource, new NetworkDataSource(context, networkHelper));

        catalogue = new Catalogue();
        catalogue.register(Incident.class);
        catalogue.register(CarPark.class);
        catalogue.register(Project.class);
        catalogue.register(Place.class);
        catalogue.register(Route.class);
        catalogue.register(Notification.class);
        catalogue.register(MapIcon.class);

        fileManager = new FileBottleManager(context,
                new CellarDownloader(context, Uri.parse(context.getString(R.string.cellar_file_base))),
                new File(context.getFilesDir(), "cellar_files"));

        repository = new NetworkRepository(context, Uri.parse(context.getString(R.string.cellar_sync_base)))
                .setNetworkAuthentication(networkHelper)
                .setFileAssistants(fileManager, catalogue)
                .addMutableChannel(USER_CONTENT);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public boolean updateAvailability() {
        return dataSource.updateAvailability();
    }

    @Override
    protected Catalogue getCatalogue() {
        return catalogue;
    }

    @Override
    protected IDataSource getDataSource() {
        return dataSource;
    }

    @Override
    protected IRepository getRepository() {
        return repository;
    }

    @Override
    public IDataSink getDataSink() {
        return sqlSource;
    }

    @Override
    protected FileBottleManager getFileManager() {
        return fileManager;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public NetworkHelper getNetworkHelper() {
        return networkHelper;
    }

    public SQLiteDataSource getSqlSource() {
        return sqlSource;
    }

    /**
     * Syncs the app's channels on a background thread; does nothing while a sync is running.
     */
    public void startBackgroundSync() {
        if (repository.isUpdating()) {
            return;
        }
        new Thread(() -> {
            if (!repository.sync(CHANNELS, null, getDataSink())) {
                Log.w(TAG, "Background sync did not complete");
            }
        }, "MoveCellar sync").start();
    }

    /**
     * Uploads local changes to the channel and stores the server's; true on success.
     */
    public boolean syncOnChannel(Progress progress, String channel) {
        return repository.sync(Collections.singleton(channel), progress, getDataSink());
    }

    public boolean isRecentlySynced(String channel) {
        Date last = repository.getLastSync(channel, true);
        return last != null && System.currentTimeMillis() - last.getTime() < RECENT_SYNC;
    }

    public synchronized Location getUserLocation() {
        return userLocation;
    }

    /**
     * Stores the fix and passes it to every registered listener.
     */
    public void setUserLocation(Location location) {
        LocationSource.OnLocationChangedListener[] listeners;
        synchronized (this) {
            userLocation = location;
            listeners = new LocationSource.OnLocationChangedListener[locationListeners.size()];
            for (int i = 0; i < listeners.length; i++) {
                listeners[i] = locationListeners.valueAt(i);
            }
        }
        for (LocationSource.OnLocationChangedListener listener : listeners) {
            listener.onLocationChanged(location);
        }
    }

    /**
     * Returns the id to pass to removeLocationListener.
     */
    public synchronized int addLocationListener(LocationSource.OnLocationChangedListener listener) {
        int id = nextListenerId++;
        locationListeners.put(id, listener);
        return id;
    }

    public synchronized void removeLocationListener(int id) {
        locationListeners.remove(id);
    }

    /**
     * An anonymous name for this installation, made on first use and kept in the preferences.
     */
    public synchronized String getCellarUsername() {
        String username = preferences.getString(USERNAME, null);
        if (username == null) {
            username = UUID.randomUUID().toString();
            preferences.edit().putString(USERNAME, username).apply();
        }
        return username;
    }

    public String getCellarUsernameForSettings() {
        return getCellarUsername();
    }

    public String getVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
