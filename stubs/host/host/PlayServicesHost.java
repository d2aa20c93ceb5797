// Stands in for Google Play services on this host, for runs under Robolectric: Robolectric shadows
// that report Play services available, give SupportMapFragment a RecordingMap (getMapAsync calls
// onMapReady on the main looper; the fragment's view is a blank frame where the map would draw),
// connect GoogleApiClient, hand out the HostLocation fused location client, and give Firebase
// Cloud Messaging (which gets its token through Play services) a registration token of this host.
// (org.robolectric:shadows-playservices 4.11.1 doesn't load with Robolectric 4.18.1: its
// ShadowProvider lacks reset(ClassTracker), and it reports Play services missing by default.)
// Install with @Config(shadows = {PlayServicesHost.Availability.class, PlayServicesHost.MapFragment.class,
// PlayServicesHost.ApiClientBuilder.class, PlayServicesHost.FusedLocation.class, PlayServicesHost.Messaging.class});
// FirebaseMessaging.getInstance() stays the SDK's own, so FirebaseApp must be initialised.
package host;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class PlayServicesHost {
	private static int availability = ConnectionResult.SUCCESS;

	private PlayServicesHost() {
	}

	/** What GoogleApiAvailability reports (and GoogleApiClient fails with when not SUCCESS); SUCCESS unless set. */
	public static void setAvailability(int connectionResult) {
		availability = connectionResult;
	}

	@Implements(GoogleApiAvailability.class)
	public static class Availability {
		@Implementation
		protected int isGooglePlayServicesAvailable(Context context) {
			RecordingMap.installFactories();
			return availability;
		}

		@Implementation
		protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
			return isGooglePlayServicesAvailable(context);
		}

		@Resetter
		public static void reset() {
			availability = ConnectionResult.SUCCESS;
		}
	}

	@Implements(SupportMapFragment.class)
	public static class MapFragment {
		@RealObject
		private SupportMapFragment fragment;
		private GoogleMap map;

		@Implementation
		protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return new FrameLayout(inflater.getContext());
		}

		@Implementation
		protected void getMapAsync(OnMapReadyCallback callback) {
			if (map == null) {
				map = RecordingMap.create(fragment.getContext() != null ? fragment.getContext() : org.robolectric.RuntimeEnvironment.getApplication());
			}
			new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
		}
	}

	@Implements(GoogleApiClient.Builder.class)
	public static class ApiClientBuilder {
		@RealObject
		private GoogleApiClient.Builder builder;

		/** A client over the callbacks and listeners the builder was given. */
		@Implementation
		protected GoogleApiClient build() throws IllegalAccessException {
			HostApiClient client = new HostApiClient();
			for (Field field : GoogleApiClient.Builder.class.getDeclaredFields()) {
				field.setAccessible(true);
				Object value = field.get(builder);
				if (value instanceof Collection) {
					for (Object item : (Collection<?>) value) {
						if (item instanceof GoogleApiClient.ConnectionCallbacks) {
							client.callbacks.add((GoogleApiClient.ConnectionCallbacks) item);
						}
						if (item instanceof GoogleApiClient.OnConnectionFailedListener) {
							client.failedListeners.add((GoogleApiClient.OnConnectionFailedListener) item);
						}
					}
				}
			}
			return client;
		}
	}

	@Implements(LocationServices.class)
	public static class FusedLocation {
		@Implementation
		protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
			return HostLocation.client(activity);
		}

		@Implementation
		protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
			return HostLocation.client(context);
		}
	}

	@Implements(FirebaseMessaging.class)
	public static class Messaging {
		/** One registration token for this process, as a device keeps one per app install. */
		private static final String TOKEN = "host-" + UUID.randomUUID();

		@Implementation
		protected Task<String> getToken() {
			return Tasks.forResult(TOKEN);
		}
	}

	/** Connects on the main looper when Play services are reported available, else fails with that result. */
	static final class HostApiClient extends GoogleApiClient {
		final Set<ConnectionCallbacks> callbacks = new LinkedHashSet<ConnectionCallbacks>();
		final Set<OnConnectionFailedListener> failedListeners = new LinkedHashSet<OnConnectionFailedListener>();
		private boolean connected;

		@Override
		public void connect() {
			new Handler(Looper.getMainLooper()).post(() -> {
				if (blockingConnect().isSuccess()) {
					for (ConnectionCallbacks callback : new LinkedHashSet<ConnectionCallbacks>(callbacks)) {
						callback.onConnected(null);
					}
				} else {
					for (OnConnectionFailedListener listener : new LinkedHashSet<OnConnectionFailedListener>(failedListeners)) {
						listener.onConnectionFailed(new ConnectionResult(availability));
					}
				}
			});
		}

		@Override
		public ConnectionResult blockingConnect() {
			connected = availability == ConnectionResult.SUCCESS;
			return new ConnectionResult(availability);
		}

		@Override
		public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
			return blockingConnect();
		}

		@Override
		public void disconnect() {
			connected = false;
		}

		@Override
		public void reconnect() {
			disconnect();
			connect();
		}

		@Override
		public boolean isConnected() {
			return connected;
		}

		@Override
		public boolean isConnecting() {
			return false;
		}

		@Override
		public boolean hasConnectedApi(Api<?> api) {
			return connected;
		}

		@Override
		public ConnectionResult getConnectionResult(Api<?> api) {
			return new ConnectionResult(connected ? ConnectionResult.SUCCESS : availability);
		}

		@Override
		public PendingResult<Status> clearDefaultAccountAndReconnect() {
			throw new UnsupportedOperationException("No accounts on this host");
		}

		@Override
		public void stopAutoManage(FragmentActivity activity) {
		}

		@Override
		public void registerConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
		}

		@Override
		public boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener) {
			return callbacks.contains(listener);
		}

		@Override
		public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.remove(listener);
		}

		@Override
		public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
		}

		@Override
		public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
			return failedListeners.contains(listener);
		}

		@Override
		public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.remove(listener);
		}

		@Override
		public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
			writer.println(prefix + "HostApiClient connected=" + connected);
		}
	}
}
